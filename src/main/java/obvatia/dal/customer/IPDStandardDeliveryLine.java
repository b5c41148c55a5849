/*
 * Extends IPDPOChild for standard delivery lines, declaring operations keyed mostly by
 * list-per-customer ID or by distribution point, product, size definition and finishing method.
 * They cover existence checks, delivery scheme lookups, date-bound updates of line lifespan and
 * end date, location and amount updates, creation of missing lines, and a selection that takes a
 * temporary delivery stop period and a list of overlapping stop IDs.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Activity;
import obvatia.dal.IPDPOChild;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for StandardDeliveryLine records.
 */
public interface IPDStandardDeliveryLine extends IPDPOChild<StandardDeliveryLine>
{
	/**
	 * A create overload with the same unique-constraint logging flag as the rental quantity
	 * adjustment delegate; it returns the new ID.
	 */
	public long create(StandardDeliveryLine sdl, boolean logUniqueConstrainedException) throws ServerArchipelException;
	/**
	 * Takes the same customer, inactive date and activity as updateStandardDeliveryLineEndDate.
	 */
	public void deleteFutureSDLofCustomer(long customerID, Date inactiveDate, Activity activity) throws ServerArchipelException;
	public boolean existsActiveLinesForPLPC(long plpcID) throws ServerArchipelException;
	public boolean existsLinesForProductListDistributionPoint(long productListPerDistributionPointID) throws ServerArchipelException;
	public ArrayList getAllDeliverySchemes(long plpcID) throws ServerArchipelException;
	/**
	 * Overload of getAllDeliverySchemes that adds a date; both return raw ArrayLists.
	 */
	public ArrayList getAllDeliverySchemes(long plpcID, Date date) throws ServerArchipelException;
	public ArrayList<StandardDeliveryLine> getAllSDLsFromPLPCMinimal(long plpcID, Date date) throws ServerArchipelException;
	public ProductListPerCustomer getPLPCForAutosoilUpdate(long productListPerDistributionPointID) throws ServerArchipelException;
	public List<StandardDeliveryLine> getStandardDeliveriesForDeliverySchemeAndDay(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException;
	public List<StandardDeliveryLine> getStandardDeliveriesLinesForDepartment(long departmentID, long dayID) throws ServerArchipelException;
	public long getStandardDeliveryLinePerPLPCAndSeason(long plpcID) throws ServerArchipelException;
	public void inactivateStandardDeliveryLines(long plpcID) throws ServerArchipelException;
	public void unlinkStandardDeliveryLineFromSeason(long plpcID) throws ServerArchipelException;
	/**
	 * The updateStart flag travels with both dates; the method returns nothing.
	 */
	public void updateSDLLifespan(long plpcID, Date dateActive, Date dateInactive, boolean updateStart) throws ServerArchipelException;
	public void updateStandardDeliveryLineEndDate(long customerID, Date inactiveDate, Activity activity) throws ServerArchipelException;
	public void updateStandardDeliveryLineLocation(long plpcID, String location, String oldLocation) throws ServerArchipelException;
	/**
	 * Takes a day number, an amount and an end date along with the four keys, and returns an int.
	 */
	public int updateStdDelAmntForAvgCalculation(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int dayNumber, int amount, Date toDate) throws ServerArchipelException;
	/**
	 * The load parameters come bundled in DTOStandardDeliveryLineLoadParameters.
	 */
	public ArrayList loadAll(DTOStandardDeliveryLineLoadParameters loadParameters) throws ServerArchipelException;
	public DeliveryScheme getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID) throws ServerArchipelException;
	/**
	 * Its parameters follow IPDTemporaryDeliveryStop.getOverlappingTemporaryDelStops, whose raw
	 * ArrayList result has the same type as overlappingTempDelStopIDs.
	 */
	public ArrayList getStandardDeliveriesLinesWithoutOverlappingTempDelStop(long customerID, long productID, long sizeID, long finishingMethodID, Date tempDelStopStartDate, Date tempDelStopEndDate, ArrayList overlappingTempDelStopIDs) throws ServerArchipelException;
	public boolean checkWhetherSeasonTypeForStandardDeliveryLineChanged(long plpcID, long seasonTypeID) throws ServerArchipelException;
	/**
	 * Takes the row ID and also its product, size definition and finishing method.
	 */
	public void createNotExistingSDL(long productListPerDistributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
	/**
	 * Returns a long for the interval from startDate to endDate.
	 */
	public long getAllSDLAmountInInterval(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date startDate, Date endDate) throws ServerArchipelException;
}
