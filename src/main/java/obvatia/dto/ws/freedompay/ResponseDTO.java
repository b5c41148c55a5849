package obvatia.dto.ws.freedompay;

import obvatia.bl.customer.CustomerCreditCard;

/** The outcome of a card gateway call: the customer's card as updated, the status message, the masked number and the amount. */
public class ResponseDTO
{
	private CustomerCreditCard customerCreditCard;
	private String procStatusMessage;
	private String accountNumberMasked;
	private double amount;

	/**
	 * Card and status message are fixed here and have no setters. The masked number stays null and
	 * the amount 0 until set.
	 */
	public ResponseDTO(CustomerCreditCard customerCreditCard, String procStatusMessage)
	{
		this.customerCreditCard = customerCreditCard;
		this.procStatusMessage = procStatusMessage;
	}

	public CustomerCreditCard getCustomerCreditCard()
	{
		return customerCreditCard;
	}

	public String getProcStatusMessage()
	{
		return procStatusMessage;
	}

	public String getAccountNumberMasked()
	{
		return accountNumberMasked;
	}

	public void setAccountNumberMasked(String accountNumberMasked)
	{
		this.accountNumberMasked = accountNumberMasked;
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
