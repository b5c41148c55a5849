/*
 * Keeps the payment settings of a contract: two integer codes and a credit card charge schedule,
 * each set and read as given with no validation.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CreditCardChargeSchedule;

/** The payment component of a contract (CONTRACTCOMPONENTPAYMENT), keyed by the contract id. */
public class ContractComponentPayment extends PersistentObject
{
	/**
	 * Plain int codes; a new instance holds 0 for both, and no constant or range limits what may
	 * be stored.
	 */
	private int paymentType;
	private int generatePayment;
	/**
	 * Null until setCreditCardChargeSchedule is called; the getter returns the reference held
	 * here, so changes made through it are seen by this object too.
	 */
	private CreditCardChargeSchedule creditCardChargeSchedule;

	public ContractComponentPayment()
	{
	}

	public ContractComponentPayment(long id)
	{
		super(id);
	}

	public int getPaymentType()
	{
		return paymentType;
	}

	public void setPaymentType(int paymentType)
	{
		this.paymentType = paymentType;
	}

	public int getGeneratePayment()
	{
		return generatePayment;
	}

	public void setGeneratePayment(int generatePayment)
	{
		this.generatePayment = generatePayment;
	}

	public CreditCardChargeSchedule getCreditCardChargeSchedule()
	{
		return creditCardChargeSchedule;
	}

	public void setCreditCardChargeSchedule(CreditCardChargeSchedule creditCardChargeSchedule)
	{
		this.creditCardChargeSchedule = creditCardChargeSchedule;
	}
}
