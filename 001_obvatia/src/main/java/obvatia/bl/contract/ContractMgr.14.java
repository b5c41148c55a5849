package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CurrentRentPricesForPLPCDTO;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceSettingsForPLPCDTO;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractProductDelFreq;
import obvatia.dal.contract.IPDContractProductDelFreqCompl;
import obvatia.dal.contract.IPDContractSpecialCharge;
import obvatia.dal.contract.IPDContractUserGroup;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.PricePerChangesPerWeekAndMaxInventoryPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.customer.serviceevent.IPDServiceEventCharge;
import obvatia.dal.product.IPDProductSize;
import obvatia.dto.DTOCode;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service bound to a class-based scoped proxy and wrapped in the class-level
 * AbsTransactional, so methods without their own annotation run in the default transaction and
 * only the annotated ones commit or open a new one.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
	
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDProductSize pdProductSize;
	private IPDGeneralPriceList pdGeneralPriceList;
	private IPDGeneralWashPrice pdGeneralWashPrice;
	private IPDContract pdContract;
	private IPDContractCustomer pdContractCustomer;
	private IPDContractProductBilling pdContractProductBilling;
	private IPDContractProduct pdContractProduct;
	private IPDContractSpecialCharge pdContractSpecialCharge;
	private IPDContractProductDelFreq pdContractProductDelFreq;
	private IPDContractProductDelFreqCompl pdContractProductDelFreqCompl;
	private IPDContractUserGroup pdContractUserGroup;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDAutoSoilQuantity pdAutoSoilQuantity;
	private IPDServiceEventCharge pdServiceEventCharge;
	private IPDCurrency pdCurrency;
	
	/**
	 * Method that adds new charges to and removes existing charged from 
	 * Contract Customers
	 *
	 * @param pl
	 * @param contractSpecialCharge
	 * @param addChargesForCustomers
	 * @param removeChargesForCustomers
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void addRemoveContractSpecialChargeToCustomers(CallbackObject pl ,
			ContractSpecialCharge contractSpecialCharge, 
			List<ContractCustomer> addChargesForCustomers, 
			List<ContractCustomer> removeChargesForCustomers)
			throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			// The listener is started before any work so the finally block can always close it,
			// even when a cancel comes from the add step.
			proxyPL.startProcess();
			contractService.addContractSpecialChargeToCustomers(proxyPL, 
					contractSpecialCharge, addChargesForCustomers);
			contractService.removeContractSpecialChargesFromCustomer(proxyPL, 
					contractSpecialCharge, removeChargesForCustomers);
		} catch(ProcessCancelledException e){
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}finally{
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}
	
	/**
	 * Method that stores the value indicating that it is allowed to add special charges 
	 * different from the Special charges that belong to the Contract's ContractSpecialCharge
	 * 
	 * @param contractID
	 * @param allowNonContractSpecialCharges
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void storeContractComponentsForSpecialCharges(long contractID,
			boolean allowNonContractSpecialCharges)
			throws ServerArchipelException {
		pdContract.updateContractForSpecialCharges(contractID, 
				allowNonContractSpecialCharges);
	}

	public ContractProductBilling getInfoForRetrievingRentPriceList(
			long contractProductID) throws ServerArchipelException {
		return pdContractProductBilling.getInfoForRetrievingRentPriceList(contractProductID);
	}

	/**
	 * @param contractID
	 * @param customerID
	 * @return List<DTODeliveryCompliancyStatus>
	 * @throws ServerArchipelException
	 */
	public List<DTODeliveryCompliancyStatus> getProductDeliveryFrequencyCompliancyStatus(long contractID, long customerID)
	throws ServerArchipelException {
		return pdContractProduct.getProductDeliveryFrequencyCompliancyStatus(contractID, customerID);
	}

	public List<DTOCustomerContractCompliancy> getCustomerContractProductDeliveryFrequencyCompliancy(long contractID)
			throws ServerArchipelException {
		return pdContractCustomer.getCustomerContractProductDeliveryFrequencyCompliancy(contractID);
	}

	public List<ContractProductDelFreq> getContractProductFrequencyList(
			long contractProductID) throws ServerArchipelException {
		return pdContractProductDelFreq.getContractProductFrequencyList(contractProductID);
	}

	public List<DTOCustomerContractCompliancy> getCustomerDeliveryFrequencyForContractProduct(
			long contractProductID) throws ServerArchipelException {
		return pdContractCustomer.getCustomerDeliveryFrequencyForContractProduct(contractProductID);
	}

	/**
	 * The create and store methods below each commit their own work when they finish.
	 */
	@AbsTransactional(doCommit=true)
	public void createContractComponentCharges(
			ContractComponentProductSettingsChargesDTO contractComponentCharges)
			throws ServerArchipelException {
		contractService.createContractComponentCharges(contractComponentCharges);
	}

	@AbsTransactional(doCommit=true)
	public void storeContractComponentCharges(
			ContractComponentProductSettingsChargesDTO contractComponentCharges)
			throws ServerArchipelException {
		contractService.storeContractComponentCharges(contractComponentCharges);
	}

	public ContractComponentProductSettingsChargesDTO loadContractComponentCharges(long contractID, boolean logNoDataFound)
			throws ServerArchipelException {
		// Garment and non-garment charges are loaded separately for the same contract ID;
		// logNoDataFound is passed to both loads.
		ContractComponentProductSettingsChargesDTO contractComponentProductSettingsChargesDTO = new ContractComponentProductSettingsChargesDTO(contractID);
		contractComponentProductSettingsChargesDTO.setGarmentCharges(
				this.genericLoad(contractID, ContractComponentGrmCharges.class, logNoDataFound));
		contractComponentProductSettingsChargesDTO.setNonGarmentCharges(
				this.genericLoad(contractID, ContractComponentNonGrmCharges.class, logNoDataFound));
		
		return contractComponentProductSettingsChargesDTO;
	}

	/**
	 * Method that checks if the user is qualified user or not
	 *
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isQualifiedUser(long contractProductID)
			throws ServerArchipelException {
		return pdContractUserGroup.isQualifiedUser(contractProductID); 
	}

	public ContractProductDelFreqCompl getStandardDeliveryLineCompliancyFromLinkedContractProduct(long standardDeliveryLineID)
			throws ServerArchipelException {
		return pdContractProductDelFreqCompl.getStandardDeliveryLineCompliancyFromLinkedContractProduct(standardDeliveryLineID);
	}
	
	/**
	 * Method that converts the given special charges into ContractSpecialCharge objects
	 * for the given Contract
	 * 
	 * @param specialChargeList
	 * @param contractID
	 * @return List
	 * @throws ServerArchipelException
	 */
	public List convertToContractSpecialCharge(List specialChargeList, long contractID)
		throws ServerArchipelException {
		return pdContractSpecialCharge.convertToContractSpecialCharge(specialChargeList, contractID);
	}
	
	/**
	 * Method that returns a list of ContractCustomer objects,
	 * for a specific Contract and ContractProduct for which the ProductListPerCustomer is active
	 *
	 * @param contractID
	 * @param contractProductID
	 * @return List<ContractCustomer>
	 * @throws ServerArchipelException
	 */
	public List<ContractCustomer> getContractCustomersForActivePLPC(
			long contractID, long contractProductID) throws ServerArchipelException {
		// Whether the contract quantity management module is licensed is read on every call and
		// passed down, so the result depends on the installed modules.
		return pdContractCustomer.getContractCustomersForActivePLPC(contractID, contractProductID, 
				systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTQUANTITYMANAGEMENT));
	}

	/**
	 * Method that updates PLPCs from the provided contractProduct, 
	 * to the customers specified in a list of contractCustomers
	 *
	 * @param pl
	 * @param contractProduct
	 * @param contractCustomers
	 * @throws ServerArchipelException
	 */
	public void processUpdateProductToCustomersPLPC(CallbackObject pl,
			ContractProduct contractProduct, List<ContractCustomer> contractCustomers)
			throws ServerArchipelException {
		
		ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try {
			proxyPL.startProcess();
			// The bar counts one unit per customer, matching the single incrementBar per loop
			// pass; an empty list still starts and ends the process.
			proxyPL.setNoOfUnitsBar(contractCustomers.size());
			ProcessAddCustomerToContract processAddCustomerToContract = 
				Main.getBean(ProcessAddCustomerToContract.class);
			// Settings and modules are read once here, before the loop, so every customer is
			// processed with the same values and the bean is shared across all of them.
			processAddCustomerToContract.readSystemSettingsAndModules();
			proxyPL.setMessage(res.getString("msgUpdatingContractProduct") + 
					" " + contractProduct.getProduct().getCode());
			
			// Only one contract product ID is passed, so the map is looked up by that same
			// contractProduct; the parts list taken from it can be null when the query returns no
			// entry for it.
			Map<ContractProduct, List<ContractProduct>> conractProductParts = 
			pdContractProduct.getContractProductsForCopyPLPC(contractProduct.getContract().getID(), 
					Arrays.asList(new Long[]{contractProduct.getID()}), false, -1L);
			// Go through each ContractCustomer and update its PLPC
			for (ContractCustomer contractCustomer : contractCustomers) {
				// call method for PLPC update with a proxy created through code 
				// so that it will benefit from the annotations
				runThroughProxy(this).updateProductToOneCustomer(contractProduct, res, 
						proxyPL, processAddCustomerToContract, conractProductParts.get(contractProduct), contractCustomer);
				proxyPL.incrementBar();
			}
		} catch(ProcessCancelledException e){
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		}finally{
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}
	
	public boolean isFirstPLPCForCustomerAndProductUniquelyCoded(long customerID,
			long productID) throws ServerArchipelException {
		return pdProductListPerCustomer.isFirstPLPCForCustomerAndProductUniquelyCoded(customerID, productID);
	}

	/**
	 * Method that receives in IDs a list of contract (Contract.ID)
	 * and returns  a list of ids from ContractCustomer corresponding to contracts
	 *
	 * @param contractIDs
	 * @return List<Long> contractCustomerIDs
	 * @throws ServerArchipelException
	 */
	public List<Long> getContractCustomerIDsFromContractIDsList(
			List<Long> contractIDs) throws ServerArchipelException {
		return pdContractCustomer.getContractCustomerIDsFromContractIDsList(contractIDs);
	}

	public String getContractCodeForCustomersThatOverlapOnDifferentContracts(
			ContractCustomer contractCustomer, long startDate, long endDate) throws ServerArchipelException {
		// The long values are turned into SQL dates before the overlap query, which compares the
		// new start and end period against the customer's other contracts.
		Date customerNewStartDate = ABSDateUtils.fromLongToDate(startDate);
		Date customerNewEndDate = ABSDateUtils.fromLongToDate(endDate);
		return pdContractCustomer.getContractCodeForCustomersThatOverlapOnDifferentContracts(
				contractCustomer, customerNewStartDate, customerNewEndDate);
	}

	public boolean existsRentPriceForCPWMax(int changesPerWeek,
			int maxInventory, long customerID, long prodID, long sizeID,
			long fmID) throws ServerArchipelException {
		return Main.getBean(PricePerChangesPerWeekAndMaxInventoryPDHelper.class).existsRentPriceForCPWMax(
				changesPerWeek, maxInventory, customerID, prodID, sizeID, fmID);
	}
	
	/**
	 * 
	 * @param contractID
	 * @param endDate
	 * @return List<ContractCustomerDTO>
	 * @throws ServerArchipelException
	 */
	public List<ContractCustomerDTO> getOtherContractsThatOverlapsCurrent(long contractID, long endDate)
	throws ServerArchipelException {
		Date contractEndDate = ABSDateUtils.fromLongToDate(endDate);
		return pdContractCustomer.getOverlappingContractCustomersByContract(contractID, contractEndDate);
	}

	public List<Long> filterInactiveSizes(long productID,
			List<Long> sizeDefinitionIDList) throws ServerArchipelException {
		return pdProductSize.filterInactiveSizes(productID, sizeDefinitionIDList);
	}

	public int callResetCompliancyLinksProcedure(String contractCode) throws ServerArchipelException {
		return pdContract.callResetCompliancyLinksProcedure(contractCode);
	}

	public boolean existsServiceEventChargeWithStatusChargedForRQA(
			long rentalQtyAdjustmetID) throws ServerArchipelException {
		return pdServiceEventCharge.existsServiceEventChargeWithStatusChargedForRQA(rentalQtyAdjustmetID);
	}
	
	/**
	 * Method that returns the contracts for the contract price update combo box. 
	 * 
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<ContractDTO> getAllContractsForContractPriceUpdateComboBox()
			throws ServerArchipelException {
		return pdContract.getAllContractsForContractPriceUpdateComboBox();
	}

	public boolean existsAnotherProductContractBilling(ContractProduct cp,
			int billingMethod) throws ServerArchipelException {
		return pdContractProductBilling.existsAnotherProductContractBilling(cp, billingMethod);
	}

	public ArrayList getRQAPerPLPC(long customerID, long productID,
			long sizeDefID, long finMethID, long startDate, long endDate) 
			throws ServerArchipelException {
		Date startDatePLPC = ABSDateUtils.fromLongToDate(startDate);
		Date endDatePLPC = ABSDateUtils.fromLongToDate(endDate);
		return pdRentalQuantityAdjustment.getRQAPerPLPC(customerID,
				productID, sizeDefID, finMethID, startDatePLPC, endDatePLPC);		
	}

	public DTOCode getContractByCustomerAndDate(long customerId, long date )throws ServerArchipelException { 
		return pdContract.getContractByCustomerAndDate( customerId,
				ABSDateUtils.fromLongToDate(date) );
	}

	/**
	 * Success of the ID lookup means a CONTRACTCOMPLIANCY row exists for the contract; any
	 * ServerArchipelException, not only a missing row, is read as false.
	 */
	public boolean hasContractCompliancy(long contractID) {
		try {
			helperService.getIdByCode("CONTRACTCOMPLIANCY", "CONTRACTCOMPLIANCY_ID", "CONTRACT_ID", contractID);
			return true;
		} catch (ServerArchipelException e) {
			return false;
		}
	}

	public CurrentRentPricesForPLPCDTO getCurrentRentPricesForPLPC(
			ProductListPerCustomer plpc,
			boolean matchExactCustomerFrequency
	) throws ServerArchipelException {
		CurrentRentPricesForPLPCDTO currentRentPricesForPLPC = new CurrentRentPricesForPLPCDTO();
		GenericPrice currentRentPrice = 
			contractService.findPrice(2, plpc, Date.valueOf(LocalDate.now()));
		GenericDiscount curentRentDiscount = 
			Main.getBean(PricesPDHelper.class).findDiscount(2, plpc, Date.valueOf(LocalDate.now()));
		List<GenericRentPrice> changesPerWeekPrices = 
			Main.getBean(PricesPDHelper.class).findChangesPerWeekPrices(
					plpc, new Date(System.currentTimeMillis()), true, matchExactCustomerFrequency);
		currentRentPricesForPLPC.setChangesPerWeekPrices(changesPerWeekPrices);
		currentRentPricesForPLPC.setCurentRentDiscount(curentRentDiscount);
		currentRentPricesForPLPC.setCurrentRentPrice(currentRentPrice);
		
		return currentRentPricesForPLPC;
	}
	
	public PriceSettingsForPLPCDTO getPriceSettingsForPLPC(long customerId, long currencyId) 
			throws ServerArchipelException {
		PriceSettingsForPLPCDTO priceSettingsForPLPC = new PriceSettingsForPLPCDTO();
		
		// Both priority tables are looked up for the same customer and for today.
		Hashtable specificPriceListPriorities = 
			Main.getBean(PricesPDHelper.class).getSpecificPriceListPriorities(
					customerId, Date.valueOf(LocalDate.now()));
		Hashtable specificDiscountListPriorities = 
			Main.getBean(PricesPDHelper.class).getSpecificDiscountListPriorities(
					customerId, Date.valueOf(LocalDate.now()));
		// The currency is built from its ID and filled in by load before it is put into the DTO,
		// so an unknown ID fails in load.
		Currency currency = new Currency(currencyId);
		pdCurrency.load(currency);
		
		priceSettingsForPLPC.setCurrency(currency);
		priceSettingsForPLPC.setSpecificDiscountListPriorities(specificDiscountListPriorities);
		priceSettingsForPLPC.setSpecificPriceListPriorities(specificPriceListPriorities);
		
		return priceSettingsForPLPC;
	}

	public boolean existsActiveLinesForPLPC(long plpcID)
			throws ServerArchipelException {
		return pdStandardDeliveryLine.existsActiveLinesForPLPC(plpcID);
	}

	public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID,
			long productID, long sizeDefinitionID, long finishingMethodID, int priceType)
	throws ServerArchipelException {
		return contractService.getMaxPriceFromActiveCostPriceListForAProduct(currencyID, productID,sizeDefinitionID, finishingMethodID, priceType);
	}
	
	/**
	 * Method that removes the general wash prices of the given price lists for the plpc
	 *
	 * @param plpc
	 * @param generalPriceList
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void removeAllGeneralWashPriceList(ProductListPerCustomer plpc, List<GeneralPriceList> generalPriceList)
			throws ServerArchipelException {
		pdGeneralWashPrice.removeAllGeneralWashPriceList(plpc, generalPriceList);
	}

	public boolean hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(
			long plpcID) throws ServerArchipelException {
		return pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
	}

	public GeneralPriceList loadDetailsWithContract(long gplId, Long contractID)
			throws ServerArchipelException {
		GeneralPriceList gpl = new GeneralPriceList(gplId);
		// loadInfo fills the header of the price list first; the detail load then works on that
		// same object, limited to the given contractID, which may be null.
		pdGeneralPriceList.loadInfo(gpl);
		return pdGeneralPriceList.loadDetailsWithContract(gpl, contractID);
	}

}
