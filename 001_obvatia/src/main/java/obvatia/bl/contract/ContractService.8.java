package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.dal.contract.IPDContractAttribute;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductAddBilling;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractProductPricing;
import obvatia.dto.contract.DTOCompliantForChargePercentages;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private IPDContractPriceList pdContractPriceList;
	private IPDContractAttribute pdContractAttribute;
	private IPDContractProduct pdContractProduct;
	private IPDContractDiscountList pdContractDiscountList;
	private IPDContractProductAddBilling pdContractProductAddBilling;
	private IPDContractProductBilling pdContractProductBilling;
	private IPDContractCompliancy pdContractCompliancy;
	private IPDContractCustomer pdContractCustomer;
	private IPDContractProductPricing pdContractProductPricing;



	/**
	 * This method fetches the compliancy of common products
	 * between customers and contract     
	 * @param contractID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOCustomerContractCompliancy> getCommonProductsPricingCompliancy(long contractID) throws ServerArchipelException{
		List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
		List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
		List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();
		getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
				discountTypeContractAttributes);
		List<DTOCustomerContractCompliancy> commonPricingCompliancy = pdContractProduct
				.getAllCustomersWithContractProducts(contractID,priceTypeContractAttributes,discountTypeContractAttributes);
		// With no customers the method returns a new empty list; the price type and charge lookups
		// below are skipped.
		if (ABSCollectionsUtils.isEmpty(commonPricingCompliancy)){
			return new ArrayList<DTOCustomerContractCompliancy>();
		}
		// Only customers that are already pricing-group compliant are checked further; the rest
		// are returned unchanged.
		List<Long> customerIdWithPricingGroupCompliantList = commonPricingCompliancy.stream()
		.filter(DTOCustomerContractCompliancy::isPricingGroupCompliant)
		.map(p -> p.getID())
		.collect(Collectors.toList());
		Map<Long, List<Integer>> customerPriceTypeForCPLMap = getCustomerPriceTypeForCPLMap(priceTypeContractAttributes,
				customerIdWithPricingGroupCompliantList);
		Map<Long, List<Integer>> customerPriceTypeForDPLMap = getCustomerPriceTypeForDPLMap(
				discountTypeContractAttributes, customerIdWithPricingGroupCompliantList);
		boolean useLossChargePercentage = priceAttributesForContract
				.contains(IContractPricingGroupFields.FIELDS.LOSS_CHARGE_PERCENTAGE.getName());
		boolean useSRChargePercentage = priceAttributesForContract
				.contains(IContractPricingGroupFields.FIELDS.SR_CHARGE_PERCENTAGE.getName());
		Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap = getCompliantForChargePercentagesMap(
				contractID, customerIdWithPricingGroupCompliantList, useLossChargePercentage, useSRChargePercentage);
		Map<Integer, List<Long>> priceTypeCustIdsHasCustomerPrice = new HashMap<Integer, List<Long>>();
		Map<Integer, List<Long>> priceTypeCustIdsHasCustomerDiscountPrice = new HashMap<Integer, List<Long>>();
		// The order matters: each check returns early once an earlier one has cleared the pricing
		// group flag, so a failed customer-price check skips the discount and charge checks.
		for (DTOCustomerContractCompliancy customer : commonPricingCompliancy) {
			List<Integer> priceTypeForCPL = customerPriceTypeForCPLMap.get(customer.getID());
			if (!ABSCollectionsUtils.isEmpty(priceTypeForCPL)){
				checkCustomerPriceLists(customerIdWithPricingGroupCompliantList, priceTypeForCPL, contractID,
						priceTypeCustIdsHasCustomerPrice, customer);
				
			}
			List<Integer> priceTypeForDPL = customerPriceTypeForDPLMap.get(customer.getID());
			if (!ABSCollectionsUtils.isEmpty(priceTypeForDPL)) {
				checkDiscountPriceLists(customerIdWithPricingGroupCompliantList, priceTypeForDPL, contractID,
						priceTypeCustIdsHasCustomerDiscountPrice, customer);
			}
			
			checkChargePercentages(customer, compliantForChargePercentagesMap, useLossChargePercentage, useSRChargePercentage);
			
		}
		return commonPricingCompliancy;
	}

	private Map<Long, List<Integer>> getCustomerPriceTypeForDPLMap(List<Integer> discountTypeContractAttributes,
			List<Long> customerIdWithPricingGroupCompliantList) throws ServerArchipelException {
		Map<Long, List<Integer>> customerPriceTypeForDPLMap = new HashMap<Long, List<Integer>>();
		// The lookup is skipped when the contract has no discount attributes, leaving an empty
		// map, so no customer gets discount checks.
		if (!discountTypeContractAttributes.isEmpty()) {
			customerPriceTypeForDPLMap = pdContractPriceList.getPriceTypeForCustomerDiscountListAttached(discountTypeContractAttributes,
					customerIdWithPricingGroupCompliantList);
		}
		return customerPriceTypeForDPLMap;
	}

	private Map<Long, List<Integer>> getCustomerPriceTypeForCPLMap(List<Integer> priceTypeContractAttributes,
			List<Long> customerIdWithPricingGroupCompliantList) throws ServerArchipelException {
		Map<Long, List<Integer>> customerPriceTypeForCPLMap = new HashMap<Long, List<Integer>>();
		// With no price type attributes the map stays empty, so the customer price list checks are
		// skipped.
		if (!priceTypeContractAttributes.isEmpty()){
			customerPriceTypeForCPLMap = pdContractPriceList.getPriceTypeForCustomersPriceListAttached(priceTypeContractAttributes,
					customerIdWithPricingGroupCompliantList);
		}
		return customerPriceTypeForCPLMap;
	}

	private Map<Long, DTOCompliantForChargePercentages> getCompliantForChargePercentagesMap(long contractID,
			List<Long> customerIdWithPricingGroupCompliantList, boolean useLossChargePercentage,
			boolean useSRChargePercentage) throws ServerArchipelException {
		Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap = new HashMap<Long, DTOCompliantForChargePercentages>();
		// Charge data is loaded only if at least one charge percentage is a contract pricing
		// attribute.
		if (useLossChargePercentage || useSRChargePercentage){
			compliantForChargePercentagesMap = pdContractPriceList.getCompliantForChargePercentagesInfo(
					contractID, customerIdWithPricingGroupCompliantList);
		}
		return compliantForChargePercentagesMap;
	}

	private void checkChargePercentages(DTOCustomerContractCompliancy customer,
			Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap,
			boolean useLossChargePercentage, boolean useSRChargePercentage) {
		if (!customer.isPricingGroupCompliant()){
			return;
		}
		// An empty map means neither charge percentage is a pricing attribute, or no data came
		// back, so the customer's flag is left as it is.
		if (!compliantForChargePercentagesMap.isEmpty()) {
			DTOCompliantForChargePercentages dtoCompliantForChargePercentages = compliantForChargePercentagesMap
					.get(customer.getID());
			// A pricing-group-compliant customer with no entry in the charge map is treated as
			// compliant for the charge percentages.
			boolean isCompliantForChargePercentages = (dtoCompliantForChargePercentages == null) ? true :
						isCompliantForChargePercentages(dtoCompliantForChargePercentages, 
								useLossChargePercentage, useSRChargePercentage); 
			if (!isCompliantForChargePercentages) {
				customer.setPricingGroup(false);
			}
		}
	}

	/**
	 * Returns true when neither flag is set, because each unused check starts as true.
	 */
	public boolean isCompliantForChargePercentages(DTOCompliantForChargePercentages dtoCompliantForChargePercentages,
			boolean useLossChargePercentage, boolean useSRChargePercentage) {
		boolean resultLossChargePercentage = true;
		if (useLossChargePercentage) {
			// Compliant only when the loss charge counter equals the counter to match; when the
			// flag is off this check always passes.
			resultLossChargePercentage = dtoCompliantForChargePercentages.getCompliancyCounterLossChargePercentage() == dtoCompliantForChargePercentages.getCompliancyCounterToMatch();
		}
		boolean resultSRChargePercentage = true;
		if (useSRChargePercentage) {
			resultSRChargePercentage = dtoCompliantForChargePercentages.getCompliancyCounterSrChargePercentage() == dtoCompliantForChargePercentages.getCompliancyCounterToMatch();
		}
		return resultLossChargePercentage && resultSRChargePercentage;
	}

	private void checkDiscountPriceLists(List<Long> customerIdWithPricingGroupCompliantList, List<Integer> priceTypeForDPL, long contractID,
			Map<Integer, List<Long>> priceTypeCustIdsHasCustomerDiscountPrice, DTOCustomerContractCompliancy customer)
					throws ServerArchipelException {
		if (!customer.isPricingGroupCompliant()){
			return;
		}
		for (Integer discountType : priceTypeForDPL) {
			// The lookup is cached per type across all customers in one call, so each type is
			// queried once for the whole compliant-id list rather than once per customer.
			List<Long> custIdsWithDiscountType = priceTypeCustIdsHasCustomerDiscountPrice.get(discountType);
			if (custIdsWithDiscountType == null) {
				custIdsWithDiscountType = pdContractDiscountList
						.hasCustomerDiscountForPriceType(contractID, customerIdWithPricingGroupCompliantList, discountType);
				priceTypeCustIdsHasCustomerDiscountPrice.put(discountType, custIdsWithDiscountType);
			}
			// The first missing discount type clears the pricing group flag; the break skips the
			// remaining types.
			if (!custIdsWithDiscountType.contains(customer.getID())) {
				customer.setPricingGroup(false);
				break;
			}
		}
	}

	private void checkCustomerPriceLists(List<Long> customerIdWithPricingGroupCompliantList, List<Integer> priceTypeForCPL, long contractID,
			Map<Integer, List<Long>> priceTypeCustIdsHasCustomerPrice, DTOCustomerContractCompliancy customer)
			throws ServerArchipelException {
		if (!customer.isPricingGroupCompliant()) {
			return;
		}
		for (Integer priceType : priceTypeForCPL) {
			// Caches the customer ids per price type for the duration of the calling loop, in the
			// same way as the discount check.
			List<Long> custIdsWithPriceType = priceTypeCustIdsHasCustomerPrice.get(priceType);
			if (custIdsWithPriceType == null) {
				custIdsWithPriceType = pdContractPriceList
						.hasCustomerPriceForPriceType(contractID, customerIdWithPricingGroupCompliantList, priceType);
				priceTypeCustIdsHasCustomerPrice.put(priceType, custIdsWithPriceType);
			}
			// A customer is kept compliant only if it appears in the list for every price type its
			// price lists carry.
			if (!custIdsWithPriceType.contains(customer.getID())){
				customer.setPricingGroup(false);
				break;
			}
		}
	}

	/**
	 * Maps the contract pricing attributes to price types
	 * (1 wash, 2 rent, 3 replacement, 4 sales) and discount types.
	 */
	private void getPriceTypesFromAttributes(List<String> priceAttributesForContract,
			List<Integer> priceTypeContractAttributes, List<Integer> discountTypeContractAttributes) {
		// Attribute names that match none of these strings are ignored here; the charge
		// percentages are checked separately from the raw list.
		for (String priceAttribute : priceAttributesForContract){
			if ("RentPrice".equals(priceAttribute)){
				priceTypeContractAttributes.add(2);
				continue;
			}
			if ("WashPrice".equals(priceAttribute)) {
				priceTypeContractAttributes.add(1);
				continue;
			}
			if ("SalesPrice".equals(
					priceAttribute)) {
				priceTypeContractAttributes.add(4);
				continue;
			}
			if ("ReplacementPrice".equals(
					priceAttribute)) {
				priceTypeContractAttributes.add(3);
				continue;
			}
			if ("RentDiscount".equals(priceAttribute)){
				discountTypeContractAttributes.add(2);
				continue;
			}
			if ("WashDiscount".equals(priceAttribute)) {
				// Only rent and wash have discount types; the codes match the price types above.
				discountTypeContractAttributes.add(1);
			}
		}
	}

