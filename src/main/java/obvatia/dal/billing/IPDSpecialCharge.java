package obvatia.dal.billing;

import java.util.List;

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

	/**
	 * The statements to add and to remove children come from the caller with the parent id; the
	 * raw List fixes no element type, so callers and implementations have to agree on it.
	 */
	void updateRelatedChildren(String addStatement, String removeStatement, Long parentID, List children) throws ServerArchipelException;

	/**
	 * The raw ArrayList holds the children read by the caller's select; className names their
	 * class.
	 */
	ArrayList loadRelatedChildren(String sqlStatement, Long parentID, String className) throws ServerArchipelException;

	ArrayList getAllPGFMSpecialCharges(long productGroupID, long finMethodID) throws ServerArchipelException;

	long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeID, long newTaxID) throws ServerArchipelException;

	List<SpecialCharge> getAllSpecialChargesForClientInvoiceCategory(long lcategoryID) throws ServerArchipelException;

	ArrayList<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(long customerID) throws ServerArchipelException;

	boolean existsSpecialChargeWithEnableBillAssure() throws ServerArchipelException;

	boolean isPercentageSpecialCharge(String code) throws ServerArchipelException;
}
