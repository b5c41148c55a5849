package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerGainLoss;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Handles recording lost business and marking contracts, product lists and related records as inactive.
 */
@Service
public class ContractService extends GenericService {

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDCustomer pdCustomer;

    private IPDStandardDeliveryLine pdStandardDeliveryLine;

    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

    private IPDProductGroupPerCustomer pdProductGroupPerCustomer;

    private IPDContractsPerCustomer pdContractsPerCustomer;

    private IPDWearer pdWearer;

    private IPDUniqueItem pdUniqueItem;

    private IPDWearerInventory pdWearerInventory;

    private IPDStop pdStop;

    private IPDUniqueItemFlag pdUniqueItemFlag;

    private IPDContractCustomer pdContractCustomer;

    private IPDContractCustomerGainLoss pdContractCustomerGainLoss;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private IPDNonUniqueItem pdNonUniqueItem;

    /**
     * Records lost business for a customer: inactivates product lists, product groups, wearers,
     * delivery lines and, when the complete customer is lost, the customer and its related records.
     */
    public void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness)
            throws ServerArchipelException {

        // The flag start date is left null when the stored value equals the maximum date, which is
        // treated as "no flag date"; the unique-item and non-unique-item flags are then skipped
        // for a completely lost customer.
        Date inactiveDate = ABSDateUtils.fromLongToDate(lostBusiness.getLineActiveDate());
        Date flagStartDate = lostBusiness.getLflagStartDate() == ABSDateUtils.fromDateToLong(ABSDateUtils.getABSMaxDate()) ? null : ABSDateUtils.fromLongToDate(lostBusiness.getLflagStartDate());
        try {
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();

            // An activity ID of -1 is passed when the lost business has no activity.
            setProductListPerCustomerInactive(proxyPL, customer.getID(),
                    lostBusiness.getActivity() != null ? lostBusiness.getActivity().getID() : -1L,
                    inactiveDate, lostBusiness.getLostReason(), lostBusiness.getCompetitor());

            // Product groups are only inactivated when the inactive date differs from the maximum
            // date.
            if (ABSDateUtils.compareSQLDates(inactiveDate, ABSDateUtils.getABSMaxDate()) != 0) {
                pdProductGroupPerCustomer.setProductGroupPerCustomerInactive(proxyPL, customer, lostBusiness.getActivity());
            }
            // Wearers are only made inactive when both options are set; their inventories are
            // closed for all wearers, and the returned inventory IDs drive the optional work order
            // cancellation.
            if (lostBusiness.isMarkAllWearersAsInactive() && lostBusiness.isAllowInactivateWearers()) {
                pdWearer.setWearerInactive(customer, inactiveDate);
                List<Long> inactiveWearerInventories = pdWearerInventory.updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(customer.getID());

                if (lostBusiness.isCancelWorkOrders()) {
                    //cancel work orders of garments that have been made inactive.
                    for (Long inactiveWearerInventoryID : inactiveWearerInventories) {
                        garmentService.cancelOpenWorkOrders(inactiveWearerInventoryID);
                    }
                }
            }
            // Delivery lines are end-dated first, then lines lying after the inactive date are
            // deleted, both limited to the activity when one is given.
            pdStandardDeliveryLine.updateStandardDeliveryLineEndDate(customer.getID(), inactiveDate, lostBusiness.getActivity());
            pdStandardDeliveryLine.deleteFutureSDLofCustomer(customer.getID(), inactiveDate, lostBusiness.getActivity());

            if (lostBusiness.isLostCompleteCustomer()) {
                pdCustomer.setCustomerInactive(customer, inactiveDate);

                if (flagStartDate != null) {
                    pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customer.getID(), flagStartDate);
                    pdNonUniqueItem.updateNonUniqueItemFlagForCustomerID(customer.getID(), flagStartDate);
                }
                pdWeighingCategoryPerCustomer.setWeighingCategoryPerCustomerInactive(proxyPL, customer, inactiveDate);

                // A contract usage of zero takes the per-customer contract path, which can be
                // skipped with the "don't update inactive date" option; any other value goes
                // through the contract-customer records and writes an "_Ok" log of the contracts
                // made inactive.
                if (customer.getContractUsage() == 0) {
                    if (!lostBusiness.isDontUpdInactiveDate()) {
                        pdContractsPerCustomer.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate, lostBusiness.getLostReason(), lostBusiness.getCompetitor());
                    }
                } else {
                    ArrayList<Contract> updateContractsPerCustomerInactiveList
                            = setContractsPerCustomerInactive(proxyPL, customer, inactiveDate, lostBusiness.getLostReason(), lostBusiness.getCompetitor());
                    // The log file is only created when at least one contract was made inactive.
                    if (!ABSCollectionsUtils.isEmpty(updateContractsPerCustomerInactiveList)) {
                        Iterator updateContractIter = updateContractsPerCustomerInactiveList.iterator();

                        ScheduledProcessLogFile logOk = null;
                        // The column widths below (30, 15, 15) match the widths used for each
                        // contract line, keeping the header aligned with the rows.
                        logOk = new ScheduledProcessLogFile("RecordLostBusiness",
                                ABSStringUtils.getTimestampToString(new Timestamp(System.currentTimeMillis())), "_Ok", 3);
                        logOk.addMessageLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgContract"), 30, ' ')
                                + ABSStringUtils.rightPad(getResourceBundle().getString("msgSignDate"), 15, ' ')
                                + ABSStringUtils.rightPad(getResourceBundle().getString("msgStartDate"), 15, ' '));
                        logOk.addMessageLine(ABSStringUtils.rightPad("-", 70, '-'));

                        // Sign and start dates are written as e.g. 05-Mar-2021.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

                        while (updateContractIter.hasNext()) {
                            Contract contract = (Contract) updateContractIter.next();
                            logOk.addMessageLine(ABSStringUtils.rightPad(contract.getCode() + " " + contract.getDescription(), 30, ' ')
                                    + ABSStringUtils.rightPad(dateFormat.format(contract.getSignDate()), 15, ' ')
                                    + ABSStringUtils.rightPad(dateFormat.format(contract.getStartDate()), 15, ' '));
                            ABSStringUtils.rightPad(getResourceBundle().getString("msgStartDate"), 12, ' ');
                        }
                        if (logOk != null) {
                            logOk.end();
                        }
                    }
                }
                // With mat storage and the auto flag set, put a flag on the customer's mats
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.MATSTORAGE)
                        && appServerCache.getAutoFlag(13) != null) {
                    pdUniqueItem.putFlagForQuitMat(customer.getID(), inactiveDate);
                }

                // Stops are made inactive last, and only when the complete customer is lost.
                pdStop.setStopsInactive(proxyPL, customer, inactiveDate);
            }
            proxyPL.endProcess(getSession());
        } catch (ServerArchipelException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    private ArrayList<Contract> setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL,
            Customer customer, Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws ServerArchipelException {
        ArrayList<Contract> updateContractsPerCustomerInactiveList = pdContractCustomer.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate);

        for (Contract contract : updateContractsPerCustomerInactiveList) {
            updateGainLossOnCustContract(contract.getCustomerContractCache().getID(), lostReason, competitor);
        }

        // When no contract was newly made inactive, the gain/loss reason and competitor still go
        // on the customer's last inactive contract(s), so the loss is recorded somewhere.
        if (ABSCollectionsUtils.isEmpty(updateContractsPerCustomerInactiveList)) {
            //If the last contract is already inactive, update gain/loss on this contract
            List<Long> lastInactiveContractCustomerList = pdContractCustomer.getLastInactiveContractCustomer(customer.getID());
            for (long lastInactiveContractCustomer : lastInactiveContractCustomerList) {
                updateGainLossOnCustContract(lastInactiveContractCustomer, lostReason, competitor);
            }
        }
        return updateContractsPerCustomerInactiveList;
    }

    /**
     * A failure here is only logged, so one contract's gain/loss record cannot abort the whole
     * lost-business run.
     */
    private void updateGainLossOnCustContract(long contractCustomerID, GainLostReason lostReason, Competitor lostCompetitor) {
        try {
            ContractCustomerGainLoss ccGainLoss = new ContractCustomerGainLoss(contractCustomerID);
            ccGainLoss.setLostCompetitor(lostCompetitor);
            ccGainLoss.setLostReason(lostReason);
            pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(ccGainLoss);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "An exception has occurred while updating GainLoss info for contractcustomer with id " + contractCustomerID);
        }
    }

    /**
     * With the merchandise buyout module, each affected product list gets its buyout processing
     * first, with the new inactive date set and the previous inactive date passed along; the
     * inactive update then follows for all matching product lists.
     */
    private void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL, long customerID, long activityID,
            Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws SQLException, ServerArchipelException {
        if (hasModuleMerchandiseBuyoutCharge()) {
            //BEGIN MBYO
            List<ProductListPerCustomer> plpcsWithMBYO = pdProductListPerCustomer.getPLPCsForInactivateCustomerWithMBYO(customerID, activityID, inactiveDate);
            if (!ABSSystemUtils.isEmpty(plpcsWithMBYO)) {
                MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                for (ProductListPerCustomer plpc : plpcsWithMBYO) {
                    // Keep the old inactive date before overwriting it, because the buyout
                    // processing receives both the new date on the product list and this previous
                    // value.
                    Date oldDateInactive = plpc.getDateInactive();

                    plpc.setDateInactive(inactiveDate);

                    mbyoProcessing.processingForPLPC(plpc, oldDateInactive);
                }
            }
            //END MBYO
        }
        pdProductListPerCustomer.setProductListPerCustomerInactive(proxyPL, customerID, activityID, inactiveDate, lostReason, competitor);
    }
}