/**
 * This method fetches the compliancy of a single product between 
 * all customers and the contract.
 * @param contractID
 * @param contractProductID
 * @return
 * @throws ServerArchipelException
 */
public List<DTOCustomerContractCompliancy> getContractProductPricingCompliancy(long contractID, long contractProductID) throws ServerArchipelException{
	List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
	List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
	List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();
	ContractProduct contractProduct = new ContractProduct(contractProductID);
	pdContractProduct.loadInfo(contractProduct);
	getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
			discountTypeContractAttributes);
	List<DTOCustomerContractCompliancy> customerPricingCompliancy = pdContractCustomer
			.getCustomerPricingCompliancyForContractProduct(contractProductID);
	for (DTOCustomerContractCompliancy customer : customerPricingCompliancy) {
		// Customers that are already non-compliant are returned without further checks.
		if (customer.isPricingGroupCompliant()) {
			
			checkIfCustomerHasContractPriceListsForProduct(contractID, customer, contractProduct.getProduct().getID(),
					contractProduct.getSizeDefinition().getID(),
					priceTypeContractAttributes);
				
			// Checked again because the call above can clear the pricing group flag.
			if (customer.isPricingGroupCompliant()){
				List<Integer> priceTypeForCPL = new ArrayList<Integer>();
				// With no price attributes, priceTypeForCPL stays empty and the per-product
				// customer price list check is skipped.
				if (!priceTypeContractAttributes.isEmpty()){
					priceTypeForCPL = pdContractPriceList.getPriceTypeForCustomerPriceListAttached(priceTypeContractAttributes,
							customer.getID());
				}
				if (!priceTypeForCPL.isEmpty()){
					checkCustomerPriceListsForContractProduct(customer, priceTypeForCPL,contractID, contractProductID);
				}
			}
		}
	}
	return customerPricingCompliancy;
}

