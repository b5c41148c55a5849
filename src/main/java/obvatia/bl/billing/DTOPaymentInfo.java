/*
 * A serializable result carrier for one card payment attempt, set field by field with no logic of
 * its own.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/** The outcome of a web card payment: approved or not, the gateway's reference, the amount and the AR payment made. */
public class DTOPaymentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * False until set, so a result left unfilled reads as not approved.
	 */
	private boolean approved;
	/**
	 * The lookup key and the reference number are separate longs, and both are 0 until set.
	 */
	private long transactionLookupKey;
	private long transRefNum;
	/**
	 * Held apart from any request amount, and nothing here compares the two.
	 */
	private double amount;
	/**
	 * 0 until set, and nothing here ties it to approved.
	 */
	private long arTransactionID;
	/**
	 * Free text, null until set.
	 */
	private String message;

	public boolean isApproved()
	{
		return approved;
	}

	public void setApproved(boolean approved)
	{
		this.approved = approved;
	}

	public long getTransactionLookupKey()
	{
		return transactionLookupKey;
	}

	public void setTransactionLookupKey(long transactionLookupKey)
	{
		this.transactionLookupKey = transactionLookupKey;
	}

	public long getTransRefNum()
	{
		return transRefNum;
	}

	public void setTransRefNum(long transRefNum)
	{
		this.transRefNum = transRefNum;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public long getArTransactionID()
	{
		return arTransactionID;
	}

	public void setArTransactionID(long arTransactionID)
	{
		this.arTransactionID = arTransactionID;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
