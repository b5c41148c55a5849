package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Rent prices per number of changes a week and maximum inventory (billing method 1, rent per
 * changes a week with a maximum inventory).
 */
public interface IPricePerChangesPerWeekAndMaxInventoryPDHelper
{
	/**
	 * Checked per changes a week and maximum inventory together with customer, product, size
	 * definition and finishing method.
	 */
	public boolean existsRentPriceForCPWMax(int changesPerWeek, int maxInventory, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
}
