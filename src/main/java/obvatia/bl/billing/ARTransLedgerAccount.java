/*
 * One booking line of an accounts-receivable transaction on a ledger account, linked to the
 * transaction by its id.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/** An AR transaction's booking on a ledger account: the account, debit or credit, and the amount. */
public class ARTransLedgerAccount extends PersistentObject
{
	/**
	 * Holds the transaction's id rather than the object, so loading the transaction is left to the
	 * caller.
	 */
	private long arTransactionID;
	private String accountNumber;
	/**
	 * Debit or credit is a free string, and nothing here restricts its values.
	 */
	private String debitCredit;
	private double amount;

	public ARTransLedgerAccount()
	{
	}

	public ARTransLedgerAccount(long id)
	{
		super(id);
	}

	public long getArTransactionID()
	{
		return arTransactionID;
	}

	public void setArTransactionID(long arTransactionID)
	{
		this.arTransactionID = arTransactionID;
	}

	public String getAccountNumber()
	{
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber)
	{
		this.accountNumber = accountNumber;
	}

	public String getDebitCredit()
	{
		return debitCredit;
	}

	public void setDebitCredit(String debitCredit)
	{
		this.debitCredit = debitCredit;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}
}
