package obvatia.dal.delivery;

import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * changeFinishingMethod returns a raw ArrayList; sizeStarID comes separately from sizeID.
 */
public interface IPDInternetOrder extends IPersistenceDelegate<InternetOrder>
{
	/** Moves the not processed order lines of the product from the old to the new finishing method; returns the lines changed. */
	ArrayList changeFinishingMethod(long distributionPointID, long productID, long sizeID, long oldFinishingMethodID, long newFinishingMethodID, long sizeStarID) throws ServerArchipelException;

	/**
	 * Returns the new line's id as a long.
	 */
	long createLine(long internetOrderID, InternetOrderLine line) throws ServerArchipelException;

	/** Creates the line of the order when it has no id yet, else stores it. */
	void createOrStoreLine(long internetOrderID, InternetOrderLine line, boolean checkTimestamp) throws ServerArchipelException;

	/**
	 * Keyed like changeFinishingMethod, without the star size and without a second finishing
	 * method.
	 */
	void deleteNotProcessedForDistrPoint(long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Returns a typed list, unlike the raw ArrayList from changeFinishingMethod.
	 */
	ArrayList<InternetOrder> getNotProcessedForDistrPoint(long distributionPointID) throws ServerArchipelException;

	/** The standard amount to order for the standard delivery line on the date; 0 when nothing is to be ordered. */
	int returnStdAmount(long standardDeliveryLineID, Date date, long customerID, long departmentID, int standardDeliveryAmount) throws ServerArchipelException;
}
