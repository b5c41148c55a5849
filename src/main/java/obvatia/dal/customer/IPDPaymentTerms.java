package obvatia.dal.customer;

import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PaymentTerms records.
 */
public interface IPDPaymentTerms extends IPersistenceDelegate<PaymentTerms>
{

}
