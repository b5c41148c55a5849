/*
 * Extends the generic delegate for rental quantity adjustments with a create overload, rent amount
 * queries keyed by product, size, finishing method and date, line counts, lookups by delivery
 * variation and by list-per-customer over a date range, and bulk load and store by product list
 * per distribution point.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for RentalQuantityAdjustment records.
 */
public interface IPDRentalQuantityAdjustment extends IPersistenceDelegate<RentalQuantityAdjustment>
{
	/**
	 * Overload of create with a flag named for logging unique constraint exceptions; it returns
	 * the new ID as a long.
	 */
	public long create(RentalQuantityAdjustment rentalQuantityAdjustment, boolean logUniqueConstrainedException) throws ServerArchipelException;
	public void createServiceEventChargeForRQA(RentalQuantityAdjustment rentalQuantityAdjustment) throws ServerArchipelException;
	public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException;
	public int getLineCountPerPLPDP(long productListPerDistributionPointID) throws ServerArchipelException;
	/**
	 * Same count as the one-argument form, but keyed by distribution point, product, size and
	 * finishing method instead of the row ID.
	 */
	public int getLineCountPerPLPDP(long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;
	public ArrayList getRQAForDelVar(long deliveryVariationID) throws ServerArchipelException;
	public ArrayList getRQAPerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date startDate, Date endDate) throws ServerArchipelException;
	public int getRentAmountForProduct(long distributionPointID, long productID, long sizeID, long finishingMethodID, Date date) throws ServerArchipelException;
	/**
	 * Takes its inputs bundled in one DTORentAmountPLPCCustomerInput instead of separate IDs.
	 */
	public int getRentAmountPerPLPCustomer(DTORentAmountPLPCCustomerInput input) throws ServerArchipelException;
	public int getRentAmountPerPLPDip(long productListPerDistributionPointID, Date date) throws ServerArchipelException;
	public ArrayList<RentalQuantityAdjustment> loadAll(long productListPerDistributionPointID) throws ServerArchipelException;
	/**
	 * Pairs with loadAll, which takes the same product list per distribution point ID and returns
	 * a typed list of the same records.
	 */
	public void storeAllForProductListPerDistribPoint(ArrayList<RentalQuantityAdjustment> rentalQuantityAdjustments, long productListPerDistributionPointID) throws ServerArchipelException;
	public void updateRentalQtyAndSetNullDelVar(RentalQuantityAdjustment rentalQuantityAdjustment) throws ServerArchipelException;
}
