/*
 * Declares the contract operations beyond generic persistence: lookups keyed by customer,
 * contract, product line, contract product or special charge ids that return flags, ids, codes,
 * descriptions and DTO lists, and updates that change contract state or rules. Every method
 * reports failure as ServerArchipelException. Dates come as java.sql.Date in the lookups and as
 * long values in the update methods, so callers must convert them accordingly.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.contract.ContractDTO;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOCode;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/** Persistence delegate for Contract (CONTRACT): contract rules read per customer, and the updates when a contract ends, is extended or is reactivated. */
public interface IPDContract extends IPersistenceDelegate<Contract>
{
	/**
	 * This is the only method keyed by the contract code rather than a contract id.
	 */
	int callResetCompliancyLinksProcedure(String contractCode) throws ServerArchipelException;

	/**
	 * Needs both the customer and the contract id, unlike most customer-keyed lookups here, which
	 * take the customer id alone.
	 */
	boolean canEditSpecialCharges(long customerID, long contractID) throws ServerArchipelException;

	ContractCustomerGainLoss createContractCustomerGainLossFromContractInfo(long contractID) throws ServerArchipelException;

	boolean customerHasBrandedContract(long customerID) throws ServerArchipelException;

	/**
	 * These four end methods take the loaded Contract object rather than an id.
	 */
	void endContractAmendments(Contract contract) throws ServerArchipelException;

	void endContractCustomers(Contract contract) throws ServerArchipelException;

	void endContractPriceList(Contract contract) throws ServerArchipelException;

	void endPriceListPerCustomers(Contract contract) throws ServerArchipelException;

	List<ContractDTO> getAllContractsForContractPriceUpdateComboBox() throws ServerArchipelException;

	/**
	 * Filters by a list of customer ids together with a minimum route date and a single plant.
	 */
	List<RSContractsDTO> getAllRSContractsForRA(List<Long> customerIDList, Date minRouteDate, long plantID) throws ServerArchipelException;

	int getCompliancyAttributeRuleForContractEmblemTemplate(long contractID) throws ServerArchipelException;

	/** The contract (id and code) the customer has on the given date, or null. */
	DTOCode getContractByCustomerAndDate(long customerID, Date date) throws ServerArchipelException;

	int getContractCategory(long contractID) throws ServerArchipelException;

	String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException;

	String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException;

	long getContractForCustomerAndSpecialCharge(long customerID, long specialChargeID) throws ServerArchipelException;

	ContractDTO getContractMinimalInfo(long contractID) throws ServerArchipelException;

	/**
	 * These three methods return lists of Boolean flags for the same check-in adjustment, keyed in
	 * turn by contract, PLDP or PLPC id.
	 */
	ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contractID) throws ServerArchipelException;

	ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldpID) throws ServerArchipelException;

	ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpcID) throws ServerArchipelException;

	int getPurchaseOrderTypeForCustomer(long customerID) throws ServerArchipelException;

	boolean hasOtherCustomersWithInstallDate(long customerID, long contractID) throws ServerArchipelException;

	boolean isCommentFromContractCompliancyRuleBased(long customerID, long contractAttributeID, int commentType) throws ServerArchipelException;

	boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException;

	boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException;

	boolean isContractBranded(long contractID) throws ServerArchipelException;

	boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException;

	boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException;

	boolean isContractNotAllowingNonContractSpecialCharges(long customerID) throws ServerArchipelException;

	boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException;

	boolean isCustomerContractOwner(long customerID) throws ServerArchipelException;

	boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException;

	void loadEmployeeData(Contract contract) throws ServerArchipelException;

	/**
	 * The new end date is a long, like the dates of the other update methods.
	 */
	void reactivateTerminatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException;

	/**
	 * Takes a ContractDTO rather than a Contract, the invoice date as a long, and one flag each
	 * for the start and end dates.
	 */
	void updateContractDates(ContractDTO contract, long invoiceDate, boolean updateStartDate, boolean updateEndDate) throws ServerArchipelException;

	void updateContractForEmblemTemplate(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException;

	void updateContractForReplacedPerson(long oldContactPersonID, long newContactPersonID) throws ServerArchipelException;

	void updateContractForSpecialCharges(long contractID, boolean allowNonContractSpecialCharges) throws ServerArchipelException;

	void updateContractForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException;

	/**
	 * All dates here are long values; only the duration is an int.
	 */
	void updateExtendedContract(long contractID, long startDate, int newDuration, long newEndDate, long newRenegotiatedDate) throws ServerArchipelException;

	void updateGeneralPriceListWhenContractPriceListEnded(Contract contract) throws ServerArchipelException;

	/**
	 * Takes the lost reason code id and the competitor id together with the termination date as a
	 * long.
	 */
	void updateTerminatedContract(long contractID, long startDate, long lostReasonCodeID, long lostCompetitorID, long newTerminationDate) throws ServerArchipelException;

	/** The id of the primary contract the customer is on at the date; -1 when none. */
	long getPrimaryContractForCustomerID(long customerID, Date date) throws ServerArchipelException;
}
