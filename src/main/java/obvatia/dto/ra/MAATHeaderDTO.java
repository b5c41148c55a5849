/*
 * Holds a template's id, code and owning customer id as a plain bean whose setters store values
 * unchecked.
 */
package obvatia.dto.ra;

/** A mobile app access template of a customer. */
public class MAATHeaderDTO
{
	private long id;
	private String code;
	/**
	 * A bare id rather than a customer object; 0 until set.
	 */
	private long customerID;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}
}
