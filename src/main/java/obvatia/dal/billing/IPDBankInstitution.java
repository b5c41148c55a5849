/*
 * Persistence contract for BankInstitution, adding a raw list for combo boxes chosen by
 * SelectionCriteria and the default laundry bank institution.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.billing.BankInstitution;
import obvatia.dal.IPersistenceDelegate;

public interface IPDBankInstitution extends IPersistenceDelegate<BankInstitution>
{

	ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException;

	BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException;
}
