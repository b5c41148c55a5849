/*
 * Holds the credit card transactions gathered into one payment batch: their ids, plus an amount, a
 * tax amount and an approved-transaction count, all of which the caller sets.
 */
package obvatia.ws.freedompay.dto;

import java.util.ArrayList;
import java.util.List;

/** Credit card transactions of one FreedomPay batch: their ids and summed amounts. */
public class FreedomPayCCTransactionsInfo
{
	/**
	 * The list is final and starts empty, never null, and the getter hands it out live, so callers
	 * add ids to it directly instead of setting a new list.
	 */
	private final List<Long> creditCardTransactionIds = new ArrayList<>();
	private double amount;
	private double taxAmount;
	private int approvedTransactions;

	public List<Long> getCreditCardTransactionIds()
	{
		return creditCardTransactionIds;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getTaxAmount()
	{
		return taxAmount;
	}

	public void setTaxAmount(double taxAmount)
	{
		this.taxAmount = taxAmount;
	}

	public int getApprovedTransactions()
	{
		return approvedTransactions;
	}

	public void setApprovedTransactions(int approvedTransactions)
	{
		this.approvedTransactions = approvedTransactions;
	}
}
