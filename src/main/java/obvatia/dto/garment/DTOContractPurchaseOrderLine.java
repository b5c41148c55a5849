/*
 * Carries one purchase order line, its ID and line number, as a Serializable holder with empty,
 * ID-only and full constructors.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOContractPurchaseOrderLine implements Serializable
{
	private static final long serialVersionUID = 1L;
	private long id;
	private int lineNumber;

	public DTOContractPurchaseOrderLine(long id)
	{
		this.id = id;
	}

	/**
	 * Leaves id and lineNumber at 0.
	 */
	public DTOContractPurchaseOrderLine()
	{
	}

	public DTOContractPurchaseOrderLine(long id, int lineNumber)
	{
		this.id = id;
		this.lineNumber = lineNumber;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}
}
