/*
 * Declares the persistence operations for auto-soil quantities, nearly all keyed by a
 * product-list-per-customer id, on top of the generic persistence delegate for AutoSoilQuantity;
 * every method reports failure through ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.DTOAutosoilPercentagePplc;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Map;

public interface IPDAutoSoilQuantity extends IPersistenceDelegate<AutoSoilQuantity>
{
	/**
	 * The list is raw, so callers must cast its elements; the signature fixes no element type.
	 */
	public ArrayList loadAutoSoilQuantities(long productListPerCustomerId) throws ServerArchipelException;
	/**
	 * Takes the same raw list type that loadAutoSoilQuantities returns, keyed by the same id.
	 */
	public void storeAutoSoilQuantities(long productListPerCustomerId, ArrayList autoSoilQuantities) throws ServerArchipelException;
	public void removeAutoSoilQuantities(long productListPerCustomerID) throws ServerArchipelException;
	public int getQtyForPlpcAndDay(long plpcId, long dayId) throws ServerArchipelException;

	/**
	 * Removes all AutoSoilQuantities records for a specified customer day.
	 * 
	 * @param plpcId
	 * @param customerDayID
	 * @throws ServerArchipelException
	 */
	public void removeASQOnDeleteCustomerDeliveryDay(long plpcId, long customerDayID) throws ServerArchipelException;

	/**
	 * This overload works from an id and returns a DTO; the one taking a ProductListPerCustomer
	 * returns nothing.
	 */
	public DTOAutosoilPercentagePplc updateAutosoil(long productListPerCustomerID) throws ServerArchipelException;
	
	public DTOAutosoilPercentagePplc updateAutosoilByProductListPerDistributionPointID(
			long productListPerDistributionPointId, Date date, boolean simulateOnly) throws ServerArchipelException;
	
	/**
	 * Maps Long keys to dates for the given plant process.
	 */
	public Map<Long, Date> getAutoSoilRecalculationProcessIterator(PlantProcess process) throws ServerArchipelException;
	public void updateAutosoil(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException;
	public boolean hasRecords(long productListPerCustomerId) throws ServerArchipelException;
	/**
	 * Takes a fractional factor but returns an int, so any rounding happens in the implementation.
	 */
	public int getAutoSoilQuantity(long plpcID, double quantityFactor) throws ServerArchipelException;
	
	public boolean hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(
			long productListPerCustomerId) throws ServerArchipelException;		
	
	public void removeASQForProduct(long productId) throws ServerArchipelException;
}
