package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.ProcessCreditCardTransactionsInterface;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.ABSInjector;

/** The card gateway's processor of the server's setting CREDITCARDGATEWAY: 2 electronic payment, 3 FreedomPay, any other USAePay. */
public final class ProcessCreditCardTransactionsFactory
{
	public static final int GATEWAY_ELECTRONIC_PAYMENT = 2;
	public static final int GATEWAY_FREEDOMPAY = 3;

	private ProcessCreditCardTransactionsFactory()
	{
	}

	public static ProcessCreditCardTransactionsInterface getProcessCreditCardTransaction() throws ServerArchipelException
	{
		switch (Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue("CREDITCARDGATEWAY"))
		{
			case GATEWAY_ELECTRONIC_PAYMENT:
				// FreedomPay's processor is an electronic payment processor too, so the bean type alone is not unique
				return ABSInjector.inject(new ProcessCreditCardTransactionElectronicPayment());
			case GATEWAY_FREEDOMPAY:
				// FreedomPay and USAePay processors come from the container. The electronic
				// payment processor is created and injected anew on each call.
				return Main.getBean(ProcessCreditCardTransactionFreedomPay.class);
			default:
				// Any other value, 0 and unknown ones included, selects USAePay.
				return Main.getBean(ProcessCreditCardTransactionUSAEPay.class);
		}
	}
}
