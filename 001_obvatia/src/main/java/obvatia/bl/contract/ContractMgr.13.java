package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDCreditCardChargeSchedule;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerQM;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductBrand;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.dal.contract.IPDContractSpecialCharge;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDCustomerInsurancePrice;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private ContractPurchaseOrderService contractPurchaseOrderService;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomer pdCustomer;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDPriceListPerCustomer pdPriceListPerCustomer;
	private IPDContract pdContract;
	private IPDContractPriceList pdContractPriceList;
	private IPDContractCustomer pdContractCustomer;
	private IPDContractCompliancy pdContractCompliancy;
	private IPDContractProductMiscellaneous pdContractProductMiscellaneous;
	private IPDContractProduct pdContractProduct;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDContractProductBrand pdContractProductBrand;
	private IPDContractCustomerQM pdContractCustomerQM;
	private IPDCustomerExtraInfo pdCustomerExtraInfo;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
	private IPDCreditCardChargeSchedule pdCreditCardChargeSchedule;
	private IPDCustomerInsurancePrice pdCustomerInsurancePrice;
	private IPDContractSpecialCharge pdContractSpecialCharge;

	/**
	 * Get a rent price for a product on a contract, or -999 when none is found.
	 */
	public double getRentProductPricePerContract(Contract contract, Product product, long finishingMethodID) throws ServerArchipelException {
		// -999 is the "no price" sentinel: it is returned unchanged when no price list yields a
		// rent price, and the loop below stops as soon as the value differs from it, so callers
		// must compare against -999 and not against zero or a negative.
		double rentPrice = -999;
		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		long contractProductID = -1;

		// The dummy product-list-per-customer describes the price lookup, not stored data; its
		// finishing method, size definition and billing method are set below before it is passed
		// to the pricing helper.
		ProductListPerCustomer plpc = contractService.createDummyPLPC(contract, product);
		plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));
		// The size definition attached to the lookup object has ID -1, while the contract product
		// lookup below uses the star size ID from pdSizeDefinition; the two IDs differ, so
		// changing one does not change the other.
		SizeDefinition sizeDefinition = new SizeDefinition(-1);
		long sizeDefinitionID = pdSizeDefinition.getSizeStarID();
		plpc.setSizeDefinition(sizeDefinition);
		contractProductID = pdContractProduct.getContractProductForContractAndPLPC(contract.getID(), product.getID(), sizeDefinitionID, finishingMethodID);
		// The ContractProduct built here is never assigned; contractProductID is only read in this
		// statement.
		new ContractProduct(contractProductID);
		// The lookup is fixed to billing method 3, whatever the contract product's own billing
		// method is.
		plpc.setBillingMethod(3);
		// Prices are looked up as of the current time, not the contract start or end date; those
		// dates only filter which price lists are available.
		Date date = new Date(System.currentTimeMillis());
		List<ContractPriceList> contractList = pdContractPriceList.getAvailableContractPriceLists(contract.getID(), contract.getStartDate(), contract.getEndDate());
		for (ContractPriceList cp1 : contractList) {
			// Only price lists of price type 2 are priced; other types and null entries leave
			// rentPrice untouched, so the loop goes on to the next list.
			if (cp1 != null && cp1.getPriceType() == 2) {
				rentPrice = pricesPDHelper.getGeneralRentPriceForReleaseProduct(cp1.getGeneralPriceList(), plpc, date, true, false);
			}
			// Because this test runs after every entry, a list of another type never ends the loop
			// early. Price-list order therefore decides which price wins when several type-2 lists
			// give a price.
			if (rentPrice != -999) {//stop at the first price list that yields a rent price
				break;
			}
		}
		return rentPrice;
	}

	@Override
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProduct(long contractProductID, int tabNo, long qmGID)
			throws ServerArchipelException {
		// ContractQMGLimitProcess is fetched from the bean container on every call rather than
		// held in a field; the QMG methods below follow the same pattern and only delegate.
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getAllStandardDeliveryLinesForContractProductAndTab(contractProductID, tabNo, qmGID);
	}

	/**
	 * The QMG limit and the customer's maximum standard delivery amount are written in one
	 * committed transaction, so they are stored together.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public long createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit contractProductQMGLimit)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(sdlList, contractProductQMGLimit);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit contractProductQMGLimit)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(sdlList, contractProductQMGLimit);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long createUpdateQMGLimitAndSetCustomerMaxCircInvQty(List<StandardDeliveryLine> sdlList, long reasonCodeId, ContractProductQMGLimit contractProductQMGLimit)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.createUpdateQMGLimitAndSetCustomerMaxCircInvQty(sdlList, reasonCodeId, contractProductQMGLimit);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateCustomerFixedRentalQty(StandardDeliveryLine po) throws ServerArchipelException {
		// Writes only the fixed rent quantity column of this delivery line; the closing 2 is
		// passed through to updateColumn unchanged.
		pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "FIXEDRENTQUANTITY", po.getID(), Integer.valueOf(po.getFixedRentQuantity()),
				2);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void createUpdateRentalQtyAdjustmentForQMG(ProductListPerDistributionPoint plpd, int qty, String remark) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		contractQMGLimitProcess.createUpdateRentalQtyAdjustmentForQMG(plpd, qty, remark);
	}

	@Override
	public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxDelQtyAndSumOfAmountsExclCurrentSDL(dtoPlpc, currentSdlIds);
	}

	@Override
	public DTOTwoIntegers getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(dtoPlpc, currentSdlIds);
	}

	@Override
	public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMG(Long rqaID, DTOProductListPerCustomer dtoPlpc) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.checkModifiedCirculatingInventoryAgainstQMG(rqaID, dtoPlpc);
	}

	@Override
	public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMGNoPLPC(Long rqaID, ProductListPerDistributionPoint plpd) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.checkModifiedCirculatingInventoryAgainstQMGNoPLPC(rqaID, plpd);
	}

	@Override
	public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxDelQtyAndSumOfAmountsForWebX(routeTransaction);
	}

	@Override
	public DTOTwoIntegers getMaxCircInvAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxCircInvAndSumOfAmountsForWebX(routeTransaction);
	}

	@Override
	public boolean isCustomerInQMG(long customerId) throws ServerArchipelException {
		return pdContractCustomerQM.isCustomerInQMG(customerId);
	}

	@Override
	public DTOTwoIntegers getBillQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getBillQtyAndSumOfAmountsForWebX(routeTransaction);
	}

	@Override
	public ArrayList<DTOContractPONumber> getAllCPOsAvailableForChangingOnMultipleInvoices(long existingCpoId, List<InvoiceLineType> existingCpoInvoiceLineTypes, int contractPOType,
			List<DTOContractPurchaseOrderUsage> invoicesToChange) throws ServerArchipelException {
		return contractPurchaseOrderService.getAllCPOsAvailableForChangingOnMultipleInvoices(existingCpoId, existingCpoInvoiceLineTypes, contractPOType, invoicesToChange);
	}

	@Override
	public boolean checkInvoiceLinkedToPo(long contractPurchaseOrderId) throws ServerArchipelException {
		return pdInvoiceLine.checkInvoiceLinkedToPo(contractPurchaseOrderId);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateMerchandiseBuyoutChargeForCompliancy(long customerID, boolean newValue) throws ServerArchipelException {
		//if the new value for MBYC is false and the customer has any products with mbyc, then we reset those products
		try {
			if (!newValue) {
				if (pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerID)) {
					pdProductListPerCustomer.resetNoChargeMerchandiseBuyout(customerID);
				}
			}
			// If no CustomerExtraInfo row exists, genericUpdateColumn throws NoDataFoundException,
			// and a row is created with the customer ID as its own ID and the requested value.
			// Creating a row never triggers the product reset.
			genericUpdateColumn(CustomerExtraInfo.class, "CustomerExtraInfo", "MERCHANDISEBUYOUTCHARGE", "Customer_ID", customerID, Boolean.valueOf(newValue));
		} catch (NoDataFoundException e) {
			CustomerExtraInfo cei = new CustomerExtraInfo();
			cei.setID(customerID);
			cei.setMerchandiseBuyoutCharge(newValue);
			genericCreate(cei);
		}
	}

	@Override
	public boolean existsCustomerSpecificInsurancePriceList(long customerID) throws ServerArchipelException {
		return pdPriceListPerCustomer.existsCustomerSpecificInsurancePriceList(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void removeContractCustomer(List<GeneralPriceList> generalPriceList, long contractID, long customerID, long contractCustomerID) throws ServerArchipelException {
		contractService.removeContractCustomer(generalPriceList, contractID, customerID, contractCustomerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateWearerFunctionGroupForCompliancy(long customerID, long contractID) throws ServerArchipelException {
		// The contract customer is loaded first so the wearer function processing receives the
		// link between this customer and contract along with both IDs.
		ContractCustomer contractCustomer = pdContractCustomer.getContractCustomer(customerID, contractID);
		ContractCompliancyWearerFunctionProcessing contractCompliancyWearerFunctionProcessing = Main.getBean(ContractCompliancyWearerFunctionProcessing.class);
		contractCompliancyWearerFunctionProcessing.updateCompliancyWearerFunction(contractID, customerID, contractCustomer);
	}

	@Override
	public List<ContractProductBrand> getContractProductsForAddingWearerFunctionToBrand(long contractWearerFunctionID, long brandID) throws ServerArchipelException {
		return pdContractProductBrand.getContractProductsForAddingWearerFunctionToBrand(contractWearerFunctionID, brandID);
	}

	@Override
	public boolean isCustomerContractOwner(long customerID) throws ServerArchipelException {
		return pdContract.isCustomerContractOwner(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateContractProductsMiscForBrandless(Contract contract, boolean isBrandless) throws ServerArchipelException {

		pdContractProductMiscellaneous.updateContractProductsMiscForBrandless(contract, isBrandless);
	}

	@Override
	public boolean existsWeeklyRevenue() throws ServerArchipelException {
		ProductInServiceTableHelper helper = Main.getBean(ProductInServiceTableHelper.class);
		return helper.existsWeeklyRevenue();
	}

	@Override
	public boolean existsCPMWithEANNumberOfNANNumberNotNull(long contractID) throws ServerArchipelException {
		return pdContractProductMiscellaneous.existsCPMWithEANNumberOfNANNumberNotNull(contractID);

	}

	@AbsTransactional(doCommit = true)
	@Override
	public void setEANNumberAndNANNumberToNullForCPM(long contractID) throws ServerArchipelException {
		pdContractProductMiscellaneous.setEANNumberAndNANNumberToNullForCPM(contractID);

	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deleteContractCompliancyForContractIDAndContractAttributeName(long contractID, String contractAttributeName) throws ServerArchipelException {
		pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(contractID, contractAttributeName);

	}

	@AbsTransactional(doCommit = true)
	@Override
	public void enforceCustomerPaymentTypeAndMethod(long custID, int paymentMethod, int paymentType) throws ServerArchipelException {
		pdCustomer.updateCustomerPaymentTypeAndMethod(custID, paymentMethod, paymentType);
		// Any payment type other than 2 sets payment generation to manual and removes the
		// customer's credit card charge schedule link. Type 2 keeps both as they were, so the
		// payment type is written first and the cleanup only follows for the other types.
		if (paymentType != 2) {//for any other payment type, set generate payment to manual and drop the credit card charge schedule link
			pdCustomerBillingInfo.updateGeneratePaymentToManual(custID);
			pdCreditCardChargeSchedule.deleteCustomerCCChargeScheduleLink(custID);
		}
	}

	@AbsTransactional(doCommit = true)
	@Override
	public boolean enforceCustomerGeneratePayment(long custID, int creditCardPayment) throws ServerArchipelException {
		// The generate-payment value is only stored when the customer's current payment type is 2
		// or the new value is 0; otherwise nothing changes and false is returned, so callers can
		// report a refused change.
		if (pdCustomer.getCustomerPaymentType(custID) == 2 || creditCardPayment == 0) {
			// The billing info row is chosen by CUSTOMER_ID, not by its own ID, so every billing
			// info row of the customer is updated.
			pdCustomerBillingInfo.updateColumn("CUSTOMERBILLINGINFO", "CUSTOMER_ID", Long.valueOf(custID),"GENERATEPAYMENT",Integer.valueOf(creditCardPayment),2);
			// Only the value 2 keeps the charge schedule link; 0 or any other value removes it.
			// The schedule deletion happens after the column update, in the same committed
			// transaction.
			if (creditCardPayment != 2) {
				pdCreditCardChargeSchedule.deleteCustomerCCChargeScheduleLink(custID);
			}
			return true;
		}
		return false;
	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException {
		return pdContractCustomer.getAvailableContractCustomersForAddingWearerFunction(contractID, contractWearerFunctionID);
	}

	@Override
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void copyContractWearerFunctionToCustomers(CallbackObject pl, ContractWearerFunction contractWearerFunction, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
		contractService.copyContractWearerFunctionToCustomers(pl, contractWearerFunction, contractCustomers);
	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractID, long contractEmblemTemplateID) throws ServerArchipelException {
		return pdContractCustomer.getAvailableContractCustomersForAddingEmblemTemplates(contractID, contractEmblemTemplateID);
	}

	/**
	 * As with wearer functions, the emblem template copy commits in a transaction of its own,
	 * apart from the caller's.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	@Override
	public void copyContractEmblemTemplatesToCustomers(CallbackObject pl, ContractEmbTemp contractEmbTemp, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
		contractService.copyContractEmblemTemplateToCustomers(pl, contractEmbTemp, contractCustomers);
	}

	@Override
	public short getAvailablePriorityForCustomerAndPriceType(ContractCustomer contractCustomer, ContractPriceList cpl) throws ServerArchipelException {
		return contractService.getAvailablePriorityForCustomerAndPriceType(contractCustomer, cpl);
	}

	public ProductListPerCustomer getProductListPerCustomerForGrid(long productListPerCustomerID, boolean loadPrices) throws ServerArchipelException {
		return contractService.getProductListPerCustomerForGrid(productListPerCustomerID, loadPrices);
	}

	@Override
	public CustomerInsurancePrice getCustomerInsurancePrice(long customerID, long lInvoiceDate) throws ServerArchipelException {
		// The invoice date comes in as a long and is turned into a java.sql.Date before the
		// insurance price in force on that date is fetched; the result is cast to
		// CustomerInsurancePrice.
		Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
		return (CustomerInsurancePrice) pdCustomerInsurancePrice.getActualPrice(customerID, invoiceDate);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void setMBYOCustomerExtraInfoDetails(long customerID, boolean mbyoValue) throws ServerArchipelException {
		pdCustomerExtraInfo.setMBYOCustomerExtraInfoDetails(customerID, mbyoValue);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
		contractService.reactivateContract(pl, contract, newContractEndDate);
	}

	@Override
	public Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer) {
		return contractService.calculateVisitScheme(years, customer);
	}

	@Override
	public boolean isContractNotAllowingNonContractSpecialCharges(long customerID) throws ServerArchipelException {
		return pdContract.isContractNotAllowingNonContractSpecialCharges(customerID);
	}

	/**
	 * Check if the customer's contract allows editing the given special charge.
	 */
	@Override
	public boolean canEditSpecialCharges(long customerID, long specialChargeID) throws ServerArchipelException {
		// The contract is first found from the customer and the special charge; the edit
		// permission is then checked against that contract, not against the charge itself.
		long contractID=pdContract.getContractForCustomerAndSpecialCharge(customerID, specialChargeID);
		return pdContract.canEditSpecialCharges(customerID,contractID);

	}

	@Override
	@AbsTransactional(doCommit = true)
	public List storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException {
		return contractService.storeAllContractSpecialCharges(contractID, specialCharges);
	}

	@Override
	public ArrayList getAllContractSpecialChargePrices(ContractSpecialCharge contractSpecialCharge) throws ServerArchipelException {
		// Price lookup is delegated to a PricesPDHelper bean taken from the container on each
		// call.
		return Main.getBean(PricesPDHelper.class).getAllContractSpecialChargePrices(contractSpecialCharge);
	}

	@Override
	public PersistentObject getContractSpecialCharge(long contractID, long specialchargeID)
			throws ServerArchipelException {
		// The special charge ID is used as the object ID and the contract ID is set before load,
		// so both identify the row being read; the filled-in object is returned.
		ContractSpecialCharge obj = new ContractSpecialCharge(specialchargeID);
		obj.setContractID(contractID);
		pdContractSpecialCharge.load(obj);
		return obj;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteContractSpecialCharge(long contractID, long specialchargeID)
			throws ServerArchipelException {
		contractService.deleteContractSpecialCharge(contractID,specialchargeID);

	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(
			boolean selectedAll, long contractID, long contractSpecialChargeID) throws ServerArchipelException {
		return pdContractCustomer.getAvailableContractCustomersForAddingOrRemovingSpecialCharges(selectedAll,
				contractID,contractSpecialChargeID);
	}

}
