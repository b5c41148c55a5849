package obvatia.bl.contract;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.InheritPriceListFromMAInterface;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListCodeChangedException;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAmendment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.ContractTablePDHelper;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDefResidualValueScheme;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.plant.IPDBusinessUnitActivities;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
	private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomer pdCustomer;
	private IPDProduct pdProduct;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDGeneralPriceList pdGeneralPriceList;
	private IPDPriceListPerCustomer pdPriceListPerCustomer;
	private IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
	private IPDDefResidualValueScheme pdDefResidualValueScheme;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDBusinessUnitActivities pdBusinessUnitActivities;
	private IPDProductGroup pdProductGroup;
	private IPDContractAmendment pdContractAmendment;	
	private IPDContractCustomer pdCustomerContracts;
	private IPDContract pdContract;
	private IPDAddress pdAddress;
	private IPDContractPriceList pdContractPriceList;
	private IPDContractCustomer pdContractCustomer;

	private IPDContractPurchaseOrder pdContractPurchaseOrder;

	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#inheritPriceListMA(obvatia.callback.CallbackObject, boolean, boolean, boolean, obvatia.bl.customer.PriceListPerCustomer, obvatia.bl.customer.PriceListPerCustomer)
	 */
	public void inheritPriceListMA(CallbackObject pl, boolean add, boolean update, boolean delete, PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException {
		Main.<InheritPriceListFromMAInterface> getBean(InheritPriceListFromMAInterface.class).inheritPriceListMA(add, update, delete, pl, plpcOld, plpc);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#addResValSchemePerPLPCReasonCode(obvatia.bl.customer.ResValSchemePerPLPCReasonCode)
	 */
	@AbsTransactional(doCommit=true)
	public long addResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.create(obj);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#updateResValSchemePerPLPCReasonCode(obvatia.bl.customer.ResValSchemePerPLPCReasonCode)
	 */
	@AbsTransactional(doCommit=true)
	public void updateResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException {
		pdResValSchemePerPLPCReasonCode.store(obj);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#getResValSchemePerPLPCReasonCode(long)
	 */
	public PersistentObject getResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
		ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
		obj.setID(id);
		pdResValSchemePerPLPCReasonCode.load(obj);
		return obj;
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#loadAllResValSchemePerPLPCReasonCode(long)
	 */
	public ArrayList loadAllResValSchemePerPLPCReasonCode(long plpcID) throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.loadAllResValSchemePerPLPCReasonCodes(plpcID);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#deleteResValSchemePerPLPCReasonCode(long)
	 */
	@AbsTransactional(doCommit=true)
	public void deleteResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
		pdResValSchemePerPLPCReasonCode.remove(id);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#getResidualValSchemeForPLPCReasonCode(long, long)
	 */
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpcID, reasonCodeID);
	}
		
	/**
	 * @see obvatia.bl.contract.IContractMgr#isWashCOGPriceDefined()
	 */
	public boolean isWashCOGPriceDefined() throws ServerArchipelException {
		return Main.<PricesPDHelper> getBean(PricesPDHelper.class).isWashCOGPriceDefined();
	}
	
	/**
	 * @see obvatia.bl.contract.IContractMgr#getAllProductsWithCOGPrice(long, boolean)
	 */
	public List<Product> getAllProductsWithCOGPrice(long customerID, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException {
		return Main.<PricesPDHelper> getBean(PricesPDHelper.class).getAllProductsWithCOGPrice(customerID, filterForInternalCalcAndBatchJob);
	}
	
	/**
	 * @see obvatia.bl.contract.IContractMgr#getAllSizesWithCOGPrice(long)
	 */
	public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException {
		return Main.<PricesPDHelper> getBean(PricesPDHelper.class).getAllSizesWithCOGPrice(productID);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#getAllFinMethodsWithCOGPrice(long, long)
	 */
	public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefID) throws ServerArchipelException {
		return Main.<PricesPDHelper> getBean(PricesPDHelper.class).getAllFinMethodsWithCOGPrice(productID, sizeDefID);
	}

	/**
	 * @see obvatia.bl.contract.IContractMgr#getAllProductListPerCustomer(long, ArrayList, ArrayList, boolean)
	 */
	public ArrayList getAllProductListPerCustomer(long customerID, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException {
		return pdProductListPerCustomer.getAllProductListPerCustomer(customerID, allowedMerchandizeTypes, allowedBillingMethods, filterForInternalCalcAndBatchJob);
	}
	
	/**
	 * 
	 * @see obvatia.bl.contract.IContractMgr#createPLPC(long,long, long, long)
	 */
	@AbsTransactional(doCommit=true)
	public ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// One timestamp is taken up front and reused for the activation date and for the soil
		// count contact, so both carry the same date.
		Date date = new Date(System.currentTimeMillis());
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		Product product = new Product(productID);
		pdProduct.loadInfo(product);
		// The product group is loaded separately because its ID, activity and market segment
		// lookups below depend on its full data.
		pdProductGroup.loadInfo(product.getProductGroup());
		
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomer(customer);
		plpc.setProduct(product);
		
		SizeDefinition sizeDefinition = new SizeDefinition(sizeDefinitionID);
		pdSizeDefinition.loadInfo(sizeDefinition);
		plpc.setSizeDefinition(sizeDefinition);
		
		FinishingMethod finishingMethod = new FinishingMethod(finishingMethodID);
		pdFinishingMethod.loadInfo(finishingMethod);
		plpc.setFinishingMethod(finishingMethod);
		
		plpc.setDateActive(date);
		// The new entry is active from today with no end, using the maximum date as the open-ended
		// inactive date.
		plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
		plpc.setCodeUniquely(true);
		plpc.setBillingMethod(4);
		plpc.setDelayedEvenExchange(customer.getReturnGarments());
		plpc.setCustomerRelated(customer.getCustomerRelated() != 0);
		// A default residual value scheme is looked up by the customer's market segment and the
		// product group; only a positive ID is set, so 0 or a negative result leaves the scheme
		// unset.
		long rvsID = pdDefResidualValueScheme.getDefaultResidualValueID(customer.getMarketSegment().getID(), product.getProductGroup().getID());
		if (rvsID > 0)
			plpc.setResidualValueScheme(new ResidualValueScheme(rvsID));
		
		plpc.setOnSiteInventoryCount(false);
		plpc.setPercentageAfterDepreciation(0.0f);
		plpc.setSoilCountMethod(0);
		plpc.setInventoryBillingType(1);
		plpc.setReturnStockAllowed(false);
		plpc.setChargeWashesOnlyForCOG(3);

		// The PLPC is created before the product group and activity links are checked, so a
		// failure further down still happens after this insert within the same committing
		// transaction.
		pdProductListPerCustomer.create(plpc);
			
		ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
		pgpc.setCustomer(customer);
		pgpc.setProductGroup(product.getProductGroup());
		
		// A product group per customer is created only when none exists yet; an existing one is
		// left untouched, so repeated calls for the same customer and group add no duplicate.
		try {
			pdProductGroupPerCustomer.loadInfo(pgpc, false);

		} catch (NoDataFoundException ndfe) {
			pgpc.setActive(true);
			pdProductGroupPerCustomer.create(pgpc);

		}
		
		CustomerActivities ca = new CustomerActivities();
		ca.setCustomer(customer);
		ca.setActivity(product.getProductGroup().getActivity());
		ca.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());

		// The customer activity is looked up for the current business unit and created only when
		// missing.
		try {
			pdCustomerActivities.loadInfo(ca);

		} catch (NoDataFoundException ndfe) {
			// The invoicing business unit comes from the business unit activity of the current
			// unit; without one no customer activity can be built, so the whole call fails with an
			// exception.
			BusinessUnitActivities bua = (BusinessUnitActivities)pdBusinessUnitActivities.loadBUA(product.getProductGroup().getActivity().getID(), getSession().getCurrentBusinessUnit().getID());
			if (bua == null)
				throw new ServerArchipelException("Plpc not created, business unit activity not defined for activity ID " + product.getProductGroup().getActivity().getID());
			
			ca.setInvoiceBusinessUnit(bua.getInvoicedbyBussinesUnit());
			ca.setCutOffDate(null);
			ca.setFinalInvoiceCreated(false);

			pdCustomerActivities.create(ca);
		}
		
		// Reloaded after the inserts so the returned object carries the stored state, including
		// the codes used for the soil count contact below.
		pdProductListPerCustomer.load(plpc); //load plpc again so all its info is available
		
		//Add a contact for the soil count
		if (contractService.hasModuleContactManager()) {
			BusinessUnit businessUnit = getSession().getCurrentBusinessUnit();
			// A soil count contact is created only when the contact manager module is present and
			// the business unit's CreateContactCOG setting is 2 or 3.
			if (businessUnit.getCreateContactCOG() == 2 || businessUnit.getCreateContactCOG() == 3)
				billingService.createContactForSoilCount(plpc.getCustomer(), date, plpc.getProduct().getCode(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getCode(), 1, 1);
		}
		
		return plpc;
	}
	
	// --------------------------------------------------------------------------------------------
	// CUSTOMER - SD
	// --------------------------------------------------------------------------------------------
	/** 
	 * Delegate to {@link obvatia.dal.customer.IPDStandardDelivery#getStandardDeliveryMinInfoForWeb(long)}
	 * 
	 * @param onlyForNormStock boolean indicating if we only want to have SDs for normal stock
	 * 
	 * @return a single standard delivery with its standard delivery lines
	 * @throws ServerArchipelException
	 */
	public PersistentObject getStandardDeliveryMinInfoForWeb(long id, WebLanguagesDTO webLanguagesDTO, boolean onlyForNormStock) throws ServerArchipelException{
		Date cDate = new Date(System.currentTimeMillis());
		
		// The lines are loaded for the current date, with the end PLPC flag set, and stored on the
		// delivery before being filtered in place.
		StandardDelivery standardDelivery = (StandardDelivery)pdStandardDelivery.getStandardDeliveryMinInfoForWeb(id);
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(id);
		sdlLoadDTO.setDate(cDate);
		sdlLoadDTO.setWebUserLanguageID(webLanguagesDTO.getWebUserLanguageID());
		sdlLoadDTO.setWebUserPlantLanguageID(webLanguagesDTO.getWebUserPlantLanguageID());
		sdlLoadDTO.setEndPLPC(true);
		standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryLine.loadAll(sdlLoadDTO));
		
		if (standardDelivery.getAllStandardDeliveryHistories() != null) {			
			//substitute names where applicable
			Iterator it = standardDelivery.getAllStandardDeliveryHistories().iterator();
			StandardDeliveryLine sdl = null;
			ProductListPerCustomer plpc = null;
			while (it.hasNext()) {
				sdl = (StandardDeliveryLine)it.next();
				// With onlyForNormStock, lines whose ordering method is not 1 are removed during
				// iteration through the iterator, which is the only safe way to drop them from the
				// list while walking it.
				if (onlyForNormStock && sdl.getProductListPerDistrPoint().getOrderingMethod() != 1) {
					it.remove();
				} else {
					//load the PLPC through the line's link when there is one
					if (sdl.getProductListPerCustomerID() > 0) {
						plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
						pdProductListPerCustomer.loadInfo(plpc);
					} else {
						//otherwise look it up by customer, product, size and finishing method
						plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, standardDelivery.getDistributionPoint().getDepartment().getCustomer().getID() 
							, sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
					}
					// A null PLPC leaves the product's code and descriptions as they are. The
					// custom description replaces all descriptions and is added for both the web
					// user language and the plant language, so it shows whichever one is used.
					if (plpc != null) {
						if (plpc.getCustomCode() != null)
							sdl.getProductListPerDistrPoint().getProduct().setCode(plpc.getCustomCode()); 
						if (plpc.getCustomDescription() != null) {
							sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
							sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserLanguageID()), plpc.getCustomDescription()));
							sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserPlantLanguageID()), plpc.getCustomDescription()));
						}
					}
				}
			}
			
			// Duplicate lines are dropped by distribution point product ID, keeping the first
			// occurrence; the check works on IDs seen so far, so duplicates need not be adjacent.
			// An emptied list is stored as null, matching the null check above.
			if (onlyForNormStock) {
				List allLines = standardDelivery.getAllStandardDeliveryHistories();
				if (allLines == null) allLines = new ArrayList();
				ArrayList newLines = new ArrayList();
				//remove duplicates (not necessarily directly following each other)
				it = allLines.iterator();
				while (it.hasNext()) {
					sdl = (StandardDeliveryLine)it.next();
					if (newLines.contains(sdl.getProductListPerDistrPoint().getID()))
						it.remove();
					else
						newLines.add(sdl.getProductListPerDistrPoint().getID());
				}
				if (allLines.isEmpty()) allLines = null;
				standardDelivery.setAllStandardDeliveryHistories(allLines);
			}
		}
		
		return standardDelivery;
	}
	
	/**
	 * Delegate to {@link IPDProductListPerCustomer#isPLPCUniqueCoded(long)}
	 * @see obvatia.bl.contract.IContractMgr#isPLPCUniqueCoded(long)
	 */
	public boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException{
		return pdProductListPerCustomer.isPLPCUniqueCoded(custID);
	}
	
	/**
	 * Delegate to {@link IPDStandardDelivery#getDeliveryStandard(long, byte)}
	 * @see obvatia.bl.contract.IContractMgr#getDeliveryStandard(long, byte)
	 */
	public StandardDelivery getDeliveryStandard(long distrPoint_ID, byte sequence) throws ServerArchipelException{
		return pdStandardDelivery.getDeliveryStandard(distrPoint_ID, sequence);
	}
	
	/** 
	 * Delegate to {@link obvatia.dal.contract.IPDContractCustomer#loadAll(long, boolean)}
	 */
	public ArrayList loadAllContractCustomers(long customerID, boolean onlyShowActive) throws ServerArchipelException {
		return pdCustomerContracts.loadAll(customerID, onlyShowActive);
	}
	
	/** 
	 * Delegate to {@link obvatia.dal.contract.IPDContractCustomer#loadAllAvailableContracts(SelectionCriteria, int, String, long, long)}
	 */
	public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException {
		return pdCustomerContracts.loadAllAvailableContracts(sc, select, containsValue, custID, linkedToCustID);
	}
	
	/**
	 * Delegate to {@link obvatia.dal.contract.IPDContractCustomer#storeContractCustomer(long, ArrayList)}
	 */
	@AbsTransactional(doCommit=true)
	public void storeAllContractCustomer(long customerID, ArrayList contracts) throws ServerArchipelException {
		pdCustomerContracts.storeContractCustomer(customerID, contracts);
	}
	
	/** 
	 * 	Delegate to {@link obvatia.dal.contract.IPDContractCustomer#putEndDateOnCustPriceLists(ContractCustomer, boolean)}
	 */
	@AbsTransactional(doCommit=true)
	public void putEndDateOnCustPriceLists(ContractCustomer contractCust, boolean putEndDate) throws ServerArchipelException {
		pdCustomerContracts.putEndDateOnCustPriceLists(contractCust, putEndDate);
	}

	/**
	 * Delegate to {@link ContractTablePDHelper#dynamicGetCollectionForSearchField(SelectionCriteria)}
	 * @see obvatia.bl.contract.IContractMgr#getAllContractsForSearchFieldTable(obvatia.util.SelectionCriteria)
	 */
	public ArrayList getAllContractsForSearchFieldTable(SelectionCriteria sc) throws ServerArchipelException {
		ContractTablePDHelper pdContractTableHelper = Main.<ContractTablePDHelper> getBean(ContractTablePDHelper.class);
		return pdContractTableHelper.dynamicGetCollectionForSearchField(sc);
	
	}	

	/** 
	 * Delegate to {@link obvatia.dal.contract.IPDContract#load(Contract)}.
	 */
	public PersistentObject getContract(long id) throws ServerArchipelException {
		Contract contract = new Contract();
		contract.setID(id);
		pdContract.load(contract);
		
		return contract;
	}
	
	/** 
	 * Delegate to {@link IPDGeneralPriceList#getCollectionForCombo_MAManagement(SelectionCriteria)}
	 */
	public ArrayList getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException {
		return pdGeneralPriceList.getCollectionForCombo_MAManagement(sc);
	}
	
	/**
	 * @see obvatia.bl.contract.IContractMgr#getAllContractPriceLists(long).
	 */
	public ArrayList getAllContractPriceLists(long generalPriceListID)
			throws ServerArchipelException {
		return pdContractPriceList.getAllContractPriceLists(generalPriceListID);
	}
	
	/**
	 * Delegate to {@link obvatia.dal.contract.IPDContractPriceList#isProductDefinedInCustomerContract(long, long)}
	 */
	public boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException {
		return pdContractPriceList.isProductDefinedInCustomerContract(productID, customerID);
	}
	
	/** 
	 * Delegate to {@link obvatia.dal.customer.IPDPriceListPerCustomer#isProductDefinedInPriceListPerCustomer(long, long, long, long)}.
	 */
	public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdPriceListPerCustomer.isProductDefinedInPriceListPerCustomer(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	//------------------------------
	//CONTRACTS
	//------------------------------
	public List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
		return contractService.getContractPriceLists(sc, contractID);
	}

	public PersistentObject getContractAndBothPricelists(long contractCustID, long contractID) throws ServerArchipelException {
		Contract contract = new Contract();
		ContractCustomer contractC = null;
		
		// With a positive customer contract ID, the contract ID is taken from the customer
		// contract and the passed contractID is overwritten. If that load fails, the exception is
		// handled and null is returned instead of a contract.
		if (contractCustID > 0) {
			contractC = new ContractCustomer();
			contractC.setID(contractCustID);
			
			try {//try to load it
				pdCustomerContracts.loadInfo(contractC);
				contractID = contractC.getContractID();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			} 
		}
		
		contract.setID(contractID);
		pdContract.loadInfo(contract);
		pdContract.loadDetails(contract);
		if (contract.getAddress() != null)
			pdAddress.load(contract.getAddress());
		pdContract.loadEmployeeData(contract);
		SelectionCriteria sc = new SelectionCriteria();		
		sc.addCondition("CONTRACT_ID", 1, contract.getID(), 9);
		contract.setContractAmendments(pdContractAmendment.getCollection(sc));

		// This criteria built on the contract code is replaced before use by the purchase order
		// criteria below.
		sc = new SelectionCriteria();
		sc.addCondition("code", 1, contract.getCode(), 9);
		
		if (contractC != null)
			contract.setCustomerContractCache(contractC);
		
		sc = new SelectionCriteria();
		sc.addCondition("CONTRACT_ID", 1, contract.getID(), 9);
		contract.setContractPurchaseOrderList(pdContractPurchaseOrder.getCollection(sc));
		contract.setContractCustomer(pdContractCustomer.getAlInfoForActiveContractCustomersByContractID(contract.getID()));
		
		return contract;
	}
	
	public ContractCustomer getActiveCustomerContract(long customerID, long lDate) throws ServerArchipelException {
		Date dDate = ABSDateUtils.fromLongToDate(lDate);
				
		return pdCustomerContracts.getActiveContractCustomer(customerID, dDate);
	}
	
	/** 
	 * Delegate to {@link obvatia.bl.contract.IContractService#updateContractAndBothPricelists}.
	 */
	@AbsTransactional(doCommit=true)
	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		contractService.updateContractAndBothPricelists(contract);
	}
	
	/** 
	 * Delegate to {@link obvatia.bl.contract.IContractService#addContractAndBothPricelists}.
	 */
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	public void addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		// The outer method runs with SUPPORTS and calls the process method through the proxy, so
		// the REQUIRES_NEW transaction of the process method is actually applied and committed
		// before the returned message is examined. A direct call on this would bypass the proxy
		// and the inner transaction annotation would be ignored.
		String message = runThroughProxy(this).addContractAndBothPricelistsProcess(contract);
        // A non-empty message is turned into PriceListCodeChangedException only after the inner
        // transaction has committed, so the contract and price lists stay stored even though the
        // caller sees an exception.
        if (!"".equals(message)) 
        	throw new PriceListCodeChangedException(message);
	}

	/**
	 * Runs in its own new transaction and commits it, so the work is independent of any
	 * transaction the caller has open.
	 */
	@AbsTransactional(propagation=AbsPropagation.REQUIRES_NEW, doCommit=true)
	public String addContractAndBothPricelistsProcess(Contract contract) throws ServerArchipelException {
		return contractService.addContractAndBothPricelists(contract);
	}
	
	/** 
	 * Delegates to {@link IPDContractAmendment#load(PersistentObject)}
	 */
	public PersistentObject getContractAmendment(long id) throws ServerArchipelException {
		ContractAmendment obj = new ContractAmendment(id);
		pdContractAmendment.load(obj);
		return obj;
	}
	
	/** 
	 * Delegates to {@link IPDContractAmendment#store(PersistentObject)}
	 */
	@AbsTransactional(doCommit=true)
	public void updateContractAmendment(ContractAmendment obj) throws ServerArchipelException {
		pdContractAmendment.store(obj);
	}
	
	/** 
	 * Delegates to {@link IPDContractAmendment#create(PersistentObject)}. 
	 * 
	 * @see obvatia.bl.contract.IContractMgr#addContractAmendment(ContractAmendment)
	 */
	@AbsTransactional(doCommit=true)
	public long addContractAmendment(ContractAmendment obj) throws ServerArchipelException {
		return pdContractAmendment.create(obj);
	}
	
	/** 
	 * Delegates to {@link IPDContractAmendment#remove(long)}
	 */
	@AbsTransactional(doCommit=true)
	public void deleteContractAmendment(long id) throws ServerArchipelException {
		pdContractAmendment.remove(id);
	}	
	
	/** 
	 * Delegates to {@link obvatia.dal.customer.IPDGeneralPriceList#getAllGeneralPriceListsForContractPriceListCombo(int, long, long)}
	 */
	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID, long contractCurrencyID) throws ServerArchipelException {
		return pdGeneralPriceList.getAllGeneralPriceListsForContractPriceListCombo(priceType, contractID, contractCurrencyID);
	}
	
	/**
	 * @see obvatia.bl.contract.IContractMgr#getMaxNumericCodeForType(int).
	 */	
	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException {
		return pdGeneralPriceList.getMaxNumericCodeForType(priceType);
	}
	
	
	/* 
	 * delegates to {@link IPDGeneralPriceList#inactivateContractPriceList(long, long, long, java.sql.Date, boolean)} 
	 * */
	@AbsTransactional(doCommit=true)
	public void inactivateContractPriceList(ContractPriceList cpl, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException {
		pdGeneralPriceList.inactivateContractPriceList(cpl.getID(), cpl.getContract().getID(), cpl.getGeneralPriceList().getID(), 
				cpl.getEndDate(), putEndDateOnCustomerPriceList);
	}

}
