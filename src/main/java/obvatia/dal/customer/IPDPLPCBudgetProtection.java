/*
 * Extends the generic PLPCBudgetProtection delegate with a lookup that returns the budget
 * protection record for one PLPC id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PLPCBudgetProtection records.
 */
public interface IPDPLPCBudgetProtection extends IPersistenceDelegate<PLPCBudgetProtection>
{
	public PLPCBudgetProtection getPLPCBudgetProtection(long plpcID) throws ServerArchipelException;
}
