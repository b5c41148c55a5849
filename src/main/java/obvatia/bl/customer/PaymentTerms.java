/*
 * A persistent payment term with a code, net and discount day counts, a discount value and a byte
 * type, on top of PersistentObjectDesc; all its accessors are plain.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * Payment terms of a customer's invoices, with a description per language.
 */
public class PaymentTerms extends PersistentObjectDesc
{
	private String code;
	private int netPaymentDays;
	private int discountDays;
	/**
	 * Held as a double with no range check; whether it is a fraction or a percentage is left to
	 * its callers.
	 */
	private double paymentDiscount;
	/**
	 * A byte, so it only holds values from -128 to 127.
	 */
	private byte paymentTermType;

	public PaymentTerms()
	{
		super();
	}

	public PaymentTerms(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getNetPaymentDays()
	{
		return netPaymentDays;
	}

	public void setNetPaymentDays(int netPaymentDays)
	{
		this.netPaymentDays = netPaymentDays;
	}

	public int getDiscountDays()
	{
		return discountDays;
	}

	public void setDiscountDays(int discountDays)
	{
		this.discountDays = discountDays;
	}

	public double getPaymentDiscount()
	{
		return paymentDiscount;
	}

	public void setPaymentDiscount(double paymentDiscount)
	{
		this.paymentDiscount = paymentDiscount;
	}

	public byte getPaymentTermType()
	{
		return paymentTermType;
	}

	public void setPaymentTermType(byte paymentTermType)
	{
		this.paymentTermType = paymentTermType;
	}
}
