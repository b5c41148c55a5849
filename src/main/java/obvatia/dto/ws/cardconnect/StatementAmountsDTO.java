/*
 * Carries the amounts for one invoice on a statement: the header id, the invoice number, the
 * pay-this amount, the finance charge and the not-sufficient-funds amount. The values are plain
 * doubles stored as given; nothing here sums or rounds them.
 */
package obvatia.dto.ws.cardconnect;

public class StatementAmountsDTO
{
	private long invoiceHeaderID;
	private long invoiceNumber;
	/**
	 * Stored as given; the DTO does not combine it with the two charges below.
	 */
	private double payThisAmount;
	private double financeChargeAmount;
	private double notSufficientFundsAmount;

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public double getPayThisAmount()
	{
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount)
	{
		this.payThisAmount = payThisAmount;
	}

	public double getFinanceChargeAmount()
	{
		return financeChargeAmount;
	}

	public void setFinanceChargeAmount(double financeChargeAmount)
	{
		this.financeChargeAmount = financeChargeAmount;
	}

	public double getNotSufficientFundsAmount()
	{
		return notSufficientFundsAmount;
	}

	public void setNotSufficientFundsAmount(double notSufficientFundsAmount)
	{
		this.notSufficientFundsAmount = notSufficientFundsAmount;
	}
}
