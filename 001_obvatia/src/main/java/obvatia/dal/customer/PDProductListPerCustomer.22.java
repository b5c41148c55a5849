package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private ScanService scanService;
    private IPDCustomerReissuePrice pdCustomerReissuePrice;

    private IPDCustomerCostReportPrice pdCustomerReportPrice;

	@Override
	public String callBM6RecalculateCircInv(PLPCBM6 plpcBM6) {
		Connection conn = null;
		CallableStatement stmt = null;
		conn = Transaction.getConnection();
		try {
			// Runs on the connection from Transaction and closes only the statement, so commit,
			// rollback and connection lifetime stay with the surrounding transaction.
			stmt=conn.prepareCall("{call ? := PACK_BM6.RECALCULATECIRCINV(?,?,?)}");
			stmt.registerOutParameter(1, Types.VARCHAR);
			stmt.setLong(2,plpcBM6.getID());
			// The third argument is 1 when weekly usage changed, which takes precedence over the
			// PLPC-factor flag; otherwise it is 2 or 3 as chosen by getChangedPLPCFactor.
			stmt.setInt(3,plpcBM6.isChangedWeeklyUsage() ? 1 : getChangedPLPCFactor(plpcBM6));
			stmt.setLong(4, getSysUserID());
			stmt.execute();
			if (stmt.getString(1) != null){
				// The returned text is split at its first "Max"; only the part before it is
				// appended to the QMG message, after a newline, starting from an empty string when
				// no message exists yet. If the text has no "Max", indexOf returns -1 and
				// substring throws StringIndexOutOfBoundsException, which the SQLException handler
				// does not catch.
				plpcBM6.setMessageQMG((plpcBM6.getMessageQMG() == null ? "" : plpcBM6.getMessageQMG()) + "\n" + stmt.getString(1).substring(0, stmt.getString(1).indexOf("Max")));
			}

			// A SQLException is logged and turned into an error message string instead of being
			// rethrown, so callers must check the returned message to detect failure.
			return BM6RecalculationMessage.SUCCESS_BM6RECALC.returnedMessage();
			
		} catch (SQLException ex) {			
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error BM6 in callBM6RecalculateCircInv for plpcId = " + plpcBM6.getID());
			return BM6RecalculationMessage.ERRBM6_RECALCCIRCINV.returnedMessage();
		} finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public String callBM6RecalculateStdDeliveryQty(PLPCBM6 plpcBM6) {
		Connection conn = null;
		CallableStatement stmt = null;
		conn = Transaction.getConnection();
		try {
			stmt=conn.prepareCall("{call ? := PACK_BM6.RECALCULATEStdDeliveryQty(?,?,?)}");
			stmt.registerOutParameter(1, Types.VARCHAR);
			stmt.setLong(2,plpcBM6.getID());
			stmt.setInt(3,plpcBM6.isChangedWeeklyUsage() ? 1 : getChangedPLPCFactor(plpcBM6));
			stmt.setLong(4, getSysUserID());
			stmt.execute();
			if (stmt.getString(1) != null){
				// Same split as in the circulating-inventory call: the part before the first "Max"
				// is appended, and without "Max" in the text this line throws
				// StringIndexOutOfBoundsException.
				plpcBM6.setMessageQMG((plpcBM6.getMessageQMG() == null ? "" : plpcBM6.getMessageQMG()) + "\n" + stmt.getString(1).substring(0, stmt.getString(1).indexOf("Max")));
				// Unlike the circulating-inventory call, the "Max" part is kept too, as its own
				// line after the first part.
				plpcBM6.setMessageQMG(plpcBM6.getMessageQMG() + "\n" + stmt.getString(1).substring(stmt.getString(1).indexOf("Max")));
			}
			return BM6RecalculationMessage.SUCCESS_BM6RECALC.returnedMessage();
		} catch (SQLException ex) {			
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error BM6 in callBM6RecalculateStdDeliveryQty for plpcId = " + plpcBM6.getID());
			return BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage();
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public String callBM6CreateDeliveryVariation(PLPCBM6 plpcBM6, String creaOrStoreWeelkyUsg) {
		Connection conn = null;
		CallableStatement stmt = null;
		conn = Transaction.getConnection();
		try {
			stmt=conn.prepareCall("{call PACK_BM6.creaDeliveryVariation(?,?,?)}");
			stmt.setLong(1,plpcBM6.getID());
			stmt.setLong(2, getSysUserID());
			stmt.setString(3, creaOrStoreWeelkyUsg);
			stmt.execute();
			return BM6RecalculationMessage.SUCCESS_BM6RECALC.returnedMessage();
		} catch (SQLException ex) {			
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error in callBM6CreateDeliveryVariation  for plpcId = " + plpcBM6.getID());
			return BM6RecalculationMessage.ERRBM6_CREATEDELIVERYVARIATION.returnedMessage();
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * Code for the recalculation procedures when weekly usage is unchanged: 2 if the PLPC factor
	 * changed, 3 if nothing changed.
	 */
	private int getChangedPLPCFactor(PLPCBM6 plpcBM6) {
		return(plpcBM6.isChangedPLPCFactor() ? 2 : 3);
	}

	/**
	 * A date equal to the ABS max date means no flag start date, so the unique-item flag is
	 * removed; any other date creates or updates the flag from that date.
	 */
	private void actionsOnUniqueItemFlagForPLPC(ProductListPerCustomer productListPerCustomer) {
		// Every exception, including ones from the scan service, is logged and swallowed, so a
		// failed flag update never aborts the caller.
		try { // to mask any exception and generate a log-only error
			if (ABSDateUtils.compareSQLDates(productListPerCustomer.getAddFlagStartDate(), ABSDateUtils.getABSMaxDate()) == 0) {
	            scanService.removeUniqueItemFlagForPLPC(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), 
	            		productListPerCustomer.getFinishingMethod().getID(), productListPerCustomer.getSizeDefinition().getID());
			} else {
	            scanService.createOrUpdateUniqueItemFlagForPLPC(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), 
	            		productListPerCustomer.getFinishingMethod().getID(), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getAddFlagStartDate());
			}
        } 
        catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
	}

	/**
	 * Same max-date rule as the unique-item flag, but scan-service errors are passed on to the
	 * caller instead of being only logged.
	 */
	private void actionsOnUniqueItemServiceFlagForPLPC(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
		if (ABSDateUtils.compareSQLDates(productListPerCustomer.getAddFlagStartDate(), ABSDateUtils.getABSMaxDate()) == 0) {
            scanService.removeUniqueItemServiceFlagForPLPC(productListPerCustomer.getCustomer().getID(), 
            	productListPerCustomer.getProduct().getID(), productListPerCustomer.getFinishingMethod().getID(), productListPerCustomer.getSizeDefinition().getID());
		} else {
            scanService.createOrUpdateUniqueItemServiceFlagForPLPC(productListPerCustomer.getCustomer().getID(), 
        		productListPerCustomer.getProduct().getID(), productListPerCustomer.getFinishingMethod().getID(), productListPerCustomer.getSizeDefinition().getID(), 
        		productListPerCustomer.getAddFlagStartDate() 
            		);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("sizeDefinitionCode")) {
			return "SIZEDEFINITION.CODE";
		} else if(property.equals("finishingMethodCode")) {
			return "FINISHINGMETHOD.CODE";
		} else if(property.equals("productTypeOfMerchandise")) {
			return "PRODUCT.TYPEOFMERCHANDISE";
		} else if(property.equals("productCode")) {
			return "PRODUCT.CODE";
		} else if(property.equals("productModel")) {
			return "PRODUCT.MODEL";
		} else if(property.equals("productPack")) {
			return "PRODUCT.PACK";
		} else if(property.equals("specificFillPercentage")) {
			return "PRODUCTLISTPERCUSTOMER.SPECIFICFILLPERCENTAGE";
		} else if(property.equals("customer")){
			return "CUSTOMER.CUSTOMERNUMBER";				
		} else if(property.equals("imageCare")){
			return "PRODUCTLISTPERCUSTOMER.IMAGECARE";				
		} else if(property.equals("AUTOMATICSALES")){
			return "PRODUCTLISTPERCUSTOMER.AUTOMATICSALES";
		} else if(property.equals("depositStockAllowed")) {
            return "PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKALLOWED";
        } else if(property.equals("totalInCirculation")) {
            return "PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATION";
        } else if(property.equals("totalInCirculationCharged")) {
			return "PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATIONCHARGED";
		} else if(property.equals("PLPC_SALESEMPLOYEE1_ID")) {
			return "PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID";
		} else if(property.equals("PLPC_SALESEMPLOYEE1_NAME")) {
			return "EMPLOYEE.NAME";									
		} else if(property.equals("PLPC_SALESEMPLOYEE1_NUMBER")) {
			return "EMPLOYEE.EMPLOYEENUMBER";
		} else if(property.equals("PLPC_SALESEMPLOYEE2_ID")) {
			return "PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID";
		} else if(property.equals("PLPC_SALESEMPLOYEE2_NAME")) {
			return "EMPLOYEE2.NAME";									
		} else if(property.equals("PLPC_SALESEMPLOYEE2_NUMBER")) {
			return "EMPLOYEE2.EMPLOYEENUMBER";
		} else if(property.equals("allowreturntostock")) {
			return "PRODUCTLISTPERCUSTOMER.ALLOWRETURNTOSTOCK";
		} else if(property.equals("customercostspecification_code")) {
			return "CCS.CODE";
		} else if(property.equals("customercostspecification_descr")) {
			return "CCS.DESCRIPTION";
		} else if(property.equals("CHARGESERVICECOSTS")) {
			return "PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTS";
        } else if(property.equals("CHARGESERVICECOSTSFOR")) {         
	        return "PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTSFOR";
		} else if(property.equals("product")) {
			return "PRODUCTLISTPERCUSTOMER.PRODUCT_ID";
		} else if(property.equals("sizeDefinition")) {
			return "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID";			
		} else if(property.equals("customerId")) {
			return "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID";
		} else if(property.equals("dateInactive")) {
			return "PRODUCTLISTPERCUSTOMER.DATEINACTIVE";
		} else if(property.equals("chargeExcess")) {
			return "PRODUCTLISTPERCUSTOMER.CHARGEEXCESS";
		} else if(property.equals("CHARGERENTNORETURNPOOLAFTERWKS")) {
			return "PRODUCTLISTPERCUSTOMER.CHARGERENTNORETURNPOOLAFTERWKS";
		} else if(property.equals("wearerGarmentsBudgetValue")) {
			return "PRODUCTLISTPERCUSTOMER.WEARERGARMENTSBUDGETVALUE";
		} else if(property.equals("ALLOWMODIFICATIONSFORSALES")) {
			return "PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORSALES";
		} else if(property.equals("ALLOWMODIFICATIONSFORRENT")) {
			return "PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORRENT";
		} else if(property.equals("ALLOWSALES")) {
			return "PRODUCTLISTPERCUSTOMER.BM4ALLOWSALES";
		} else if(property.equals("CHARGEWASHESPACK")) {
			return "PRODUCTLISTPERCUSTOMER.CHARGEWASHESPACK";
		} else if(property.equals("MINIMUMTURNAROUNDVALUE")) {
			// Value shown is the minimum turnaround multiplied by the summed rental quantity
			// adjustments dated up to today, leaving out origin 2 (loan) and sample items, for
			// this customer's product, size and finishing method. nvl turns "no rows" into 0, so
			// the result is 0 rather than null. Example: a minimum turnaround of 2 with
			// adjustments 10 and 5 gives 30.
			return "PRODUCTLISTPERCUSTOMER.MINIMUMTURNAROUND * "+
			" nvl((select sum(rqa.quantity)\n" +
			"  from rentalqtyadjustment rqa, productlistperdistribpoint plpd, distributionpoint dp, department d\n" + 
			" where rqa.adjustmentDate <= trunc(sysdate)\n" +
			"   and rqa.origin <> 2 /*not Loan*/\n" + 
			"   and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n" + 
			"   and dp.distributionpoint_id = plpd.distributionpoint_id\n" + 
			"   and d.department_id = dp.department_id\n" + 
			"   and d.customer_id = PRODUCTLISTPERCUSTOMER.customer_id\n" + 
			"   and plpd.product_id = PRODUCTLISTPERCUSTOMER.product_id\n" + 
			"   and plpd.sizedefinition_id = PRODUCTLISTPERCUSTOMER.sizedefinition_id /* TODO: size *! */\n" + 
			"   and plpd.finishingmethod_id = PRODUCTLISTPERCUSTOMER.finishingmethod_id\n" + 
			"   and rqa.sampleitem = 'N'\n" + 
			"),0)";
			} else if(property.equals("PRODUCTDESCRIPTION")) {
			return "PRODUCT_DESC";
			} else if(property.equals("PERMANENTCIRCULATINGINVENTORY")) {
                return "PERMANENT_CIRC";
            } else if(property.equals("CHARGEABLECIRCULATINGINVENTORY")) {
                return "CHARGEABLE_CIRC";
            } else if(property.equals("ROUTENUMBER")) {  
            	return "R.ROUTENUMBER";
            } else if(property.equals("ROUTEDATEACTIVE")) {           
            	return "RS.DATEACTIVE";
			} else if(property.equals("ROUTEDATEINACTIVE")) {           
				return "RS.DATEINACTIVE";
			} else if(property.equals("DEPOT_ID")) {           
				return "D.DEPOT_ID";
			}else { 
			throw new IllegalArgumentException("Wrong column property " + property);
		}
	}
	
	/**
	 * Convenience overload that keeps wash and cost-of-goods prices combined unless freqPrice
	 * turns separation on.
	 */
	public void fillPrices(ProductListPerCustomer plpc, HashMap allPricelists, HashMap allDiscountlists, Date currDate, boolean freqPrice, int delSchemeFrequency) throws ServerArchipelException {
		fillPrices(plpc, allPricelists, allDiscountlists, currDate, freqPrice, delSchemeFrequency, false);
	}
	private boolean hasHeavySoil() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.HEAVYSOIL);
	}

    private boolean hasRelatedLoanBilling() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
    }

    private boolean shouldConsiderMinResValAmt() {
		return(! systemSettingsAndModulesMgr.hasModule(ABSModules.JSGCUSTOM)
		       && (systemSettingsAndModulesMgr.hasModule(ABSModules.MINRESIDUALVALUEAMOUNT)));
	}
	
	@Override
	public void fillPrices(ProductListPerCustomer plpc, HashMap allPricelists, HashMap allDiscountlists, Date currDate, boolean freqPrice, int delSchemeFrequency, boolean separatePrices) throws ServerArchipelException {
		// A fresh helper bean is fetched on each call, and its plant process is taken from the
		// session before any lookup runs.
		IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		pdPrices.setPlantProcess(getSessionVariable("plantProcess",null));
		if (freqPrice)
			pdPrices.setWashCOGPriceSeparate(true);
		if (separatePrices)
			pdPrices.setWashCOGPriceSeparate(true);
		//Wear	
		if (freqPrice && plpc.isRentPriceFrequency()) {
			plpc.setCurrentPrice(2,pdPrices.findChangesPerWeekPrice(4, delSchemeFrequency, plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), currDate, false, false, false));
		} else { 
			if ((plpc.getBillingMethod() == 1 && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) || 
					(plpc.getBillingMethod() == 3 && plpc.isInvoiceFreqRelatedRentPrice())) {
				plpc.setAllChangePerWeekCurrentPrices(pdPrices.findChangesPerWeekPrices(plpc, currDate, false, false));
				if (plpc != null && plpc.getAllChangePerWeekCurrentPrices() != null && !plpc.getAllChangePerWeekCurrentPrices().isEmpty()) {
					// The first change-per-week price in the list becomes the current wear price;
					// if the list is empty or null, the wear price is left unchanged.
					GenericPrice priceRent = (GenericPrice) plpc.getAllChangePerWeekCurrentPrices().get(0);
					plpc.setCurrentPrice(2, priceRent);
				}
			} else {
				plpc.setCurrentPrice(2, pdPrices.findPriceForPriceLists(2, (ArrayList) allPricelists.get(2), plpc, currDate, true));                
			}
		}
		//BASE
		GenericRentPrice p = new GenericRentPrice();
		// A fixed base price of 100 is always stored under key 100. Settings 3 and 1-3 below may
		// replace it with a looked-up price.
		p.setPrice(100d);	// Base = 100
		plpc.setCurrentPrice(100,p);
		
		if (plpc.getBillingMethod() == 3 && plpc.getPriceUsage() == 1){
			plpc.setCurrentPrice(1, pdPrices.findPrice(1, plpc, currDate, true));           
		} else {
			if (plpc.getChargeWashesOnlyForCOG() == 1 && plpc.getBillingMethod() != 1) {
				plpc.setAllWashCurrentPrices(pdPrices.findWashPrices(plpc, currDate));
			} else if (plpc.getChargeWashesOnlyForCOG() == 3) {
				plpc.setAllWashCurrentPrices(pdPrices.findWashPrices(plpc, currDate));
				if(!freqPrice){
						// With setting 3, the wash slot (1) is filled with the price looked up for
						// type 100.
						plpc.setCurrentPrice(1, pdPrices.findPrice(100, plpc, currDate, true));            
				}
		   } else if(!freqPrice)
				plpc.setCurrentPrice(1, pdPrices.findPrice(1, plpc, currDate, true));            
		}
		
		// In frequency mode, wash prices are overwritten from the preloaded price lists of type 1:
		// key 100 unless the setting is 0 or 2, and key 1 unless the setting is 3.
		if(freqPrice){
			if(plpc.getChargeWashesOnlyForCOG() != 0 && plpc.getChargeWashesOnlyForCOG() != 2) {
				plpc.setCurrentPrice(100, pdPrices.findPriceForPriceLists(100, (ArrayList) allPricelists.get(1), plpc, currDate, false));
			}
			if(plpc.getChargeWashesOnlyForCOG() != 3) {
				plpc.setCurrentPrice(1, pdPrices.findPriceForPriceLists(1, (ArrayList) allPricelists.get(1), plpc, currDate, false));
			}
		}
		plpc.setCurrentPrice(3, pdPrices.findPriceForPriceLists(3, (ArrayList) allPricelists.get(3), plpc, currDate, false));
		plpc.setCurrentPrice(4, pdPrices.findPriceForPriceLists(4, (ArrayList) allPricelists.get(4), plpc, currDate, false));
		plpc.setCurrentPrice(1000, (GenericPrice) pdPrices.findCustomerWashPriceDiscount(plpc, currDate, true, true, true, 3));
		//Wear Discount
		plpc.setCurrentDiscount(2, pdPrices.findDiscount(2, (ArrayList) allDiscountlists.get(Integer.valueOf(2)), plpc,currDate));		
		plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, (ArrayList) allDiscountlists.get(Integer.valueOf(1)), plpc,currDate));	
		plpc.setCurrentPrice(9, pdPrices.findPriceForPriceLists(9, (ArrayList) allPricelists.get(9), plpc, currDate, false));
		//Heavy Soil Price
		if (hasHeavySoil()) {
			plpc.setCurrentPrice(105, pdPrices.findPrice(105, plpc, currDate, true));
		}
		plpc.setActualCostReportPrice( (CustomerCostReportPrice) pdCustomerReportPrice.getActualPrice(plpc.getID(), currDate) );
		
		plpc.setActualCustomerReissuePrice(pdCustomerReissuePrice.getActualPrice(plpc.getID(), currDate));
        //Related Loan Price
        if (hasRelatedLoanBilling() ) {
            plpc.setCurrentPrice(104, pdPrices.findPrice(104, plpc, currDate, true));
        }
        // JSG Custom doesn't include this type of price list
        if (shouldConsiderMinResValAmt()) {
        	plpc.setCurrentPrice(108, pdPrices.findPrice(108, plpc, currDate, true));
      	}			
	}

	@Override
	public HashMap getAllPricelists(Customer cust, Date currDate) throws ServerArchipelException {
		IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		pdPrices.setPlantProcess(getSessionVariable("plantProcess",null));
		//Get all active PriceLists
		HashMap allPricelists=new HashMap();
		allPricelists.put(Integer.valueOf(2), pdPrices.getAllActivePriceLists(cust, 2, currDate, PriceListPerCustomer.class));
		allPricelists.put(Integer.valueOf(1), pdPrices.getAllActivePriceLists(cust, 1, currDate, PriceListPerCustomer.class));
		allPricelists.put(Integer.valueOf(3), pdPrices.getAllActivePriceLists(cust, 3, currDate, PriceListPerCustomer.class));
		allPricelists.put(Integer.valueOf(4), pdPrices.getAllActivePriceLists(cust, 4, currDate, PriceListPerCustomer.class));
		allPricelists.put(Integer.valueOf(9), pdPrices.getAllActivePriceLists(cust, 9, currDate, PriceListPerCustomer.class));
		return allPricelists;
	}

	@Override
	public HashMap getAllDiscountlists(Customer cust, Date currDate) throws ServerArchipelException {
		//Get all active DiscountLists
		IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		pdPrices.setPlantProcess(getSessionVariable("plantProcess",null));
		HashMap allDiscountlists=new HashMap();
		allDiscountlists.put(Integer.valueOf(2), pdPrices.getAllActivePriceLists(cust, 2, currDate, DiscountListPerCustomer.class));
		allDiscountlists.put(Integer.valueOf(1), pdPrices.getAllActivePriceLists(cust, 1, currDate, DiscountListPerCustomer.class));
		return allDiscountlists;
	}

}
