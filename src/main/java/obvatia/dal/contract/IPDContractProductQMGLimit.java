package obvatia.dal.contract;

import java.util.List;

import obvatia.bl.contract.ContractProductQMGLimit;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the quantity management group limits of contract products: per contract product
 * and quantity management group (CONTRACTQMGROUP) the maximum of one limit type, shared by the
 * customers in the group.
 */
public interface IPDContractProductQMGLimit extends IPersistenceDelegate<ContractProductQMGLimit>
{
	/** The limits of the contract products, as the route assistant receives them. */
	List<ContractProductQMGLimit> getAllQMGLimitsForRA(List<Long> contractProductIDs) throws ServerArchipelException;

	/** The limit of the type for the contract product linked to the product list line, in its customer's group; null when none. */
	ContractProductQMGLimit getQMGLimitForPLPC(long plpcID, int limitType) throws ServerArchipelException;

	/** As getQMGLimitForPLPC, for the product, size and finishing method of the distribution point's customer. */
	ContractProductQMGLimit getQMGLimitForProduct(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int limitType)
			throws ServerArchipelException;

	/** The active standard delivery lines of the group's customers for the contract product. */
	List<StandardDeliveryLine> getStandardDeliveryLinesForContractProductAndGroup(long contractProductID, long contractQMGroupID) throws ServerArchipelException;

	/**
	 * Over the customers in the group of the limit: the sum of the standard delivery amounts
	 * (limit type 1) or fixed rental quantities (type 2) of their lines for the contract
	 * product, leaving out the given lines.
	 */
	int getSumOfStandardDeliveryQuantities(ContractProductQMGLimit limit, List<Long> excludedSdlIDs) throws ServerArchipelException;

	/** Over the customers in the group of the limit: the circulating inventory of the contract product, leaving out the adjustment. */
	int getSumOfCirculatingInventory(ContractProductQMGLimit limit, long excludedRentalQuantityAdjustmentID) throws ServerArchipelException;
}
