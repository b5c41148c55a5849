package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeBillGroupPerProdGroup;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService { 

	private IPDProductListPerCustomer pdProductListPerCustomer;
    
    private IPDCustomer pdCustomer;

    private IPDWearer pdWearer;

    private IPDUniqueItemRoute pdUniqueItemRoute;

    private IPDCustomerActivities pdCustomerActivities;

    private IPDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;

    private IPDProductGroup pdProductGroup;

    private IPDGeneralRentPrice pdGeneralRentPrice;

    private IPDGeneralSalesPrice pdGeneralSalesPrice;

    private IPDGeneralReplacementPrice pdGeneralReplacementPrice;
    
	private IPDProductConversion pdProductConversion;
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;     

    /**
     * Determines the next delivery date and route stop for the delivery point of the wearer,
     * either from the delivery schemes or from the unique item route.
     */
    public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID,
            long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID,
            boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        long deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        int deliveryDetermination = scanProcedures.getDeliveryDetermination();
        DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = new DTODeliveryDateWithRouteStop();
        // A delivery determination of 0 plans from the delivery schemes; any other value plans
        // from the unique item route of the plant.
        if (deliveryDetermination == 0) {
            dtoDeliveryDateWithRouteStop.setLplannedOutDate(ABSDateUtils.fromDateToLong(getNextDeliveryDateWithRouteStop(date,
                    customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID)));
            DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
            // The fixed 2 and true are passed to both lookups so the fallback below is searched
            // the same way, differing only in delivery point.
            RouteStop rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, departmentID, 2,
                    true, deliveryPointID);
            if (rs == null) {
                // fall back to the route stop without a specific delivery point
                rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, departmentID, 2, true, -2L);
            }
            if (rs != null) {
                // The stop number from the route stop is kept only if the stop has no positive ID;
                // otherwise it is overwritten below with the number read from the STOP table.
                dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(rs.getStopNumber());
                if (rs.getRoute() != null && rs.getRoute().getID() > 0L) {
                    dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(rs.getRoute().getID());
                    // The DTO gets both the route ID and the route number read from the ROUTE
                    // table for that ID.
                    long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER",
                            Long.valueOf(rs.getRoute().getID()));
                    dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
                }
                if (rs.getStopID() > 0L) {
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopID(rs.getStopID());
                    long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER",
                            Long.valueOf(rs.getStopID()));
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
                }
            }
            // -1 marks that no route stop was found, as it does in the route branch below.
            dtoDeliveryDateWithRouteStop.setRouteStopID(rs != null ? rs.getID() : -1L);
        } else {
            long plantID = -1L;
            // The customer's plant is used only when asked for and no list entry is given (-1);
            // otherwise the plant comes from the list entry.
            if (useCustomerPlantWhenNoPlpc && plpcID == -1L) {
                plantID = pdCustomerActivities.getPlantIDForProcessingBUForCustomer(customerID);
            } else {
                plantID = pdCustomerActivities.getPlantIDForProcessingBUForPLPC(plpcID);
            }
            // If no plant was found (-1), the plant of the session's current business unit is used
            // instead.
            UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(plantID != -1L ? plantID
                    : getSession().getCurrentBusinessUnit().getPlant().getID(), customerID, deliveryPointID,
                    departmentID, typeOfMerchandise, date, -1L, -1L, "N", false);
            // The planned out date stays unset when the route gives none, so callers must handle a
            // DTO without a date.
            if (uniqueitemroute.getPlannedOutDate() != null) {
                dtoDeliveryDateWithRouteStop.setLplannedOutDate(ABSDateUtils.fromDateToLong(uniqueitemroute.getPlannedOutDate()));
            }
            if (uniqueitemroute.getPlannedOutRoute() != null && uniqueitemroute.getPlannedOutRoute().getID() > 0L) {
                dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(uniqueitemroute.getPlannedOutRoute().getID());
                long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER",
                        Long.valueOf(uniqueitemroute.getPlannedOutRoute().getID()));
                dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
            }
            if (uniqueitemroute.getLastOutStop() != null) {
                dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(uniqueitemroute.getLastOutStop().getStopNumber());
                if (uniqueitemroute.getLastOutStop().getID() > 0L) {
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopID(uniqueitemroute.getLastOutStop().getID());
                    long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER",
                            Long.valueOf(uniqueitemroute.getLastOutStop().getID()));
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
                }
            }
            dtoDeliveryDateWithRouteStop.setRouteStopID(uniqueitemroute.getPlannedOutRS() != null
                    ? uniqueitemroute.getPlannedOutRS().getID() : -1L);
        }
        return dtoDeliveryDateWithRouteStop;
    }

	/**
     * Creates the requested log file. - Static. Can be used either inside the class or
     * in outside classes.
     *
     * @return reference to the File object.
     */
    public static synchronized File createLogFile(String fileName, String directoryName){
        // The unique mask keeps repeated runs from writing into the same log file name.
        String logMask = ABSFileUtils.getUniqueMaskForLogFile();
        fileName = fileName + "_" + logMask + ".log";
        String folder = null;
        // Without a configured log folder the directory name is taken relative to the working
        // directory.
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directoryName;
        } else {
            folder = directoryName;
        }
        HelperTools.makeFolder(folder);
        return new File(folder,fileName);
    }
    
    public ArrayList<ProductListPerCustomer> sortByProductCodes(ArrayList<ProductListPerCustomer> products){

       // Sorts by product code in ascending order and returns a new list; the list passed in keeps
       // its order.
       products = products.stream().sorted(
             (p1, p2)->p1.getProduct().getCode().compareTo(p2.getProduct().getCode())).
             collect(Collectors.toCollection(ArrayList::new));
      return products;
    }
    
    public void sortbyPlpdCountSequence(ArrayList<StandardDeliveryLine> standardDeliveryLines){
        // Sorts the given list in place by the count sequence of its distribution point entry,
        // lowest first.
        standardDeliveryLines.sort((p1, p2)-> Integer.valueOf(
                p1.getProductListPerDistrPoint().getCountSequence()).
                compareTo(Integer.valueOf(p2.getProductListPerDistrPoint().getCountSequence()))); 
    }
    
    public void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message){
        proxyPL.setMessage(message);
        if (fw!=null) {
            // A failed write is only logged; the progress message has already been shown, so the
            // caller goes on.
            try {
                fw.write(message + "\r\n");
            } catch (IOException ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }
        }
    }
    public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, final String message){
        proxyPL.setMessage(message);
        if (logFile!=null) {
            try {
                // Level 1 is used for normal progress lines; showErrorMessage writes with level 3.
                logFile.addMessageLinePlusNewLine(message, 1);
            } catch (ServerArchipelException ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }
        }
    }     
    public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, final String message){
        // Unlike showMessage, this accepts a null progress listener, so errors can still be logged
        // without one.
        if (proxyPL!=null) {
            proxyPL.setErrorMessage(message);
        }
        if (logFile!=null) {
            try {
                logFile.addMessageLinePlusNewLine(message, 3);
            } catch (ServerArchipelException ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }
        }
    }     
    public void createSpecialGeneralRentPrices(GeneralRentPrice generalRentPrice) throws ServerArchipelException {
        ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(generalRentPrice.getProduct().getID());
        List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
        for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) { 
        	// Each size billing group gets its own copy, so the star price passed in is never
        	// changed here; one new record is created per group, and none when the group list is
        	// empty.
        	GeneralRentPrice generalRentPriceSpecial = (GeneralRentPrice)generalRentPrice.makeCopy();
        	generalRentPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
        	double price = generalRentPriceSpecial.getPrice();
        	// The surcharge is a percentage added on top of the base price: a base of 20.00 with a
        	// surcharge of 15 gives 20.00 * 115 / 100 = 23.00. A surcharge of 0 copies the price
        	// unchanged, and a negative surcharge lowers it.
        	generalRentPriceSpecial.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100d);
        	pdGeneralRentPrice.create(generalRentPriceSpecial);
       	}
    }  
    
    public void createSpecialGeneralSalesPrices(GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
        ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(generalSalesPrice.getProduct().getID());
        List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
        for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) { 
        	GeneralSalesPrice generalSalesPriceSpecial = (GeneralSalesPrice)generalSalesPrice.makeCopy();
        	generalSalesPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
        	double price = generalSalesPriceSpecial.getPrice();
        	generalSalesPriceSpecial.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100d);
        	pdGeneralSalesPrice.create(generalSalesPriceSpecial);
       	}
    }    
    
    public void createSpecialGeneralReplacementPrices(GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
        ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(generalReplacementPrice.getProduct().getID());
        List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
        for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) { 
        	GeneralReplacementPrice generalReplacementPriceSpecial = (GeneralReplacementPrice)generalReplacementPrice.makeCopy();
        	generalReplacementPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
        	double price = generalReplacementPriceSpecial.getPrice();
        	generalReplacementPriceSpecial.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100d);
        	pdGeneralReplacementPrice.create(generalReplacementPriceSpecial);
       	}
    }        
    

    public void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException {	
		int ssSizeSpecialChargeOptions = 0;
	    
	    // A missing or unreadable setting is only logged and treated as 0, so price creation goes
	    // on rather than failing.
	    try {
	    	ssSizeSpecialChargeOptions = systemSettingsAndModulesMgr.getIntSettingValue("SIZESPECIALCHARGEOPTIONS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			ssSizeSpecialChargeOptions = 0;
		}

	    // Without a contract price list the surcharge pricing counts as off, so nothing is created
	    // for general price lists not tied to a contract.
	    boolean contractUsesProdSizeSurchargePricing = gpl.getContractPriceList()!=null?gpl.getContractPriceList().getContract().isUseProdSizeSurchargePricing():false;
	    
	    // Special size prices need both the special size module and a contract set to size
	    // surcharge pricing.
	    if (hasModuleChargeSpecialSize() && contractUsesProdSizeSurchargePricing) {
	        // 2 = rent, 3 = replacement, 4 = sales
	        switch (gpl.getPriceType()){
	            case 2:
	            	createSpecialSizeRentPrice(gpl, ssSizeSpecialChargeOptions);
	            break;
	            case 3:
	            	createSpecialSizeReplacementPrice(gpl, ssSizeSpecialChargeOptions);
	            break;
	            case 4:
	            	createSpecialSizeSalesPrice(gpl, ssSizeSpecialChargeOptions);
	            break;
	            default:
	            break;
	        }        
	    }
    }
    
    private void createSpecialSizeRentPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException {
        // The system setting decides per price type whether special size prices apply; rent,
        // replacement and sales are checked separately.
        if (PriceTypeBySSChargeSpecialSize.isForRentPrice(ssSizeSpecialChargeOptions)) {
        	List<GeneralRentPrice> priceStarRentList = getStarGeneralRentPrices(gpl, gpl.getPriceLines());
        	if (!priceStarRentList.isEmpty()) {
                for (GeneralRentPrice priceStar : priceStarRentList) {
                	createSpecialGeneralRentPrices(priceStar);
    		    }
        		}
        }
    }
    
    private void createSpecialSizeReplacementPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException {
        if (PriceTypeBySSChargeSpecialSize.isForReplacementPrice(ssSizeSpecialChargeOptions)) {
        	List<GeneralReplacementPrice> priceStarReplList = getStarGeneralReplacementPrices(gpl, gpl.getPriceLines());
        	if (!priceStarReplList.isEmpty()) {
                for (GeneralReplacementPrice priceStar : priceStarReplList) {
                	createSpecialGeneralReplacementPrices(priceStar);
    		    }
        		}
        }
    }
    
    private void createSpecialSizeSalesPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException {
        if (PriceTypeBySSChargeSpecialSize.isForSalesPrice(ssSizeSpecialChargeOptions)) {
        	List<GeneralSalesPrice> priceStarSalesList = getStarGeneralSalesPrices(gpl, gpl.getPriceLines());
        	if (!priceStarSalesList.isEmpty()) {
                for (GeneralSalesPrice priceStar : priceStarSalesList) {
                	createSpecialGeneralSalesPrices(priceStar);
    		    }
        		}
        }
    }    

    private List<GeneralRentPrice> getStarGeneralRentPrices(GeneralPriceList generalPriceList, List<GeneralRentPrice> generalRentPrices){
        List<GeneralRentPrice> priceStarList = new ArrayList<>();
        for(GeneralRentPrice price: generalRentPrices){
            // Only lines whose size definition code is "*" are picked; they are the source for the
            // per-size-group surcharged prices.
            if ("*".equals(price.getSizeDefinition().getCode())) {
                // This is the same object as in the price list, not a copy, so setting the price
                // list below also changes the caller's line.
                GeneralRentPrice grpStar = price;
                grpStar.setGeneralPriceList(generalPriceList);
                priceStarList.add(grpStar);
            }
        }
        return priceStarList;
    }    
    
    private List<GeneralSalesPrice> getStarGeneralSalesPrices(GeneralPriceList generalPriceList, List<GeneralSalesPrice> generalSalesPrices){
        List<GeneralSalesPrice> priceStarList = new ArrayList<>();
        for(GeneralSalesPrice price: generalSalesPrices){
            if ("*".equals(price.getSizeDefinition().getCode())) {
                GeneralSalesPrice gspStar = price;
                gspStar.setGeneralPriceList(generalPriceList);
                priceStarList.add(gspStar);
            }
        }
        return priceStarList;
    }        

    private List<GeneralReplacementPrice> getStarGeneralReplacementPrices(GeneralPriceList generalPriceList, List<GeneralReplacementPrice> generalReplacementPrices){
        List<GeneralReplacementPrice> priceStarList = new ArrayList<>();
        for(GeneralReplacementPrice price: generalReplacementPrices){
            if ("*".equals(price.getSizeDefinition().getCode())) {
                GeneralReplacementPrice grpStar = price;
                grpStar.setGeneralPriceList(generalPriceList);
                priceStarList.add(grpStar);
            }
        }
        return priceStarList;
    }        
    
    public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
    	
    	// checks
    	ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer(id);
    	pdProductListPerCustomer.loadInfo(productListPerCustomer);

    	// Each dependent-record check throws before anything is removed, so a refused delete
    	// leaves no changes.
    	int noOfDependentRec = pdProductConversion.getNumberOfDependentRecords(productListPerCustomer); 
	    if(noOfDependentRec>0){
	        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgCancelProdConv"), getResourceBundle().getString("msgCannot_delete_"));
	    }
	    // 1 = wearer inventories
	    noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 1); 
	    if(noOfDependentRec>0){
	        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgwearer_inventories"), getResourceBundle().getString("msgCannot_delete_"));
	    }
	    // 2 = delivery variations
	    noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 2);
	    if(noOfDependentRec>0){
	        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgdelivery_variations"), getResourceBundle().getString("msgCannot_delete_"));
	    }
	    // 3 = standard deliveries
	    noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 3);
	    
	    // Counts above one block deletion; a count of exactly one is tolerated, taken to be the
	    // single standard delivery line of this list entry itself.
	    if (noOfDependentRec>1) {
	        // a single standard delivery record does not block the removal
        	throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgstandard_delivery"), getResourceBundle().getString("msgCannot_delete_"));
	    }
        // The unique item service check runs only when that module is present; it may refuse the
        // delete as well.
        if (hasModuleUniqueItemService()) {
        	checkDeletePLPCForUniqueItemService(productListPerCustomer);
        }    
	    
	    // Residential Services
	    processDeletingOrInactivatingResidentialPLPC(productListPerCustomer, true);
    	// delete
        pdProductListPerCustomer.remove(id);
        
        // Garment Dispensers
        boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());
        boolean sizeStar = false;
        // The customer is loaded in full before the garment dispenser step, which works on that
        // customer object.
        pdCustomer.loadInfo(productListPerCustomer.getCustomer());       
        processRemovingPLPCForGarmentDispenser(productListPerCustomer, bExists, sizeStar);
    }	       
    
}
