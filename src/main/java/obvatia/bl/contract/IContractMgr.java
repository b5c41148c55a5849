/*
 * Declares the contract manager operations that clients call. They cover product lists per
 * customer and per distribution point, rental and free-of-charge adjustments, contract terminate,
 * extend and reactivate, brands, emblem templates, wearer functions, quantity control, contract
 * purchase orders, special charges and incoming EDI purchase orders. Dates cross the interface as
 * long values. Entities travel as PersistentObject subclasses or DTOs, and several methods return
 * a raw ArrayList or List whose element type the signature leaves open. Eight methods take a
 * CallbackObject as their first parameter. Every method except calculateVisitScheme declares
 * ServerArchipelException.
 */
package obvatia.bl.contract;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTONumber;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the clients reach of the contract manager. */
public interface IContractMgr
{
	/**
	 * Returns a raw ArrayList, so callers cast the elements. The visible columns are passed as one
	 * String, not as a list.
	 */
	ArrayList getAllProductListsPerCustomer(SelectionCriteria sc, String visibleColumns) throws ServerArchipelException;

	/**
	 * Adds a product list per customer together with its standard delivery lines and mat ordering
	 * info in a single call. It returns a DTONumber, whereas addProductListPerCustomer returns a
	 * plain long. sdlLines is a raw List.
	 */
	DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, List sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException;

	long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException;

	/**
	 * Takes the same customer, product, size definition and finishing method ids that key the
	 * lookups below. checkAlsoForDate controls whether ldate takes part.
	 */
	int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException;

	void deleteProductListPerCustomer(long id) throws ServerArchipelException;

	/**
	 * The first of six lookups keyed by customer, product, size definition, finishing method and a
	 * long date. They differ in what they load, and only this one takes getDummy.
	 */
	ProductListPerCustomer getProductListPerCustomerAndActivePrices( long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean getDummy) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerForReplacementRenewal( long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerForResValue( long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	ProductListPerCustomer getProductListPerCustomerForIssue( long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	/**
	 * Adds an int week number to the usual product key and date.
	 */
	boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException;

	/**
	 * Returns the date as a long. Compared with getNextRouteStopForCustomer it adds
	 * lookForStopMovedin and a long addNrDays, and takes the same deliveryPointID.
	 */
	long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Uses the same inputs as getNextDeliveryDate minus two flags, but returns the RouteStop
	 * object instead of a date.
	 */
	RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

	/**
	 * The rental quantity adjustment get, add, update and delete work on PersistentObject rather
	 * than a concrete type, so callers cast.
	 */
	PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException;

	/**
	 * Returns the new id as a long. Like addProductListPerCustomerAndSDL, it also takes a
	 * routeAssistantTransaction_ID.
	 */
	long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID) throws ServerArchipelException;

	/**
	 * Receives the reason code as it was before editing, next to the edited object.
	 */
	void updateRentalQuantityAdjustment(PersistentObject obj, ReasonCode initialReasonCode) throws ServerArchipelException;

	void deleteRentalQuantityAdjustment(long rentalQuantityAdjustmentID) throws ServerArchipelException;

	/**
	 * Overloaded with the three-argument getFreeOfChargeAdjustment. This one looks up by id and
	 * returns a PersistentObject; the other returns a FreeOfChargeAdjustment.
	 */
	PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException;

	/**
	 * Uses the product key without a date and returns a raw ArrayList.
	 */
	ArrayList getAllPLPDPForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Swaps two count sequences identified by id and reports the change as a POUpdateInfo.
	 */
	POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2) throws ServerArchipelException;

	/**
	 * The web variant passes the whole old and new id orders as arrays plus the web user id, and
	 * returns nothing.
	 */
	void swapPLPDPCountSequencesForWeb(long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId) throws ServerArchipelException;

	/**
	 * Returns a raw List for one customer id.
	 */
	List getAllContractsPerCustomers(long customerID) throws ServerArchipelException;

	long getRelatedEndDate(long valContractID, long valDate, int queryForCategory) throws ServerArchipelException;

	/**
	 * Returns a PersistentObject, not a Contract, so callers cast. getPrimaryContract, by
	 * contrast, returns Contract directly.
	 */
	PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException;

	void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness) throws ServerArchipelException;

