/*
 * A persistent child record that ties a turnover group, and optionally a country and a market
 * segment, to an account number for a ledger account type. Besides plain accessors it keeps the
 * one-character dbFlag that the IPOChild interface reads and sets.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The ledger account a turnover group's amounts are booked on, by ledger account type; specific to a
 * country and market segment when they are set (ids, -1 when not).
 */
public class LedgerAccountPerTurnoverGroup extends PersistentObject implements IPOChild
{
	/**
	 * -1 marks an id as not set, so a new object is tied to no group, country or segment until a
	 * setter gives it one; ledgerAccountType has no such marker and starts at 0.
	 */
	private long turnoverGroupID = -1;
	private long countryID = -1;
	private long marketSegmentID = -1;
	private long ledgerAccountType;
	private String accountNumber;
	/**
	 * Starts as 'X', and setDbFlag accepts any char, since nothing here checks the value.
	 */
	private char dbFlag = 'X';

	public LedgerAccountPerTurnoverGroup()
	{
	}

	public LedgerAccountPerTurnoverGroup(long id)
	{
		super(id);
	}

	public long getTurnoverGroupID()
	{
		return turnoverGroupID;
	}

	public void setTurnoverGroupID(long turnoverGroupID)
	{
		this.turnoverGroupID = turnoverGroupID;
	}

	public long getCountryID()
	{
		return countryID;
	}

	public void setCountryID(long countryID)
	{
		this.countryID = countryID;
	}

	public long getMarketSegmentID()
	{
		return marketSegmentID;
	}

	public void setMarketSegmentID(long marketSegmentID)
	{
		this.marketSegmentID = marketSegmentID;
	}

	public long getLedgerAccountType()
	{
		return ledgerAccountType;
	}

	public void setLedgerAccountType(long ledgerAccountType)
	{
		this.ledgerAccountType = ledgerAccountType;
	}

	public String getAccountNumber()
	{
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber)
	{
		this.accountNumber = accountNumber;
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
