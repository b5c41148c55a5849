package obvatia.bl.pwb;

import obvatia.bl.PersistentObjectDesc;

/** An invoice category of clients (residents): how they are invoiced, with their minimum invoice amount. */
public class ClientInvoiceCategory extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * A double, so amounts like 0.10 are not exact. Round before comparing or showing them. It is
	 * 0 unless set.
	 */
	private double minInvoiceAmount;

	public ClientInvoiceCategory()
	{
	}

	public ClientInvoiceCategory(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public double getMinInvoiceAmount()
	{
		return minInvoiceAmount;
	}

	public void setMinInvoiceAmount(double minInvoiceAmount)
	{
		this.minInvoiceAmount = minInvoiceAmount;
	}
}
