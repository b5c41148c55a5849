package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.billing.BillingService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.plant.FormLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCreditCardChargeSchedule;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private HelperService helperService;
    private IPDAddress pdAddress;
    private IPDContactPerson pdContactPerson;
    private IPDCostCenter pdCostCenter;
    private IPDCustomerInterface pdCustomerInterface;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    private IPDDialogFlexFieldHelper<Customer> dialogFlexFieldPDHelper;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    protected void actionsAfterCreatePO(Customer obj) throws ServerArchipelException {
        Customer customer = obj;
        if (customer.isOwnDebtor()) {
            // An own debtor shares the customer's ID; this is only filled in when the debtor has
            // no ID yet, because the customer ID exists only after the create.
            if (customer.getDebtor().getID() <= 0) {
                customer.getDebtor().setID(customer.getID());
            }
        }

        // Child records that share the customer's primary key get the new customer ID before being
        // created, so these steps must run after the customer row exists.
        CustomerInternetOptions cio = obj.getCustomerInternetOptions();
        if (cio != null) {
            cio.setID(customer.getID());
            genericCreate(cio);
        }

        CustomerEnvInfo cei = obj.getCustomerEnvInfo();
        if (cei != null) {
            cei.setID(customer.getID());
            genericCreate(cei);
        }

        // Each call stores the delivery days of one kind under its fixed type number: 1 for linen,
        // 2 for garments and 5 for PWB.
        storeDeliveryDays(customer.getID(), 1, customer.getLinenDeliveryDays());
        storeDeliveryDays(customer.getID(), 2, customer.getGarmentDeliveryDays());
        storeDeliveryDays(customer.getID(), 5, customer.getPwbDeliveryDays());

        // Billing info and the statement comment belong to the debtor, so they are created only
        // when the customer is its own debtor.
        if ((customer.isOwnDebtor()) && (customer.getCustomerBillingInfo() != null)) {
            customer.getCustomerBillingInfo().setID(customer.getID());
            genericCreate(customer.getCustomerBillingInfo());
            // Create also statement comment for debtor
            if ((customer.getStatementComment() != null) && (customer.getStatementComment().getDescription() != null)
                    && !"".equals(customer.getStatementComment().getDescription())) {
                customer.getStatementComment().setID(customer.getID());
                genericCreate(customer.getStatementComment());
            }
        }

        genericCreateInvoiceCommentAfterCreatePO(customer);

        genericStoreAll(customer.getID(), customer.getAllSpecialCharges());
        genericStoreAll(customer.getID(), customer.getAllPrepChargePrices());
        genericStoreAll(customer.getID(), customer.getAllCodeLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllNameLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllInsurancePrices());
        genericStoreAll(customer.getID(), customer.getAllRestockingFeePrices());
        genericStoreAll(customer.getID(), customer.getAllStockChargePrices());
        genericStoreAll(customer.getID(), customer.getAllCustomersPerCluster());
        genericStoreAll(customer.getID(), customer.getTransportArticles());
        // Container types are copied into an ArrayList for genericStoreAll; when there are none,
        // an empty list is passed.
        genericStoreAll(customer.getID(), customer.getCustomerContainerTypes() != null ? customer.getCustomerContainerTypes().stream().collect(Collectors.toCollection(ArrayList::new)) : new ArrayList());

        if (customer.getCustomerRouteInfo() != null) {
            customer.getCustomerRouteInfo().setID(customer.getID());
            genericCreate(customer.getCustomerRouteInfo());
        }

        if (customer.getCustomerLockerManagement() != null) {
            customer.getCustomerLockerManagement().setID(customer.getID());
            genericCreate(customer.getCustomerLockerManagement());
        }

        if (obj.getCustomerGeneral() != null) {
            obj.getCustomerGeneral().setID(obj.getID());
            genericCreate(obj.getCustomerGeneral());
        }

        if (hasPWBBASSIS()) {
            if (customer.getCustomerResidentialSettings() != null) {
                customer.getCustomerResidentialSettings().setID(customer.getID());
                genericCreate(customer.getCustomerResidentialSettings());
            }
        }

        exportCustomerInterfaceForCrm(customer);

        if (hasBDE()) {
            genericStoreAll(customer.getID(), customer.getAllVisitingMonths());
        }

        if (customer.addCogPrice()) {
            createCogPriceListPerCustomer(customer.getID());
        }

        genericStoreAll(customer.getID(), customer.getAllCustomerServiceCostsPrices());

        // Export to debtor in axapta
        export_AxaptaDK(customer, null);

        dialogFlexFieldPDHelper.storeFlexFields(obj, "Customer");

        handleOperationsForCustomerBudgetProtection(obj, customer);

        if (obj.getCustomerStockChargeInfo() != null) {
            obj.getCustomerStockChargeInfo().setID(customer.getID());
            genericCreate(obj.getCustomerStockChargeInfo());
        }

        if (obj.getCustomerExtraInfo() != null && shouldLoadOrStoreCustomerExtraInfo()) {
            createCustomerExtraInfo(obj);
            // Exchange charge prices are stored only when the module is present and the extra info
            // asks for the exchange charge.
            if (hasGarmentExchangeCharge() && obj.getCustomerExtraInfo().isChargeExchangeCharge()) {
                genericStoreAll(customer.getID(), customer.getAllExchangeChargePrices());
            }
        }
        createCreditCardChargeScheduleForPaymentCC(obj);

        genericStoreAll(customer.getID(), customer.getAllCashDelayChargePrices());

        if (obj.getCustomerGarmentCharges() != null) {
            obj.getCustomerGarmentCharges().setID(obj.getID());
            genericCreate(obj.getCustomerGarmentCharges());
        }
    }

    public void genericCreateInvoiceCommentAfterCreatePO(Customer customer) throws ServerArchipelException {
        if ((customer.getInvoiceComment() != null) && !(customer.getInvoiceComment().getDescription() == null) && !customer.getInvoiceComment().getDescription().isEmpty()) {
            customer.getInvoiceComment().setID(customer.getID());
            genericCreate(customer.getInvoiceComment());
        }
    }

    public void createCreditCardChargeScheduleForPaymentCC(Customer obj) throws ServerArchipelException {
        if (obj.getCreditCardChargeSchedule() == null) {
            return;
        }

        // A schedule without an ID is new and is created through the billing service, but only for
        // payment type 2; an existing schedule is only linked to this customer.
        if (obj.getCreditCardChargeSchedule().getID() <= 0) {

            if (obj.getPaymentType() == 2) {
                obj.getCreditCardChargeSchedule().setID(Main.getBean(BillingService.class).createCustomerCreditCardChargeSchedule(obj.getID(), obj.getCreditCardChargeSchedule()));
            }
        } else {
           pdCreditCardChargeSchedule.createCustomerCCChargeScheduleLink(obj.getID(), obj.getCreditCardChargeSchedule().getID());
        }
        
    }

    public void handleOperationsForCustomerBudgetProtection(Customer obj, Customer customer) throws ServerArchipelException {
        if (obj.getCustomerBudgetProtection() == null) {
            return;
        }

        obj.getCustomerBudgetProtection().setID(customer.getID());
        switch (obj.getCustomerBudgetProtection().getDbFlag()) {
            case 'D':
                genericRemove(obj.getCustomerBudgetProtection().getID(), CustomerBudgetProtection.class);
                break;
            case 'I':
                genericCreate(obj.getCustomerBudgetProtection());
                break;
            case 'U':
                genericStore(obj.getCustomerBudgetProtection());
                break;
            default:
                break;
        }

    }

    public void exportCustomerInterfaceForCrm(Customer customer) throws ServerArchipelException {
        if (hasCRM()) {
            // Only customers that came in through the CRM interface have an interface ID above 0;
            // the interface row is reloaded by record number before the customer numbers are set
            // and stored again.
            if (customer.getCustInterfaceID() > 0) {
                CustomerInterface ciNew = new CustomerInterface(customer.getCustInterfaceID());
                ciNew.setAbsDelToCustNr(customer.getABSDelToCustomer());
                ciNew.setPlantNumber(getSession().getCurrentBusinessUnit().getPlant().getCode());
                ciNew.setRecNum(customer.getCustInterfaceRecNum());

                try {
                    pdCustomerInterface.loadInfoOnRecNum(ciNew);
                    ciNew.setAbsBillToCustNr(customer.getDebtor().getNumber());
                    ciNew.setAbsDelToCustNr(String.valueOf(customer.getNumber()));
                    ciNew.setInsertStatus(1);
                    pdCustomerInterface.storeOnUniqueIndex(ciNew);
                    // The market segment is loaded in full when only its ID is known, because the
                    // export needs its code.
                    if (customer.getMarketSegment().getCode() == null) {
                        genericLoadInfo(customer.getMarketSegment());
                    }
                    pdCustomerInterface.exportCustomerInterface(getSession().getCurrentBusinessUnit().getPlant(), customer, null, "N");
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

    }

    private void addLog(DialogFlexFields dff) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = " update ERP_I_DIALOGFLEXFIELDS EF\r\n"
            + "   set EF.TRANSFER_STATUS = 1\r\n"
            + " where EF.TRANSFER_ID = ? ";

            // The statement is still null here, so this close has no effect.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dff.getTransferId());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        // The transfer is marked with status 1 in every case; a log row is written only when an
        // error message is present.
        if (dff.getErrMessage() == null) {
            return;
        }
        try {
            sqlStatement = " INSERT INTO Erp_i_Dialogflexfields_Log (TRANSFER_ID, TRANSFER_STATUS, TEXT, PROCESS_STATUS) VALUES (?, 0, ?, 0) ";

            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, dff.getTransferId());
            stmt.setString(idx++, dff.getErrMessage());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean isCustDebtor(long cust_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // A customer counts as a debtor only when its debtor ID equals its own ID.
            String sqlStatement = " select 1 from CUSTOMER C "
            		+ " where C.CUSTOMER_ID = C.DEBTOR_ID and C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust_id);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception was handled, so a failed query reads as not a debtor.
        return false;
    }

    @Override
    protected void actionsBeforeStorePO(Customer obj) throws ServerArchipelException {
        Customer customer = obj;

        checkCRMNumber(obj.getID(), customer.getCrmCustomerNumber());

        boolean isNewCustDebtor = false;
        if (customer.getID() == customer.getDebtor().getID()) {
            isNewCustDebtor = true;
        } else {
            isNewCustDebtor = false;
        }

        // isCustDebtor reflects the stored row, while isNewCustDebtor reflects the object being
        // saved; comparing both tells whether billing info must be created, updated or removed.
        boolean isCustDebtor = isCustDebtor(customer.getID());

        CustomerBillingInfo cbi = customer.getCustomerBillingInfo();

        if (cbi != null) {

            cbi.setID(customer.getID());

            // The customer becomes its own debtor with this store, so its billing info row does
            // not exist yet and is created.
            if (!isCustDebtor && isNewCustDebtor) {
                genericCreate(cbi);
            } else if (isCustDebtor && isNewCustDebtor) {

                // The customer already was its own debtor; the 'I' flag still marks billing info
                // that was never inserted.
                if (cbi.getDbFlag() == 'I') {
                    genericCreate(cbi);
                } else {
                    genericStore(cbi);
                }
            } else if (isCustDebtor && !isNewCustDebtor) {
                // The customer stops being its own debtor, so the billing info keyed by the
                // customer ID is deleted.
                genericRemove(cbi.getID(), CustomerBillingInfo.class);
            } else if (!isNewCustDebtor && !isCustDebtor) {

                if (cbi.getContactPerson() != null) {

                    // When invoices go to a contact person (send-invoice-to 0) and the chosen one
                    // is not yet flagged, all others are unflagged first so that only this contact
                    // person remains marked as invoice contact.
                    if (!cbi.getContactPerson().isInvoiceContactPerson() && customer.getSendInvoiceTo() == 0) {
                        HashMap<String, Object> updateColumns = new HashMap<>();
                        pdContactPerson.uncheckAllOtherInvoiceContactPersons(cbi.getID(), cbi.getContactPerson() != null ? cbi.getContactPerson().getID() : -1L);
                        updateColumns.put("INVOICECONTACTPERSON", "Y");
                        helperService.updateColumns("CONTACTPERSON", "CONTACTPERSON_ID", cbi.getContactPerson().getID(), updateColumns);
                    }
                }
            }
        }

        genericStore(customer.getMailAddress());
        genericStore(customer.getVisitAddress());

        if (customer.getInvoiceAddress() != null) {

            // The store throws NoDataFoundException when the invoice address row does not exist
            // yet; in that case it is created and the cost centers of this customer are pointed at
            // the new address ID.
            try {
                pdAddress.store(customer.getInvoiceAddress(), true, false);
            } catch (NoDataFoundException e) {
                genericCreate(customer.getInvoiceAddress());
                pdCostCenter.updateCostCenterInvoiceAddressForCustomer(customer.getInvoiceAddress().getID(), customer.getID());
                //this method should made only if setting is group cost center
                if (customer.getSplitInvoices() == 4) {
                    pdCostCenter.updateCostCenterGroupInvoiceAddressForCustomer(customer.getInvoiceAddress().getID(), customer.getID());
                }
            }
        }

        if (customer.getInvoiceLayout() == null) {
            SelectionCriteria sc;
            sc = new SelectionCriteria();
            // Only default layouts of type IN are considered; the first one returned wins when
            // several match.
            sc.addCondition("type", 1, "IN", 9);
            sc.addCondition("defaultlayout", 1, "Y", 9);
            ArrayList layouts = null;
            // A failed lookup is ignored on purpose, leaving layouts null so the delivery note
            // layout is used as the fallback.
            try {
                layouts = genericGetAll(sc, FormLayout.class);
            } catch (Exception e) {
            }
            if (layouts != null && !layouts.isEmpty()) {
                FormLayout fl = (FormLayout) layouts.get(0);
                customer.setInvoiceLayout(fl);
            } else {
                customer.setInvoiceLayout(customer.getDeliveryNoteLayout());
            }

        }

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BDE)) {
            // The flag read from the database still holds the value from before this store, so
            // this detects a change from direct-invoice deliveries to none and only then moves the
            // cut-off date.
            if (!customer.isDirectInvDeliveries() && customerWasDirectInvDeliveries(customer.getID())) {
                updateCutOffDate(customer.getID());
            }
        }

        // Not charge outstanding loans checkbox was selected
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING)) {
            if (customer.isNotChargeOutstandingLoans()) {
                String[] colNames = {"CUSTOMER_ID"};
                Object[] colValues = {customer.getID()};
                Object result = HelperService.getObjectByCode("CUSTOMER", "NOTCHARGEOUTSTANDINGLOANS", 1, colNames, colValues);

                // The stored column still holds the value from before this store, so the product
                // list per customer is updated only when the flag changes from N to set.
                if ("N".equals(result.toString())) {
                    updatePLPCNotChargeOutstandingLoans(customer.getID());
                }
            }
        }

        boolean isPrewashForGarmentsDefault = true;

        // If the setting cannot be read, the default of true keeps the prewash check active rather
        // than skipping it.
        try {
            isPrewashForGarmentsDefault = systemSettingsAndModulesMgr.isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PREWASHFORGARMENTS");
        }

        if (isPrewashForGarmentsDefault) {
            String[] colNames = {"CUSTOMER_ID"};
            Object[] colValues = {customer.getID()};
            Object result = HelperService.getObjectByCode("CUSTOMER", "PREWASHFORGARMENTS", 1, colNames, colValues);

            // The prewash value is pushed to the product list only when it changes from 0 in the
            // database to 1 on the customer.
            if (Integer.parseInt(result.toString()) == 0 && customer.getPreWashForGarments() == 1) {
                pdProductListPerCustomer.updatePLPCPreWashFromCustomer(customer.getID(), 1);
            }
        }

        if (customer.getSplitInvoices() == 4) {
            pdCostCenter.connectUnlinkedCostCentersToCostCenterGroup(customer.getID());
        }
    }

    private void updateCutOffDate(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "SELECT MAX(IH.INVOICEDATE)" +
                    " FROM INVOICEHEADER IH" +
                    " WHERE IH.DELTOCUSTOMER_LINK_ID = ?" +
                    " AND IH.INVOICEFREQUENCY_ID = ?" +
                    " AND EXISTS (SELECT IL.INVOICELINE_ID" +
                    " FROM INVOICELINE IL" +
                    " WHERE IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID" +
                    " AND IL.INVOICELINETYPE_ID = ?)" +
                    " ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            // Invoice frequency 0 and invoice line type 1 are fixed filters; only headers with at
            // least one line of type 1 count toward the latest invoice date.
            stmt.setLong(2, 0);
            stmt.setInt(3, 1);

            rs = stmt.executeQuery();

            if (rs.next()) {
                Date lastInvoiceDate = rs.getDate(1);

                // getDate returns null for a SQL NULL, and MAX over no matching rows yields one
                // NULL row, so a customer with no such invoices is skipped here and no cut-off
                // update runs.
                if (!rs.wasNull() && lastInvoiceDate != null) {
                    // The select statement is closed before the variable is reused for the update;
                    // the finally block then closes only the update statement, together with the
                    // result set.
                    stmt.close();

                    // The cut-off date moves to the last day of the week holding the latest
                    // invoice date, and only rows whose cut-off date is still earlier than that
                    // invoice date are changed, so a later cut-off date is never pulled back.
                    Date lastSunday = ABSDateUtils.getDateLastDayOfWeek(lastInvoiceDate);

                    stmt = con.prepareStatement(" UPDATE CUSTOMERACTIVITIES " +
                            " SET CUTOFFDATE = ?, " +
                            "SYSTEMUSER_ID = ?, " +
                            "TIMESTAMP = ? " +
                            " WHERE CUSTOMER_ID = ? " +
                            "AND CUTOFFDATE < ?");

                    stmt.setDate(1, lastSunday);
                    stmt.setLong(2, getSysUserID());
                    stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(4, customerID);
                    stmt.setDate(5, lastInvoiceDate);

                    stmt.executeUpdate();
                }
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    private boolean customerWasDirectInvDeliveries(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "SELECT DIRECTINVDELIVERIES FROM CUSTOMER WHERE CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            // A missing customer row is treated as not having had direct-invoice deliveries.
            if (!rs.next()) {
                return false;
            }

            return "Y".equals(rs.getString(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
}
