package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/** A registration unit (REGISTRATIONUNIT): how a product is counted. */
public class RegistrationUnit extends PersistentObjectDesc
{
	private String code;
	/**
	 * Stays 0 unless set, since no constructor sets it.
	 */
	private int decimals;

	public RegistrationUnit()
	{
	}

	public RegistrationUnit(long id)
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

	public int getDecimals()
	{
		return decimals;
	}

	public void setDecimals(int decimals)
	{
		this.decimals = decimals;
	}

	/** A registration unit with its id, code and one description. */
	public RegistrationUnit(long id, String code, DescriptionObject description)
	{
		super(id);
		setCode(code);
		// Adds this one description through the base class; no other description is set here.
		addDescription(description);
	}
}
