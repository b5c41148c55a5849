/*
 * Carries the data of one payment between layers: the amount, int codes for the AR transaction
 * origin and payment type and for the remit batch payment type, a cash application origin, and the
 * payment and remit references. It is a mutable bean with no validation. Fields never set keep
 * Java defaults: 0, or null for the two strings.
 */
package obvatia.bl.billing;

public class PaymentProcessingDTO
{
	private double amount;
	private int arTransactionOrigin;
	private int arTransactionPaymentType;
	/**
	 * A byte, so an int code must be cast by the caller, and only values from -128 to 127 fit.
	 */
	private byte cashApplicationOrigin;
	private String paymentReference;
	private int remitBatchPaymentType;
	private String remitIdentification;

	public PaymentProcessingDTO()
	{
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public int getArTransactionOrigin()
	{
		return arTransactionOrigin;
	}

	public void setArTransactionOrigin(int arTransactionOrigin)
	{
		this.arTransactionOrigin = arTransactionOrigin;
	}

	public int getArTransactionPaymentType()
	{
		return arTransactionPaymentType;
	}

	public void setArTransactionPaymentType(int arTransactionPaymentType)
	{
		this.arTransactionPaymentType = arTransactionPaymentType;
	}

	public byte getCashApplicationOrigin()
	{
		return cashApplicationOrigin;
	}

	public void setCashApplicationOrigin(byte cashApplicationOrigin)
	{
		this.cashApplicationOrigin = cashApplicationOrigin;
	}

	public String getPaymentReference()
	{
		return paymentReference;
	}

	public void setPaymentReference(String paymentReference)
	{
		this.paymentReference = paymentReference;
	}

	public int getRemitBatchPaymentType()
	{
		return remitBatchPaymentType;
	}

	public void setRemitBatchPaymentType(int remitBatchPaymentType)
	{
		this.remitBatchPaymentType = remitBatchPaymentType;
	}

	public String getRemitIdentification()
	{
		return remitIdentification;
	}

	public void setRemitIdentification(String remitIdentification)
	{
		this.remitIdentification = remitIdentification;
	}
}
