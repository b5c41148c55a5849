package obvatia.dal.delivery;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence of straight even returns: returns of a customer's delivery point that get linked to
 * stops. Cancelling, deleting, moving a stop and making it undeliverable each have their own
 * update here, so the returns follow the stop.
 */
public interface IPDStraightEvenReturn extends IPersistenceDelegateBasic
{
	/** Whether straight even returns of the customer and delivery point wait for a yearly stop on the date. */
	boolean existsRecordsInYearlyStop(long customerID, Date drivingDate, DeliveryPoint deliveryPoint) throws ServerArchipelException;

	/** Moves the outstanding returns of the product from the old delivery scheme to the new one with the pick-up date. */
	void updateOutstandingStraightEvenReturns(long businessUnitID, long distributionPointID, long productID, long sizeID, long finishingMethodID, long deliverySchemeID, long oldDeliverySchemeID, Date pickUpDate) throws ServerArchipelException;

	/**
	 * Updates the returns linked to the cancelled stop.
	 */
	void updateRecordsForCancelStop(long stopID) throws ServerArchipelException;

	/** As updateRecordsForCancelStop(long) for each stop (Stop) of the list. */
	void updateRecordsForCancelStop(ArrayList stopList) throws ServerArchipelException;

	/**
	 * Updates the returns linked to the deleted stop.
	 */
	void updateRecordsForDeletedStop(long stopID) throws ServerArchipelException;

	/**
	 * Moves the returns linked to the stop to the new stop.
	 */
	void updateRecordsForMoveStop(long stopID, long newStopID) throws ServerArchipelException;

	/** Links the customer's outstanding returns for the delivery point, plant and date to the stop. */
	void updateRecordsForStop(long customerID, Date drivingDate, long stopID, DeliveryPoint deliveryPoint, long plantID) throws ServerArchipelException;

	/** The quantity of the product to pick up at the customer's stop on the date. */
	int getQtyToPick(long customerID, long stopID, long productID, long sizeID, long finishingMethodID, Date date) throws ServerArchipelException;

	/** Releases the returns linked to the undeliverable stop. */
	void updateStraightEvenReturnForUndeliverableStop(long stopID) throws ServerArchipelException;
}