public ContractProductAddBilling loadContractProductAddBilling(long contractProductID, boolean logNoDataFound) throws ServerArchipelException {
	long contractID = pdContractProduct.getContractIDForContractProduct(contractProductID);
	ContractProductAddBilling product = new ContractProductAddBilling(contractProductID);
	// Any failure while loading the add-billing data is swallowed, so the method still returns an
	// object with only its id and the compliancy rule set.
	try{
		pdContractProductAddBilling.load(product, logNoDataFound);
	}catch(Exception e){
		//ignoriere es
	}
	
	int compliancyRule = pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID);
	// A negative value means the product has no rule of its own, so the contract's billing group
	// compliancy is used instead.
	if ( compliancyRule < 0 ) {
		compliancyRule = pdContractCompliancy.getContractCompliancyForContractAttributeName(contractID,
				IContractFields.FIELDS.BILLING_GROUP.getName());
	}
	product.setCompliancyRule(compliancyRule);
	return product;
}

public void storeContractProductAddBilling( ContractProductAddBilling contractProductAddBilling ) throws ServerArchipelException {
	// Tries an update first; a NoDataFoundException means no row exists yet, so one is created
	// instead.
	try {
		pdContractProductAddBilling.storeInfo(contractProductAddBilling);	
	} catch (NoDataFoundException e){
		pdContractProductAddBilling.create(contractProductAddBilling);
	}
	// Runs after either the update or the create, so the billing rule always follows the stored
	// add-billing rule.
	pdContractProductBilling.updateCompliancyRuleFromAddBilling(contractProductAddBilling.getID(), contractProductAddBilling.getCompliancyRule() );
}

