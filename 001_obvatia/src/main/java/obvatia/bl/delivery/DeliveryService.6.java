package obvatia.bl.delivery;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.StringAsNumber;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Business logic component
 */
@Service
public class DeliveryService extends GenericService {
    private IPDStatus pdStatus;
    private IPDPackingNote pdPackingNote;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDPlant pdPlant;
    private IPDCustomer pdCustomer;
    private IPDRoute pdRoute;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDRouteControl pdRouteControl;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDCustomerActivities pdCustomerActivities;

    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void createPackingNoteLinePerDeliveryScheme(PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
        ProductListPerCustomer plpc = 
            pdProductListPerCustomer.getProductListPerCustomerForIssue(new Date(System.currentTimeMillis()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        createPackingNoteLinePerDeliveryScheme(plpc, pnl, pn);
    }

    /**
     * Schemes are only looked up for straight even exchange items. Otherwise a null list is passed
     * on, and nothing is added.
     */
    public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
        ArrayList deliveryschemes = null;
        if (plpc == null) return;
        if (plpc.isStraightEvenExchange()){
            deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(plpc.getID());
        }
        createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes, pnl, pn); 
    }

    /**
     * Records a delivery scheme only for straight even exchange items that have at least one
     * scheme. The first scheme active on the delivery date is used. If none is active, the first
     * in the list is taken, so a line always gets a scheme when the list is not empty.
     */
    public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc, ArrayList deliveryschemes, PackingNoteLine pnl, PackingNote pn) {
        
        if (plpc == null) return;
        if (plpc.isStraightEvenExchange() && deliveryschemes != null && !deliveryschemes.isEmpty()) {
            Iterator it = deliveryschemes.iterator();
            DeliveryScheme foundDS = null;
            StandardDeliveryLine foundSDL = null;
            while (it.hasNext() && foundDS == null) {
                StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
                DeliveryScheme ds = sdl.getDeliveryScheme();
                if (DeliverySchemeProcedures.isDeliverySchemeActive(ds, pn.getDeliveryDate())){
                    foundDS = ds;
                    foundSDL = sdl;
                }
            }
            if (foundDS == null) {
                foundSDL = (StandardDeliveryLine)deliveryschemes.get(0);
                foundDS = foundSDL.getDeliveryScheme();
            }
            
            PackingNoteLinePerDelScheme pnlds = new PackingNoteLinePerDelScheme();
            pnlds.setPackingNoteLine(pnl);
            pnlds.setDeliveryScheme(foundDS);
            // 'I' flags the record for insertion. The start date is taken from the chosen standard
            // delivery line.
            pnlds.setDbFlag('I');
            pnlds.setStartDate(foundSDL.getDateActive());
            pnlds.setDeliveredQty(pnl.getDeliveredAmount());
            pnl.addPackingNoteLinePerDeliveryScheme(pnlds);
            
        }
    }

    
    /**
     * Clears the delivery variation link on every rental quantity adjustment tied to dvID. Failing
     * to read the list is handled and leaves nothing to update.
     */
    public void updateRQA(long dvID) throws ServerArchipelException
    {
        ArrayList allRQAForDV = null;
        RentalQuantityAdjustment rqa = null;
        try {
            allRQAForDV = pdRentalQuantityAdjustment.getRQAForDelVar(dvID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            allRQAForDV = null;
        }
        if (allRQAForDV != null) for (int i = 0; i < allRQAForDV.size(); i++) {
            try {
                rqa = (RentalQuantityAdjustment)allRQAForDV.get(i);
                if (rqa != null) {
                    pdRentalQuantityAdjustment.load(rqa);
                    rqa.setDeliveryVariation(null);
                    pdRentalQuantityAdjustment.store(rqa);
                }
            }
            catch (Exception ex) {
                // If clearing the link would clash with an existing row, through a unique or
                // primary key violation, a dedicated update that also adjusts the rental quantity
                // is used instead. Any other error goes to the general handler, and the loop moves
                // on to the next item.
                if (ex instanceof UniqueConstrainedException
                    || (ex instanceof SQLException
                        && (
                            ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX
                         || ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED
                                   )
                      )
                   ) {
                    pdRentalQuantityAdjustment.updateRentalQtyAndSetNullDelVar(rqa);
                }
                else {
                    ExceptionHandlerServer.handle(ex);
                }
            }
        }
    }

    
    /**
     * Returns whether the note falls inside the selection ranges and its customer is processed by
     * businessunit_id. " " as a minimum and "ZZZZZZ" or "ZZZZZZZZZZZZ" as a maximum mean that
     * bound is open. Codes are compared as numbers where possible.
     */
    public boolean checkPackingNote(PackingNote pn, int selectionOn, String minDepotCode, String maxDepotCode, long minDepartmentCode, long maxDepartmentCode, String minPackDepCode, String maxPackDepCode, long businessunit_id ) 
        throws ServerArchipelException {
        if (!(" ".equals(minPackDepCode)) && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), minPackDepCode) < 0) {
            return false;
        }
        if (!("ZZZZZZ".equals(maxPackDepCode)) && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), maxPackDepCode) > 0) {
            return false;
        }
        
        // selectionOn 2 filters on the route's depot code, and 3 filters on department number. Any
        // other value skips both.
        if (selectionOn == 2) {
            // A note with no route or depot is only excluded when a depot bound is actually set.
            if (!(" ".equals(minDepotCode))) {
                if (pn.getRoute() == null) {
                    return false;
                }
                if (pn.getRoute().getDepot() == null) {
                    return false;
                }
            }
            if (!(" ".equals(minDepotCode)) && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), minDepotCode) < 0) {
                return false;
            }
            if (!("ZZZZZZZZZZZZ".equals(maxDepotCode))) {
                if (pn.getRoute() == null) {
                    return false;    
                }
                if (pn.getRoute().getDepot() == null) {
                    return false;
                }
            }
            if (!("ZZZZZZZZZZZZ".equals(maxDepotCode)) && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), maxDepotCode) > 0) {
                return false;
            }
        }
        if (selectionOn == 3) {
            // 0 and 999999 mean the department bound is open.
            if (minDepartmentCode != 0) {
                if (pn.getDepartment().getNumber() < minDepartmentCode) {
                    return false;
                }  
            }
            if (maxDepartmentCode != 999999) {
                if (pn.getDepartment().getNumber() > maxDepartmentCode) {
                    return false;
                }                  
            }
        }
        try {
            if (pdCustomer.isCustomerProcessedByBusinessUnit(pn.getCustomer().getID(), businessunit_id)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Links the note to the route control for its route and delivery date and fills its stop. The
     * stop number is reset to 0 only when the note has no route.
     */
    public void updateStopAndRouteControl(PackingNote pn) throws ServerArchipelException {
        if (pn.getRoute() != null) {
            RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
            if (rc != null) {
                determineAndFillStop(null, pn, rc, true);
            } else {
                pn.setStop(null);
                pn.setRouteControl(null);
            }
        } else {
            pn.setStop(null);
            pn.setStopNumber(0);
            pn.setRouteControl(null);
        }
    }

    
    /**
     * Returns -1 when the setting cannot be read, which turns billing method calculation off.
     */
    private int getSS_ShowDelVarBillingMethod() {
        int showDelVarBillingMethod = -1;
        try {
            showDelVarBillingMethod = systemSettingsAndModulesMgr.getIntSettingValue("SHOWDELVARBILLINGMETHOD");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        
        return showDelVarBillingMethod;
    }
    
    
    /**
     * Returns -1 unless SHOWDELVARBILLINGMETHOD is 1. A billing method of 0 on the customer
     * product list counts as unset and triggers the second lookup. Any failure there leaves -1.
     */
    public int calculateBillingMethodForDelVar(long customerID, Product product, SizeDefinition size, FinishingMethod fm, long deliveryDate) {
        int billingMethod = -1;
        int ss = getSS_ShowDelVarBillingMethod();
        ProductListPerCustomer plpc;
        Date date;
        if (ss == 1) { 
            try {
                // Size code "*" is passed as -1 for this lookup. The fallback lookup passes the
                // size ID as it is.
                plpc = pdProductListPerCustomer.getProductListPerCustomer(ABSDateUtils.fromLongToDate(deliveryDate), customerID, product.getID(), "*".equals(size.getCode()) ? -1 : size.getID(), fm.getID(), -1, false, true);
            } catch (Exception e) {
                plpc = null;
            }
            try {
                if (plpc != null && plpc.getBillingMethod() != 0) {
                    billingMethod = plpc.getBillingMethod();
                }
                else {
                    date = ABSDateUtils.fromLongToDate(deliveryDate);
                    billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(customerID,product.getID(),size.getID(),fm.getID(), date);
                }
            }
            catch (Exception e) {
                ExceptionHandler.handle(e, "");
            }
            
        }
         
        return billingMethod;
    }
    
    
    /**
     * Routes are taken from the plant of the business unit that processes this customer's product.
     */
    public ArrayList getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
        Date activeDate = ABSDateUtils.fromLongToDate(date);
        long processingBU = pdCustomerActivities.getProcessBUForPWBProduct(customerID);
        return pdRoute.getAllActiveRoutesForTS(pdPlant.getPlantForBusinessUnit(processingBU), dayID, customerID, activeDate);
    }
    
    
    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
        Date activeDate = ABSDateUtils.fromLongToDate(date);
        return pdRoute.getAllActiveRoutesForTS(plantID, dayID, customerID, activeDate);
    }
    
    
    /**
     * lfutureDate = -999 means there is no future date. addNrDays = -1 means the
     * DEFAULTREQUESTEDDELDAYS setting is used as the offset from today.
     */
    public Date getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, int addNrDays ) throws ServerArchipelException {
        
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date today = ABSDateUtils.getTruncSysdate();
        int defaultDelDays = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
        Date initialStartDate = ABSDateUtils.getDatePlusDays(today, addNrDays == -1 ? defaultDelDays: addNrDays);
        Date neededDate = null;
        if (lfutureDate != -999) {
            Date futureDate = ABSDateUtils.fromLongToDate(lfutureDate);
            Date startDate = ABSDateUtils.fromLongToDate(lfutureDate); 
            Date nextDeliveryDate = null;
            
            // step back one day at a time until the next delivery date falls before the future date
            do {
                nextDeliveryDate = contractService.getNextDeliveryDate(deliverySchemesProcedures, wearerID, startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays); 
                
                neededDate = nextDeliveryDate;    
                if (ABSDateUtils.compareSQLDates(nextDeliveryDate, futureDate) < 0) break;
                startDate = ABSDateUtils.getDatePlusDays(startDate, -1);
            } while (ABSDateUtils.compareSQLDates(startDate, initialStartDate) >= 0);
            
            
        }
        // This is reached without a future date, or if the loop ended with no date found. It then
        // asks for the next delivery from today plus the offset.
        if (neededDate == null) {
            neededDate = contractService.getNextDeliveryDate(deliverySchemesProcedures, wearerID, initialStartDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
        }
        
        return neededDate;
    }
    

    /**
     * Updates the customer note's status first, then processes each linked note that is not in
     * status PN 40. Delivered quantities on the customer note are updated last, after the linked
     * notes are processed.
     */
    public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        pdPackingNote.updateStatusCustomerPackingNote(pn.getID());
        ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(pn.getID());
        Status statusCancelled = deliveryService.getStatus("PN", "40");
        for (PackingNote linkedNote : allLinkedNotes ) {
            if (linkedNote.getStatus().getID() != statusCancelled.getID() ) {
                pdPackingNoteLine.updateDeliveredQtyOnLinkedPNline(linkedNote.getID());
                deliveryService.processDeliveryNote(null, linkedNote, plant, correctionTicket, onSiteInventory);
            }
        }
        pdPackingNote.updateDeliveredQtyCustomerPackingNote(pn.getID());
    }

    
    /**
     * Builds one bulk packing note that aggregates the lines of the given notes. The list must
     * hold at least one note, because distribution point, delivery point and transport article are
     * copied from its first element. Production, delivery and original date are all set to the
     * current time.
     */
    public PackingNote createBulkPackingNoteForMultiReadOutscanShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
        PackingNote pn = new PackingNote();
        Status status = new Status(appServerCache.getStatusID("PN", "10", getSession().getLocale()));
        pdStatus.loadInfo(status);
        pn.setNoteNumber(pdPackingNote.getNoteNumber(getSession()
            .getCurrentBusinessUnit().getCode()));
        pn.setProductionDate(new Date(System.currentTimeMillis()));
        pn.setDeliveryDate(new Date(System.currentTimeMillis())); 
        pn.setStatus(status);
        pn.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession()); 
        pn.setProcessBU(getSession().getCurrentBusinessUnit());
        pn.setDistributionPoint(packingNotes.get(0).getDistributionPoint());
        pn.setDeliveryPoint(packingNotes.get(0).getDeliveryPoint());
        pn.setTransportArticle(packingNotes.get(0).getTransportArticle());
        pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
        pn.setOriginalDate(new Date(System.currentTimeMillis()));
        pn.setOrigin(14);
        // The generated ID has to be on the bulk note before the lines are added, because each
        // aggregated line and each linked note points to it.
        long bulkPackingNoteID = pdPackingNote.create(pn);
        pn.setID(bulkPackingNoteID);
        addLineToBulkPackingNote(pn, packingNotes);
        return pn;
    }

    public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote) throws ServerArchipelException {
        processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, true);
    }

    
    /**
     * Processes every note linked to the bulk note, then sets the bulk note to status PN 40 and
     * stores it. Container copying only happens at the end and when requested. Any error is passed
     * to the exception handler, which may skip the remaining steps.
     */
    public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkPackingNote.getID()), 9);
            ArrayList<PackingNote> packingNotes = pdPackingNote.getCollection(sc);
            if(packingNotes != null) {
                for (PackingNote pn : packingNotes) {
                    // Only for this company code, delivered quantities are set to the ordered
                    // quantities before processing.
                    if (CustomerCode.ELI.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
                        pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(pn);
                    }
                    deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
                }
            }
            pdPackingNote.loadInfo(bulkPackingNote);
            bulkPackingNote.setStatus(new Status(
                appServerCache.getStatusID("PN", "40", getSession().getLocale())));
            pdPackingNote.store(bulkPackingNote);
            if (copyContainer) {
                copyContainerFromBulkPackingNoteToCPNs(bulkPackingNote.getID());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    
    /**
     * Old links and lines are removed before the current notes are linked again, so removed notes
     * drop off the bulk note and quantities are not counted twice.
     */
    public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
        pdPackingNote.updateLinkForAllPackingNotesFromBulkToNull(bulkPackingNote.getID());
        pdPackingNoteLine.deleteLinesOnBulkPackingNote(bulkPackingNote);
        addLineToBulkPackingNote(bulkPackingNote, packingNotes);
    }
    
    
    /**
     * Links every given note to the bulk note and merges their lines per product, size and
     * finishing method. Each merged line is then created on the bulk note.
     */
    private void addLineToBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
        Map<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLinesMap = new HashMap<>();
        
        for (PackingNote pn : packingNotes) {
            pdPackingNote.updatePackingNoteWithBulkPackingNote(pn, bulkPackingNote.getID());
            // The lines are reloaded from storage, so the merge uses stored quantities and not
            // whatever the caller holds in memory.
            pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
            
            pn.getAllPackingNoteLines().forEach(pnl -> addToMapOrUpdateQuantities(packingNoteLinesMap, pnl));
            
        }
 
        // Each map value is the first loaded line for its key, with the later lines' quantities
        // already added to it. That same object is turned into a new bulk line, so the source
        // note's line object is changed in memory.
        for (Map.Entry<ProductSizeFinishingMethodDTO, PackingNoteLine> packingNoteLine : packingNoteLinesMap.entrySet()) {
            PackingNoteLine pnl = packingNoteLine.getValue();
            // An ID of -1 together with the bulk note as parent makes create insert a new row
            // rather than touch the source line.
            pnl.setID(-1L);
            pnl.setPackingNote(bulkPackingNote);
            // Per-line details that do not add up across notes are cleared or zeroed, and origin
            // is set to 1.
            pnl.setDeliveredCogQty(0);
            pnl.setLocation(null);
            pnl.setRemarkForPackingInstructions(null);
            pnl.setAutoReplacementQty(0);
            pnl.setReplacementQty(0);
            pnl.setReplacementLossQty(0);
            pnl.setUpdateRentQty(0);
            pnl.setOrigin(1);
            pdPackingNoteLine.create(pnl, false);
        }
    }
    
    /**
     * The first line seen for a key becomes the accumulator, and later lines with the same key
     * only add their quantities into it.
     */
    private void addToMapOrUpdateQuantities(Map<ProductSizeFinishingMethodDTO,PackingNoteLine> packingNoteLinesMap, PackingNoteLine pnl) {
        ProductSizeFinishingMethodDTO key = new ProductSizeFinishingMethodDTO(pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        if (packingNoteLinesMap.containsKey(key)) {
            updateQuantitiesOnBulkPackingNoteLine(pnl, packingNoteLinesMap.get(key));
        } else {
            packingNoteLinesMap.put(key, pnl);
        }
    }

    /**
     * Adds the quantity fields of newPnLine onto pnLine. Example: to-be-delivered amounts 5 and 3
     * give 8 on pnLine. Only these six fields are summed; the others keep the first line's values.
     */
    private void updateQuantitiesOnBulkPackingNoteLine(PackingNoteLine newPnLine, PackingNoteLine pnLine) {
        pnLine.setToBeDeliveredAmount(pnLine.getToBeDeliveredAmount() + newPnLine.getToBeDeliveredAmount());
        pnLine.setStandardAmount(pnLine.getStandardAmount() + newPnLine.getStandardAmount());
        pnLine.setVariationAmount(pnLine.getVariationAmount() + newPnLine.getVariationAmount());
        pnLine.setDeliveredAmount(pnLine.getDeliveredAmount() + newPnLine.getDeliveredAmount());
        pnLine.setActualDelivery(pnLine.getActualDelivery() + newPnLine.getActualDelivery());
        pnLine.setScannedQty(pnLine.getScannedQty() + newPnLine.getScannedQty());
    }

}
