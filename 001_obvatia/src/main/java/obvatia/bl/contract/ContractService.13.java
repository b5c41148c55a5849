package obvatia.bl.contract;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.contract.IPDContractStdInventory;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDInternetOrder pdInternetOrder;
    private IPDUniqueItem pdUniqueItem;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDContractCustomer pdContractCustomer;
    private IPDContractProductPLPC pdContractProductPLPC;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDCustomerRentPrice pdCustomerRentPrice;
    private IPDCustomerWashPrice pdCustomerWashPrice;
    private IPDCustomerRentDiscount pdCustomerRentDiscount;
    private IPDCustomerWashDiscount pdCustomerWashDiscount;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDSoilTicketLine pdSoilTicketLine;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDContractEmbTemp pdContractEmbTemp;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDContractStdInventory pdContractStdInventory;
    private IPDWearerFunction pdWearerFunction;

    private void changeFMDeliveryNote(ProductListPerCustomer plpcOld,
                                      ProductListPerCustomer plpcNew,
                                      ABSResourceBundle resPLPC,
                                      ScheduledProcessLogFile processingLog,
                                      ProxyCallbackProgressListener proxyPL,
                                      long sizeStarID,
                                      DistributionPoint dip) throws ServerArchipelException {
        // The PLPCFMCHANGE setting decides whether delivery notes change at all: 0 skips this step
        // entirely, including the progress bar increment, 1 changes only lines not yet processed,
        // and any other value changes lines regardless of processing state.
        int plpcFmChange = systemSettingsAndModulesMgr.getIntSettingValue("PLPCFMCHANGE");
        // Returning here leaves the progress bar one step short, unlike the other change steps,
        // which always advance it.
        if (plpcFmChange == 0) return;
        // When the old entry's size definition is the size-star definition, -1 is passed so the
        // packing-note-line update is not limited to one size; otherwise the old size definition's
        // ID restricts it. For example, with sizeStarID 7 and an old size ID of 7, sizeID becomes
        // -1.
        long sizeID = sizeStarID == plpcOld.getSizeDefinition().getID() ? -1 : plpcOld.getSizeDefinition().getID();
        List<Integer> pnlCounted;
        if (plpcFmChange == 1) {
            pnlCounted = pdPackingNoteLine.changePNLFinishingMethodNotProcessed(dip.getID(), plpcOld.getProduct().getID(), sizeID, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
        } else {
            pnlCounted = pdPackingNoteLine.changePNLFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), sizeID, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
        }
        // A null result from the packing-note-line update is reported as zero updated and zero not
        // updated rather than failing; a non-null list must hold at least two entries, updated
        // count first and not-updated count second.
        int countUpdated = pnlCounted != null ?pnlCounted.get(0):0;
        int countNotUpdated = pnlCounted != null ?pnlCounted.get(1):0;
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_77") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_77") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMSoilTicket(ProductListPerCustomer plpcOld,
                                    ProductListPerCustomer plpcNew,
                                    long minDepID,
                                    long maxDepID,
                                    long minDipID,
                                    long maxDipID,
                                    ABSResourceBundle resPLPC,
                                    ScheduledProcessLogFile processingLog,
                                    ProxyCallbackProgressListener proxyPL,
                                    long sizeStarID) throws ServerArchipelException {
        // soil tickets are only updated when no department or distribution point range is given
        if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1) {
            // Unlike the other steps, the size-star ID is handed to the data layer together with
            // the old size definition ID instead of being resolved here.
            ArrayList r = pdSoilTicketLine.changeFinishingMethod(plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
            // The data layer returns the updated count at index 0 and the not-updated count at
            // index 1; a list with fewer entries throws here.
            int countUpdated = (Integer) r.get(0);
            int countNotUpdated = (Integer) r.get(1);
            showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
            if (countNotUpdated > 0) {
                showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
            }
        }
        // The bar advances even when the soil-ticket update is skipped because a department or
        // distribution point range was given, so the step count stays the same either way.
        proxyPL.incrementBar();
    }

    private void changeFMWorkOrder(ProductListPerCustomer plpcOld,
                                   ProductListPerCustomer plpcNew,
                                   ABSResourceBundle resPLPC,
                                   ScheduledProcessLogFile processingLog,
                                   ProxyCallbackProgressListener proxyPL,
                                   long sizeStarID,
                                   DistributionPoint dip) throws ServerArchipelException {
        ArrayList r = pdWorkOrderLine.changeFinishingMethod(dip.getID(), plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMWearerInvUniqueItem(ProductListPerCustomer plpcOld,
                                             ProductListPerCustomer plpcNew,
                                             long minFunctionID,
                                             long maxFunctionID,
                                             String minFunctionCode,
                                             String maxFunctionCode,
                                             ABSResourceBundle resPLPC,
                                             ScheduledProcessLogFile processingLog,
                                             ProxyCallbackProgressListener proxyPL,
                                             long sizeStarID,
                                             DistributionPoint dip) throws ServerArchipelException {
        // Only this step passes the wearer function range and the new entry's active date, so the
        // unique-item update can be bounded by function and take effect from that date.
        ArrayList r = pdUniqueItem.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID, minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode, plpcNew.getDateActive());
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        // Index 2 holds a separate count of unique items changed, reported alongside the wearer
        // inventory counts; the list must hold at least three entries.
        int countUpdatedUI = (Integer) r.get(2);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        showMessage(proxyPL, processingLog, "\t" + countUpdatedUI + " " + resPLPC.getString("msgChangeFinishingMethod_29") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        proxyPL.incrementBar();
    }

    private void changeFMInternetOrder(ProductListPerCustomer plpcOld,
                                       ProductListPerCustomer plpcNew,
                                       ABSResourceBundle resPLPC,
                                       ScheduledProcessLogFile processingLog,
                                       ProxyCallbackProgressListener proxyPL,
                                       long sizeStarID,
                                       DistributionPoint dip) throws ServerArchipelException {
        ArrayList r = pdInternetOrder.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMDeliveryVar(ProductListPerCustomer plpcOld,
                                     ProductListPerCustomer plpcNew,
                                     ABSResourceBundle resPLPC,
                                     ScheduledProcessLogFile processingLog,
                                     ProxyCallbackProgressListener proxyPL,
                                     long sizeStarID,
                                     DistributionPoint dip) throws ServerArchipelException {
        ArrayList r = pdDeliveryVariations.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMPLPD(ProductListPerCustomer plpcOld,
                              ProductListPerCustomer plpcNew,
                              long reasonCodeID,
                              ABSResourceBundle resPLPC,
                              ScheduledProcessLogFile processingLog,
                              ProxyCallbackProgressListener proxyPL,
                              long sizeStarID,
                              DistributionPoint dip) throws ServerArchipelException {
        // Besides the finishing method IDs, this update receives the new method's code, both
        // price-list-per-customer IDs and the reason code, so distribution point product lists can
        // be relinked to the new entry and the change recorded with its reason.
        ArrayList r = pdProductListPerDistributionPoint.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getCode(), sizeStarID, plpcOld.getID(), plpcNew.getID(), reasonCodeID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        // Reported under the consumption point label instead of a finishing-method message key.
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    /**
     * Copies every price and discount type from the old price-list-per-customer entry to the new
     * one, so the new finishing method keeps the customer's rates. This step does not advance the
     * progress bar.
     */
    private void changeFMCopyCustomerPrices(ProductListPerCustomer plpcOld,
                                            ProductListPerCustomer plpcNew,
                                            ABSResourceBundle resPLPC,
                                            ScheduledProcessLogFile processingLog,
                                            ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        // copy customer rent prices
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentPrice"));
        pdCustomerRentPrice.copyCustomerRentPrice(plpcOld.getID(), plpcNew.getID());
        // copy customer wash prices
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashPrice"));
        pdCustomerWashPrice.copyCustomerWashPrice(plpcOld.getID(), plpcNew.getID());
        // copy customer rent discounts
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentDiscount"));
        pdCustomerRentDiscount.copyCustomerRentDiscount(plpcOld.getID(), plpcNew.getID());
        // copy customer wash discounts
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashDiscount"));
        pdCustomerWashDiscount.copyCustomerWashDiscount(plpcOld.getID(), plpcNew.getID());
    }

    /**
     * Builds the log file for a finishing-method change run. A job record is created only when the
     * plant's log destination is 0 or greater and not 1; in all other cases the job ID stays -1.
     */
    private ScheduledProcessLogFile getChangeFMProcessLog(String dialogCode,
                                                          String LOG_DIRECTORY) throws ServerArchipelException {
        // Log
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        AbsLogProcessJob absLogProcessJob = null;
        long absLogProcessJobID = -1;
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            // If job creation yields null, the log file is still created, with job ID -1.
            absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob.getID() : -1;
        }
        String logMask = ABSFileUtils.getUniqueMaskForLogFile();
        // When no log folder is configured, meaning an empty path, LOG_DIRECTORY is used as given;
        // otherwise it becomes a subfolder of the configured log folder.
        String folder = LOG_DIRECTORY;
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
        }
        ScheduledProcessLogFile processingLog = new ScheduledProcessLogFile("ChangeFinishingMethod", logMask,
            absLogProcessJobID, settingLogDestination, folder);
        return processingLog;
    }

    /**
     * Writes the header of the change log: customer, product and size, then the old and new
     * finishing methods, the department and distribution point range, the wearer function range
     * when showFunction is set, and the reason code.
     */
    private void changeFMShowMessageInitial(ProductListPerCustomer plpcOld,
                                            ProductListPerCustomer plpcNew,
                                            long minDepCode,
                                            long maxDepCode,
                                            long minDipCode,
                                            long maxDipCode,
                                            String minFunctionCode,
                                            String maxFunctionCode,
                                            String reasonCode,
                                            ABSResourceBundle resPLPC,
                                            ScheduledProcessLogFile processingLog,
                                            boolean showFunction,
                                            ProxyCallbackProgressListener proxyPL) {
        // initial information
        DescriptionObject oldFMDescription = plpcOld.getFinishingMethod().getDescription((getSession().getCurrentLanguage()));
        DescriptionObject newFMDescription = plpcNew.getFinishingMethod().getDescription((getSession().getCurrentLanguage()));
        // Labels are padded to 32 characters and codes to 12 so the values line up in columns in
        // the log.
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblCustomer_Text"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(String.valueOf(plpcOld.getCustomer().getNumber()), 12, ' ')
                + " " + plpcOld.getCustomer().getName());
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblProduct_Text2"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(plpcOld.getProduct().getCode(), 12, ' ')
                + " " + plpcOld.getProduct().getDescription(getSession().getCurrentLanguage()));
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(plpcOld.getSizeDefinition().getCode(), 12, ' ')
                + " " + plpcOld.getSizeDefinition().getDescription(getSession().getCurrentLanguage()));
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("msgChangeFinishingMethod_17") + " "
                        + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(plpcOld.getFinishingMethod().getCode(), 12, ' ')
                + (oldFMDescription != null && oldFMDescription.getDescription() != null ? " " + oldFMDescription : ""));
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("msgChangeFinishingMethod_18") + " "
                        + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(plpcNew.getFinishingMethod().getCode(), 12, ' ')
                + (newFMDescription != null && newFMDescription.getDescription() != null ? " " + newFMDescription : ""));
        showMessage(proxyPL, processingLog, "");
        // The range bounds are printed as received, so -1 appears as-is when no bound was given.
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblFromDepartment_Text"), 32, ' ')
                + ": " + minDepCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblToDepartment_Text"), 32, ' ')
                + ": " + maxDepCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblFromDistributionPoint_Text"), 32, ' ')
                + ": " + minDipCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblToDistributionPoint_Text"), 32, ' ')
                + ": " + maxDipCode);
        if (showFunction) {
            showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                    resPLPC.getString("lblFromWearerFunction_Text"), 32, ' ')
                    + ": " + minFunctionCode);
            showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                    resPLPC.getString("lblToWearerFunction_Text"), 32, ' ')
                    + ": " + maxFunctionCode);
        }
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblReasonCode_Text"), 32, ' ')
                + ": " + reasonCode);
        showMessage(proxyPL, processingLog, "");
    }

    /**
     * Removes a customer from a contract. Per-customer price lists for each general price list go
     * first, then product links, standard inventory, emblem templates and wearer functions, and
     * the contract-customer record itself goes last. An empty generalPriceList skips only the
     * price-list removal.
     */
    public void removeContractCustomer(List<GeneralPriceList> generalPriceList,
                                       long contractID,
                                       long customerID,
                                       long contractCustomerID) throws ServerArchipelException {
        for (GeneralPriceList gpl : generalPriceList) {
            pdPriceListPerCustomer.removePriceListPerCustomerForContractCustomer(gpl, customerID);
        }
        pdContractProductPLPC.remove(contractID, customerID);
        pdContractStdInventory.removeContractCustomerStandardInventory(contractID, customerID);
        pdContractEmbTemp.removeContractCustomerEmblemTemplates(contractID, customerID);
        pdWearerFunction.removeContractCustomerWearerFunctions(contractID, customerID);
        pdContractCustomer.remove(contractCustomerID);
    }

    /**
     * Copies one contract wearer function to each listed customer through the shared copy routine,
     * with progress reported to the caller's callback.
     */
    public void copyContractWearerFunctionToCustomers(CallbackObject pl,
                                                      ContractWearerFunction contractWearerFunction,
                                                      List<ContractCustomer> contractCustomers
    ) throws ServerArchipelException {
        copyContractComponentToCustomers(new ProxyCallbackProgressListener(pl),
                contractWearerFunction,
                contractCustomers,
                this::addContractWearerFunctionToCustomer);
    }

    /**
     * Same as the wearer function copy, but for an emblem template.
     */
    public void copyContractEmblemTemplateToCustomers(CallbackObject pl,
                                                      ContractEmbTemp contractEmbTemp,
                                                      List<ContractCustomer> contractCustomers
    ) throws ServerArchipelException {
        copyContractComponentToCustomers(new ProxyCallbackProgressListener(pl),
                contractEmbTemp,
                contractCustomers,
                this::addContractEmblemTemplateToCustomer);
    }
}
