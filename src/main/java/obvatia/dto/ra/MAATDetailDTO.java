/*
 * Holds one attribute code and value pair of a mobile app access template as a plain bean; every
 * getter returns the field its setter last stored, with no checks or conversion.
 */
package obvatia.dto.ra;

/** An attribute of a mobile app access template and its value. */
public class MAATDetailDTO
{
	private long id;
	/**
	 * A bare long id, not a reference to a MAATHeaderDTO object; it reads 0 until set.
	 */
	private long headerID;
	private String attributeCode;
	private String attributeValue;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getHeaderID()
	{
		return headerID;
	}

	public void setHeaderID(long headerID)
	{
		this.headerID = headerID;
	}

	public String getAttributeCode()
	{
		return attributeCode;
	}

	public void setAttributeCode(String attributeCode)
	{
		this.attributeCode = attributeCode;
	}

	public String getAttributeValue()
	{
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue)
	{
		this.attributeValue = attributeValue;
	}
}
