package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillGroupPerProdGroup;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDProductSize pdProductSize;
	private IPDUniqueItem pdUniqueItem; 
	private IPDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup; 
	private IPDProductGroup pdProductGroup;
    private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
    private IPDClientProdFinishingMethod pdClientProdFinishingMethod;
    private IPDGeneralPriceList pdGeneralPriceList;
    private IPDSizeBillingGroup pdSizeBillingGroup;
    private ProductService productService;
    
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	// check if there are unique items linked to this PLPC

	private void checkDeletePLPCForUniqueItemService(ProductListPerCustomer plpc) throws ServerArchipelException {

		// Unique item service info must be loaded before the type check reads it.
		pdProduct.loadUniqueItemServiceInfo(plpc.getProduct());
		if (plpc.getProduct().getUniqueItemService() != null 
				&&	plpc.getProduct().getUniqueItemService().getType() == 1) {
			int noOfDependentRec = 0;
			Date today = java.sql.Date.valueOf(LocalDate.now());
			// A record active today, with dateActive on or before today and dateInactive after
			// today, is blocked whenever unique service items exist for its customer, product,
			// size and finishing method.
			if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), today) <= 0 && 
					ABSDateUtils.compareSQLDates(plpc.getDateInactive(), today) > 0) {
				
			noOfDependentRec = pdUniqueItem.countUniqueItemsServicePerPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
			if(noOfDependentRec > 0)
				throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgUnique_ServiceItems"), 
							(getResourceBundle().getString("msgCannot_delete_") + " " + getResourceBundle().getString("msgDelete_UniqueServiceItems")));
			} else if (ABSDateUtils.compareSQLDates(plpc.getDateInactive(), today) < 0) {
				boolean bExistsActivePLPC = pdProductListPerCustomer.extstsProductListPerCustomer(plpc.getCustomer().getID(), plpc.getProduct().getID(), 
						plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod().getID() );
				noOfDependentRec = pdUniqueItem.countUniqueItemsServicePerPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
				if(!bExistsActivePLPC && noOfDependentRec > 0)
					throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgUnique_ServiceItems"), 
								(getResourceBundle().getString("msgCannot_delete_") + " " + getResourceBundle().getString("msgDelete_UniqueServiceItems")));
				
			}
		}
			
	}

	protected void processRemovingPLPCForGarmentDispenser(ProductListPerCustomer productListPerCustomer, boolean bExists, boolean sizeStar)  throws ServerArchipelException {

		// This only runs for customers that use a garment dispenser and for products whose
		// merchandise type is 2.
		if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
			pdProduct.loadInfo(productListPerCustomer.getProduct());
			int iProductTypeMerchandise = productListPerCustomer.getProduct().getTypeOfMerchandise();
			if (iProductTypeMerchandise == 2) {
				boolean bExistsSize = false;
				pdSizeDefinition.loadInfo(productListPerCustomer.getSizeDefinition());
				if (productListPerCustomer.getSizeDefinition().getCode().equals("*")) {
					// This sets the local copy of the parameter only, and it keeps the single-size
					// branch below from running a second time.
					sizeStar = true;
					List sizes = pdProductSize.loadAll(productListPerCustomer.getProduct().getID());
					if (sizes != null) {
						Iterator it = sizes.iterator();
						while (it.hasNext()) {
							ProductSize productSize = (ProductSize) it.next();
							// For the star size, each real size of the product that no longer has
							// a record for this customer and product is removed from the dispenser
							// with transaction 34. The legacy size code is used when one is
							// present.
							if (!productSize.getCode().equals("*")) {
								bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productSize.getID());
								if (!bExistsSize) {
									createGDTransaction(34, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, productSize.getLegacySizeCode() != null ? productSize.getLegacySizeCode() : productSize.getCode(), null, null, productListPerCustomer.getProduct().getID());
								}
							}
						}
					}
				}
				if (!sizeStar) {
					bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID());
					if (!bExistsSize) {
						createGDTransaction(34, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, productListPerCustomer.getSizeDefinition().getLegacySizeCode() != null ? productListPerCustomer.getSizeDefinition().getLegacySizeCode() :productListPerCustomer.getSizeDefinition().getCode(), null, null, productListPerCustomer.getProduct().getID());
					}
				}
				// When bExists is false, the whole product is removed from the dispenser with
				// transaction 32.
				if (!bExists) {
					createGDTransaction(32, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, null, null, null, productListPerCustomer.getProduct().getID());
				}
			}
		}

	}

	protected void processDeletingOrInactivatingResidentialPLPC(ProductListPerCustomer productListPerCustomer, boolean delete) throws ServerArchipelException {

		Customer customer = productListPerCustomer.getCustomer();
		int clientFilter = pdCustomerResidentialSettings.getClientFilterAssignProductForCustomer(customer.getID());
		// Only client filter mode 2 is handled; any other mode does nothing.
		if(clientFilter == 2){
			long customerID = customer.getID();
			Product product = productListPerCustomer.getProduct();
			long productID = product.getID();
			if (productListPerCustomer.getClientFilterStandardProductFm() == 1 ) { // standard PLPC
																				  
				ABSResourceBundle resPLPC = getResourceBundle("ProductListPerCustomer_Res");
				long nonStandardFMID = pdProductListPerCustomer.getSingleNotStandardProductFinishingMethod(customerID, productID);
				// A result of 0 means more than one non-standard record exists, so the standard
				// one cannot be deleted or made inactive. Results below 0 fall through, and
				// nothing is done.
				if(nonStandardFMID == 0L)
					throw new ServerArchipelException(resPLPC.getString("msgThere_areMultipleNotStandardPLPC") + "\r\n" +
										( delete ? resPLPC.getString("msgStandardFMDelete_NotAllowed") :
												  resPLPC.getString("msgStandardFMInactive_NotAllowed"))
							);
				if(nonStandardFMID > 0){ // there is a single non standard PLPC
										// set it as the new standard PLPC 

					pdProductListPerCustomer.updateStandardForProduct(nonStandardFMID);					
					
					// remove all client filters related to this finishing method
					removeAllClientProductFMFilter(customerID, productID, nonStandardFMID);				
				}
			} else {
				// remove all client filters related to this finishing method
				removeAllClientProductFMFilter(customerID, productID, productListPerCustomer.getFinishingMethod().getID());				
			}			
		}		
	}
	
	protected void removeAllClientProductFMFilter(long customerID, long productID, long nonStandardFMID) 
				throws ServerArchipelException{
														 
		// The current standard finishing method is read first so that client URIs can be moved to
		// it before the filter rows are deleted.
		long finishingMethodID = pdProductListPerCustomer.getStandardFinishingMethodForCustomer(customerID, productID);
		ArrayList<Long> clientIDs = pdClientProdFinishingMethod.getALLClientProductFinishingMethodFilter(customerID, productID, nonStandardFMID);
		for( long clinetID: clientIDs ){
			// update uri to the standard finishing method
			pdClientProdFinishingMethod.updateURIBeforeRemove(clinetID, productID, nonStandardFMID, finishingMethodID);
		}
		// remove client product filter entries for this finishing method
		pdClientProdFinishingMethod.removeAllForPLPC(customerID, productID, nonStandardFMID);		
	}

    public String getTypeOfRentDesc(ABSResourceBundle res, int type) {
        // Type codes 1 to 8 map to resource keys; any other value gives an empty string.
        switch (type) {
            case 1:
                return res.getString("Circulating_Inventory");
            case 2:
                return res.getString("Changes_per_week");
            case 3:
                return res.getString("Overuse");
            case 4:
                return res.getString("Frequency");
            case 5:
                return res.getString("Underuse");
            case 6:
                return res.getString("lblLease");
            case 7:
                return res.getString("lblCirculating_InventorySplit");
            case 8:
                return res.getString("Invoice_Frequency");
            default:
                return "";
        }
    }

    public String getInvoiceFrequencyDesc(ABSResourceBundle res, int frequencyNumber) {
        // Only frequencies 10, 40 and 110 have descriptions; any other value gives an empty
        // string.
        switch (frequencyNumber) {
            case 10:
                return res.getString("Weekly");
            case 40:
                return res.getString("4Weekly");
            case 110:
                return res.getString("Monthly");
            default:
                return "";
        }

    }

    public String getPriceTypeWashDesc(ABSResourceBundle res, int type) {
        // Codes 1, 2, 4 and 5 have descriptions, and 3 is not among them; any other value gives an
        // empty string.
        switch (type) {
            case 1:
                return res.getString("lblAll");
            case 2:
                return res.getString("lblCOGonly");
            case 4:
                return res.getString("lblSplitPrice");
            case 5:
                return res.getString("lblHeavySoil");
            default:
                return "";
        }
    }
    
	/**
	 * When the special-size module is on, the contract uses size surcharge pricing and prices is
	 * not null, billing groups are filled in and surcharge copies are appended to prices itself
	 * before saving, so the caller's list grows. Prices must be a mutable list; on a null list the
	 * helper is called without this step.
	 */
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException {
		if (hasModuleChargeSpecialSize() && contract.isUseProdSizeSurchargePricing() && prices != null) {
			// set SizeBillingGroup default for all size prices
			setSizeBillingGroup(prices);
			// The surcharge copies are built after the billing groups are set, because each copy
			// is made from a price that already has its group.
			List<GenericPrice> specialPrices = buildSpecialGeneralPrices(prices);
			prices.addAll(specialPrices);
		}
		IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		return pricesPDHelper.saveAllGeneralContractPrices(priceType, contract, prices);
	}

	private void setSizeBillingGroup(List prices) throws ServerArchipelException {
		// The cast and loop assume prices holds an ArrayList of GenericPrice; any other list type
		// fails with a ClassCastException.
		for (GenericPrice price : (ArrayList<GenericPrice>) prices) {
			if (price instanceof GeneralRentPrice || price instanceof GeneralSalesPrice || price instanceof GeneralReplacementPrice) {
				long sizeStarID = pdSizeDefinition.getSizeStarID();
				SizeBillingGroup standardSizeBillingGroup = pdSizeBillingGroup.getStandardSizeBillingGroup();
				if (price instanceof GeneralRentPrice) {
					GeneralRentPrice rentPrice = (GeneralRentPrice) price;
					if (rentPrice.getSizeBillingGroup() != null) {
						// A billing group already set on the price is kept as it is, and only this
						// price is skipped.
						continue;
					}
					// A price for the size star gets the standard billing group; any other size
					// gets the default group of its product and size.
					if (rentPrice.getSizeDefinition().getID() == sizeStarID) {
						rentPrice.setSizeBillingGroup(standardSizeBillingGroup);
					} else {
						rentPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID()));
					}
				}
				if (price instanceof GeneralSalesPrice) {
					GeneralSalesPrice salesPrice = (GeneralSalesPrice) price;
					if (salesPrice.getSizeBillingGroup() != null) {
						continue;
					}
					if (salesPrice.getSizeDefinition().getID() == sizeStarID) {
						salesPrice.setSizeBillingGroup(standardSizeBillingGroup);
					} else {
						salesPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getID()));
					}
				}				
				if (price instanceof GeneralReplacementPrice) {
					GeneralReplacementPrice replacementPrice = (GeneralReplacementPrice) price;
					if (replacementPrice.getSizeBillingGroup() != null) {
						continue;
					}
					if (replacementPrice.getSizeDefinition().getID() == sizeStarID) {
						replacementPrice.setSizeBillingGroup(standardSizeBillingGroup);
					} else {
						replacementPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(replacementPrice.getProduct().getID(), replacementPrice.getSizeDefinition().getID()));
					}
				}
			} else {
				// The loop stops at the first price that is not a rent, sales or replacement
				// price, so any later entries keep a null billing group. Put these three types at
				// the front of the list.
				break;
			}
		}
	}

	private List<GenericPrice> buildSpecialGeneralPrices(List prices) throws ServerArchipelException {
		List<GenericPrice> specialPrices = new ArrayList();
		for (GenericPrice price : (ArrayList<GenericPrice>) prices) {
			if (price instanceof GeneralRentPrice) {
				GeneralRentPrice rentPrice = (GeneralRentPrice) price;
				specialPrices.addAll( buildSpecialGeneralRentPrices(rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice));
			} else if (price instanceof GeneralSalesPrice) {
				GeneralSalesPrice salesPrice = (GeneralSalesPrice) price;
				specialPrices.addAll( buildSpecialGeneralSalesPrices(salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getCode(), salesPrice));
			} else if (price instanceof GeneralReplacementPrice) {
				GeneralReplacementPrice replacementPrice = (GeneralReplacementPrice) price;
				specialPrices.addAll( buildSpecialGeneralReplacementPrices(replacementPrice.getProduct().getID(), replacementPrice.getSizeDefinition().getCode(), replacementPrice));
			}
		}
		return specialPrices;
	}

	public List<GenericPrice> buildSpecialGeneralRentPrices(long productID, String sizeCode, GeneralRentPrice generalRentPrice) throws ServerArchipelException {
		List<GenericPrice> specialRentPrices = new ArrayList();
		// Copies are made only for a size star price, and only when the plant setting enables
		// surcharges for rent. If the group has no size billing groups, the result is empty.
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions())) {
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				// The copy is changed, not the original, so the star price stays in the list at
				// its base price next to its surcharged copies.
				GeneralRentPrice generalRentPriceCopy = (GeneralRentPrice)generalRentPrice.makeCopy();
				generalRentPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = generalRentPriceCopy.getPrice();
				// Each copy is the base price raised by its group's surcharge percentage, so a
				// 10.00 price with a 15 percent surcharge becomes 10.00 * 115 / 100 = 11.50. A
				// negative percentage lowers the price, and -100 gives zero.
				generalRentPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
				specialRentPrices.add(generalRentPriceCopy);
			}
		}
		return specialRentPrices;
	}

	public List<GenericPrice> buildSpecialGeneralSalesPrices(long productID, String sizeCode, GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
		List<GenericPrice> specialSalesPrices = new ArrayList();
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions())) {
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				GeneralSalesPrice generalSalesPriceCopy = (GeneralSalesPrice)generalSalesPrice.makeCopy();
				generalSalesPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = generalSalesPriceCopy.getPrice();
				generalSalesPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
				specialSalesPrices.add(generalSalesPriceCopy);
			}
		}
		return specialSalesPrices;
	}

	public List<GenericPrice> buildSpecialGeneralReplacementPrices(long productID, String sizeCode, GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
		List<GenericPrice> specialReplacementPrices = new ArrayList();
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions())) {
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				GeneralReplacementPrice generalReplacementPriceCopy = (GeneralReplacementPrice)generalReplacementPrice.makeCopy();
				generalReplacementPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = generalReplacementPriceCopy.getPrice();
				generalReplacementPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
				specialReplacementPrices.add(generalReplacementPriceCopy);
			}
		}
		return specialReplacementPrices;
	}

	/**
	 * If the setting cannot be read, the error is only logged and 0 is returned, and the isFor
	 * checks then decide whether surcharges are built.
	 */
	private int getSSSizeSpecialChargeOptions() {
		Plant plant = getSession().getCurrentBusinessUnit().getPlant();
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue(plant, "SIZESPECIALCHARGEOPTIONS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return 0;
		}
	}

	/**
	 * Errors are logged and swallowed, so this can return null. The callers below stream the
	 * result without a null check, so a failed load shows up there as a NullPointerException.
	 */
	public List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
		List<GeneralPriceList> priceLists = null;
		try {
			priceLists = pdGeneralPriceList.loadBothPricelists(sc, contractID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return priceLists;
	}

	public ArrayList<GenericPrice> getAllGeneralImageCarePricesForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException {
		List<GenericPrice> contractAllPrice = new ArrayList<>();
		List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
		// Only price lists of price type 9 are used.
		List<GeneralPriceList> contractInsurancePriceLists = contractPriceLists.stream().filter(generalPriceList -> generalPriceList.getPriceType() == 9).collect(Collectors.toList());
		Date date = new java.sql.Date(System.currentTimeMillis());

		for (GeneralPriceList gpl : contractInsurancePriceLists) {
			// Prices are collected from today's date up to the system's maximum date, across all
			// type 9 price lists.
			contractAllPrice.addAll(getPricesPDHelper().findAllGeneralPrices(9, gpl, plpc, date, ABSDateUtils.getABSMaxDate(), true, true));
		}
		return (ArrayList<GenericPrice>) contractAllPrice;
	}

	public GenericPrice findGenericInsurancePriceForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException {
		GenericPrice genericPrice = null;
		List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
		List<GeneralPriceList> contractInsurancePriceLists = contractPriceLists.stream().filter(generalPriceList -> generalPriceList.getPriceType() == 9).collect(Collectors.toList());
		Date date = new java.sql.Date(System.currentTimeMillis());

		// The first type 9 price list that yields a price wins, so the order of the lists decides
		// which price is returned. Null is returned when none matches.
		for (GeneralPriceList gpl : contractInsurancePriceLists) {
			genericPrice = getPricesPDHelper().findGeneralPrice(9, gpl, plpc, date, true, false);
			if (genericPrice != null) {
				break;
			}
		}
		return genericPrice;
	}

}
