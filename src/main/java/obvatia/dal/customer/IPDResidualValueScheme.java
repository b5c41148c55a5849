/*
 * Adds to the generic delegate one report query over residual pool items.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for ResidualValueScheme records.
 */
public interface IPDResidualValueScheme extends IPersistenceDelegate<ResidualValueScheme>
{
	/**
	 * Filtered by SelectionCriteria and a customer ID; the raw ArrayList leaves the element type
	 * to the caller.
	 */
	public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customerID) throws ServerArchipelException;
}
