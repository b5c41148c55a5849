package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.CustomerSalesPriceTableRowHelper;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDCustomerSalesPrice;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
@Service
public class ContractMgr extends GenericManager implements IContractMgr {

    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDeliveryScheme pdDeliveryScheme;
    private IPDResidualValueScheme pdResidualValueScheme;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDWearer pdWearer;
    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    private IPDGeneralPriceList pdGeneralPriceList;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDCustomerSalesPrice pdCustomerSalesPrice;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDWorkOrder pdWorkOrder;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDContractCustomer pdCustomerContracts;
    private IPDContractPriceList pdContractPriceList;
    private IPDEmailSetting pdEmailSetting;
    private IPDCustomerCostReportPrice pdCustomerReportPrice;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Called when 1 or more TemporaryDeliveryStop needs to be added. There are 3 possible scenarios: 1. no
     * overlapping temporary delivery stops exist yet 2. there exist one (or more) overlapping TemporaryDeliveryStop,
     * and these are to be replaced 3. there exist one (or more) overlapping TemporaryDeliveryStop, these are NOT
     * replaced, but their start and end dates are changed to the given period
     *
     * @param obj something extending PersistentObject. TemporaryDeliveryStop in this case
     * @param overlappingTempDelStop_ids In case ArrayList is NOT null, we have either case 2 or 3 (index 0 holds a
     * Boolean telling whether the overlapping stops must be replaced, the other entries their ids). In case
     * ArrayList is null, we have case 1
     */
    @AbsTransactional(doCommit = true)
    public void addTempDelStops(PersistentObject obj, long customerID, long productID, long sizeID, long fmID,
            long tempDelStopStartDate, long tempDelStopEndDate, ArrayList overlappingTempDelStop_ids) throws ServerArchipelException {

        // The cast assumes the caller passes a TemporaryDeliveryStop; any other PersistentObject
        // subtype fails here with a ClassCastException before anything is written.
        TemporaryDeliveryStop tempDelStop = (TemporaryDeliveryStop) obj;

        // Defaults to true so that, when no overlapping list is given, the standard delivery line
        // query receives null and no existing stops are excluded.
        boolean mustReplaceOverlappingStops = true;

        // index 0 of overlappingTempDelStop_ids tells whether the overlapping temp stops must be replaced
        if (overlappingTempDelStop_ids != null) {
            // Index 0 must hold a Boolean; a different type fails the cast, and an empty list
            // throws IndexOutOfBoundsException. A null Boolean would fail when unboxed.
            mustReplaceOverlappingStops = (Boolean) overlappingTempDelStop_ids.get(0);
            // The flag is removed from the caller's list so that only ids remain for the later
            // calls. The caller's list is therefore changed in place, and passing the same list
            // twice would treat the first id as the flag.
            overlappingTempDelStop_ids.remove(0);
            if (mustReplaceOverlappingStops) {
                // Replaced stops are removed before the standard delivery lines are read, so that
                // the lines they covered are returned again and receive new stops below.
                pdTemporaryDeliveryStop.removeOverlappingTempStops(overlappingTempDelStop_ids);
            }
        }

        // When the overlapping stops are kept, their ids are passed so that lines already covered
        // by them are excluded and get no second stop; those kept stops are instead stretched to
        // the new period at the end of the method.
        ArrayList standardDeliveryLines = pdStandardDeliveryLine.getStandardDeliveriesLinesWithoutOverlappingTempDelStop(
                customerID, productID, sizeID, fmID,
                ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate), mustReplaceOverlappingStops ? null : overlappingTempDelStop_ids); // (*)

        // (*) if mustReplaceOverlappingStops is FALSE, we pass the real overlappingTempDelStop_ids Arraylist in getStandardDeliveriesLinesWithoutOverlappingTempDelStop(), else we pass null.. see also the method itself

        Iterator it = standardDeliveryLines.iterator();

        // A single TemporaryDeliveryStop object is reused for every line; each pass sets its line,
        // resets the id and marks it for insert, so every create call writes a new row.
        StandardDeliveryLine sdl;
        while (it.hasNext()) {
            sdl = (StandardDeliveryLine) it.next();
            tempDelStop.setStandardDeliveryLine(sdl);
            // Resetting the id to -1 and the flag to 'I' on every pass is needed because create
            // may have set an id on the object in the previous pass; without the reset, later
            // lines would not be written as new rows.
            tempDelStop.setID(-1L);
            tempDelStop.setDbFlag('I');
            pdTemporaryDeliveryStop.create(tempDelStop);
        }

