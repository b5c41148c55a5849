package obvatia.dal.billing;

import java.util.ArrayList;
import java.sql.Date;
import obvatia.bl.billing.SpecialCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of special charges. */
public interface IPDSpecialCharge extends IPersistenceDelegate<SpecialCharge>
{
	/** The id of the billing method 6 special charge for the number of deliveries a week; 0 when none. */
	long existsSpecialChargeForBM6MultipleDeliveryDays(int deliveriesPerWeek) throws ServerArchipelException;

	/** The ids of the special charges of the general price list that the customer is to get up to the date. */
	ArrayList<Long> getAllSpecialChargeIDForProcessing(long generalPriceListID, Date dateInactive, long customerID) throws ServerArchipelException;
}
