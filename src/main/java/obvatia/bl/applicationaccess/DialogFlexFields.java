/*
 * Holds one flex field value as text, keyed by its characteristic id, with the id and error
 * message of its transfer and the database flag that the IPOChild contract requires.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The value of one user-defined (flex) field (a characteristic) of a dialog for one object, with its transfer to the ERP.
 */
public class DialogFlexFields extends PersistentObject implements IPOChild
{
	private long characteristicID;
	/**
	 * The value is held only as a string; no typed form of it is kept.
	 */
	private String stringValue;
	private long transferId;
	private String errMessage;
	/**
	 * Starts as 'X', the same flag that PersistentObjectDesc gives a description it builds from
	 * one read value.
	 */
	private char dbFlag = 'X';

	public DialogFlexFields()
	{
		super();
	}

	public DialogFlexFields(long id)
	{
		super(id);
	}

	public long getCharacteristicID()
	{
		return characteristicID;
	}

	public void setCharacteristicID(long characteristicID)
	{
		this.characteristicID = characteristicID;
	}

	public String getStringValue()
	{
		return stringValue;
	}

	public void setStringValue(String stringValue)
	{
		this.stringValue = stringValue;
	}

	public long getTransferId()
	{
		return transferId;
	}

	public void setTransferId(long transferId)
	{
		this.transferId = transferId;
	}

	public String getErrMessage()
	{
		return errMessage;
	}

	public void setErrMessage(String errMessage)
	{
		this.errMessage = errMessage;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
