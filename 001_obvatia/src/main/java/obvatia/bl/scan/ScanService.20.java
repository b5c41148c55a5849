package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.bl.plant.BUServiceChargeEvent;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDPackingNoteBox;
import obvatia.dal.delivery.IPDPackingNoteBoxQuantity;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.ors.IPDUniqueORPackRagContents;
import obvatia.dal.ors.IPDUniqueORPackUniqueContents;
import obvatia.dal.plant.IPDBUServiceChargeEvent;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDRepairType;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dto.scan.DTOMissingUniqueItem;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
    private IPDUniqueItem pdUniqueItem;
    private IPDCustomer pdCustomer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDRepairHistory pdRepairHistory;
    private IPDRepairType pdRepairType;
    private IPDReasonCode pdReasonCode;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDResidualValueScheme pdResidualValueScheme;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDUHFReaderStatus pdUhfReaderStatus;
    private IPDUniqueORPackRagContents pdUniqueORPackRagContents;
    private IPDUniqueORPackUniqueContents pdUniqueORPackUniqueContents;
    private IPDBUServiceChargeEvent pdBUServiceChargeEvent;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDPackingNoteBox pdPackingNoteBox;
    private IPDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private MonitorWorkstationDTO createMonitorWorkstationDTO(Workstation w, long plantID, int numberOfMinutesLastScanned, List<ReaderViewWorkstationGraphValueDTO> graphValues) throws ServerArchipelException {
        UHFReaderStatus status = pdUhfReaderStatus.getUHFReaderStatusForWorkstation(w.getID());

        MonitorWorkstationDTO mw = new MonitorWorkstationDTO();
        // The workstation passed in gets the given plant set on it before it is placed in the DTO.
        w.setPlant(new Plant(plantID));
        mw.setWorkstation(w);
        mw.setUhfStatus(status);
        mw.setNumberOfMinutesLastScanned(numberOfMinutesLastScanned);
        mw.setScanGraphValues(graphValues);
        mw.setConcentratorHostName(w.getUhfConcentrator().getHostName());
        mw.setConcentratorHTTPPort(w.getUhfConcentrator().getHttpPortNumber());
        mw.setAccessibleFromCentral(w.getUhfConcentrator().isAccessibleFromCentral());

        return mw;
    }


    /**
     * Each ragged content row is moved to the unique item with the same ID, and the rag row is
     * deleted only after the unique row has been created.
     */
    public void transferUniqueORPackRagContentToUniqueContent(long raggedItemID, long uiID) throws ServerArchipelException {
        ArrayList<UniqueORPackRagContents> uniqueORPackRagContents = pdUniqueORPackRagContents.getAllUniqueORPackRagContentsForRaggedItem(raggedItemID);
        for (UniqueORPackRagContents uprg : uniqueORPackRagContents) {
            UniqueORPackUniqueContents upuc = new UniqueORPackUniqueContents();
            upuc.setID(uprg.getUniqueORPackContents().getID());
            upuc.setUniqueItem(new UniqueItemPool(uiID));
            upuc.setUniqueORPackContents(uprg.getUniqueORPackContents());
            pdUniqueORPackUniqueContents.create(upuc);

            pdUniqueORPackRagContents.deleteORPackRagContentsForRaggedItem(uprg.getUniqueORPackContents().getID(), raggedItemID);
        }
    }

    public void createRepairHistoryForVariableServices(boolean recordAsRag,
                                                        OutOfCirculationHistory outOfCirculationHistory, boolean isCustomerOwned) throws ServerArchipelException {

        BUServiceChargeEvent buServiceChargeEvent = getBUServiceChargeForEventType(recordAsRag, outOfCirculationHistory, isCustomerOwned);

        if (buServiceChargeEvent != null) {
            RepairType repairType = buServiceChargeEvent.getVariableService();
            pdRepairType.loadInfo(repairType);
            RepairHistory repairHistory = pdRepairHistory.getRepairHistoryForOutOfCirculation(outOfCirculationHistory, repairType.getID(), outOfCirculationHistory.getUniqueItem() != null, isCustomerOwned);
            // An existing repair history for the same out-of-circulation record, repair type,
            // unique flag and ownership gets its quantity raised by one instead of getting a
            // second row.
            if (repairHistory != null) {
                repairHistory.setQuantity(repairHistory.getQuantity() + 1);
                pdRepairHistory.store(repairHistory);
            } else {
                repairHistory = new RepairHistory();

                repairHistory.setSupplier(null);
                repairHistory.setCurrency(null);

                repairHistory.setCustomer(outOfCirculationHistory.getCustomer());
                repairHistory.setDistributionPoint(outOfCirculationHistory.getDistributionPoint());
                repairHistory.setWearerEmployment(outOfCirculationHistory.getWearerEmployment());
                repairHistory.setProduct(outOfCirculationHistory.getProduct());
                repairHistory.setRepairType(repairType);
                repairHistory.setUniqueItem(outOfCirculationHistory.getUniqueItem());
                repairHistory.setRepairDate(new Timestamp(System.currentTimeMillis()));
                repairHistory.setYear(outOfCirculationHistory.getOutOfCircYear());
                repairHistory.setWeek(outOfCirculationHistory.getOutOfCircWeek());
                repairHistory.setDay(outOfCirculationHistory.getOutOfCircDay());
                repairHistory.setPool(outOfCirculationHistory.getUniqueItem() != null && outOfCirculationHistory.getUniqueItem().getPoolItem() == 1);
                repairHistory.setStatus(computeRepairHistoryStatus(outOfCirculationHistory.getCustomer().getVariableServices(), outOfCirculationHistory.getReasonCode()));
                // When the repair type has an activity, the business unit that invoices that
                // activity for the customer is used; otherwise the processing business unit is
                // invoiced.
                if (repairType.getActivity() != null) {
                    repairHistory.setInvoicedBusinessUnit(new BusinessUnit(pdCustomerActivities.getInvoiceBUForActivity(outOfCirculationHistory.getCustomer().getID(), repairType.getActivity().getID())));
                } else {
                    repairHistory.setInvoicedBusinessUnit(outOfCirculationHistory.getProcessBusinessUnit());
                }
                repairHistory.setBusinessUnit(outOfCirculationHistory.getProcessBusinessUnit());
                repairHistory.setPrimaryID(outOfCirculationHistory.getPrimaryID());
                // The amount is left at 0 and only the quantity and default minutes are recorded
                // at this point.
                repairHistory.setAmount(0d);
                repairHistory.setQuantity(1);
                repairHistory.setMinutes(repairType.getDefaultTime());
                repairHistory.setCustomerOwned(isCustomerOwned);
                pdRepairHistory.create(repairHistory);
            }
        }
    }

    private BUServiceChargeEvent getBUServiceChargeForEventType(boolean recordAsRag, OutOfCirculationHistory outOfCirculationHistory, boolean isCustomerOwned) throws ServerArchipelException {
        BUServiceChargeEvent buServiceChargeEvent = null;
        int customerVariableServices = pdCustomer.getVariableServicesForCustomer(outOfCirculationHistory.getCustomer().getID());
        // A setting of 0 means the customer is not charged for variable services, so no charge
        // event is looked up.
        if (customerVariableServices != 0) {//Charge for variable services
            long eventType = determineEventTypeForOutOfCirculation(recordAsRag, outOfCirculationHistory, isCustomerOwned);
            buServiceChargeEvent = pdBUServiceChargeEvent.getBUServiceCharge(outOfCirculationHistory.getProcessBusinessUnit().getID(), eventType);
            // with setting 2 the charge only applies when a price is defined for the service
            if (buServiceChargeEvent != null && customerVariableServices == 2) {
                if (!existsPriceDefinedForServiceCharge(outOfCirculationHistory, buServiceChargeEvent.getVariableService())) {
                    buServiceChargeEvent = null;
                }
            }
        }
        return buServiceChargeEvent;
    }

    /**
     * Event types: customer-owned items give 3 for rag and 6 otherwise; when neither the reason
     * code nor the rag reason charges residual value the result is 2 or 5; in every other case it
     * is 1 or 4.
     */
    private long determineEventTypeForOutOfCirculation(boolean recordAsRag, OutOfCirculationHistory outOfCirculationHistory, boolean isCustomerOwned) throws ServerArchipelException {
        long eventType = 0;
        if (isCustomerOwned) {
            eventType = recordAsRag ? 3L :
                    6L;
        } else {
            ReasonCode reasonCode = outOfCirculationHistory.getReasonCode();
            pdReasonCode.loadInfo(reasonCode);
            // A rag reason that is null does not block this branch; only a rag reason that charges
            // residual value moves the item to types 1 or 4.
            if (!reasonCode.isChargeResidualValue() && (outOfCirculationHistory.getRagReason() == null || !outOfCirculationHistory.getRagReason().isChargeResidualValue())) {
                eventType = recordAsRag ? 2L :
                        5L;
            } else {
                eventType = recordAsRag ? 1L :
                        4L;
            }
        }
        return eventType;
    }

    private boolean existsPriceDefinedForServiceCharge(OutOfCirculationHistory outOfCirculationHistory, RepairType repairType) throws ServerArchipelException {
        Date currentDate = new Date(System.currentTimeMillis());
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, outOfCirculationHistory.getCustomer().getID(),
                outOfCirculationHistory.getProduct().getID(), outOfCirculationHistory.getSizeDefinition().getID(),
                outOfCirculationHistory.getDummyFinishingMethodID() > 0 ? outOfCirculationHistory.getDummyFinishingMethodID() : -1);
        // When no entry exists for the exact size, the lookup is repeated with the generic
        // size-star definition.
        if (plpc == null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, outOfCirculationHistory.getCustomer().getID(),
                    outOfCirculationHistory.getProduct().getID(), pdSizeDefinition.getSizeStarID(),
                    outOfCirculationHistory.getDummyFinishingMethodID() > 0 ? outOfCirculationHistory.getDummyFinishingMethodID() : -1);
        }
        IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        List<PriceListPerCustomer> repairPriceLists = pricesPDHelper.getAllActivePriceLists(outOfCirculationHistory.getCustomer(),
                6, currentDate, PriceListPerCustomer.class);
        GenericRepairPrice currentPrice = pricesPDHelper.findRepairPrice(repairPriceLists, repairType, outOfCirculationHistory.getCustomer(), currentDate);
        // Price list type 6 is queried again with the general price list of the repair price, or
        // -1 when no repair price was found; the result is true only if such a list exists for the
        // customer today.
        return pdPriceListPerCustomer.getPriceListPerCustomer(outOfCirculationHistory.getCustomer().getID(),
                6, (currentPrice != null && currentPrice.getGeneralPriceList() != null ?
                        currentPrice.getGeneralPriceList().getID() : -1), new Date(System.currentTimeMillis())) != null;
    }

    public double getResidualValueForUniqueItem(UniqueItem uniqueItem) throws ServerArchipelException {
        double         residualValue    = uniqueItem.getResidualValueAmount();
        double         replacementPrice = uniqueItem.getReplacementPrice();
        Date           currentDate      = new Date(System.currentTimeMillis());
        double         calculatedValue  = uniqueItem.getResidualValue();
        try
        {
            long customerId        = 0;

            if (uniqueItem.getCustomer() != null)
                customerId = uniqueItem.getCustomer().getID();
            else if (uniqueItem.getLastCustomer() != null)
                customerId = uniqueItem.getLastCustomer().getID();
            else if (uniqueItem.getLastWearerEmpLink() != null)
                customerId = uniqueItem.getLastWearerEmpLink().getDistributionPoint().getDepartmentLink().getCustomerLink().getCustomer().getID();

            // No customer could be found through the item, its last customer or its last wearer; a
            // pool item then keeps its own residual amount and any other item is worth 0.
            if (customerId == 0)
            {
                if (uniqueItem.getPoolItem() == 1)
                    return uniqueItem.getResidualValueAmount();

                return 0;
            }
            Product prod       = uniqueItem.getProduct();
            SizeDefinition size       = uniqueItem.getSizeDefinition();
            FinishingMethod finMethod = uniqueItem.getFinishingMethod();

            ProductListPerCustomer plpc = getProductListPerCustomerForResidualValueScheme(customerId, prod.getID(), size.getID(), finMethod == null ? -1 : finMethod.getID(), ABSDateUtils.fromDateToLong(currentDate));

            // Without a product list entry there is no residual value scheme, so the item is
            // valued at 0.
            if (plpc == null)
            {
                return 0;
            }

            ResidualValueScheme rvs = plpc.getResidualValueScheme();
            pdResidualValueScheme.load(rvs);

            GenericPrice genPrice = contractService.findPrice(3, plpc, currentDate);
            replacementPrice = (genPrice!= null ? genPrice.getPrice(): 0.0);
            // A missing or zero contract price falls back to the price from the customer's product
            // list, so a replacement price of 0 is never kept if another source has one.
            if (replacementPrice == 0)
                replacementPrice = pdProductListPerCustomer.determinePriceForResValueWearerReport(customerId, prod, size, plpc.getFinishingMethod(), ABSDateUtils.fromDateToLong(currentDate), true);
            // A residual value already stored on the item is kept; age-based calculation only runs
            // when it is exactly 0.0, and then both the percentage and the amount are recomputed.
            if (calculatedValue == 0.0)
            {
                int age = returnToStockService.getItemAgeAtDate(rvs, uniqueItem, currentDate);
                calculatedValue = getResidualValueForAge(age, rvs);
                // Worked example: a replacement price of 40.0 and a calculated value of 25 give
                // 40.0 * 25 / 100 = 10.0.
                residualValue = (replacementPrice * calculatedValue) / 100.0;
            }

            // With the residual value history module the stored value is ignored and the value is
            // always recalculated from the scheme, overriding the result above.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY))
            {
                // calculation basis 3 yields the value itself, the others a percentage
                if (rvs.getCalculationBasis() == 3)
                {
                    residualValue = (double) ((getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, uniqueItem, replacementPrice, null, true).get(0)));
                }
                else
                {
                    int age = returnToStockService.getItemAgeAtDate(rvs, uniqueItem, currentDate);
                    residualValue = getResidualValueForAge(age, rvs);
                }
                // For basis 3 the value from calculateResidualValueActualWeeksInUse is already an
                // amount and is returned as is; every other basis yields a percentage that is
                // applied to the replacement price here.
                if (rvs.getCalculationBasis() != 3)
                {
                    residualValue = (replacementPrice * residualValue) / 100.0;
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandler.handle(e);
        }

        return residualValue;
    }

    private double getResidualValueForAge(int age, ResidualValueScheme rvs)
    {
        // An age of 0 or less counts as new and keeps the full 100 percent; a positive age with no
        // matching scheme definition drops to 0 percent.
        double resValue = 100.0;

        if (age > 0)
        {
            resValue = 0.0;
            ResValSchemeDefinition def = rvs.getProperDefinition(age);
            if (def != null)
            {
                resValue = def.getCalculatedValue(age);
            }
        }

        return resValue;
    }

    public List<DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters, CallbackObject progressBar) throws ServerArchipelException {
        ArrayList<UniqueItem> list = null;
        ArrayList<DTOMissingUniqueItem> missingItemsDTO = new ArrayList<>();
        ProxyCallbackProgressListener proxyPL = null;
        if (progressBar != null)
            proxyPL = new ProxyCallbackProgressListener(progressBar);
        try {
            if (proxyPL != null)
                proxyPL.startProcess();
            list = pdUniqueItem.getUniqueItemsForReportMissingItems(parameters);
            // The bar size is set only when there is at least one item to process.
            if (proxyPL != null) {
                int unitsBar = list.size();
                if (unitsBar > 0)
                    proxyPL.setNoOfUnitsBar(unitsBar);
            }

            for (UniqueItem ui : list) {
                double residualValue = getResidualValueForUniqueItem(ui);
                DTOMissingUniqueItem missingItemDTO = new DTOMissingUniqueItem();
                missingItemDTO.setID(ui.getID());
                missingItemDTO.setResidualValue(residualValue);
                missingItemsDTO.add(missingItemDTO);
                if (proxyPL != null)
                    proxyPL.incrementBar();
            }

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        } finally {
            // The progress process is always ended, even when loading or valuation fails, so a
            // caller is not left with an open progress bar.
            if (proxyPL != null)
                proxyPL.endProcess(getSession());
        }
        return missingItemsDTO;
    }

    public boolean hasAdvancedPurchasing() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
    }
    public void saveNewQuantitiesForBoxLabels(List<PackingNoteBoxQuantity> list) throws ServerArchipelException {
        int boxLabelUsage = systemSettingsAndModulesMgr.getIntSettingValue("BOXLABELSUSAGE");
        PackingNoteBoxQuantity previousQty = null;
        long updateQty = 0;

        for (int i = 0; i < list.size(); i++) {
            PackingNoteBoxQuantity boxQty = list.get(i);

            // A negative ID marks a box that is not yet saved; an existing box with the same
            // number on the packing note is reused instead of creating a duplicate.
            if (boxQty.getPackingNoteBox().getID() < 0) {
                long box_id = pdPackingNoteBox.existsBoxLabelWithNumber(boxQty.getPackingNoteBox().getPackingNote().getID(), boxQty.getPackingNoteBox().getBoxNumber());
                if (box_id == -1)
                    boxQty.getPackingNoteBox().setID(pdPackingNoteBox.create(boxQty.getPackingNoteBox()));
                else
                    boxQty.getPackingNoteBox().setID(box_id);
            }
            // New quantity rows add their full delivered quantity; existing rows add only the
            // difference to their stored value. For example, a change from 5 to 8 adds 3, and a
            // change from 8 to 5 adds -3.
            if (boxQty.getID() < 0) {
                boxQty.setID(pdPackingNoteBoxQuantity.create(boxQty));
                updateQty = boxQty.getDeliveredQuantity();
            } else {
                previousQty = new PackingNoteBoxQuantity(boxQty.getID());
                pdPackingNoteBoxQuantity.loadInfo(previousQty);
                updateQty = boxQty.getDeliveredQuantity() - previousQty.getDeliveredQuantity();
                previousQty.setDeliveredQuantity(boxQty.getDeliveredQuantity());
                pdPackingNoteBoxQuantity.store(previousQty);
            }

            // Only with box label usage 0 is the packing note line's delivered amount adjusted by
            // the change; the amount is narrowed to int before adding.
            if (boxLabelUsage == 0) {
                long previousDelivered = HelperService.getIDByCode("PACKINGNOTELINE", "PACKINGNOTELINE_ID", "DELIVEREDAMOUNT", Long.valueOf(boxQty.getPackingNoteLine().getID()));
                pdPackingNoteLine.updateDeliveredQty(true, (int) updateQty + (int) previousDelivered, boxQty.getPackingNoteLine().getID(), false);
            }

        }
    }
}
