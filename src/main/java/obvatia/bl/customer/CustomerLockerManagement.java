/*
 * Holds three int locker settings (rent charge, service charge and a fixed number bank) plus a
 * dbFlag char, all zero until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerLockerManagement extends PersistentObject
{
	private int chargeRent;
	private int chargeService;
	private int fixedNumberBank;
	private char dbFlag;

	public CustomerLockerManagement()
	{
		super();
	}

	public CustomerLockerManagement(long id)
	{
		super(id);
	}

	public int getChargeRent()
	{
		return chargeRent;
	}

	public void setChargeRent(int chargeRent)
	{
		this.chargeRent = chargeRent;
	}

	public int getChargeService()
	{
		return chargeService;
	}

	public void setChargeService(int chargeService)
	{
		this.chargeService = chargeService;
	}

	public int getFixedNumberBank()
	{
		return fixedNumberBank;
	}

	public void setFixedNumberBank(int fixedNumberBank)
	{
		this.fixedNumberBank = fixedNumberBank;
	}

	/**
	 * Named getDBFlag and setDBFlag, unlike the getDbFlag form used by the other customer classes,
	 * and this class does not implement IPOChild.
	 */
	public char getDBFlag()
	{
		return dbFlag;
	}

	public void setDBFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
