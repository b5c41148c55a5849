package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.contract.IPDCompliancyGroupAttributes;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService{
	
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDGeneralRentPrice pdGeneralRentPrice;
	private IPDGeneralSalesPrice pdGeneralSalesPrice;
	private IPDGeneralReplacementPrice pdGeneralReplacementPrice;
	private IPDGeneralWashPrice pdGeneralWashPrice;
	private IPDContractPriceList pdContractPriceList;
	private ProductService productService;
	private IPDContractProduct pdContractProduct;
	private IPDContractProductBilling pdContractProductBilling;
	private IPDContractCustomer pdContractCustomer;
	private IPDCompliancyGroupAttributes pdCompliancyGroupAttributes;
	private IPDContractProductOrderDelivery pdContractProductOrderDelivery;



	/**
	 * Price types: 2 is rent, 1 is wash, 4 is sales and 3 is replacement. Each type overwrites the
	 * customer's pricing flag, so only the last type in the list decides the result.
	 */
	private void checkCustomerPriceListsForContractProduct(DTOCustomerContractCompliancy customer, List<Integer> priceTypeForCPL,
					 										long contractID, long contractProductID) throws ServerArchipelException {
		for (Integer priceType : priceTypeForCPL){		
			if (priceType.equals(2)){
				customer.setPricingGroup(pdContractPriceList.hasCustomerPriceForRentForContractProduct(contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					continue;
			} else if (priceType.equals(1)){
				customer.setPricingGroup(pdContractPriceList.hasCustomerPriceForWashForContractProduct(contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					continue;
			} else if (priceType.equals(4)){
				customer.setPricingGroup(pdContractPriceList.hasCustomerPriceForSalesForContractProduct(contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					continue;
			} else if (priceType.equals(3)){
				customer.setPricingGroup(pdContractPriceList.hasCustomerPriceForReplacementForContractProduct(contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					continue;
			}
		}
		
	}


	/**
	 * Billing compliancy comes from the store. Each customer's pricing flag is then overwritten
	 * with the pricing result for the matching customer, matched by equals, when one exists.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractID, long contractProductID) throws ServerArchipelException {
		List<DTOCustomerContractCompliancy> productBillingCompliancy = pdContractCustomer.getCustomerBillingCompliancyForContractProduct(contractProductID);
		List<DTOCustomerContractCompliancy> productPricingCompliancy = getContractProductPricingCompliancy(contractID, contractProductID);
		for(DTOCustomerContractCompliancy customer: productBillingCompliancy) {
			int index = productPricingCompliancy.indexOf(customer);
			if(index >=0)
				customer.setPricingGroup(productPricingCompliancy.get(index).isPricingGroupCompliant());
		}
	
		
		return productBillingCompliancy;
	}
	
	
	private void checkIfCustomerHasContractPriceListsForProduct(long contractID, DTOCustomerContractCompliancy dtoCustomerContractCompliancy, long product, long sizeDef,
			List<Integer> priceTypeContractAttributes) throws ServerArchipelException {
		
		// With no contract price-type attributes, the customer's pricing flag is left unchanged.
		if(!priceTypeContractAttributes.isEmpty()){
			boolean hasPrice = pdContractPriceList.hasCustomerAllPriceListsFromContractForProduct(priceTypeContractAttributes, contractID, dtoCustomerContractCompliancy.getID(), product, sizeDef);
			dtoCustomerContractCompliancy.setPricingGroup(hasPrice);
		}
	}


	public List<DTOProductCompliancyStatus> getProductBgProtectionCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		List<DTOProductCompliancyStatus> bgProtectionComponentCompliancy = pdContractProduct.getProductBgProtectionComponentCompliancyStatus(contractID, customerID);
		for(DTOProductCompliancyStatus dto: bgProtectionComponentCompliancy){
			// Products that already fail on attributes are left as they are. Pricing is checked
			// only for products that are otherwise compliant.
			if(!dto.isCompliant())
				continue;
			
			// Only attributes the contract marks "Y" need a price. Each one maps to a price
			// component number, for example GMP to 1 and GEP to 6.
			List<Integer> priceComponents = dto.getAttributes().stream().filter(attribute-> "Y".equals(attribute.getContractValue()))
																		.map(attribute-> getPriceComponentForBgProtection(attribute.getAttribute()))
																		.collect(Collectors.toList());
			if(priceComponents.isEmpty())
				continue;
			
			Map<Long, Map<Integer, Boolean>> bgProtectionPricingCompliancy = pdContractPriceList.getProductBgProtectionPricingCompliancyStatus(contractID, customerID, priceComponents);
			// A product missing from the pricing result keeps its current status and attribute
			// text.
			if(!bgProtectionPricingCompliancy.containsKey(dto.getContractProductID()))
				continue;
			
			Map<Integer, Boolean> priceComponentCompliancy = bgProtectionPricingCompliancy.get(dto.getContractProductID());
			StringBuilder nonCompliantAttributes = new StringBuilder(dto.getNonCompliantAttributes());
			
			for(Integer priceComponent : priceComponentCompliancy.keySet()){
				String priceComponentDescription = getPriceComponentDescriptionForBgProtection(priceComponent);
				if(!priceComponentCompliancy.get(priceComponent)){
					dto.setCompliant(false);
					nonCompliantAttributes.append(","+priceComponentDescription);
				}
			}
			// Each missing component is appended with a leading comma. When the existing list was
			// empty, that first comma is stripped, for example ",GSP,GRP" becomes "GSP,GRP".
			dto.setNonCompliantAttributes(nonCompliantAttributes.indexOf(",")== 0? nonCompliantAttributes.substring(1):nonCompliantAttributes.toString());
		}
		return bgProtectionComponentCompliancy;
	}
	
	private String getPriceComponentDescriptionForBgProtection(int priceComponent) {
		switch(priceComponent) {
			case 1:
				return IContractBgProtectionGroupFields.getFieldLabel("GMP");
			case 2:
				return IContractBgProtectionGroupFields.getFieldLabel("GSP");
			case 3:
				return IContractBgProtectionGroupFields.getFieldLabel("GLP");
			case 4:
				return IContractBgProtectionGroupFields.getFieldLabel("GRP");
			case 6:
				return IContractBgProtectionGroupFields.getFieldLabel("GEP");
			default: return "";
		}
		
	}


	/**
	 * Unknown descriptions map to -1. The reverse lookup then has no label for it and returns an
	 * empty string.
	 */
	private int getPriceComponentForBgProtection(String priceComponentDescription) {
		switch(priceComponentDescription) {
			case "GMP":
				return 1;
			case "GSP":
				return 2;
			case "GLP":
				return 3;
			case "GRP":
				return 4;
			case "GEP":
				return 6;
			default: return -1;
		}
		
	}


	private boolean ifSizeStarExists(ArrayList pcSizeDefs) {
		Iterator it = pcSizeDefs.iterator();
		while (it.hasNext()) {
			SizeDefinition sd = (SizeDefinition) it.next();
			if("*".equals(sd.getCode()))
				return true;
		}
		return false;
	}

	/**
	 * A size "*" on the customer line stands for every size of the product. When asked to, the
	 * product's own sizes replace the list, minus converted lines when those are excluded. Sizes
	 * are then kept only if the distribution point lists them with a positive value.
	 */
	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID,
			boolean excludeConvertedPlpc, long fmID, long deliveryDate, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
		ArrayList productContractSizeDefList = (ArrayList)pdProductListPerCustomer.getProdContractSizeCollection(customerID, productID, excludeConvertedPlpc, fmID, ABSDateUtils.fromLongToDate(deliveryDate), productSizesMap);
		boolean foundStar = false;
		if(takeSizesFromProductWhenSizeStar){
			foundStar = ifSizeStarExists(productContractSizeDefList);
		}
		
		if (takeSizesFromProductWhenSizeStar && foundStar){
			productContractSizeDefList = (ArrayList)productService.getAllSizeDefinitionsForProductWithoutStar(productID);
			if(excludeConvertedPlpc){
				List<SizeDefinition> sizesToBeRemoved = pdProductListPerCustomer.getConvertedPlpcSizeList(customerID, productID, productContractSizeDefList);
				if(!sizesToBeRemoved.isEmpty()){

					Iterator it = productContractSizeDefList.iterator();
					while (it.hasNext())
						if (sizesToBeRemoved.indexOf(it.next()) >= 0)
							it.remove();
				}				
			}
		}
		
		if(distributionPointID > 0)	{		
			Map<Long, Long> sizeDefDistributionPointMap = pdProductListPerDistributionPoint.getProductAllSizesListPerDistributionPoint(productID, distributionPointID);
			// An empty distribution point map leaves every size in place; it does not remove them
			// all.
			if(!sizeDefDistributionPointMap.isEmpty()){
				Iterator it = productContractSizeDefList.iterator();
				while (it.hasNext()) {
					SizeDefinition sizeDefinition = (SizeDefinition) it.next();
					if (sizeDefDistributionPointMap.get(sizeDefinition.getID()) == null || sizeDefDistributionPointMap.get(sizeDefinition.getID()).longValue() <= 0)
						it.remove();
				}
			}
		}
		pdSizeDefinition.loadProductAllSizeDefined(productContractSizeDefList, customerID, productID);
		return productContractSizeDefList;
	}
	
	
	
	
	/**
	 * Today's date is used as the delivery date. The size list comes from the product's sizes when
	 * an active size-star line exists, and from the customer lines otherwise.
	 */
	public ArrayList<SizeDefinition> getAllProductContractSizesFast(long customerID, long productID) throws ServerArchipelException {
		ArrayList<SizeDefinition> productContractSizeDefList = null;
		Date deliveryDate = Date.valueOf(LocalDate.now());
		boolean foundStar = pdProductListPerCustomer.existActivePLPC(customerID, productID, pdSizeDefinition.getSizeStarID(), deliveryDate);
		if (foundStar) {
			productContractSizeDefList= (ArrayList<SizeDefinition>)pdSizeDefinition.getAllSizesFromProductSizeWhenPlpcSizeStarExists(customerID, productID);
		}else {
			productContractSizeDefList= (ArrayList<SizeDefinition>)pdSizeDefinition.getAllSizesFromPlpcWhenSizeStarNotExists(customerID, productID, deliveryDate);
		}
		return productContractSizeDefList ;
	}
	


	public String  pricesValidationForReleaseProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res) throws ServerArchipelException {


	    ContractProduct cp = new ContractProduct(contractProductBilling.getID());
	    
		ContractProductOrderDelivery cpod= loadContractProductOrderAndDelivery(contractProductBilling);
		// Without an order/delivery record the release cannot be validated. The caller gets a
		// message and no prices are checked.
		if(cpod==null)
			return res.getString("msgMissingContractProductOrderDelivery");
		boolean isMBYO = cpod.getAllowReturnToStock() == 4;
	    
	    // The contract product is loaded before it is read, because the billing takes its product
	    // and start date from it. The wash and sales checks read the product's merchandise type.
	    pdContractProduct.loadInfo(cp);
	    pdContractProductBilling.loadInfo(contractProductBilling);
	    contractProductBilling.setProduct(cp.getProduct());
		contractProductBilling.setStartDate(cp.getStartDate());
		// The price-list queries below expect a customer product line. This one is built from the
		// contract product and its billing, so prices can be looked up before any real line
		// exists.
		ProductListPerCustomer plpc= createDummyPLPC(cp,contractProductBilling);
	    
		List<GeneralPriceList> priceLists = getContractPriceLists(new SelectionCriteria(), cp.getContract().getID());
		List<GeneralPriceList> rentList = priceLists.stream().filter(el -> el.getPriceType() == 2 ).collect(Collectors.toList());
		List<GeneralPriceList> washList = priceLists.stream().filter(el -> el.getPriceType() == 1).collect(Collectors.toList());
		List<GeneralPriceList> salesList = priceLists.stream().filter(el -> el.getPriceType() == 4).collect(Collectors.toList());
	    List<GeneralPriceList> replaceList = priceLists.stream().filter(el -> el.getPriceType() == 3 ).collect(Collectors.toList());

	   
		String errorMessage = null;
		// With no rent price list on the contract, validation runs against an empty price list. A
		// billing method that needs rent prices therefore reports them as missing.
		if(rentList.isEmpty())
			errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res,new ArrayList<>());
		// Each contract rent price list is tried in turn. The loop stops at the first list that
		// yields prices and passes validation. When no list passes, the message from the last list
		// tried is kept.
		for( GeneralPriceList priceList : rentList) {	
		   List<GeneralRentPrice> rentPricesList = pdGeneralRentPrice.getGeneralRentPriceList(priceList, plpc);
		   errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res, rentPricesList);
		   if(!rentPricesList.isEmpty()&&errorMessage==null)
			   break;
		}
		if(errorMessage!=null)
			 return errorMessage;
		if(washList.isEmpty())
			errorMessage = validateWashPriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>());
		for( GeneralPriceList priceList : washList) {
			List<GeneralWashPrice> washPricesList = pdGeneralWashPrice.getGeneralWashPriceList(priceList, plpc, getWashPriceType(plpc));
			errorMessage = validateWashPriceForReleaseContractProduct(contractProductBilling, res, washPricesList);
			if(!washPricesList.isEmpty()&&errorMessage==null)
				break;
		}
		if(errorMessage!=null)
			return errorMessage ;

		if(salesList.isEmpty())
			errorMessage = validateSalesPriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>(),cpod);
		for( GeneralPriceList priceList : salesList) {
			List<GeneralSalesPrice> salePricesList = pdGeneralSalesPrice.getGeneralSalesPrices(priceList, plpc);
			errorMessage= validateSalesPriceForReleaseContractProduct(contractProductBilling, res, salePricesList, cpod);
			if(!salePricesList.isEmpty()&&errorMessage==null)
				break;

		}
		if(errorMessage!=null)
			return errorMessage ;
		if(isMBYO) {
			if(replaceList.isEmpty())
				errorMessage = validateReplacePriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>());
			for( GeneralPriceList priceList : replaceList) {
			   List<GeneralReplacementPrice> replacePrice = pdGeneralReplacementPrice.getGeneralReplacementPricesList(priceList, plpc);
			   errorMessage = validateReplacePriceForReleaseContractProduct(contractProductBilling, res, replacePrice);
					
			   // This stops on a non-null result and not on a non-empty one, so an empty
			   // replacement list that passes validation also ends the loop.
			   if(replacePrice !=null&&errorMessage==null)
					break;
		
				
			}
	    	if(errorMessage!=null)
				 return errorMessage ;
		}
		
	
		return errorMessage;
	}
	
	private ContractProductOrderDelivery loadContractProductOrderAndDelivery(ContractProductBilling contractProductBilling) throws ServerArchipelException  {
		ContractProductOrderDelivery cpod= new ContractProductOrderDelivery(contractProductBilling.getID());
		try {
			pdContractProductOrderDelivery.loadInfo(cpod, false);
		} catch (NoDataFoundException e) {
			return null;
		}
		// Validation runs rent, then wash, then sales, then replacement, and returns the first
		// missing-price message. Replacement is checked only when the order/delivery
		// allow-return-to-stock value is 4.
		return cpod;
	}


	/**
	 * Default wash price type is 1. Price usage 1 gives 4. Otherwise, charge-washes-only-for-COG
	 * values 1 or 3 give 2.
	 */
	private int getWashPriceType(ProductListPerCustomer plpc) {
		int washPriceType = 1;
		if(plpc.getPriceUsage()==1)
			washPriceType =4;
		else if(plpc.getChargeWashesOnlyForCOG()==1||plpc.getChargeWashesOnlyForCOG()==3)
				washPriceType =2;
		return washPriceType;
	}
	
	public PricesPDHelper getPricesPDHelper() {
		return Main.getBean(PricesPDHelper.class);
	}
	
	public String validateSalesPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
			List<GeneralSalesPrice> salesPricesList, ContractProductOrderDelivery cpod) {
		// A sales price is required only for billing method 4 when the merchandise type is 3 or
		// sales are automatic.
		if(contractProductBilling.getBillingMethod() == 4 &&
				(contractProductBilling.getProduct().getTypeOfMerchandise() == 3 ||
						cpod.isAutomaticSales()) && 
			   salesPricesList.isEmpty())
			return res.getString("msgMissingSalePrice");
		return null;
	}


	public String validateWashPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
			List<GeneralWashPrice> washPricesList) {
		
		// A wash price is required for billing method 4 with merchandise type below 3 and COG
		// setting not 4, or for billing method 3 with price usage 1 or 3.
		if((!needsWashPriceForBm4(contractProductBilling) && !needsWashPriceForBM3(contractProductBilling)) 
		|| !washPricesList.isEmpty())
			return null;
		
		
		return res.getString("msgMissingWashPrice");
	}


	private boolean needsWashPriceForBM3(ContractProductBilling contractProductBilling) {
		return contractProductBilling.getBillingMethod() == 3 && 
			(contractProductBilling.getPriceUsage() ==	1 || contractProductBilling.getPriceUsage() ==3);
	}
	
	private boolean needsWashPriceForBm4(ContractProductBilling contractProductBilling) {
		return (contractProductBilling.getBillingMethod() == 4 && 
		contractProductBilling.getProduct().getTypeOfMerchandise() < 3 && contractProductBilling.getChargeWashesOnlyForCOG() != 4);

	}


	public String validateRentPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
			List<GeneralRentPrice> rentPricesList) {
		// A rent price is required for billing methods 1, 2 and 6, and for method 3 with price
		// usage 1 or 2.
		if((contractProductBilling.getBillingMethod() != 1 && 
				contractProductBilling.getBillingMethod() != 2 && 
				!needsRentPriceForBM3(contractProductBilling)&& 
				contractProductBilling.getBillingMethod()!= 6)|| 
		 !rentPricesList.isEmpty())
			return null;
		return res.getString("msgMissingRentPrice");
	}
	
	
	private boolean needsRentPriceForBM3(ContractProductBilling contractProductBilling) {
		return contractProductBilling.getBillingMethod() == 3 && 
				(contractProductBilling.getPriceUsage() == 1 ||
		 contractProductBilling.getPriceUsage() == 2) ;
		
	}


	public String validateReplacePriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
			List<GeneralReplacementPrice> replacePriceList) {
		// Billing method 4 never needs a replacement price. For other methods a null list counts
		// as missing.
		if(!(contractProductBilling.getBillingMethod() != 4)) 
			return null;
		if(!(replacePriceList == null || replacePriceList.isEmpty()))
			return null;
		return res.getString("msgMissingReplacementPrice");
		
	}


	/**
	 * Fields are copied only when the contract product has a product; otherwise an empty line is
	 * returned.
	 */
	public ProductListPerCustomer  createDummyPLPC(ContractProduct cp, ContractProductBilling cpb) {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		if(cp.getProduct()!=null) {
			plpc.setProduct(cp.getProduct());
			plpc.setSizeDefinition(cp.getSizeDefinition());
			plpc.setFinishingMethod(cp.getFinishingMethod());
			plpc.setBillingMethod(cpb.getBillingMethod());
			plpc.setDateActive(cp.getStartDate());
			plpc.setDateInactive(cp.getEndDate());
			plpc.setChangesPerWeek(cpb.isChangesPerWeek());
			plpc.setPriceUsage(cpb.getPriceUsage());
			plpc.setInventoryBillingType(cpb.getInventoryBillingType());
			plpc.setRentPriceFrequency(cpb.isRentPricePerFrequency());
			plpc.setInvoiceFreqRelatedRentPrice(cpb.isInvoiceFreqRelatedRentPrice());	
			plpc.setChargeWashesOnlyForCOG(cpb.getChargeWashesOnlyForCOG());
		}
		return plpc;
	}
	
	/**
	 * Only the product and the contract's start and end dates are set. A null product gives an
	 * empty line.
	 */
	public ProductListPerCustomer  createDummyPLPC(Contract c, Product p) {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		if(p!=null) {
			plpc.setProduct(p);
			plpc.setDateActive(c.getStartDate());
			plpc.setDateInactive(c.getEndDate());
		}
		return plpc;
	}

	

	
	public void addAllGroupAttributesToContract( long contractID) throws ServerArchipelException {
		List<Integer> groupNumbers = new ArrayList<>(); 
		groupNumbers.add(10);
		groupNumbers.add(11);
		groupNumbers.add(12);
		groupNumbers.add(13);
		SelectionCriteria sc = new SelectionCriteria();
		// This selects contract attributes in groups 10 to 13 with sequence number 0. Each one is
		// stored as an insert ('I') of a compliancy group attribute for the contract.
		sc.addCondition("groupNumber", 17, groupNumbers, 9);
		sc.addCondition("sequenceNumber", 3, 0, 9);
		
		ArrayList<ContractAttribute> contractAttributes = new ArrayList<>();
		// A failed lookup is handled and leaves the list empty, so nothing is stored and no
		// exception reaches the caller.
		try {
			contractAttributes = genericGetAll(sc, ContractAttribute.class);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
		if(contractAttributes!= null && !contractAttributes.isEmpty()){
			ArrayList<CompliancyGroupAttributes> groupAttributes = new ArrayList<>();
			for (ContractAttribute contractAttribute : contractAttributes) {
				CompliancyGroupAttributes compliancyAttribute = new CompliancyGroupAttributes(contractAttribute.getID());
				compliancyAttribute.setContract(new Contract(contractID));
				compliancyAttribute.setDbFlag('I');
				groupAttributes.add(compliancyAttribute);
			}
			pdCompliancyGroupAttributes.storeAll(contractID, groupAttributes);
			
		}
	}
}