        // the kept overlapping temp stops get the new start and end dates
        if (!mustReplaceOverlappingStops && overlappingTempDelStop_ids != null && !overlappingTempDelStop_ids.isEmpty()) {
            // Runs only when the stops are kept and at least one id remains after the flag was
            // removed; with replacement the ids were already removed and there is nothing to
            // update.
            pdTemporaryDeliveryStop.updateOverlappingTempDelStops(overlappingTempDelStop_ids,
                    ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate));
        }

    }

    /**
     * This method retrieves existing Temporary Delivery Stops that have overlapping regions with the start and end dates given
     */
    public ArrayList getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate) throws ServerArchipelException {
        // Both dates arrive as long values and are converted before the query; the overlap rules
        // themselves are applied by the data layer.
        return pdTemporaryDeliveryStop.getOverlappingTemporaryDelStops(customerID, productID, sizeID, fmID, ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate));
    }

    public List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderIDsPerPurchaseOrderIDs(poID);
    }

    public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException {
        return pdWorkOrder.existsWorkOrderLine(wi);
    }

    /**
     * Retrieves the work order IDs for the delivery note report, for the given stockroom and selected work orders.
     */
    public ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList worders)
            throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderIDsForReport(stockRoomID, languageCode, worders);
    }

    /**
     * Retrieves the price lists that match the selection criteria and are not allowed to be changed.
     */
    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException {
        return pdGeneralPriceList.notAllowedPriceListsDefined(sc);
    }

    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly)
            throws ServerArchipelException {
        return pdGeneralPriceList.notAllowedPriceListsDefined(sc, isForCurrentCustomerOnly);
    }

    public int getCountSequencePLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID)
            throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getSeqPLPDP_PDA(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
    }

    public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, long dateActive)
            throws ServerArchipelException {
        return pdPriceListPerCustomer.getPriceListPerCustomer(cust_id, priceType, gpl_id, ABSDateUtils.fromLongToDate(dateActive));
    }

    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customerID, long processBuID, long invoiceBuID, long internalProcessingBuID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU)
            throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customerID, processBuID, invoiceBuID, internalProcessingBuID, callFromWeighingTicketTS, checkInternalBU, checkInvoiceBU);
    }

    public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
        return pdCustomerActivities.getCutOffDateAndInvoicingBU(customerID);
    }

    public IPOPrice getActualPriceForPLPC(long plpc_ID, long date) throws ServerArchipelException {
        return pdCustomerReportPrice.getActualPrice(plpc_ID, ABSDateUtils.fromLongToDate(date));
    }

    public boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException {
        return pdCustomerContracts.hasDifferentMasterAccount(contractID, newOwnerMasterAccountID);
    }

    /**
     * Returns the follow-up user names that have no mail address, each listed once, so the caller
     * can report contacts that could not be mailed.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> sendEmail(ArrayList<Long> conatctIDs) throws ServerArchipelException {
        Contact contact;
        ArrayList<String> withoutEmail = new ArrayList<>();
        for (Long contactID : conatctIDs) {
            // Each contact is loaded separately, and the mail settings are checked against its
            // follow-up user; -1 is passed when the contact has no follow-up user.
            contact = genericLoad(contactID.longValue(), Contact.class);
            ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
            DTOEmail dtoEmail = absEmailUtil.emailSettingValidations(this.getSession(), contact.getFollowUpByUser() != null ? contact.getFollowUpByUser().getID() : -1L);

            // email settings of the current plant for this document type
            SelectionCriteria sc = new SelectionCriteria();
            // Settings are looked up for the plant of the current business unit with document type
            // 8; the loop only continues when exactly one setting matches.
            sc.addCondition("PLANT_ID", 1, Long.valueOf(this.getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
            sc.addCondition("documentType", 1, Long.valueOf(8L), 9);

            ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);

            if (alEmailSettings != null && alEmailSettings.size() == 1) {

                EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);

                MailSender mailSender = dtoEmail.getMailSender();
                mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
                mailSender.setMailPort(dtoEmail.getMailPort());
                mailSender.setUserName(dtoEmail.getMailUserName());
                mailSender.setPassword(dtoEmail.getMailUserPass());
                mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());

                String body;
                String status = "";
                // Statuses outside 1 to 4 leave the status text empty in the mail body rather than
                // raising an error.
                switch (contact.getStatus()) {
                    case 1:
                        status = this.getResourceBundle().getString("msgContactStatus1");
                        break;
                    case 2:
                        status = this.getResourceBundle().getString("msgContactStatus2");
                        break;
                    case 3:
                        status = this.getResourceBundle().getString("msgContactStatus3");
                        break;
                    case 4:
                        status = this.getResourceBundle().getString("msgContactStatus4");
                        break;
                }

                // Lines in the body are joined with CRLF. The category, cause and follow-up notes
                // fall back to an empty string when absent, but the customer link is read without
                // a null check.
                body = this.getResourceBundle().getString("msgCustomer") + "  -  " + contact.getCustomerLink().getCustomerNumber() + " " + contact.getCustomerLink().getName()
                        + "\r\n" + this.getResourceBundle().getString("msgContact") + contact.getCallNumber() + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : "")
                        + "\r\n" + this.getResourceBundle().getString("msgCause") + (contact.getContactCause() != null && contact.getContactCause().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCause().getDescription(getSession().getCurrentLanguage()).getDescription() : "")
                        + "\r\n" + this.getResourceBundle().getString("msgStatus") + status
                        + "\r\n" + this.getResourceBundle().getString("msgReportedby") + contact.getContactPersonName()
                        + "\r\n" + this.getResourceBundle().getString("msgPriority") + contact.getPriority()
                        + "\r\n" + this.getResourceBundle().getString("msgFollowUpRequiredBy") + contact.getFollowUpByUserName()
                        + "\r\n" + this.getResourceBundle().getString("msgContactNotes") + contact.getContactNotes()
                        + "\r\n" + this.getResourceBundle().getString("msgFollowUpNotes") + (contact.getFollowUpNotes() != null ? contact.getFollowUpNotes() : "");

                try {
                    // A missing recipient does not stop the loop; the user name is recorded once
                    // and the next contact is processed.
                    if ((dtoEmail.getMailTo() == null && !withoutEmail.contains(contact.getFollowUpByUserName()))) {
                        withoutEmail.add(contact.getFollowUpByUserName());
                    } else if (dtoEmail.getMailTo() != null) {
                        // A delay above zero pauses the thread before each send, so the total run
                        // time grows with the number of contacts.
                        if (emailSetting.getDelay() > 0) {
                            Thread.sleep(emailSetting.getDelay());
                        }
                        mailSender.sendEmail(absEmailUtil.getEmailAddresses(dtoEmail.getMailTo()), null, null, emailSetting.getFromAccount(), this.getResourceBundle().getString("msgContact") + " " + contact.getCallNumber() + " - " + contact.getCustomerLink().getCustomerNumber() + " " + contact.getCustomerLink().getName() + " " + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : ""), body, (String[]) null);
                    }
                } catch (SendEmailException see) {
                    // A send failure is handed to the exception handler and the loop moves on to
                    // the next contact, so one failed mail does not stop the rest.
                    ExceptionHandlerServer.handle(see);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers further up can still see that the
                    // thread was interrupted.
                    Thread.currentThread().interrupt();
                }
            } else {
                // No setting, or more than one, aborts the whole call at this contact; mails
                // already sent for earlier contacts remain sent.
                throw new ServerArchipelException(
                        this.getResourceBundle().getString("msgEmail1") + " " + this.getResourceBundle().getString("msgGenStatementsPlant") + " " + this.getSession().getCurrentBusinessUnit().getPlant().getCode()
                        + " " + this.getResourceBundle().getString("msgTypeLog") + " " + this.getResourceBundle().getString("msgEmail2") + " " + this.getResourceBundle().getString("msgAddSettings"));
            }
        }
        return withoutEmail;
    }

    /**
     * Gets the CUSTOMER's delivery scheme with the highest PLPC frequency for the given product, size and finishing method
     */
    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
        return pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(customerID, prodID, sizeID, fmID);
    }

    @AbsTransactional(doCommit = true)
    public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        pdProductListPerCustomer.updateDeeDeliveryScheme(plpcID, deliverySchemeID);
    }

    public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.getAllOtherPLPCs(plpcID, sc);
    }

    @AbsTransactional(doCommit = true)
    public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException {
        pdProductListPerCustomer.updateChargeExcess(chargeExcess, plpcIDs);
    }

    /**
     * Getting PLPC delivery history
     */
    public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.getPLPCDeliveryHistory(sc);
    }

    public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException {
        return pdRentalQuantityAdjustment.getCollectionForRelatedLoanBilling(sc);
    }

    public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID) throws ServerArchipelException {
        return pdResidualValueScheme.getCollectionForReportResidualPoolItems(sc, customer_ID);
    }

    //UPDATE the Customer Contract with the new EndDate
    @AbsTransactional(doCommit = true)
    public void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException {
        pdCustomerContracts.updateEndDateOnCustContract(contractCust);
    }

    @AbsTransactional(doCommit = true)
    public void disconnectPriceListFromContract(long gpl_ID, long cpl_ID, int pricetype) throws ServerArchipelException {
        // The contract price list is marked as not agreed and the general price list usage is
        // reset to 0 before the per-customer links for the price type are detached. All three
        // writes run in one committed transaction.
        pdContractPriceList.updateColumn("CONTRACTPRICELIST", "AGREED", cpl_ID, "N");
        pdGeneralPriceList.updateColumn("GENERALPRICELIST", "USAGE", gpl_ID, Integer.valueOf(0));
        pdPriceListPerCustomer.disconnectPriceListFromContract(gpl_ID, pricetype);
    }

    public boolean isPriceListInUseByCustomers(long gpl_id, int priceType) throws ServerArchipelException {
        return pdPriceListPerCustomer.isPriceListInUseByCustomers(gpl_id, priceType);
    }

    /**
     * The contract price list is removed before the general price list; keep this order if the
     * contract row refers to the general list.
     */
    @AbsTransactional(doCommit = true)
    public void deletePriceListFromContractAndGeneralPriceList(long cplID, long gplID) throws ServerArchipelException {
        // delete the CPL
        pdContractPriceList.remove(cplID);
        pdGeneralPriceList.remove(gplID);
    }

    public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException {

        boolean arePricesDefinedForPriceList = false;

        arePricesDefinedForPriceList = pdGeneralPriceList.arePricesDefinedForPriceList(generalPriceListID, priceType);

        return arePricesDefinedForPriceList;
    }

    public long getDeliveryPointOfEmployment(long wearerID, int seqNr) throws ServerArchipelException {
        return pdWearer.getDeliveryPointOfEmployment(wearerID, seqNr);
    }

    public Map<Integer, List<Integer>> calculateVisitScheme(long customerID, long departmentID, int year, StandardDeliveryLine stdDeliveryLine, long languageID)
            throws ServerArchipelException {
        DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
        return dsp.calculateVisitScheme(customerID, departmentID, year, stdDeliveryLine, languageID);
    }

    public long getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdCustomerActivities.getCutOffDateForProduct(customerID, productID));
    }

    public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getPLPDCollectionForInventoryTab(sc, distribPointID);
    }

    public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long plpdID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getProductListPerDistributionPointForInventory(plpdID);
    }

    public ArrayList getCustomerSalesPricesOptimized(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        ArrayList results = new ArrayList();
        ABSResourceBundle res = ABSResourceBundle.getBundle("PriceListPerCustomer_Res");
        boolean hasMASTERACCOUNTMANAGEMENT = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        boolean hasPriceRatification = systemSettingsAndModulesMgr.hasModule(ABSModules.PRICERATIFICATION);
        // Special size charges are applied to sales only when the module is present and the
        // SIZESPECIALCHARGEOPTIONS setting selects sales prices.
        boolean isChargeSpecialSizeDefinedForSales = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE)
                && PriceTypeBySSChargeSpecialSize.isForSalesPrice(systemSettingsAndModulesMgr.getIntSettingValue("SIZESPECIALCHARGEOPTIONS"));
        data = pdCustomerSalesPrice.getCollection(sc);
        // When the first row is 0 the raw GenericPrice objects are returned without mapping, so
        // callers get a different element type depending on the begin row.
        if (sc.getBeginRow() == 0) {
            return data;
        }

        for (Iterator it = data.iterator(); it.hasNext();) {
            GenericPrice gp = (GenericPrice) it.next();
            // A new row helper is built for each price, using the module flags read once above and
            // the "multiple" label from the resource bundle.
            CustomerSalesPriceTableRowHelper rowHelper = new CustomerSalesPriceTableRowHelper(appServerCache, res.getString("lblMultiple"), getSession().getCurrentLanguage(), hasMASTERACCOUNTMANAGEMENT, hasPriceRatification, isChargeSpecialSizeDefinedForSales);
            results.add(rowHelper.mapObjectToRow(gp));
        }

        return results;
    }

    public GenericPrice findInsurancePrice(long customerID, long productID,
                                           long sizeDefinitionID,
                                           long finishingMethodID,
                                           long date,
                                           boolean hasImageCare) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).findInsurancePrice(customerID, productID,
                sizeDefinitionID, finishingMethodID,
                ABSDateUtils.fromLongToDate(date), hasImageCare);
    }

    public GenericPrice findBudgetPrice(long customerID, long productID,
                                        long sizeDefinitionID, int priceComponent, long date) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).findBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, ABSDateUtils.fromLongToDate(date));
    }

    public ArrayList getGeneralPriceLists(SelectionCriteria sc) throws ServerArchipelException {
        return pdGeneralPriceList.getCollection(sc);
    }

    public long getNextDeliveryDatePerSDL(long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean perPLPC, long productID, long sizeDefinitionID, long fmID, boolean isOutscanBulk) throws ServerArchipelException {
        // The search for the next delivery date starts from the current server time; -1 is passed
        // for the parameter between the non-business-day flag and the per-PLPC flag.
        Date date = Main.getBean(DeliverySchemeProcedures.class).getNextDeliveryDate(new Date(System.currentTimeMillis()), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1L, perPLPC, productID, sizeDefinitionID, fmID, isOutscanBulk);
        return ABSDateUtils.fromDateToLong(date);
    }
}