/**
 * Gets the description of the price
 * @param priceType
 * @return
 */
private String getPriceDescriptionFromAttributes(int priceType) {
	String attributeDescription = "";
	// Uses the same codes as getPriceTypesFromAttributes; any other code gives an empty
	// description.
	switch (priceType) {
	case 1:
		attributeDescription = IContractPricingGroupFields.getFieldLabel("WashPrice");
		break;
	case 2:
		attributeDescription = IContractPricingGroupFields.getFieldLabel("RentPrice");
		break;
	case 3:
		attributeDescription = IContractPricingGroupFields.getFieldLabel("ReplacementPrice");
		break;
	case 4:
		attributeDescription = IContractPricingGroupFields.getFieldLabel("SalesPrice");
		break;
	}
	return attributeDescription;
}

/**
 * This method fetches the pricing compliancy status for the products of a given
 * customer and contract.
 * @param contractID
 * @param customerID
 * @return
 * @throws ServerArchipelException
 */
public List<DTOProductCompliancyStatus> getProductPricingCompliancyStatus(long contractID, long customerID)
		throws ServerArchipelException {
	List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
	List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
	List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();
	getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes, discountTypeContractAttributes);
	List<DTOProductCompliancyStatus> contractProductsStatusList = pdContractProduct.getAllContractProductsForCompliancyStatus(contractID, customerID);
	// Each price type is processed in the order its attribute came back. Every pass appends to the
	// same product's non-compliant list and attribute rows.
	for (Integer priceType : priceTypeContractAttributes){
		switch (priceType){
			case 1 :{
				Map<Long, Boolean> washStatuses = pdContractPriceList.getContractProductWashPriceCompliancyStatus(contractID, customerID);
				processProductPricingCompliancyStatus(contractProductsStatusList, washStatuses, contractID, customerID, 1);
				break;
			}
			case 2 :{
				Map<Long, Boolean> rentStatuses = pdContractPriceList.getContractProductRentPriceCompliancyStatus(contractID, customerID);
				processProductPricingCompliancyStatus(contractProductsStatusList, rentStatuses, contractID, customerID, 2);
				break;
			}
			case 3 :{
				Map<Long, Boolean> replacementStatuses = pdContractPriceList.getContractProductReplacementPriceCompliancyStatus(contractID,
						customerID);
				processProductPricingCompliancyStatus(contractProductsStatusList, replacementStatuses, contractID, customerID,
						3);
				break;
			}
			case 4 :{
				Map<Long, Boolean> salesStatuses = pdContractPriceList.getContractProductSalesPriceCompliancyStatus(contractID, customerID);
				processProductPricingCompliancyStatus(contractProductsStatusList, salesStatuses, contractID, customerID, 4);
				break;
			}
		}
	}
	// Charge percentages run last, after all price types, and add to the same non-compliant text.
	processProductChargePricingCompliancyStatus(contractID, customerID, contractProductsStatusList, priceAttributesForContract);
	return contractProductsStatusList;
}



