/*
 * Query contract with one read: the TaxGroup list to suppress for a given States value.
 */
package obvatia.dal.billing;

import java.util.List;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTaxDefinition
{

	List<TaxGroup> getTaxGroupsToSuppress(States states) throws ServerArchipelException;
}
