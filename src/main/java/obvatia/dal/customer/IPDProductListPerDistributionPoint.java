/*
 * Extends the generic delegate for product-list-per-distribution-point rows, each addressed either
 * by its own ID or by the combination of distribution point, product, size definition and
 * finishing method. Besides lookups in both forms, it declares sequence queries per distribution
 * point, row swapping that returns POUpdateInfo, dependency and line counts, and a finishing
 * method change that takes the old and new method together with the related list-per-customer IDs
 * and a reason code.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.Map;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for ProductListPerDistributionPoint records.
 */
public interface IPDProductListPerDistributionPoint extends IPersistenceDelegate<ProductListPerDistributionPoint>
{
	/**
	 * The raw ArrayList does not fix the element type, so callers must cast what they read.
	 */
	public ArrayList getAllPLPDP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
	public ProductListPerDistributionPoint getExistingPLPDForInventoryTriggerWithoutAdjustment(long productID, long sizeDefinitionID, long finishingMethodID, long customerID) throws ServerArchipelException;
	/**
	 * Returns int, while getMaxCountSequence returns short; both take only the distribution point.
	 */
	public int getMaxSequenceForDistributionPoint(long distributionPointID) throws ServerArchipelException;
	public ProductListPerDistributionPoint getPLPD(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
	public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distributionPointID) throws ServerArchipelException;
	/**
	 * The map is keyed and valued by Long for one product at one distribution point.
	 */
	public Map<Long, Long> getProductAllSizesListPerDistributionPoint(long productID, long distributionPointID) throws ServerArchipelException;
	public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long productListPerDistributionPointID) throws ServerArchipelException;
	public int getSeqPLPDP_PDA(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
	/**
	 * Two overloads; the second also takes a web user ID. Both return POUpdateInfo.
	 */
	public POUpdateInfo swapRows(long productListPerDistributionPointID1, long productListPerDistributionPointID2) throws ServerArchipelException;
	public POUpdateInfo swapRows(long productListPerDistributionPointID1, long productListPerDistributionPointID2, long webUserID) throws ServerArchipelException;
	public void updatePLPDForPlannedData(long productListPerDistributionPointID) throws ServerArchipelException;
	public long getFirstFinishingMethod(long distributionPointID, long productID, long sizeDefinitionID) throws ServerArchipelException;
	public short getMaxCountSequence(long distributionPointID) throws ServerArchipelException;
	public int getNoOfDependentSDL(long productListPerDistributionPointID) throws ServerArchipelException;
	/**
	 * Returns only the ID for the same four keys that getPLPD uses to return the whole record.
	 */
	public long getPLPDPID(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
	/**
	 * Takes both the old and the new finishing method, the new method's code, a size star, the old
	 * and new list-per-customer IDs and a reason code; the result is a raw ArrayList.
	 */
	public ArrayList changeFinishingMethod(long distributionPointID, long productID, long sizeDefinitionID, long oldFinishingMethodID, long newFinishingMethodID, String newFinishingMethodCode, long sizeStarID, long oldPLPCID, long newPLPCID, long reasonCodeID) throws ServerArchipelException;
}