private void processProductChargePricingCompliancyStatus(long contractID, long customerID,
		List<DTOProductCompliancyStatus> contractProductsStatusList, List<String> priceAttributesForContract) throws ServerArchipelException {
	
	Map<Long, Double[]> chargePricingValues = pdContractProductPricing.getContractProductChargeValuesForCompliancy(contractID,
			customerID);
	
	for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {
		StringBuilder nonCompliantAttributes = new StringBuilder(dtoContractProduct.getNonCompliantAttributes());
		Double[] compliancyfieldList = chargePricingValues.get(dtoContractProduct.getContractProductID());
		// Products with no charge values get no charge attribute rows and keep their current
		// compliancy.
		if (compliancyfieldList != null) {
			if (priceAttributesForContract.contains("LossChargePercentage")) {
				processProductChargePercentageCompliancyStatus(
						IContractPricingGroupFields.getFieldLabel(IContractPricingGroupFields.FIELDS.LOSS_CHARGE_PERCENTAGE.getName()),
						dtoContractProduct, nonCompliantAttributes, compliancyfieldList, 2);
			}
			if (priceAttributesForContract.contains("SRChargePercentage")) {
				processProductChargePercentageCompliancyStatus(
						IContractPricingGroupFields.getFieldLabel(IContractPricingGroupFields.FIELDS.SR_CHARGE_PERCENTAGE.getName()),
						dtoContractProduct, nonCompliantAttributes, compliancyfieldList, 0);
			}
		}
	}

}