	/**
	 * Copies from one consumption point to another. Four booleans select which kinds of data go
	 * along.
	 */
	void copyProductListPerDistributionPoint(CallbackObject pl, long fromConsumptionPointID, long toConsumptionPointID, boolean copyDeliveryStandards, boolean copyNormStockLevels, boolean copyRentalQuantities, boolean copyTemporaryStops) throws ServerArchipelException;

	void copyFromProductListPerCustomer(CallbackObject pl, long destinationConsumptionPointID, long customerID, boolean includeDEEProducts) throws ServerArchipelException;

	/**
	 * Keyed by Integer, with one DTOCompliancyProductAttributes per key, for one contract product
	 * of one contract.
	 */
	HashMap<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException;

	List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException;

	/**
	 * Takes five filters besides the contract id; customerName is the only text filter.
	 */
	ArrayList<ContractCustomer> getAvailableCustomersForAddingToContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber) throws ServerArchipelException;

	boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException;

	long getExpirationDateOfReferenceContract(long beforeDate, long plpdID) throws ServerArchipelException;

	/**
	 * Selects by an int adjustment type plus the distribution line id and the adjustment id.
	 */
	FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long plpdID, long fcaID) throws ServerArchipelException;

	boolean existsFreeOfChargeAdjustmentType1or4(long adjustmentDate, long plpdID) throws ServerArchipelException;

	/**
	 * Pairs with rejectRouteTransactions; both take the same List<RouteTransaction>.
	 */
	void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException;

	Contract getPrimaryContract(long secondaryId) throws ServerArchipelException;

	boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException;

	void rejectRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException;

	void actionsAfterCreateFromDialog(FreeOfChargeAdjustment fca) throws ServerArchipelException;

	/**
	 * Filters by SelectionCriteria and returns ContractDTO objects, not Contract. It complements
	 * getPrimaryContract, which goes from a secondary id to its primary.
	 */
	ArrayList<ContractDTO> getSecondaryContractsPerContract(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * store and create contract components both take a bare PersistentObject, so the concrete
	 * component type is decided by the caller.
	 */
	void storeContractComponents(PersistentObject component) throws ServerArchipelException;

	void storeContractBillingComments(ContractBillingComments component) throws ServerArchipelException;

	/**
	 * The lost reason and competitor are passed as ids and the new termination date as a long.
	 * shouldTerminateComponents is a separate switch.
	 */
	void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException;

	/**
	 * Receives both the current end date and a new end date, as well as an int duration and a
	 * renegotiation date.
	 */
	void extendContract(CallbackObject pl, Contract contract, long contractEndDateLong, int newDuration, long newEndDateLong, long newRenegotiatedDateLong) throws ServerArchipelException;

	void createContractComponents(PersistentObject component) throws ServerArchipelException;

	ArrayList<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * Takes a HashMap from DTOContractPONumber to DTOContractPONumber for one invoice header, plus
	 * the invoice number as a String and the calling dialog's name.
	 */
	void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID, String invoiceNumber, long invoiceStatus, String parentDialog) throws ServerArchipelException;

	/**
	 * Unlike changeContractPO, this variant returns a double and works across the selected
	 * purchase order usages.
	 */
	double changeContractPOOnMultipleInvoices(DTOContractPONumber oldContractPurchaseOrder, DTOContractPONumber newContractPurchaseOrder, List<DTOContractPurchaseOrderUsage> selectedInvoicesIds) throws ServerArchipelException;

	ArrayList<DTOContractPONumber> getAllCPOsLinkedToInvoiceIncludingBlank(long invoiceHeaderID, long customerID, long invoiceNumber, long lInvoiceDate) throws ServerArchipelException;

	/**
	 * Four yes/no checks on the contract of a customer follow, each taking only the customer id.
	 */
	boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException;

	boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException;

	boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException;

	boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException;

	/**
	 * The available-for-brand lookups take the contract and brand ids; the selected-for-brand
	 * lookups take only the brand id.
	 */
	ArrayList<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException;

	ArrayList<ContractProductBrand> getSelectedContractProductsForBrand(long brandID) throws ServerArchipelException;

	ArrayList<ContractCustomerBrand> getSelectedContractCustomersForBrand(long brandID) throws ServerArchipelException;

	ArrayList<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException;

	ArrayList<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long brandID) throws ServerArchipelException;

	boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException;

	/**
	 * Checks a list of contract product ids for one customer and contract together.
	 */
	boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException;

	boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomersIDs) throws ServerArchipelException;

	boolean customerHasBrandedContract(long customerID) throws ServerArchipelException;

	/**
	 * Stores the emblem template components with an allow flag.
	 * updateCompliancyRuleForEmblemTemplates sets the int rule that
	 * getCompliancyAttributeRuleForContractEmblemTemplate returns.
	 */
	void storeContractComponentsForEmblemTemplates(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException;

	int getCompliancyAttributeRuleForContractEmblemTemplate(long contractID) throws ServerArchipelException;

	ArrayList<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractID) throws ServerArchipelException;

	boolean existsEmblemTemplateUsingWorkOrder(long id) throws ServerArchipelException;

	/**
	 * Wearer-function counterpart of storeContractComponentsForEmblemTemplates. Its int rule is
	 * set through updateCompliancyRuleForWearerFunctions.
	 */
	void storeContractComponentsForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException;

	ArrayList<Product> getAvailableMerchandiseGarmentsForContract(long contractID) throws ServerArchipelException;

	ArrayList<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractID, long productID) throws ServerArchipelException;

	ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException;

	boolean isCommentFromContractCompliancyRuleBased(long customerId, long contractAttributeId, int customerBillingCommentType) throws ServerArchipelException;

	List<ContractBrand> getContractBrandsForContract(long contractID) throws ServerArchipelException;

	ArrayList<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID) throws ServerArchipelException;

	ArrayList<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID) throws ServerArchipelException;

	List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID) throws ServerArchipelException;

	boolean hasAccessForUserGroup(long gplID, long userGrpId) throws ServerArchipelException;

	/**
	 * The create and store calls for quantity control both take the component and the same list of
	 * DTOContractCustomerForQuantityControl.
	 */
	void createContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl, List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException;

	void storeContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl, List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException;

	/**
	 * Matches the product key but has no date; it takes an int required quantity control instead.
	 */
	boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishigMethodID, int requiredQtyControlInt) throws ServerArchipelException;

	boolean doesProductHaveQtyControl(long customerID, long productID) throws ServerArchipelException;

	boolean getConsumptionPointQtyControl(long customerID) throws ServerArchipelException;

	/**
	 * Receives a List<Long> of customer ids and returns a Map from Long to Boolean.
	 */
	Map<Long, Boolean> updateEmblemTemplateGroupForCompliancy(long contractID, List<Long> customerIds) throws ServerArchipelException;

	ArrayList<ContractCustomer> getActiveContractCustomerForContractID(long contractID) throws ServerArchipelException;

	/**
	 * The three EDI purchase order calls share the USPS order number as a String key: headers
	 * awaiting import, their lines, and deletion.
	 */
	ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException;

	ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinesAwaitingImport(String uspsOrderNumber) throws ServerArchipelException;

	void deleteEDI_I_ContractPO(String uspsOrderNumber) throws ServerArchipelException;

	boolean isContractProductBrandless(long contractID, long productID, long finishingMethodID) throws ServerArchipelException;

	ContractComponentQtyCtrl getContractComponentQtyControl(long contractID) throws ServerArchipelException;

	/**
	 * Takes an int price type with the currency and general price list ids.
	 */
	boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID, long generalPriceListID) throws ServerArchipelException;

	/**
	 * Returns an int, while the neighbouring contract product checks return boolean.
	 */
	int getAllowReturnToStockForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean hasGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean hasGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean hasMBYOForContractProduct(long contractProductID) throws ServerArchipelException;

	boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException;

	void updateCompliancyRuleForEmblemTemplates(long contractID, int compliancyRule) throws ServerArchipelException;

	void updateCompliancyRuleForWearerFunctions(long contractID, int compliancyRule) throws ServerArchipelException;

	boolean existCustomersUsingQM(long brandID) throws ServerArchipelException;

	/**
	 * Besides the contract product id, it takes an int tab number and a QM group id.
	 */
	List<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProduct(long contractProductID, int tabNo, long qmGID) throws ServerArchipelException;

	/**
	 * Each of the three QMG limit create-or-update calls returns a long. Only the circulating
	 * inventory variant also takes a reason code id.
	 */
	long createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit contractProductQMGLimit) throws ServerArchipelException;

	long createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit contractProductQMGLimit) throws ServerArchipelException;

	long createUpdateQMGLimitAndSetCustomerMaxCircInvQty(List<StandardDeliveryLine> sdlList, long reasonCodeId, ContractProductQMGLimit contractProductQMGLimit) throws ServerArchipelException;

	void updateCustomerFixedRentalQty(StandardDeliveryLine po) throws ServerArchipelException;

	void createUpdateRentalQtyAdjustmentForQMG(ProductListPerDistributionPoint plpd, int qty, String remark) throws ServerArchipelException;

	/**
	 * Returns a DTOTwoIntegers. The current standard delivery line ids are passed as a List<Long>.
	 */
	DTOTwoIntegers getMaxDelQtyAndSumOfAmountsExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException;

	DTOTwoIntegers getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException;

	/**
	 * rqaID is a boxed Long and can be null, unlike the primitive ids used elsewhere. The NoPLPC
	 * variant takes a distribution point line instead of the DTO.
	 */
	DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMG(Long rqaID, DTOProductListPerCustomer dtoPlpc) throws ServerArchipelException;

	DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMGNoPLPC(Long rqaID, ProductListPerDistributionPoint plpd) throws ServerArchipelException;

	/**
	 * The WebX variants take one RouteTransaction instead of product-list data and also return
	 * DTOTwoIntegers.
	 */
	DTOTwoIntegers getMaxDelQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException;

	DTOTwoIntegers getMaxCircInvAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException;

	boolean isCustomerInQMG(long customerId) throws ServerArchipelException;

	DTOTwoIntegers getBillQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException;

	/**
	 * Takes the existing purchase order id with its invoice line types, an int purchase order
	 * type, and the invoices to change.
	 */
	ArrayList<DTOContractPONumber> getAllCPOsAvailableForChangingOnMultipleInvoices(long existingCpoId, List<InvoiceLineType> existingCpoInvoiceLineTypes, int contractPOType, List<DTOContractPurchaseOrderUsage> invoicesToChange) throws ServerArchipelException;

	boolean checkInvoiceLinkedToPo(long contractPurchaseOrderId) throws ServerArchipelException;

	void updateMerchandiseBuyoutChargeForCompliancy(long customerID, boolean newValue) throws ServerArchipelException;

	boolean existsCustomerSpecificInsurancePriceList(long customerID) throws ServerArchipelException;

	/**
	 * Identifies the contract customer by contract id, customer id and contract customer id
	 * together, and receives the general price lists involved.
	 */
	void removeContractCustomer(List<GeneralPriceList> generalPriceList, long contractID, long customerID, long contractCustomerID) throws ServerArchipelException;

	void updateWearerFunctionGroupForCompliancy(long customerID, long contractID) throws ServerArchipelException;

	List<ContractProductBrand> getContractProductsForAddingWearerFunctionToBrand(long contractWearerFunctionID, long brandID) throws ServerArchipelException;

	boolean isCustomerContractOwner(long customerID) throws ServerArchipelException;

	void updateContractProductsMiscForBrandless(Contract contract, boolean isBrandless) throws ServerArchipelException;

	/**
	 * Takes no parameters.
	 */
	boolean existsWeeklyRevenue() throws ServerArchipelException;

	boolean existsCPMWithEANNumberOfNANNumberNotNull(long contractID) throws ServerArchipelException;

	void setEANNumberAndNANNumberToNullForCPM(long contractID) throws ServerArchipelException;

	void deleteContractCompliancyForContractIDAndContractAttributeName(long contractID, String contractAttributeName) throws ServerArchipelException;

	/**
	 * Note the parameter order: paymentMethod comes before paymentType, the reverse of the method
	 * name.
	 */
	void enforceCustomerPaymentTypeAndMethod(long custID, int paymentMethod, int paymentType) throws ServerArchipelException;

	/**
	 * Takes the credit card payment setting as an int and returns a boolean.
	 */
	boolean enforceCustomerGeneratePayment(long custID, int creditCardPayment) throws ServerArchipelException;

	List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException;

	/**
	 * Copies one contract wearer function to the given contract customers, reporting through the
	 * CallbackObject.
	 */
	void copyContractWearerFunctionToCustomers(CallbackObject pl, ContractWearerFunction contractWearerFunction, List<ContractCustomer> contractCustomers) throws ServerArchipelException;

	List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractID, long contractEmblemTemplateID) throws ServerArchipelException;

	/**
	 * Emblem-template counterpart of copyContractWearerFunctionToCustomers, with the same
	 * parameter shape.
	 */
	void copyContractEmblemTemplatesToCustomers(CallbackObject pl, ContractEmbTemp contractEmbTemp, List<ContractCustomer> contractCustomers) throws ServerArchipelException;

	/**
	 * Returns the priority as a short for one contract customer and contract price list.
	 */
	short getAvailablePriorityForCustomerAndPriceType(ContractCustomer contractCustomer, ContractPriceList cpl) throws ServerArchipelException;

	CustomerInsurancePrice getCustomerInsurancePrice(long customerID, long lInvoiceDate) throws ServerArchipelException;

	void setMBYOCustomerExtraInfoDetails(long customerID, boolean mbyoValue) throws ServerArchipelException;

	/**
	 * Takes only the new end date as a long, with the contract and a CallbackObject.
	 */
	void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException;

	/**
	 * The only method here that declares no checked exception. It returns maps nested by Integer
	 * down to a List<Integer> for the given years and customer.
	 */
	Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer);

	boolean isContractNotAllowingNonContractSpecialCharges(long customerID) throws ServerArchipelException;

	boolean canEditSpecialCharges(long customerID, long specialChargeID) throws ServerArchipelException;

	/**
	 * Takes a List<SpecialCharge> for one contract and returns a raw List.
	 */
	List storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException;

	ArrayList getAllContractSpecialChargePrices(ContractSpecialCharge contractSpecialCharge) throws ServerArchipelException;

	/**
	 * Looks up by the contract id and special charge id together. deleteContractSpecialCharge uses
	 * the same pair, and the result comes back as a PersistentObject.
	 */
	PersistentObject getContractSpecialCharge(long contractID, long specialchargeID) throws ServerArchipelException;

	void deleteContractSpecialCharge(long contractID, long specialchargeID) throws ServerArchipelException;

	/**
	 * selectedAll is passed ahead of the contract and special charge ids.
	 */
	List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges( boolean selectedAll, long contractID, long contractSpecialChargeID) throws ServerArchipelException;
}
