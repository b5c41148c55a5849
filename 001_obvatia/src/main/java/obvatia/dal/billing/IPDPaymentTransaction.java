package obvatia.dal.billing;

import obvatia.bl.billing.PaymentTransaction;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPaymentTransaction extends IPersistenceDelegate<PaymentTransaction>
{
}
