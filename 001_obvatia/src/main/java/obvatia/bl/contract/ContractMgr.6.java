package obvatia.bl.contract;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDGeneralEmblemPrice;
import obvatia.dal.customer.IPDGeneralInsurancePrice;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralRepairPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralSpecSizeChargePrice;
import obvatia.dal.customer.IPDGeneralSpecialChargePrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDGeneralWeightPrice;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerDelPrice;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerRentPrice;
import obvatia.dal.customer.containerbilling.IPDGeneralContainerRetCredit;
import obvatia.dal.customer.serviceevent.IPDGeneralServiceEventPrice;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Manager class for contract based items.
 * 
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr{
	private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDeliveryScheme pdDeliveryScheme;
    private IPDGeneralWashPrice pdGeneralWashPrice;
    private IPDGeneralRentPrice pdGeneralRentPrice;
    private IPDGeneralReplacementPrice pdGeneralReplacementPrice;
    private IPDGeneralSalesPrice pdGeneralSalesPrice;
    private IPDGeneralEmblemPrice pdGeneralEmblemPrice;
    private IPDGeneralWeightPrice pdGeneralWeightPrice;
    private IPDGeneralRepairPrice pdGeneralRepairPrice;
    private IPDGeneralInsurancePrice pdGeneralInsurancePrice;
    private IPDWearerInventory pdWearerInventory;
    private IPDWorkOrder pdWorkOrder;    
    private IPDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
    private IPDGeneralSpecSizeChargePrice pdGeneralSpecSizeChargePrice;
    private IPDGeneralContainerRentPrice pdGeneralContainerRentPrice;
    private IPDGeneralContainerDelPrice pdGeneralContainerDelPrice;
    private IPDGeneralContainerRetCredit pdGeneralContainerRetCredit;
    private IPDGeneralServiceEventPrice pdGeneralServiceEventPrice;
    private AppServerCache appServerCache;

    /**
     * Connects or disconnects the emblem template of a product list per customer on all matching
     * wearer inventories. Everything runs inside one committing transaction, so an exception
     * thrown from here is expected to roll back the emblem updates. connectYN picks connect (true)
     * or disconnect (false). wf may be null, meaning all wearer functions. min_Dep and max_Dep
     * bound the department numbers and must not be null.
     */
    @AbsTransactional(doCommit = true)
    public void connectTemplateMethod(CallbackObject pl, String dialogCode, ProductListPerCustomer plpc, WearerFunction wf,
			boolean bOverwriteExisting, boolean bAddFlagForMisingEmblem, boolean bRemoveFlagForMisingEmblem,
			Department min_Dep, Department max_Dep, boolean connectYN) throws ServerArchipelException
	{
	    final String LOG_DIRECTORY_CONNECTTMP="Processes";
			
		ScheduledProcessLogFile processingLog= null;
		ProxyCallbackProgressListener proxyPL = null;
		
		try
		{
		    ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			proxyPL = new ProxyCallbackProgressListener(pl );
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

			long absLogProcessJobID = -1 ;
			AbsLogProcessJob absLogProcessJob = null; 
			// destination 1 logs only to the file, so no process job is created
			if(settingLogDestination > -1 && settingLogDestination != 1)
			{
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
				absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				// If job creation returns null, -1 is passed on to the log file as the job ID.
				absLogProcessJobID = ((absLogProcessJob != null) ? absLogProcessJob.getID() : -1) ;
			}
			String logMask = ABSFileUtils.getUniqueMaskForLogFile();
            String folder = LOG_DIRECTORY_CONNECTTMP;
    		// An empty log folder setting writes to the relative "Processes" folder.
    		if (ABSFolders.getInstance().getLogFolder().length() >0)
    		{
    			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY_CONNECTTMP;
    		}
    		if (connectYN) {
                processingLog = new ScheduledProcessLogFile("ConnectTemplateToWearer", logMask, absLogProcessJobID, settingLogDestination,  folder);
            } else {
                processingLog = new ScheduledProcessLogFile("DisconnectTemplateFromWearer", logMask, absLogProcessJobID, settingLogDestination,  folder);
            }
			
			//MAIN PROCESSING
			proxyPL.startProcess();
			
			contractService.showMessage(proxyPL, processingLog,
			        ABSStringUtils.rightPad( resPLPC.getString("lblCustomer_Text"), 35, ' ' ) + ": " + 
			         ABSStringUtils.rightPad(plpc.getCustomer().getNumber() + "", 12, ' ') + " " +
			         plpc.getCustomer().getName());
			contractService.showMessage(proxyPL, processingLog, 
			        ABSStringUtils.rightPad( resPLPC.getString("lblProduct_Text2"), 35, ' ' ) + ": " + 
			        ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + " " +
			        plpc.getProduct().getDescription(getSession().getCurrentLanguage()));
            contractService.showMessage(proxyPL, processingLog, 
                    ABSStringUtils.rightPad( resPLPC.getString("lblSizeDefinition_Text"), 35, ' ' ) + ": " + 
                    ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 12, ' ') + " " +
                    plpc.getSizeDefinition().getDescription(getSession().getCurrentLanguage()));
            contractService.showMessage(proxyPL, processingLog, 
                    ABSStringUtils.rightPad( resPLPC.getString("lblFinishingMethod_Text"), 35, ' ' ) + ": " + 
                    ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 12, ' ') + " " +  
                    plpc.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
            contractService.showMessage(proxyPL, processingLog, "");
			contractService.showMessage(proxyPL, processingLog, 
			        ABSStringUtils.rightPad( resPLPC.getString("lblFromDepartment_Text"), 35, ' ' ) + ": " + 
			        ABSStringUtils.rightPad(min_Dep.getNumber()+"", 12, ' ') + " " +  
			        min_Dep.getDescription());
            contractService.showMessage(proxyPL, processingLog, 
                    ABSStringUtils.rightPad( resPLPC.getString("lblToDepartment_Text"), 35, ' ' ) + ": " + 
                    ABSStringUtils.rightPad(max_Dep.getNumber()+"", 12, ' ') + " " +  
                    max_Dep.getDescription());
			String swearerfunction = ABSStringUtils.rightPad( resPLPC.getString("msgWearerFunction"), 35, ' ' ) + ": ";
			if(wf == null)
				swearerfunction += resPLPC.getString("rbAllWearerFunction");
			else
				swearerfunction += " " + ABSStringUtils.rightPad(wf.getCode(), 12, ' ') + " " + wf.getDescription();
			
			contractService.showMessage(proxyPL, processingLog, swearerfunction);
			
			if (connectYN) {
                if (bOverwriteExisting) {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"), 35, ' ') + ": "
                                    + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"), 35, ' ') + ": "
                                    + resPLPC.getString("msgNo"));
                }
                if (bAddFlagForMisingEmblem) {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"), 35, ' ') + ": "
                                    + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"), 35, ' ') + ": "
                                    + resPLPC.getString("msgNo"));
                }
            } else {
                if (bRemoveFlagForMisingEmblem) {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbRemoveFlagforMissingEmblems"), 35, ' ') + ": "
                                    + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog,
                            ABSStringUtils.rightPad(resPLPC.getString("cbRemoveFlagforMissingEmblems"), 35, ' ') + ": "
                                    + resPLPC.getString("msgNo"));
                }
            }

			contractService.showMessage(proxyPL, processingLog, "   ");
			contractService.showMessage(proxyPL, processingLog, "   ");
			
			Flag flagMissingEmblem = null;
			// The missing-emblem flag is looked up before any inventory is touched, so a missing
			// flag aborts the run before any update is made.
			if(bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem)
			{
				// automatic flag 11 marks a missing emblem
				flagMissingEmblem = this.appServerCache.getAutoFlag(11);
				if(flagMissingEmblem == null){
					contractService.showErrorMessage(null, processingLog,
							resPLPC.getString("msgMissingFlagEmblem"));
					throw new ServerArchipelException(resPLPC.getString("msgMissingFlagEmblem"));
				}
			}
			
			long wfID = -1;
			if(wf != null)
				wfID = wf.getID();
			
			long sizeID = -1;
			// A size code of "*" means all sizes, so -1 is passed to the inventory query instead
			// of a size ID.
			if(!"*".equals(plpc.getSizeDefinition().getCode()))
        		sizeID = plpc.getSizeDefinition().getID();
			
			//Get wearer inventories.
			ArrayList winvForEmblem = pdWearerInventory.getAllWearerInventoriesForUpdateEmblem(
					plpc.getCustomer().getID(),
					plpc.getProduct().getID(),
					sizeID,
					plpc.getFinishingMethod().getID(),
					wfID, 
					bOverwriteExisting,
					min_Dep.getNumber(),
					max_Dep.getNumber(),
					connectYN
			);	
			
			// An empty selection is reported and raised as an error, so the caller gets an
			// exception instead of a silent no-op.
			if(winvForEmblem == null || winvForEmblem.isEmpty())
			{
				String msg = resPLPC.getString("msgNoWearerInvForEmployee");
				contractService.showErrorMessage(null, processingLog,
						msg);
				throw new ServerArchipelException("", msg);
			}
			
			//Wearer inventories to update.
			proxyPL.setNoOfUnitsBar(winvForEmblem.size());
			Iterator it = winvForEmblem.iterator();
			long lastWearerID = -1;
			while(it.hasNext())
			{
				proxyPL.incrementBar();
				WearerInventory winv = (WearerInventory)it.next();
				// Log the wearer header only when the wearer changes, so inventories of one wearer
				// are grouped under one heading; this assumes the query returns them ordered by
				// wearer, otherwise the same wearer is printed again for each new run of rows.
				if(lastWearerID != winv.getWearerEmployment().getWearer().getID())
				{
					contractService.showMessage(proxyPL, processingLog, resPLPC.getString("msgWearer") + " " + 
							winv.getWearerEmployment().getWearer().getWearerNumber() + " " + 
							winv.getWearerEmployment().getWearer().getFullName());

					lastWearerID = winv.getWearerEmployment().getWearer().getID();
				}
				
				long emblemTemplateID;
				if(connectYN){
				    emblemTemplateID = plpc.getEmblemTemplate().getID();
				}
				else{
				    // Disconnecting passes -999 as the template ID instead of a real template;
				    // updateEmblem receives this value when the emblem is to be removed.
				    emblemTemplateID = -999;
				}
				
				String sizeCode = plpc.getSizeDefinition().getCode();
				// With the "*" size the template carries no concrete size, so the log line shows
				// the size of each wearer inventory instead.
				if("*".equals(plpc.getSizeDefinition().getCode()))
					sizeCode = winv.getSizeDefinition().getCode();
				
                String productSizeFm = resPLPC.getString("lblProduct_Text2") + ": " + plpc.getProduct().getCode() + ", " +
                                   resPLPC.getString("lblSizeDefinition_Text") + ": " + sizeCode + ", " +
                                   resPLPC.getString("lblFinishingMethod_Text") + ": " + plpc.getFinishingMethod().getCode();
				
				//UPDATE OF EMBLEM
				if(pdWearerInventory.updateEmblem(winv.getID(), 
												  emblemTemplateID))
				{
					contractService.showMessage(proxyPL, processingLog, "   " + 
							resPLPC.getString("msgWearerInvForEmployee") + " " + 
							winv.getWearerEmployment().getSequenceNumber() + " " +
							productSizeFm + " " +
							resPLPC.getString("msgUpdated"));
				}
				else
				{
					contractService.showErrorMessage(proxyPL, processingLog, 
							resPLPC.getString("msgWearerInvForEmployee") + " " + 
							winv.getWearerEmployment().getSequenceNumber() + " " +
							productSizeFm + " " +
							resPLPC.getString("msgErrorUpdate"));
				}

				//WorkOrders not completed for this wearer inventory
				ArrayList wolist = pdWorkOrder.existsNotCompletedWorkOrders(
						winv.getWearerEmployment().getID(), 
						plpc.getProduct().getID(), 
						plpc.getSizeDefinition().getID(), 
						plpc.getFinishingMethod().getID());				
				
				String workorder = "";
				StringBuilder sb = new StringBuilder(workorder);
				// The work orders are only listed in the log; they never block the emblem update.
				if(wolist != null)
				{				
					Iterator it1 = wolist.iterator();
					while(it1.hasNext())
						sb = sb.append(it1.next() + "; ");
					workorder = sb + "";
					// Nothing is logged when there are no open work orders, since the joined text
					// is then empty.
					if(!"".equals(workorder))
						contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWorkOrders") + " " + workorder);
				}
				
				// flagMissingEmblem is not null here, because the same condition above either
				// loaded it or threw.
				if(bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem)
				{
				    //Flag for missing emblem for wearer
				    String uniqueitems = pdWearerInventory.getUniqueItemForUpdateEmblem(winv.getID(), 
				    		flagMissingEmblem.getID(), 
				    		connectYN);
				    // Only non-empty results are logged; the call itself adds or removes the flag
				    // depending on connectYN.
				    if(!"".equals(uniqueitems))
				    	contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgUniqueItems") + " " + uniqueitems);
				}
			}

			contractService.showMessage(proxyPL, processingLog, "  ");
			contractService.showMessage(proxyPL, processingLog, "  ");			
		}
		
		finally
		{
			//Always close the progress listener
			try
			{
				// Both cleanups run even if the other fails, and their exceptions are only logged,
				// so an exception from the main block is not hidden by a cleanup failure.
				if(proxyPL != null)
					proxyPL.endProcess(getSession());
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			//Always close Processing Log
			try
			{
				if(processingLog != null)
				    processingLog.end();
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
			}
		}
	}
    
    /**
     * Returns true as soon as one wearer product has an open work order; the loop stops at the
     * first hit. A null or empty list gives false. Exceptions are logged and the result found so
     * far is returned, so a failure on the first item yields false.
     */
    public boolean existsNotCompletedWorkOrders(List<DTOWearerProduct> wearerInvetories){
    	if(wearerInvetories == null || wearerInvetories.isEmpty())
    		return false;
    	DTOWearerProduct wi = null;
    	ArrayList data = null;
    	boolean b = false;
    	try{
	    	Iterator it = wearerInvetories.iterator();
	    	while(!b && it.hasNext()){
	    		wi = (DTOWearerProduct)it.next();
	    		// The DTO's own ID is passed in the position where connectTemplateMethod passes a
	    		// wearer employment ID.
	    		data = pdWorkOrder.existsNotCompletedWorkOrders(wi.getID(),
	    				wi.getProductId(),
	    				wi.getSizeId(),
	    				wi.getFinshingMethodId());
	    		b = (data != null && !data.isEmpty());
	    	}
    	}
    	catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
    	}
    	return b;
    }
    

    /**
     * Retrieves next delivery dates for route stop.
     * 
     * @param ldate
     *            the date from which start to cicle in order to find next
     *            delivery date for route stop.
     * @param routeStopID
     *            route stop for which find the next delivery date.
     * 
     * @return the next delivery date for route stop
     * @throws ServerArchipelException 
     */
    public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID, int dayOfWeek, long customerId) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        ArrayList deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
        
        Date startDate = ABSDateUtils.getNextDayAfterDate(date, dayOfWeek);
       // next delivery date.
        if(deliverySchemes != null && !deliverySchemes.isEmpty()) {
            Date currentDate = new java.sql.Date(System.currentTimeMillis());
            while(true) {
                Iterator it = deliverySchemes.iterator();
                while(it.hasNext()) {
                    DeliveryScheme ds = (DeliveryScheme) it.next();
                    // The week-based year is used instead of the calendar year, so dates in the
                    // first or last days of a year fall in the right ISO-style week.
                    int year = ABSDateUtils.getYearNumberOfWeek(startDate);
                    int week = ABSDateUtils.getWeekNumber(startDate);
                    if(deliverySchemesProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds
                            .getOffsetWeek())) {
                        Calendar cal = ABSCalendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.WEEK_OF_YEAR, week);
                        // The date is rebuilt from year, week and weekday. For example, week 3
                        // with Monday gives the Monday of week 3 of that week-based year.
                        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                        // Matching weeks in the past are skipped, so the result is never before
                        // today even when ldate lies in the past.
                        if(ABSDateUtils.compareSQLDates(cal.getTime(), currentDate) >= 0) {
                            long deliveryDate = ABSDateUtils.fromDateToLong(new Date(cal.getTime().getTime()));
                            //if the customerId = -1, we don't want to check if the customer is delivered.
                            if(customerId == -1){
                            	return deliveryDate;
                            }
                            //if the customerId > 0, we want to check if the customer is delivered.
                            if(customerId > 0){
                                if(customerService.isCustomerDeliveredOnDate(customerId, deliveryDate)){
                                	return deliveryDate;
                                }
                            }
                        }
                    }
                }
                // No scheme matched this week, so the same weekday one week later is tried.
                startDate = ABSDateUtils.getDatePlusWeeks(startDate, 1);
            }
        }
        else {
            return ABSDateUtils.fromDateToLong(startDate);
        }
    }
    
    /**
     * Converts the long date, delegates to contractService and converts the result back to a long.
     */
    public long getNextDeliveryDateWithRouteStop(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID)throws ServerArchipelException{
        Date date = ABSDateUtils.fromLongToDate(ldate);
        // next delivery date.
        return ABSDateUtils.fromDateToLong(contractService.getNextDeliveryDateWithRouteStop(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID));
    }
    
    /**
     * Gives the first next delivery date with route stop for the wearer and customer.
     */
    public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc)throws ServerArchipelException{
        return contractService.getNextDeliveryDateWithRouteStopFromWearer(ldate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID, useCustomerPlantWhenNoPlpc);
    }
    
    /**
     * Gives the next delivery date and route stop.
     * 
     * @param startDateL 
     * 				the starting date (in long).
     * @param processingPlantID 
     * 				the plant used to get the list of delivery schemes.
     * @param customerID 
     * 				the customer used to get the list of costumer delivery days.
     * @param typeOfMerchandise 
     * 				the type of merchandise.
     * @param deliveryPointID
     * 				the delivery point.
     * 
     * @return a DTORouteDeliveryDateInfo.
     * @throws ServerArchipelException 
     */
    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException{
        Date startDate = ABSDateUtils.fromLongToDate(startDateL);
        DTORouteDeliveryDateInfo dto = null;
        dto = contractService.getNextDeliveryDateAndRouteStop(startDate, processingPlantID, customerID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
        return dto;
    }
	
    /**
     * Copies the product list per customer from a general price list.
     * 
     * @param customerID
     * 				the ID of the customer.
     * @param generalPriceListID
     * 				the ID of the general price list.
     * @param startDate
     * 				the start date (in long).
     * @throws ServerArchipelException
     */
    @AbsTransactional (doCommit = true)
    public void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate)throws ServerArchipelException{
        // The start date is passed as a SQL date converted from its long form.
        pdProductListPerCustomer.copyPLPCFromPriceList(customerID, generalPriceListID, ABSDateUtils.fromLongToDate(startDate));
    }
    
    /**
     * Loads all the price lines from the general price list.
     * 
     * @param generalpricelist
     * 				the general price list object.
     * @param sc
     * 				a SelectionCriteria object.
     * 
     * @return
     * 			a list of price lines, or null for an unknown price type.
     * @throws ServerArchipelException
     */
    public ArrayList loadAllPriceLines(GeneralPriceList generalpricelist, SelectionCriteria sc)throws ServerArchipelException{
        switch(generalpricelist.getPriceType()){
            case 1:
                return pdGeneralWashPrice.loadAll(generalpricelist.getID(), sc);
            case 2:
                return pdGeneralRentPrice.loadAll(generalpricelist.getID(), sc);
            case 3:
                return pdGeneralReplacementPrice.loadAll(generalpricelist.getID(), sc);
            case 4:
                return pdGeneralSalesPrice.loadAll(generalpricelist.getID(), sc);
            case 5:
                return pdGeneralWeightPrice.loadAll(generalpricelist.getID(), sc);
            case 6:
                return pdGeneralRepairPrice.loadAll(generalpricelist.getID(), sc);
            case 7:
                return pdGeneralEmblemPrice.loadAll(generalpricelist.getID(), sc);
            case 9:
                return pdGeneralInsurancePrice.loadAll(generalpricelist.getID(), sc);
            case 10:
                return pdGeneralSpecialChargePrice.loadAll(generalpricelist.getID(), sc);
            case 12:
                return pdGeneralSpecSizeChargePrice.loadAll(generalpricelist.getID(), sc);
            case 13:
                // The container and service event tables return a wider list type, which is cast
                // to ArrayList here; this fails at runtime if the result is not an ArrayList.
                return (ArrayList) pdGeneralContainerRentPrice.loadAll(generalpricelist.getID(), sc);
            case 14:
                return (ArrayList) pdGeneralContainerDelPrice.loadAll(generalpricelist.getID(), sc);
            case 15:
                return (ArrayList) pdGeneralContainerRetCredit.loadAll(generalpricelist.getID(), sc);
            case 16:
                return (ArrayList) pdGeneralServiceEventPrice.loadAll(generalpricelist.getID(), sc);
        }
        return null;
    }
}
