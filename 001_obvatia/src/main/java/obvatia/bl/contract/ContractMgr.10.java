package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProcessSaveContractCompliancyRule;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.contract.IPDCompliancyGroupAttributes;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAttribute;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDDiscountListPerCustomer;
import obvatia.dal.customer.IPDGeneralBgProtectionPrice;
import obvatia.dal.customer.IPDGeneralDiscountList;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDReferenceWeighing;
import obvatia.dal.delivery.IPDReferenceWeighingDetails;
import obvatia.dal.product.IPDProductSize;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Business facade for contracts, contract purchase orders, reference weighings and general and
 * customer prices and discounts. It mostly delegates to persistence objects or services. Methods
 * marked doCommit=true commit their own transaction; the others run under the class-level
 * transactional setting and only read.
 */
@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
	
	private ContractPurchaseOrderService contractPurchaseOrderService;
	
	private IPDStandardDelivery pdStandardDelivery;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDProductSize pdProductSize;
    private IPDGeneralPriceList pdGeneralPriceList;
    private IPDGeneralDiscountList pdGeneralDiscountList;
    private IPDGeneralSalesPrice pdGeneralSalesPrice;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDDiscountListPerCustomer pdDiscountListPerCustomer;
    private IPDContract pdContract;
	private IPDContractPurchaseOrder pdContractPurchaseOrder;
	private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDReferenceWeighing pdReferenceWeighing;
	private IPDReferenceWeighingDetails pdReferenceWeighingDetails;
	private IPDContractCompliancy pdContractCompliancy;
	private IPDContractAttribute pdContractAttribute;
	private IPDContractDiscountList pdContractDiscountList;
	private IPDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;
	private IPDCompliancyGroupAttributes pdCompliancyGroupAttributes;
	private IPDContractProductBilling pdContractProductBilling;

	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException {
		return contractService.calculateActualReplacementPrice(plpc, uif);
	}

	public ArrayList getAllContractPurchaseOrders(SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException{
	return pdContractPurchaseOrder.getCollection(sc, showOnlyActive);
	}

	public PersistentObject getContractPurchaseOrder(long id) throws ServerArchipelException{
	// A new object carrying only the id is filled by load. The same pattern is used by every
	// getter that takes an id.
	ContractPurchaseOrder obj = new ContractPurchaseOrder(id);
		pdContractPurchaseOrder.load(obj);
		return obj;
	}

	/**
	 * Purchase-order creation goes through the purchase-order service rather than straight to
	 * persistence, unlike the line methods below.
	 */
	@AbsTransactional(doCommit=true)
	public long addContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException{
		return contractPurchaseOrderService.addContractPurchaseOrder(cpo);
	}

	@AbsTransactional(doCommit=true)
	public void updateContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException{
		contractPurchaseOrderService.updateContractPurchaseOrder(cpo);
	}

	@AbsTransactional(doCommit=true)
	public void deleteContractPurchaseOrder(long id) throws ServerArchipelException{
		pdContractPurchaseOrder.remove(id);
	}

	@AbsTransactional(doCommit=true)
    public void updateContractPOInvLineTypeCollection(List parentIDs, List contractPOInvLineType) throws ServerArchipelException {
        String addSqlStatement = "insert into CONTRACTPOINVOICELINETYPE(CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
        String removeSqlStatement = "delete from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? and INVOICELINETYPE_ID = ? ";
        // Only the first entry of parentIDs is used, so the list must be non-empty and hold a Long
        // there. An empty list throws IndexOutOfBoundsException and another type throws
        // ClassCastException. The two statements add and delete link rows for that single purchase
        // order.
        pdInvoiceLineType.updateRelatedChildren(addSqlStatement, removeSqlStatement, (Long) parentIDs.get(0), contractPOInvLineType);
    }

	public ArrayList loadContractPOInvLineTypeCollection(ArrayList parentIDs) throws ServerArchipelException {
		String loadSqlStatement = "select CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? ";
		// As with the update, only parentIDs.get(0) is read and it must be a Long. The class name
		// tells the loader which type to build for each linked row.
		return pdInvoiceLineType.loadRelatedChildren(loadSqlStatement,(Long) parentIDs.get(0), "obvatia.bl.billing.InvoiceLineType");
	}

	public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException {
		return pdContractPurchaseOrder.existDifferentDefBUForCustLinkedToPO(contractPurchaseOrderID);
	}

	public PersistentObject getContractPurchaseOrderLine(long id) throws ServerArchipelException{
	ContractPurchaseOrderLine obj = new ContractPurchaseOrderLine(id);
		pdContractPurchaseOrderLine.load(obj);
		return obj;
	}

	@AbsTransactional(doCommit=true)
	public long addContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException{
		// Lines are created directly by the persistence object, and the new id is returned.
		return pdContractPurchaseOrderLine.create(obj);
	}

	@AbsTransactional(doCommit=true)
	public void updateContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException{
		pdContractPurchaseOrderLine.store(obj);
	}

	@AbsTransactional(doCommit=true)
	public void deleteContractPurchaseOrderLine(long id) throws ServerArchipelException{
		pdContractPurchaseOrderLine.remove(id);
	}

	@AbsTransactional(doCommit=true)
	public void updatePLPDQtyCurrentYear(long plpdID, long qty) throws ServerArchipelException {
        // Writes qty straight into the planned-delivery-quantity column of the single row plpdID,
        // with no further checks here.
        pdProductListPerDistributionPoint.updateColumn("PRODUCTLISTPERDISTRIBPOINT","PLANNEDDELQTYCURRENTYEAR", plpdID, qty);
    }

	 /* method for get the info if the general price is for volume 1 or 2*/
    public boolean isPriceForVolume1(long prodID, long sizeID, long gplID, long gspID, int mode) throws ServerArchipelException {
        return pdGeneralSalesPrice.isPriceForVolume1(prodID, sizeID, gplID, gspID, mode);
    }

   public boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id,long size_id) throws ServerArchipelException{
   	return pdGeneralPriceList.hasGeneralPriceListWithVolumePricing(cust_id, prod_id, size_id);
   }

   public int noOfCPSameCombinedTransportationNr(long custID, int combinedTransportationNr, long standarddeliveryID) throws ServerArchipelException {
        return pdStandardDelivery.noOfCPSameCombinedTransportationNr(custID, combinedTransportationNr, standarddeliveryID);
    }

   public ArrayList getAllReferenceWeighingPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
	   // Object caching is started on the current transaction before the collection load. The
	   // lookups made while building the list can then reuse already loaded objects.
	   Transaction.startCaching(CacheManager.OBJECTS);
       return pdReferenceWeighing.getCollection(sc);
   }

   public PersistentObject getReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
       ReferenceWeighing obj = new ReferenceWeighing(id);
       pdReferenceWeighing.load(obj);
       return obj;
   }

   @AbsTransactional(doCommit = true)
   public long addReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException {
       return pdReferenceWeighing.create(obj);
   }

   @AbsTransactional(doCommit = true)
   public void updateReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException {
       pdReferenceWeighing.store(obj);
   }

   @AbsTransactional(doCommit = true)
   public void deleteReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
       pdReferenceWeighing.remove(id);
   }

   @AbsTransactional(doCommit = true)
   public void deleteReferenceWeighingDetails(long id) throws ServerArchipelException {
       pdReferenceWeighingDetails.remove(id);
   }

   public PersistentObject getReferenceWeighingDetails(long id) throws ServerArchipelException {
       ReferenceWeighingDetails obj = new ReferenceWeighingDetails(id);
       pdReferenceWeighingDetails.load(obj);
       return obj;
   }

   @AbsTransactional(doCommit = true)
   public long addReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException {
       return pdReferenceWeighingDetails.create(obj);
   }

   @AbsTransactional(doCommit = true)
   public void updateReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException {
       pdReferenceWeighingDetails.store(obj);
   }

   public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, long lWeighingDate, long referenceWeighingID) throws ServerArchipelException {
        // The client sends the date as a long. It is turned into a java.sql.Date before the query,
        // which compares it against other weighings of the same customer and category.
        Date weighingDate = ABSDateUtils.fromLongToDate(lWeighingDate);
        return pdReferenceWeighing.existAnotherReferenceWeighingWithHigherDate(customerID, weighingCategoryID, weighingDate, referenceWeighingID);
    }

   public double getPieceWeight(long productID, long sizeID) throws ServerArchipelException {
	   return pdReferenceWeighingDetails.getPieceWeight(productID, sizeID);
   }

   public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException {
        return pdProductSize.getProductAllSizes(productID);
    }

   public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
        // The size is first found by product and size definition, then fully loaded before it is
        // returned.
        ProductSize ps = pdProductSize.getProductSize(productID, sizeDefinitionID);
        pdProductSize.load(ps);
        return ps;
    }

   public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException {
        return pdGeneralPriceList.getGeneralPricesForRatificationDialog(priceType, generalPriceListID, currencyID);
    }

   @AbsTransactional(doCommit = true)
   public void confirmRatificationForGeneralPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdGeneralPriceList.confirmRatification(prices);
   }

   @AbsTransactional(doCommit = true)
   public void deleteGeneralPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdGeneralPriceList.deleteForRatification(prices);
   }

   public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException {
        return pdGeneralDiscountList.getGeneralDiscountsForRatificationDialog(priceType, generalPriceListID);
    }

   @AbsTransactional(doCommit = true)
   public void confirmRatificationForGeneralDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdGeneralDiscountList.confirmRatification(prices);
   }

   @AbsTransactional(doCommit = true)
   public void deleteGeneralDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdGeneralDiscountList.deleteForRatification(prices);
   }

   public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID) throws ServerArchipelException {
        return pdPriceListPerCustomer.getCustomerPricesForRatificationDialog(customerID, priceType, currencyID);
    }

   @AbsTransactional(doCommit = true)
   public void confirmRatificationForCustomerPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdPriceListPerCustomer.confirmRatification(prices);
   }

   @AbsTransactional(doCommit = true)
   public void deleteCustomerPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
       pdPriceListPerCustomer.deleteForRatification(prices);
   }

   public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException {
        return pdDiscountListPerCustomer.getCustomerDiscountsForRatificationDialog(customerID, priceType);
    }

   @AbsTransactional(doCommit = true)
   public void confirmRatificationForCustomerDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
        pdDiscountListPerCustomer.confirmRatification(prices);
   }

   @AbsTransactional(doCommit = true)
   public void deleteCustomerDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
        pdDiscountListPerCustomer.deleteForRatification(prices);
   }

   public POUpdateInfo getPOUpdateInfo(long contractId) throws ServerArchipelException {
   	return pdContract.getPOUpdateInfo(contractId);
   }

   public ArrayList<ContractCompliancy> getAllContractCompliancyForContract(long contractID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Restricts the compliancy query to rows of this one contract.
        sc.addCondition("contract_id", 1, Long.valueOf(contractID), 9);
        ArrayList<ContractCompliancy> list = pdContractCompliancy.getCollection(sc);
        // Each compliancy row gets its contract attribute and contract info loaded, so callers can
        // show them without further queries. The cost is two extra loads per row.
        for (ContractCompliancy cc: list) {
            pdContractAttribute.loadInfo(cc.getContractAttribute());
            pdContract.loadInfo(cc.getContract());
        }
        return list;
   }

   @AbsTransactional(doCommit=true)
   public List<ContractCompliancy> applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID) throws ServerArchipelException {
   	// Template application is done by the compliancy rule bean, fetched from the container on each
   	// call. The resulting compliancy list is returned after commit.
   	return Main.getBean(ProcessSaveContractCompliancyRule.class).applyCompliancyTemplateToContract(contractID, compliancyTemplateID);
   }

	public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException {
   	return pdContract.isSystemUserInMaintenanceGroup(contractID, systemUserID);
	}

	 public boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException {
   	return pdPriceListPerCustomer.existsCustAndPriceType(customerID, priceType);
	}

	 @AbsTransactional(doCommit=true)
	 public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException {
	   	// The passed contract is loaded first, so the service works with its stored state rather
	   	// than only what the caller filled in.
	   	pdContract.load(contract);
	    return contractService.saveAllGeneralContractPrices(priceType, contract, prices);
	 }

	 public GenericPrice findGeneralContractPrice(int priceType, GeneralPriceList priceList, PersistentObject po, long ldate) throws ServerArchipelException {
	 	// The long date from the client is converted before the lookup, as in the other find
	 	// methods.
	 	Date date = ABSDateUtils.fromLongToDate(ldate);
	 	// Unlike findGeneralPrice, this returns a single price for the given date.
	 	return Main.getBean(PricesPDHelper.class).findGeneralPrice(priceType, priceList, po, date, true, false);
	 }

	  public GenericPrice getContractGeneralSpecialChargelPrice(String code, ContractSpecialCharge contractSpecialCharge)
	            throws ServerArchipelException {
	  	return Main.getBean(PricesPDHelper.class).getContractGeneralSpecialChargelPrice(code, contractSpecialCharge);
	  }

	  public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject parentPO, long ldate) throws ServerArchipelException {
	   	Date date = ABSDateUtils.fromLongToDate(ldate);
	   	// The search spans from the given date up to the application's maximum date, so it returns
	   	// all prices valid on or after that date, not just the one in force then.
	   	return Main.getBean(PricesPDHelper.class).findAllGeneralPrices(priceType, priceList, parentPO, date, ABSDateUtils.getABSMaxDate(), true, true);
	  }

	  @AbsTransactional(doCommit=true)
	  public ContractDiscountList saveAllGeneralContractDiscounts(int priceType, Contract contract, List discounts) throws ServerArchipelException {
        // Creates the contract's general discount list or updates the existing one, using the
        // given discounts for this price type.
        return pdContractDiscountList.createOrUpdateGeneralDiscountListForContract(priceType, contract, discounts);
      }

	  public GenericDiscount findGeneralContractDiscount(int priceType, GeneralDiscountList priceList, PersistentObject po, long ldate) throws ServerArchipelException {
	   	Date date = ABSDateUtils.fromLongToDate(ldate);
	   	return Main.getBean(PricesPDHelper.class).findGeneralDiscount(priceType, priceList, po, date);
	  }

	  public ArrayList<GenericDiscount> findGeneralDiscount(int priceType, PersistentObject priceList, ProductListPerCustomer parentPO, long ldate) throws ServerArchipelException {
	   	Date date = ABSDateUtils.fromLongToDate(ldate);
	   	// Uses the same open-ended date range as findGeneralPrice, but the first flag differs, so
	   	// this call is used for discounts instead of prices.
	   	return Main.getBean(PricesPDHelper.class).findAllGeneralPrices(priceType, priceList, parentPO, date, ABSDateUtils.getABSMaxDate(), false, true);
	  }

	  /**
	   * Any exception from loading is logged and swallowed, not rethrown. Callers get null on
	   * failure and must handle it, because the declared ServerArchipelException never reaches
	   * them from this load.
	   */
	  public ArrayList getContractDiscountLists(SelectionCriteria selectionCriteria, long contractID) throws ServerArchipelException {
        ArrayList discountLists = null;
        try {
            discountLists = pdGeneralDiscountList.loadBothDiscountlists(selectionCriteria, contractID);
        } catch (Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return discountLists;
    }

	  @AbsTransactional(doCommit=true)
	  public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException {
	    Main.getBean(PricesPDHelper.class).deleteGeneralPriceDiscount(priceType, genericPriceDiscount, price);
	  }

	  public List<GenericPrice> getAllBudgetProtectionPriceForCustomer(SelectionCriteria sc) throws ServerArchipelException {
	  	return Main.getBean(PricesPDHelper.class).getAllBudgetProtectionPriceForCustomer(sc);
	  }

	  public List<GeneralBgProtectionPrice> getAllGeneralBgProtectionPrices(SelectionCriteria sc, long generalPriceListID) throws ServerArchipelException {
	  	return pdGeneralBgProtectionPrice.getInfoCollection(sc, generalPriceListID);
	  }

	  @AbsTransactional(doCommit = true)
	  public void createSpecialGeneralRentPrices(GeneralRentPrice generalRentPrice) throws ServerArchipelException {
	        contractService.createSpecialGeneralRentPrices(generalRentPrice);
	  }

	  @AbsTransactional(doCommit = true)
	  public void createSpecialGeneralSalesPrices(GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
	        contractService.createSpecialGeneralSalesPrices(generalSalesPrice);
	  }

	  @AbsTransactional(doCommit = true)
	  public void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException {
	        contractService.createSpecialSizePrices(gpl);
	  }

	  @AbsTransactional(doCommit = true)
	  public void createSpecialGeneralReplacementPrices(GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
	        contractService.createSpecialGeneralReplacementPrices(generalReplacementPrice);
	  }

	  public ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType, GenericPrice parentPrice) throws ServerArchipelException {
	  	return Main.getBean(PricesPDHelper.class).getGeneralSizeSpecialPricesForToolTip(priceType, parentPrice);
	  }

	  @AbsTransactional(doCommit=true)
	  public void updateCompliancyRuleForAllContractProducts(long contractID, int compliancyRule, String groupAttributeTableName) throws ServerArchipelException {
      	pdContractCompliancy.updateCompliancyRuleForAllContractProducts(contractID, compliancyRule, groupAttributeTableName);
      }

	  @AbsTransactional(doCommit=true)
      public void saveAllCompliancyContractAttributes(ArrayList<CompliancyGroupAttributes> lines, long contractID) throws ServerArchipelException {
          // A null or empty list is a no-op, so nothing is stored and no storeAll call is made for
          // the contract.
          if (lines == null || lines.isEmpty()) {
              return;
          }
          pdCompliancyGroupAttributes.storeAll(contractID, lines);
      }

      public ArrayList<CompliancyGroupAttributes> loadAllForAttributeGroup(long parentID, int groupNumber) throws ServerArchipelException {
          return pdCompliancyGroupAttributes.loadAllForAttributeGroup(parentID, groupNumber);
      }

      @AbsTransactional(doCommit=true)
      public void updateCompliancyRulePricingForAllContractProducts(long contractID, int compliancyRule) throws ServerArchipelException {
          pdContractProductBilling.updateCompliancyRulePricingForAllContractProducts(contractID, compliancyRule);
      }
}
