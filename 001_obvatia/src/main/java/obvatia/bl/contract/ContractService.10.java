package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.contract.IPDCompliancyGroupAttributes;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractBillingComments;
import obvatia.dal.contract.IPDContractComponentBgProtection;
import obvatia.dal.contract.IPDContractComponentBilling;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractComponentGrmSettings;
import obvatia.dal.contract.IPDContractComponentMisc;
import obvatia.dal.contract.IPDContractComponentNonGrmCharges;
import obvatia.dal.contract.IPDContractComponentPayment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPrice;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductAddBilling;
import obvatia.dal.contract.IPDContractProductBgProtection;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractProductImageCare;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDPlantsPerRSContract;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService{


	private IPDContractProduct pdContractProduct;
	private IPDContractProductAddBilling pdContractProductAddBilling;
	private IPDContractProductBilling pdContractProductBilling;
	private IPDContractCustomer pdContractCustomer;
	private IPDCompliancyGroupAttributes pdCompliancyGroupAttributes;
	private IPDContractProductOrderDelivery pdContractProductOrderDelivery;
	private IPDContractProductMiscellaneous pdContractProductMiscellaneous;
	private IPDContractProductBgProtection pdContractProductBgProtection;
	private IPDContractProductImageCare pdContractProductImageCare;
	private IPDAddress pdAddress;
	private IPDStatus pdStatus;
	private IPDContract pdContract;
	private IPDPlantsPerRSContract pdPlantsPerRSContract;

	private IPDContractComponentGrmCharges pdContractComponentGrmCharges;
	private IPDContractComponentNonGrmCharges pdContractComponentNonGrmCharges;
	private IPDContractComponentGrmSettings pdContractComponentGrmSettings;
	private IPDContractComponentPayment pdContractComponentPayment;
	private IPDContractComponentBilling pdContractComponentBilling;
	private IPDContractBillingComments pdContractBillingComments;
	private IPDContractComponentBgProtection pdContractComponentBgProtection;
	private IPDContractComponentMisc pdContractComponentMisc;
	private IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;
	private IPDContractPrice pdContractPrice;

	/**
	 * Returns null when the contract product can be released, otherwise the localized message of
	 * the first rule it breaks; checks run in a fixed order so the user sees one message at a
	 * time.
	 */
	public String validateContractProductForRelease(long contractProductID) throws ServerArchipelException {

		ABSResourceBundle res = getResourceBundle("ContractComponents_Res");

		// IDs of zero or below are rejected before any lookup.
		if (contractProductID <= 0) {
			return res.getString("msgInvalidContractProduct");
		}
		ContractProductBilling contractProductBilling = pdContractProductBilling.getMinimalInfo(contractProductID);
		ContractProductMiscellaneous cpm = pdContractProductMiscellaneous.getMinimalInfo(contractProductID);

		// Checked before the miscellaneous data is used, since the billing record drives every
		// later rule.
		if (contractProductBilling == null) {
			return res.getString("msgMissingContractProductBilling");
		}

		// A billing method of -1 means none has been chosen.
		if (contractProductBilling.getBillingMethod() == -1) {
			return res.getString("msgMissingBillingMethod");
		}

		//if residual value scheme is empty and billing method is not 5
		if (contractProductBilling.getBillingMethod() != 5  && !pdContractProductAddBilling.existsResidualValueScheme(contractProductID)){

			return res.getString("msgMissingResValueScheme");

		}

		// ChargeWashesOnlyForCOG value 4 is allowed only for an automatic sales product.
		if (contractProductBilling.getChargeWashesOnlyForCOG() == 4 &&
				!pdContractProductOrderDelivery.isContractProductAutomaticSales(contractProductID)	){
			return res.getString("msgInvalidSalesProduct");
		}
		/* sales person needed with extended commission, or with the "KeepSalesPersonEnabled" right when the zip sales employee module is inactive */
		if ((hasModuleCommission() && isCommissionExtended())||(!hasModuleZipSalesEmployee() && isKeepSalesPersonEnabled())){
			// cpm is dereferenced without a null check, so miscellaneous data must exist whenever
			// the sales person rule applies.
			if(cpm.getSalesEmployee() == null){
				return res.getString("msgMissingSalesPerson");
			}
		}

		// Price checks run last, after all billing and sales person rules have passed.
		return pricesValidationForReleaseProduct(contractProductBilling, res);
	}

	/**
	 * Sets the release flag only when validation returns no message; otherwise the message is
	 * thrown and nothing is updated.
	 */
	public void releaseContractProduct(long contractproductID) throws ServerArchipelException, ContractProductValidationException {

		String msg = validateContractProductForRelease(contractproductID);
		if (msg != null) {
			throw new ContractProductValidationException(msg);
		} else {
			pdContractProduct.updateRelease(contractproductID);
		}
	}


	/**
	 * Stores and reloads every object of the list; a released contract product is validated again afterwards.
	 */
	@SuppressWarnings("unchecked")
	public <T extends PersistentObject> ArrayList<T> genericStoreValidateContractProduct(ArrayList<T> list, long contractProductID) throws ServerArchipelException, ContractProductValidationException {

		for (T d : list) {
			IPersistenceDelegate<T> pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(d.getClass());
			pdTable.store(d);
			pdTable.load(d);
		}
		/* Validate product contract */
		if (contractProductID > 0 && pdContractProduct.isReleased(contractProductID)) {
			String msg = validateContractProductForRelease(contractProductID);
			if (msg != null) {
				throw new ContractProductValidationException(msg);
			}
		}
		return list;
	}

	/**
	 * Entries 10 to 13 get their rule only when the contract defines them; 14 (budget protection)
	 * and 15 (image care) are always added with one field each.
	 */
	public HashMap<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) 
			throws ServerArchipelException {

		HashMap<Integer, DTOCompliancyProductAttributes> map =
				pdCompliancyGroupAttributes.loadCompliancyAttributesForContract(contractID);

		DTOCompliancyProductAttributes dtoCompliancyProductAttributes = map.get(10);
		if(dtoCompliancyProductAttributes != null){
			dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.
					getBillingCompliancyRuleForContractProduct(contractProductID));
		}
		dtoCompliancyProductAttributes = map.get(11);
		if(dtoCompliancyProductAttributes != null){
			dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.
					getPricingCompliancyRuleForContractProduct(contractProductID));
		}
		dtoCompliancyProductAttributes = map.get(12);
		if(dtoCompliancyProductAttributes != null){
			dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductOrderDelivery.
					getLogisticCompliancyRuleForContractProduct(contractProductID));
		}
		dtoCompliancyProductAttributes = map.get(13);
		if( dtoCompliancyProductAttributes != null){
			dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductMiscellaneous.
					getMiscellaneousCompliancyRuleForContractProduct(contractProductID));
		}
		//Load BgProtection
		dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
		dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBgProtection.
				getBgProtectionCompliancyRuleForContractProduct(contractProductID));
		String[] fieldName = new String[1];
		fieldName[0] = IContractFields.FIELDS.PLPC_BUDGET_PROTECTION_FIELD.getName();
		dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
		map.put(14, dtoCompliancyProductAttributes);

		//Load ImageCare
		dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
		dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductImageCare.
				getImageCareCompliancyRuleForContractProduct(contractProductID));
		fieldName = new String[1];
		fieldName[0] = IContractFields.FIELDS.PLPC_IMAGECARE_FIELD.getName();
		dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
		map.put(15, dtoCompliancyProductAttributes);

		return map;

	}


	/******************************************************************************************
	 * GENERAL PRICE LISTS
	 ******************************************************************************************/
	public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) 
			throws ServerArchipelException {

		// Prices are read at the current date; keys 2 and 1 use true as the last findPrice
		// argument and the others false; a missing price leaves its key out.
		Hashtable<Integer, GenericPrice> allPrices = new Hashtable<>(4);

		Date currDate = new Date(System.currentTimeMillis());

		IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);

		GenericPrice gp = pricesPDHelper.findPrice(2, plpc, currDate, true);
		if (gp != null) {
			allPrices.put(2, gp);
		}

		// The wash price is looked up separately from the cost of goods price from this point on.
		pricesPDHelper.setWashCOGPriceSeparate(true);
		// the washing price is stored under category 1 in both cases
		if (plpc.getChargeWashesOnlyForCOG() == 3) {
			gp = pricesPDHelper.findPrice(100, plpc, currDate, true);
		} else {
			gp = pricesPDHelper.findPrice(1, plpc, currDate, true);
		}
		if (gp != null) {
			allPrices.put(1, gp);
		}

		gp = pricesPDHelper.findPrice(3, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(3, gp);
		}
		
		gp = pricesPDHelper.findPrice(4, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(4, gp);
		}
		
		gp = pricesPDHelper.findPrice(9, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(9, gp);
		}
		
		gp = pricesPDHelper.findPrice(104, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(104, gp);
		}

		gp = pricesPDHelper.findPrice(105, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(105, gp);
		}
		return allPrices;
	}




	/****************************************************************************************
	 * CONTRACTCUSTOMER
	 ****************************************************************************************/

	protected void createContractCustomer(Contract contract) throws ServerArchipelException {
		// The contract customer uses the contract ID as its own ID, so at most one contract
		// customer row exists per contract.
		try {
			ContractCustomer cc = new ContractCustomer(contract.getID());
			cc.setContractID(contract.getID());
			cc.setCustomerID(contract.getCustomer().getID());
			cc.setCustomer(contract.getCustomer());
			cc.setCode(contract.getCode());
			cc.setDescription(contract.getDescription());
			cc.setStartDateCustomerContract(contract.getStartDate());
			// When contractCustomerEndDate() is 0 the customer link ends on the termination date,
			// otherwise on the contract end date.
			cc.setEndDateCustomerContract(contractCustomerEndDate() == 0 ? contract.getTerminationDate() : contract.getEndDate());
			cc.setDbFlag('I');
			pdContractCustomer.create(cc);
		}catch (UniqueConstrainedException e) {
			//its already a contract customer
		}
	}

	protected void copyPrimaryContractAttributes(long secondaryContractID, long primaryContractID) throws ServerArchipelException {

		ContractComponentGrmCharges grmCharges = buildSecondaryGrmCharges(secondaryContractID,primaryContractID);
		ContractComponentNonGrmCharges nonGrmCharges = buildSecondaryNonGrmCharges(secondaryContractID,primaryContractID);
		ContractComponentGrmSettings grmSettings = buildSecondaryGrmSettings(secondaryContractID,primaryContractID);
		ContractComponentBilling billing = buildSecondaryBilling(secondaryContractID,primaryContractID);
		ContractComponentPayment payment = buildSecondaryPayment(secondaryContractID,primaryContractID);
		ContractComponentMisc misc = buildSecondaryMisc(secondaryContractID,primaryContractID);
		ContractComponentBgProtection bgProtection = buildSecondaryBgProtection(secondaryContractID,primaryContractID);

		ArrayList<ContractBillingComments> billingComments = buildSecondaryBillingComments(secondaryContractID,primaryContractID);

		if(grmCharges != null){
			pdContractComponentGrmCharges.create(grmCharges);
			// copy the current garment charge price of the primary contract
			ContractPrice grmChargePrice = (ContractPrice)pdContractPrice.getActualPrice(primaryContractID,new Date(System.currentTimeMillis()), 0,6);
			if (grmChargePrice != null){
				grmChargePrice.setContract(new Contract(secondaryContractID));
				pdContractPrice.create(grmChargePrice);
			}
		}
		if(nonGrmCharges != null){
			pdContractComponentNonGrmCharges.create(nonGrmCharges);
		}
		if(grmSettings != null){
			pdContractComponentGrmSettings.create(grmSettings);
		}
		if(billing != null){
			pdContractComponentBilling.create(billing);
		}
		if(payment != null){
			pdContractComponentPayment.create(payment);
		}
		if(misc != null){
			pdContractComponentMisc.create(misc);
		}
		if(bgProtection != null){
			pdContractComponentBgProtection.create(bgProtection);
		}	
		if(billingComments != null){
			for (ContractBillingComments b:billingComments) {
				// A failing comment is handled and skipped so the remaining comments are still
				// copied.
				try{
					pdContractBillingComments.create(b);
				}catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	protected ContractComponentBgProtection buildSecondaryBgProtection(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		// Each buildSecondary method loads the component under the primary contract ID and then
		// re-keys it to the secondary ID; any failure, including a missing row, yields null and
		// the component is skipped.
		ContractComponentBgProtection bgProtection = new ContractComponentBgProtection(primaryContractID);
		try{
			pdContractComponentBgProtection.loadInfo(bgProtection,false);
			bgProtection.setID(secondaryContractID);
		}catch (Exception ex) {
			bgProtection = null;
		}
		return bgProtection;
	}

	protected ContractComponentMisc buildSecondaryMisc(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentMisc misc = new ContractComponentMisc(primaryContractID);
		try{
			pdContractComponentMisc.loadInfo(misc,false);
			misc.setID(secondaryContractID);
		}catch (Exception ex) {
			misc = null;
		}
		return misc;
	}

	protected ContractComponentPayment buildSecondaryPayment(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentPayment payment = new ContractComponentPayment(primaryContractID);
		try{
			pdContractComponentPayment.loadInfo(payment,false);
			payment.setID(secondaryContractID);
		}catch (Exception ex) {
			payment = null;
		}
		return payment;
	}

	protected ContractComponentBilling buildSecondaryBilling(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentBilling billing = new ContractComponentBilling(primaryContractID);
		try{
			pdContractComponentBilling.loadInfo(billing,false);
			billing.setID(secondaryContractID);
		}catch (Exception ex) {
			billing = null;
		}
		return billing;
	}

	protected ContractComponentGrmSettings buildSecondaryGrmSettings(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentGrmSettings grmSettings = new ContractComponentGrmSettings(primaryContractID);
		try{
			pdContractComponentGrmSettings.loadInfo(grmSettings,false);
			grmSettings.setID(secondaryContractID);
		}catch (Exception ex) {
			grmSettings = null;
		}
		return grmSettings;
	}

	protected ContractComponentGrmCharges buildSecondaryGrmCharges(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentGrmCharges grmCharges = new ContractComponentGrmCharges(primaryContractID);
		try{
			pdContractComponentGrmCharges.loadInfo(grmCharges,false);
			// The budget protection reference is cleared on the copied garment charges, so the
			// secondary never points at the primary's budget protection; that component is copied
			// on its own through buildSecondaryBgProtection.
			grmCharges.setBudgetProtectionComponent(null);
			grmCharges.setID(secondaryContractID);
		}catch (Exception ex) {
			grmCharges = null;
		}
		return grmCharges;
	}

	protected ContractComponentNonGrmCharges buildSecondaryNonGrmCharges(long secondaryContractID,
			long primaryContractID) throws ServerArchipelException {
		ContractComponentNonGrmCharges nonGarmentCharges = new ContractComponentNonGrmCharges(primaryContractID);
		try{
			pdContractComponentNonGrmCharges.loadInfo(nonGarmentCharges, false);
			nonGarmentCharges.setID(secondaryContractID);
		}catch (Exception ex) {
			nonGarmentCharges = null;
		}
		return nonGarmentCharges;
	}
	
	
	/**
	 * Returns an empty list when the primary has no comments and null when loading fails;
	 * copyPrimaryContractAttributes skips both.
	 */
	protected ArrayList<ContractBillingComments> buildSecondaryBillingComments(long secondaryContractID,long primaryContractID)throws ServerArchipelException {
		ArrayList<ContractBillingComments>  billingCommentsList = new ArrayList<>() ;
		try{
			billingCommentsList = pdContractBillingComments.getContractBillingCommentsForContractID(primaryContractID);
			billingCommentsList.stream().forEach(b -> b.setContract(new Contract(secondaryContractID)));
		}catch (Exception ex) {
			billingCommentsList = null;
		}
		return billingCommentsList;
	}	

	// category 3 is a primary contract, category 1 a secondary one
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName,  long customerNumber)
			throws ServerArchipelException {

		// Any category other than 3 or 1 returns null rather than an empty list.
		int contractCategory = pdContract.getContractCategory(contractID);

		if (contractCategory == 3) {
			return pdContractCustomer.getAvailableCustomersForAddingToPrimaryContract(contractID , currencyID, nationalAccountID, chainID,customerName, customerNumber);
		} else if (contractCategory == 1) {
			return pdContractCustomer.getAvailableCustomersForAddingToSecondaryContract(contractID , currencyID, nationalAccountID, chainID,customerName, customerNumber);
		} else {
			return null;
		}

	}

	protected void linkSecondaryToPrimary(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractPrimaryToSecLink link = new ContractPrimaryToSecLink(secondaryContractID);
		link.setPrimaryContractID(primaryContractID);
		pdContractPrimaryToSecLink.create(link);
	}
	
	
	public void terminateContractReferences(Contract contract) throws ServerArchipelException {
		terminateOneContractReferences(contract);
		// Terminating a primary contract (category 3) also terminates the references of every
		// linked secondary contract.
		if(contract.getCategory() == 3) {
			List<Long> secondaryContractIdList =  pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());

			for(long secondaryContractId :secondaryContractIdList) {
				Contract secondaryContract = genericLoadInfo(secondaryContractId,Contract.class);
				terminateOneContractReferences(secondaryContract);
			}
		}
		
	}
	

	public void terminateOneContractReferences(Contract contract) throws ServerArchipelException {
		// Price lists are ended before the general price list update, which handles the state
		// after the contract price list has ended.
		pdContract.endContractPriceList(contract);
		pdContract.updateGeneralPriceListWhenContractPriceListEnded(contract);
		pdContract.endContractCustomers(contract);
		pdContract.endContractAmendments(contract);
		pdContract.endPriceListPerCustomers(contract);
	}

	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		if (contract.getAddress() != null) {
			// An ID of -1 marks a new address that has to be created; any other ID is updated in
			// place.
			if (contract.getAddress().getID() == -1) {
				pdAddress.create(contract.getAddress());
			} else {
				pdAddress.store(contract.getAddress());
			}	
		}
		// A status without a positive ID is resolved through its unique index before the contract
		// is stored.
		if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}
		// delete all rows from ContractUserGroup connected to the selected contract
		genericRemoveAll(contract.getID(), ContractUserGroup.class);			

		//check if end date is changed
		Timestamp oldContractDate = (Timestamp) HelperService.getObjectByCode("CONTRACT", "ENDDATE", 1, new String[] { "CONTRACT_ID" }, new Object[] { contract.getID() });
		// The old end date is read from the CONTRACT table before pdContract.store runs; storing
		// first would make both dates equal and the extension update would never be triggered.
		if (ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(oldContractDate),
				contract.getEndDate()) != 0) {

			// The old end date is divided by 1000000 while the new one is passed as converted, so
			// both sides reach the extension update in the same scale only if that division stays.
			contractService.updateTablesRelatedToExtendContract(contract,
					ABSDateUtils.fromTimestampToLong(oldContractDate)/1000000,
					ABSDateUtils.fromDateToLong(contract.getEndDate()),null ,null);
		}
		pdContract.store(contract);
		
		keepOldContractCode(contract);

		// References are terminated only when the termination date differs from the maximum date,
		// which stands for a contract that is not terminated.
		if (ABSDateUtils.compareSQLDates(contract.getTerminationDate(),
				ABSDateUtils.getABSMaxDate()) != 0) {
			terminateContractReferences(contract);
		}
		shouldCreateContractCustomer(contract);

		/* save the list of plants per regional service contract (category 4) */
		if (contract.getCategory() == 4) {
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		}

		/* secondary contract: check if primary contract has changed, if true copy all attributes from primary */
		if(contract.getCategory() == 1){
			/* see if primary contract has changed */
			Contract primaryContract = pdContractPrimaryToSecLink.getPrimaryContract(contract.getID());
			//if have changed update compliance grm charge and link new primary
			if(primaryContract != null && primaryContract.getID() != contract.getPrimaryContractID()){
				/* remove old grm charges if exists */
				try{
					pdContractComponentGrmCharges.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}

				// Only the garment charge price that is current today is removed, matching the
				// single current price that copyPrimaryContractAttributes copies.
				ContractPrice grmChargePrice = (ContractPrice)pdContractPrice.getActualPrice(contract.getID(), new Date(System.currentTimeMillis()), 0,6);
				if (grmChargePrice != null){
					try {
						pdContractPrice.remove(grmChargePrice.getID());
					} catch (NoDataFoundException e) {}
				}
				try{
					pdContractComponentGrmSettings.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
				try{
					pdContractComponentBilling.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
				try{
					pdContractComponentPayment.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
				try{
					pdContractComponentMisc.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
				try{
					pdContractComponentBgProtection.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
			
				// add all primary contract components and link new primary 
				copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());
				// The old link row is removed before the new one is created, so a secondary
				// contract stays linked to exactly one primary contract.
				pdContractPrimaryToSecLink.remove(contract.getID());
				linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
			}
		}

	}
	
	/**
	 * Creates the contract customer when the contract management module is inactive,
	 * the contract has a customer and that customer is not yet linked to the contract.
	 */
	private void shouldCreateContractCustomer(Contract contract) throws ServerArchipelException {
		// Runs only when the contract management module is inactive and the contract has a
		// customer; an ID of zero or below means the link is missing.
		if (!hasModuleContractManagement()) {
			if (contract.getCustomer() != null) {
				long contractCustomerID = pdContractCustomer.getContractCustomerID(contract.getCustomer().getID(),contract.getID());
				if (contractCustomerID <= 0) {
					createContractCustomer(contract);
				}
			}
		}
		
	}
}
