package obvatia.dal.billing;

import obvatia.bl.billing.SpecialCharge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOActiveDesc;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the special charges of customers. */
public interface IPDCustomerSpecialCharge extends IPersistenceDelegate<CustomerSpecialCharge>
{
	/** Creates the row; a duplicate raises UniqueConstrainedException, logged only when logError. */
	long create(CustomerSpecialCharge customerSpecialCharge, boolean logError) throws ServerArchipelException;

	/** The id of the stored row for the same customer and special charge. */
	long getUnique(CustomerSpecialCharge customerSpecialCharge) throws ServerArchipelException;

	ArrayList<CustomerSpecialCharge> loadAll(long customerID) throws ServerArchipelException;

	ArrayList<CustomerSpecialCharge> loadAll(long customerID, boolean onlyActive) throws ServerArchipelException;

	ArrayList<CustomerSpecialCharge> loadAll(long customerID, boolean onlyActive, boolean onlyPerWeight) throws ServerArchipelException;

	/**
	 * Each shorter loadAll overload takes a leading subset of these flags. Adjacent booleans
	 * swapped at a call site still compile.
	 */
	ArrayList<CustomerSpecialCharge> loadAll(long customerID, boolean onlyActive, boolean onlyPerWeight, boolean onlyPercentage,
			boolean withPrices, boolean withDescriptions) throws ServerArchipelException;

	/** Per customer id, the special charges of the contract that the customer has no price for. */
	Map<Long, DTOActiveDesc> hasCustomerSpecialChargePrice(List<Long> customerIDs, long contractID) throws ServerArchipelException;

	boolean existsCustomerSpecialChargeForBM6(long customerID) throws ServerArchipelException;

	/** Stores the customer's special charges as their db flags say (insert, update, delete). */
	void storeCustomerSpecialCharge(long customerID, List<CustomerSpecialCharge> customerSpecialCharges) throws ServerArchipelException;

	/** Removes the customer's special charge and the charges connected to it. */
	void removeRecordsAndConnectedCharges(long customerID, long specialChargeID) throws ServerArchipelException;

	/** Removes the customer's special charges that came with the general price list. */
	void removeCustomerSpecialChargeForProcessing(long customerID, long generalPriceListID) throws ServerArchipelException;

	boolean hasSpecialInvoiceLineType(long customerID, long specialChargeID) throws ServerArchipelException;

	/**
	 * Returns void, so anything loaded can reach the caller only through csc.
	 */
	void loadCustomerSpecialCharge(CustomerSpecialCharge csc, boolean withPrices) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, unlike the typed loadAll overloads that take the same customer id.
	 */
	ArrayList getCustomerSpecialCharges(long customerID) throws ServerArchipelException;

	/**
	 * Returns SpecialCharge objects, not CustomerSpecialCharge ones.
	 */
	List<SpecialCharge> refreshAllSpecialCharges(long customerID) throws ServerArchipelException;

	/**
	 * Keyed by special charge id alone, so it spans all customers.
	 */
	boolean existsCustomerUsingSpecialCharge(long specialChargeID) throws ServerArchipelException;

	CustomerSpecialCharge getCustomerSpecialChargeMinMaxSpecificOrDefault(long customerID, String code) throws ServerArchipelException;
}
