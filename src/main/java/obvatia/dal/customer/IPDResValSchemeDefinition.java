/*
 * Adds to the generic delegate one bulk delete of the definitions that belong to a residual value
 * scheme.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ResValSchemeDefinition records.
 */
public interface IPDResValSchemeDefinition extends IPersistenceDelegate<ResValSchemeDefinition>
{
	/**
	 * Takes the scheme object rather than its ID.
	 */
	public void deleteAllForResidualValueScheme(ResidualValueScheme residualValueScheme) throws ServerArchipelException;
}
