/*
 * Persistent type of accounts-receivable transaction: its number, debit or credit side, usage,
 * write-off marker and description.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class ARTransactionType extends PersistentObject
{
	/**
	 * debitCredit and writeOff are free strings, and usage and typeNumber are plain ints; the
	 * class stores them without checking.
	 */
	private String debitCredit;
	private int typeNumber;
	private int usage;
	private String writeOff;
	private String description;


	public ARTransactionType()
	{
	}

	/**
	 * Constructor for an existing type record; only the id is set.
	 */
	public ARTransactionType(long id)
	{
		super(id);
	}

	public String getDebitCredit()
	{
		return debitCredit;
	}

	public void setDebitCredit(String debitCredit)
	{
		this.debitCredit = debitCredit;
	}

	public int getTypeNumber()
	{
		return typeNumber;
	}

	public void setTypeNumber(int typeNumber)
	{
		this.typeNumber = typeNumber;
	}

	public int getUsage()
	{
		return usage;
	}

	public void setUsage(int usage)
	{
		this.usage = usage;
	}

	public String getWriteOff()
	{
		return writeOff;
	}

	public void setWriteOff(String writeOff)
	{
		this.writeOff = writeOff;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
