/*
 * Reads ledger accounts per turnover group by criteria, and loads and stores the specific ones of
 * a country, market segment and turnover group.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDLedgerAcctsPerTurnovergroup
{

	ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList loadAllSpecific(long countryID, long marketSegmentID, long tgID) throws ServerArchipelException;

	void storeAllSpecific(List specificLedgerAccounts) throws ServerArchipelException;
}
