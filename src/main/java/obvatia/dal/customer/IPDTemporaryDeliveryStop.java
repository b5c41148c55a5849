/*
 * Extends IPDPOChild for temporary delivery stops with a query for stops overlapping a period,
 * remove and update operations on a list of their IDs, and two boolean checks for one date.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for TemporaryDeliveryStop records.
 */
public interface IPDTemporaryDeliveryStop extends IPDPOChild<TemporaryDeliveryStop>
{
	public ArrayList getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long finishingMethodID, Date startDate, Date endDate) throws ServerArchipelException;
	public void removeOverlappingTempStops(ArrayList temporaryDeliveryStopIDs) throws ServerArchipelException;
	/**
	 * Takes the same raw ArrayList of IDs as removeOverlappingTempStops, plus a start and end
	 * date.
	 */
	public void updateOverlappingTempDelStops(ArrayList temporaryDeliveryStopIDs, Date startDate, Date endDate) throws ServerArchipelException;
	public boolean hasTempDelStopForRent(long customerID, long productID, long sizeID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException;
	/**
	 * Takes the same keys as hasTempDelStopForRent except the customer ID.
	 */
	public boolean hasTemporaryDeliveryStop(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException;
}
