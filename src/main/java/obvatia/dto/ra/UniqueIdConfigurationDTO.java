/*
 * Holds one id code layout as a plain mutable bean whose getters and setters store and return each
 * field unchanged, with no checks or conversion.
 */
package obvatia.dto.ra;

/**
 * A unique id configuration (id code layout) as the route assistant gets it.
 */
public class UniqueIdConfigurationDTO
{
	/**
	 * Until a setter runs, the numeric fields read 0, the flags read false and the two code bounds
	 * read null, so an unset value cannot be told apart from a real 0 or false.
	 */
	private long id;
	private long businessUnitID;
	private int packageType;
	private int length;
	private boolean primaryID;
	private boolean generateIDCodes;
	/**
	 * Nothing here compares fromIDCode or toIDCode with length or with each other, so callers must
	 * apply any such rule themselves.
	 */
	private String fromIDCode;
	private String toIDCode;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getBusinessUnitID()
	{
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID)
	{
		this.businessUnitID = businessUnitID;
	}

	public int getPackageType()
	{
		return packageType;
	}

	public void setPackageType(int packageType)
	{
		this.packageType = packageType;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public boolean isPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(boolean primaryID)
	{
		this.primaryID = primaryID;
	}

	public boolean isGenerateIDCodes()
	{
		return generateIDCodes;
	}

	public void setGenerateIDCodes(boolean generateIDCodes)
	{
		this.generateIDCodes = generateIDCodes;
	}

	public String getFromIDCode()
	{
		return fromIDCode;
	}

	public void setFromIDCode(String fromIDCode)
	{
		this.fromIDCode = fromIDCode;
	}

	public String getToIDCode()
	{
		return toIDCode;
	}

	public void setToIDCode(String toIDCode)
	{
		this.toIDCode = toIDCode;
	}
}
