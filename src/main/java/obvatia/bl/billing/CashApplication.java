/*
 * Holds one cash application as plain state: an amount with a credit and a debit ARTransaction,
 * the date, system user ID and timestamp of applying and of unapplying, an origin byte and an
 * unapplied flag. Accessors only read and write fields, and nothing here checks that the two
 * transactions, the amount or the dates agree.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class CashApplication extends PersistentObject
{
	/**
	 * Stored as a double, so sums of many amounts can carry binary rounding error.
	 */
	private double amount;
	private ARTransaction creditARTransaction;
	private ARTransaction debitARTransaction;
	/**
	 * Starts false on a new object. The flag and the unapply fields have separate setters, so
	 * setting one leaves the others as they were.
	 */
	private boolean unapplied_YN;
	private Date applyDate;
	private long applySystemUserID;
	private Timestamp applyTimestamp;
	private byte origin;
	private Date unapplyDate;
	private long unapplySystemUserID;
	private Timestamp unapplyTimestamp;

	/**
	 * Leaves every field at its default: 0 for numbers, false for the flag, and null for the
	 * transactions, dates and timestamps.
	 */
	public CashApplication()
	{
	}

	public CashApplication(long id)
	{
		super(id);
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public ARTransaction getCreditARTransaction()
	{
		return creditARTransaction;
	}

	public void setCreditARTransaction(ARTransaction creditARTransaction)
	{
		this.creditARTransaction = creditARTransaction;
	}

	public ARTransaction getDebitARTransaction()
	{
		return debitARTransaction;
	}

	public void setDebitARTransaction(ARTransaction debitARTransaction)
	{
		this.debitARTransaction = debitARTransaction;
	}

	public boolean isUnapplied_YN()
	{
		return unapplied_YN;
	}

	public void setUnapplied_YN(boolean unapplied_YN)
	{
		this.unapplied_YN = unapplied_YN;
	}

	public void setApplyDate(Date applyDate)
	{
		this.applyDate = applyDate;
	}

	public void setApplySystemUserID(long applySystemUserID)
	{
		this.applySystemUserID = applySystemUserID;
	}

	public void setApplyTimestamp(Timestamp applyTimestamp)
	{
		this.applyTimestamp = applyTimestamp;
	}

	public void setOrigin(byte origin)
	{
		this.origin = origin;
	}

	public void setUnapplyDate(Date unapplyDate)
	{
		this.unapplyDate = unapplyDate;
	}

	public void setUnapplySystemUserID(long unapplySystemUserID)
	{
		this.unapplySystemUserID = unapplySystemUserID;
	}

	public void setUnapplyTimestamp(Timestamp unapplyTimestamp)
	{
		this.unapplyTimestamp = unapplyTimestamp;
	}

	public Date getApplyDate()
	{
		return applyDate;
	}

	public long getApplySystemUserID()
	{
		return applySystemUserID;
	}

	public Timestamp getApplyTimestamp()
	{
		return applyTimestamp;
	}

	public byte getOrigin()
	{
		return origin;
	}

	public Date getUnapplyDate()
	{
		return unapplyDate;
	}

	public long getUnapplySystemUserID()
	{
		return unapplySystemUserID;
	}

	public Timestamp getUnapplyTimestamp()
	{
		return unapplyTimestamp;
	}
}
