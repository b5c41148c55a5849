package obvatia.dal.billing;

import obvatia.bl.billing.SpecialCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of special charges. */
public interface IPDSpecialCharge extends IPersistenceDelegate<SpecialCharge>
{
	/** The id of the billing method 6 special charge for the number of deliveries a week; 0 when none. */
	long existsSpecialChargeForBM6MultipleDeliveryDays(int deliveriesPerWeek) throws ServerArchipelException;
}