private void processProductChargePercentageCompliancyStatus(String attributeDescription,
		DTOProductCompliancyStatus dtoContractProduct, StringBuilder nonCompliantAttributes, Double[] compliancyfieldList, int idx) {
	// Entry idx holds the contract value and idx+1 the PLPC value; Double.compare treats two NaN
	// values as equal and 0.0 and -0.0 as different. The loss charge pair sits at indexes 2 and 3,
	// the SR charge pair at 0 and 1.
	if (Double.compare(compliancyfieldList[idx], compliancyfieldList[idx+1]) == 0) {
		DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
		attributeCompliancyStatus.setAttributeDescription(attributeDescription);
		attributeCompliancyStatus.setContractValue(compliancyfieldList[idx]);
		attributeCompliancyStatus.setPlpcValue(compliancyfieldList[idx+1]);
		dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
	} else {
		nonCompliantAttributes.append("," + attributeDescription);
		dtoContractProduct.setCompliant(false);
		// Strips the leading comma left when the list was empty before this append, e.g. ""
		// becomes ",Loss" and then "Loss".
		dtoContractProduct.setNonCompliantAttributes(nonCompliantAttributes.indexOf(",") == 0 ? nonCompliantAttributes.substring(1)
				: nonCompliantAttributes.toString());
	}
}


/**
 * Gets the name of each customer Price List used by all
 * of the products in our Contract
 * @param contractProductsStatusList
 * @param statuses
 * @param contractID
 * @param customerID
 * @param priceType
 * @throws ServerArchipelException
 */
private void processProductPricingCompliancyStatus(List<DTOProductCompliancyStatus> contractProductsStatusList, Map<Long, Boolean> statuses,
		long contractID, long customerID, int priceType) throws ServerArchipelException {
	String attributeDescription = getPriceDescriptionFromAttributes(priceType);
	for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {
		StringBuilder nonCompliantAttributes = new StringBuilder(dtoContractProduct.getNonCompliantAttributes());
		// A product missing from the status map counts as compliant for this price type; only an
		// explicit false adds it to the non-compliant list.
		if (statuses.containsKey(dtoContractProduct.getContractProductID()) && !statuses.get(dtoContractProduct.getContractProductID())) {
			nonCompliantAttributes.append("," + attributeDescription);
			if (dtoContractProduct.isCompliant()) {
				dtoContractProduct.setCompliant(false);
			}
		}
		// Runs for every product, not only failing ones, so an existing leading comma is trimmed
		// here as well.
		dtoContractProduct.setNonCompliantAttributes(nonCompliantAttributes.indexOf(",") == 0 ? nonCompliantAttributes.substring(1)
				: nonCompliantAttributes.toString());
		// An attribute row is added for each product and price type whether or not the product was
		// compliant.
		DTOProductAttributeCompliancyStatus attributeCompliancyStatus = calculateProductAttributeCompliancyStatus(contractID, customerID,
				priceType, attributeDescription, dtoContractProduct);
		dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
	}
}

/**
 * Calculates the name of the customer Price List 
 * used by one of the products in our Contract.
 * @param contractID
 * @param customerID
 * @param priceType
 * @param attributeDescription
 * @param dtoContractProduct
 * @return
 * @throws ServerArchipelException
 */
private DTOProductAttributeCompliancyStatus calculateProductAttributeCompliancyStatus(long contractID, long customerID, int priceType,
		String attributeDescription, DTOProductCompliancyStatus dtoContractProduct) throws ServerArchipelException {
	DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
	attributeCompliancyStatus.setAttributeDescription(attributeDescription);
	List<String> priceListsCodes = Collections.emptyList();
	switch (priceType) {
	case 1:
		priceListsCodes = pdContractPriceList.getContractProductWashPriceLists(contractID, customerID,
				dtoContractProduct.getContractProductID());
		break;
	case 2:
		priceListsCodes = pdContractPriceList.getContractProductRentPriceLists(contractID, customerID,
				dtoContractProduct.getContractProductID());
		break;
	case 3:
		priceListsCodes = pdContractPriceList.getContractProductReplacementPriceLists(contractID, customerID,
				dtoContractProduct.getContractProductID());
		break;
	case 4:
		priceListsCodes = pdContractPriceList.getContractProductSalesPriceLists(contractID, customerID,
				dtoContractProduct.getContractProductID());
		break;
	}
	if (!priceListsCodes.isEmpty()) {
		attributeCompliancyStatus.setContractValue(priceListsCodes.get(0));
		// Reads index 1 whenever the list is non-empty, so the first entry is taken as the
		// contract value and the second as the PLPC value.
		attributeCompliancyStatus.setPlpcValue(priceListsCodes.get(1));
	}
	return attributeCompliancyStatus;
}

}
