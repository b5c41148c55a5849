package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * The quantity read back is an int, while the adjustment quantity is passed as a long.
 * adjustmentType is an int code, and storeAllForProductListPerDistribPoint takes an untyped List.
 */
public interface IPDOnSiteInventoryAdjustment extends IPersistenceDelegateBasic
{
	/** The on-site inventory of the customer product line on the date. */
	int getOnSiteInvQuantityPerPLPC(long productListPerCustomerID, Date date) throws ServerArchipelException;

	/** The on-site inventory adjustment lines of the customer's product in the period. */
	ArrayList getOnSiteInventoryAdjustmentLine(long customerID, long productID, long sizeID, long businessUnitID, long finishingMethodID, Date startDate, Date endDate, boolean specialSize) throws ServerArchipelException;

	/** Stores the on-site inventories of the product line per distribution point. */
	void storeAllForProductListPerDistribPoint(List onSiteInventories, long productListPerDistrPointID) throws ServerArchipelException;

	/** Records an adjustment of the on-site inventory of the product at the distribution point. */
	void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeID, long finishingMethodID, int adjustmentType, String reference, long quantity) throws ServerArchipelException;
}
