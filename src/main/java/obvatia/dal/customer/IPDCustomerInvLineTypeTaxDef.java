package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the tax group a customer's invoice lines of one type are taxed by.
 */
public interface IPDCustomerInvLineTypeTaxDef
{
	/**
	 * Accepts any PersistentObject, so the argument type is not checked at compile time.
	 */
	public long create(PersistentObject customerInvLineTypeTaxDef) throws ServerArchipelException;
	public void removeCustomerInvLineTypeTaxDef(long customerID, long invoiceLineTypeID) throws ServerArchipelException;
}
