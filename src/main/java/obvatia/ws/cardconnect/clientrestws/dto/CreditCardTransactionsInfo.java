package obvatia.ws.cardconnect.clientrestws.dto;

import java.util.ArrayList;
import java.util.List;

/** Credit card transactions of one CardConnect batch: their ids and total amount. */
public class CreditCardTransactionsInfo
{
	/**
	 * Filled by callers through the getter; the amount is set separately and not computed from the
	 * ids.
	 */
	private final List<Long> creditCardTransactionIds = new ArrayList<>();
	private double amount;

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
}
