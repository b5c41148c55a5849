/*
 * Extends Modification with the values a wearer inventory line keeps for it: a code, a
 * description, an inactive date, a sequence number, a one-character flag and a legacy code. The
 * class also implements IPOChild, yet every method shown is a plain getter or setter that stores
 * or returns its field unchanged, so no value is derived or checked here.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import java.sql.Date;
import obvatia.bl.product.Modification;

/** A modification on a wearer inventory line: the modification (its id) with the line's sequence. */
public class WearerInventoryModification extends Modification implements IPOChild
{
	private String code;
	private Date dateInactive;
	private String description;
	/**
	 * A short, so it holds only values from -32768 to 32767; it reads 0 until setSequenceNumber is
	 * called.
	 */
	private short sequenceNumber;
	/**
	 * A char field starts as the char value 0 until setDbFlag is called.
	 */
	private char dbFlag;
	private String legacyModificationCode;

	public WearerInventoryModification()
	{
		super(-1);
	}

	public WearerInventoryModification(long id)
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

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public void setLegacyModificationCode(String legacyModificationCode)
	{
		this.legacyModificationCode = legacyModificationCode;
	}

	public String getDescription()
	{
		return description;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public String getLegacyModificationCode()
	{
		return legacyModificationCode;
	}
}
