/*
 * Persistent settings for the unique id codes of one package type within a business unit. They
 * hold the code length, whether the codes are for primary ids, and whether codes are generated
 * between fromIDCode and toIDCode. There are only getters and setters, and no check ties the range
 * to the length.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A configuration of unique id codes of a package type: their length and whether it applies to primary ids. */
public class UniqueIdConfiguration extends PersistentObject
{
	private int length;
	private boolean primaryID;
	private long businessUnitID;
	private int packageType;
	private boolean generateIDCodes;
	/**
	 * The range bounds are kept as strings, not numbers, so codes with leading zeros or letters
	 * keep their exact form.
	 */
	private String fromIDCode;
	private String toIDCode;

	public UniqueIdConfiguration()
	{
	}

	public UniqueIdConfiguration(long id)
	{
		super(id);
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
