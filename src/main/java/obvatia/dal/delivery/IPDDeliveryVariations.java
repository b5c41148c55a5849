package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * In getCleanUpCollection the ranges come as min then max for customer number, department code and
 * distribution point number. The origin flags are positional: origin1 to origin10, then origin14,
 * with no flags for 11 to 13. That is eleven booleans, and swapping two of them still compiles.
 * changeFinishingMethod takes the same arguments as the one in IPDInternetOrder.
 */
public interface IPDDeliveryVariations extends IPersistenceDelegate<DeliveryVariations>
{
	/** Moves the not processed variations of the product from the old to the new finishing method; returns { changed, left }. */
	ArrayList changeFinishingMethod(long distributionPointID, long productID, long sizeID, long oldFinishingMethodID, long newFinishingMethodID, long sizeStarID) throws ServerArchipelException;

	/** Creates the variation when it has no id yet, else stores it. */
	void createOrStoreDV(DeliveryVariations deliveryVariations, boolean checkTimestamp) throws ServerArchipelException;

	/** The sum of the variation amounts of the product for the distribution point with a delivery date from fromDate up to toDate. */
	long getAllDVAmountInInterval(long distributionPointID, long productID, long sizeID, long finishingMethodID, Date fromDate, Date toDate) throws ServerArchipelException;

	/** The oldest delivery date before the date with a negative variation of the product; null when none. */
	Date getOldestNegativeDeliveryVariationDate(long distributionPointID, long productID, long sizeID, long finishingMethodID, Date deliveryDate) throws ServerArchipelException;

	/** The ids of the variations that the clean-up selects. */
	ArrayList<Long> getCleanUpCollection(Date fromDeliveryDate, Date toDeliveryDate, Date fromCreationDate, Date toCreationDate, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, int status, int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6, boolean origin7, boolean origin8, boolean origin9, boolean origin10, boolean origin14, boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer) throws ServerArchipelException;

	/** Moves the stop's not processed variations from the original driving date to the new one. */
	void updateNotProcessedDeliveryVariationsForMoveStop(long stopID, Date originalDate, Date newDate) throws ServerArchipelException;

	/** Books the variation against the other open variations of the product; removes it when it is used up, else stores it. */
	void updateOtherDVAmountAndDeleteDVORStoreDV(DeliveryVariations deliveryVariations, boolean checkTimestamp) throws ServerArchipelException;

	/** Sets the delivery date of the stop's processed variations. */
	void updateProcessedDeliveryVariationsForMoveStop(long stopID, Date destDate) throws ServerArchipelException;
}
