package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerStockChargeInfo;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private IPDAddress pdAddress;
    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDCustomerEnvInfo pdCustomerEnvInfo;
    private IPDCostCenter pdCostCenter;
    private IPDCustomerPrepCharge pdCustomerPrepCharge;
    private IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;
    private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
    private IPDCustomerStockChargePrice pdCustomerStockChargePrice;
    private IPDCustomerInterface pdCustomerInterface;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDCustomerExtraInfo pdCustomerExtraInfo;
    private IPDCustomerCashDelayCharge pdCustomerCashDelayCharge;
    private IPDCustomerExchangeCharge pdCustomerExchangeCharge;
    private IPDCostCenterGroup pdCostCenterGroup;
    private IPDDialogFlexFieldHelper<Customer> dialogFlexFieldPDHelper;
    private IPDWEBUserCustomer pdWebUserCustomer;
    private IPDCustomerGeneral pdCustomerGeneral;
    private SystemSettingsAndModulesMgr  systemSettingsAndModulesMgr;

    public void createLink(Customer customer) throws ServerArchipelException {
        createLink(Transaction.getConnection(), customer, getSysUserID());
    }

    /**
     * Reads the customer's language code first. The customer row must already exist, or
     * ExhaustedResultSetException is raised; all exceptions then go to ExceptionHandlerServer.
     */
    public void createLink(Connection con,
            Customer customer,
            long sysUserID) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement("select l.code from customer c, languages l "
                    + "where c.language_id = l.language_id and c.customer_id = ?");
            stmt.setLong(1, customer.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            String languageCode = rs.getString(1);

            // The first statement is closed before stmt is reused for the insert, so only the
            // insert statement is left for the finally block.
            stmt.close();
            rs.close();

            stmt = con.prepareStatement(
                    "insert into customer_link ( "
                    + "\t\tcustomer_link_id, "
                    + "\t\tcustomer_id, "
                    + "\t\tcustomernumber, "
                    + "\t\tname, "
                    + "\t\tlegacycustomernumber, "
                    + "\t\tlanguagecode, "
                    + "\t\tsystemuser_id, "
                    + "\t\ttimestamp) "
                    + "\tvalues ( ?, ?, ?, ?, ?, ?, ?, ?) ");
            createLink(stmt, customer, sysUserID, languageCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Binds the customer ID to both the link ID and the customer ID, so a customer has one link
     * row whose ID equals its customer ID. The statement is closed here after the insert.
     */
    public void createLink(PreparedStatement stmt,
            Customer customer,
            long sysUserID,
            String languageCode) throws SQLException {

        stmt.setLong(1, customer.getID());
        stmt.setLong(2, customer.getID());
        stmt.setLong(3, customer.getNumber());
        stmt.setString(4, customer.getName());
        stmt.setString(5, customer.getLegacyCustomerNumber());
        stmt.setString(6, languageCode);
        stmt.setLong(7, sysUserID);
        stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));

        stmt.executeUpdate();
        stmt.close();
    }

    public void storeLink(Customer customer) throws ServerArchipelException {
        storeLink(Transaction.getConnection(), customer, getSysUserID());
    }

    public void storeLink(Connection con,
            Customer customer,
            long sysUserID) throws ServerArchipelException {

        PreparedStatement stmt = null;

        try {

            stmt = con.prepareStatement("update customer_link set "
                    + "customernumber = ? , "
                    + "name = ? , "
                    + "\t\tlanguagecode = (select l.code from customer c, languages l"
                    + "                    where c.language_id = l.language_id and"
                    + "                           c.customer_id = ?), "
                    + "\t\tlegacycustomernumber = ?,    "
                    + "systemuser_id = ?, "
                    + "timestamp = ? "
                    + "where customer_id = ? ");

            storeLink(stmt, customer, sysUserID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Parameter 3 feeds the language subquery and parameter 7 the where clause; both take the
     * customer ID. The language code is re-read from the customer row at update time.
     */
    public void storeLink(PreparedStatement stmt,
            Customer customer,
            long sysUserID) throws SQLException {

        stmt.setLong(1, customer.getNumber());
        stmt.setString(2, customer.getName());
        stmt.setLong(3, customer.getID());
        stmt.setString(4, customer.getLegacyCustomerNumber());
        stmt.setLong(5, sysUserID);
        stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(7, customer.getID());

        stmt.executeUpdate();
        stmt.close();
    }

    @Override
    protected void actionsAfterStorePO(Customer obj) throws ServerArchipelException {
        // Runs once the customer row itself is stored, syncing every dependent record; each block
        // is keyed by customer.getID(), so that ID must already be set.
        Customer customer = (Customer) obj;
        CustomerInternetOptions cio = obj.getCustomerInternetOptions();
        if (cio != null) {
            cio.setID(customer.getID());
            boolean result = pdCustomerInternetOptions.existsInternetOptionsForCustomer(cio.getID());
            if (result) {
                genericStore(cio);
            } else {
                genericCreate(cio);
            }
        } else {
            // No internet options on the customer means any stored row is removed. A missing row
            // (NoDataFoundException) is expected, and other exceptions here are ignored too, so
            // the save goes on.
            try {
                pdCustomerInternetOptions.remove(customer.getID(), false);
            } catch (NoDataFoundException e) {
                cio = null;
            } catch (Exception e) {
            }
        }
        CustomerEnvInfo cei = obj.getCustomerEnvInfo();
        if (cei != null) {
            // Tries an update first; NoDataFoundException means no row exists yet, so it falls
            // back to an insert.
            try {
                cei.setID(customer.getID());
                pdCustomerEnvInfo.store(cei, false);
            } catch (NoDataFoundException nfe) {
                genericCreate(cei);
            }
        }
        /**
         * store deliverydays for linen.
         */
        if (customer.isSaveLinenDeliveryDays()) {
            // Delivery days are written per goods type: 1 for linen, 2 for garments, 5 for
            // warehouse goods. Each is stored only when its save flag is set.
            storeDeliveryDays(customer.getID(), 1, customer.getLinenDeliveryDays());
        }

        /**
         * store deliverydays for garments.
         */
        if (customer.isSaveGarmentDeliveryDays()) {
            storeDeliveryDays(customer.getID(), 2, customer.getGarmentDeliveryDays());
        }
        /**
         * store deliverydays for warehouse goods.
         */

        if (customer.isSavePwbDeliveryDays()) {
            storeDeliveryDays(customer.getID(), 5, customer.getPwbDeliveryDays());
        }

        CustomerBillingInfo cbi = customer.getCustomerBillingInfo();
        if (cbi != null) {
            // Billing info and the statement comment are written only when the customer is its own
            // debtor, meaning the debtor's ID equals this customer's ID.
            if (customer.getDebtor().getID() == customer.getID()) { //only debtors have their customer billing info changed
                cbi.setID(obj.getID());

                // An empty or null description means no statement comment is written; an existing
                // row is then left unchanged rather than removed.
                if (customer.getStatementComment() != null
                        && customer.getStatementComment().getDescription() != null
                        && !"".equals(customer.getStatementComment().getDescription())) {
                    customer.getStatementComment().setID(customer.getID());
                    if (customer.getStatementComment().getDbFlag() == 'I') {
                        genericCreate(customer.getStatementComment());
                    } else {
                        genericStore(customer.getStatementComment());
                    }
                }
            }
        }

        if (customer.getInvoiceComment() != null
                && customer.getInvoiceComment().getDescription() != null
                && !"".equals(customer.getInvoiceComment().getDescription())) {
            customer.getInvoiceComment().setID(customer.getID());
            if (customer.getInvoiceComment().getDbFlag() == 'I') {
                genericCreate(customer.getInvoiceComment());
            } else {
                genericStore(customer.getInvoiceComment());
            }
        }
        // When a charge flag is off, all of its stored prices are removed. When it is on, the
        // current price list is stored. The same pattern applies to restocking fee, cash delay,
        // stock charge and exchange charge.
        if (!customer.isChargePreCharge()) {
            pdCustomerPrepCharge.removeAll(customer.getID(), false);
        } else {
            genericStoreAll(customer.getID(), customer.getAllPrepChargePrices());
        }
        genericStoreAll(customer.getID(), customer.getAllCodeLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllNameLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllCustomersPerCluster());
        genericStoreAll(customer.getID(), customer.getTransportArticles());
        genericStoreAll(customer.getID(), customer.getAllSpecialCharges());
        // A null container type set is passed on as an empty list instead of null.
        genericStoreAll(customer.getID(), customer.getCustomerContainerTypes() != null ? customer.getCustomerContainerTypes().stream().collect(Collectors.toCollection(ArrayList::new)) : new ArrayList<>());
        // With no garment insurance, or an insurance price type of 1, the stored prices are
        // reloaded and all flagged 'D'. The following genericStoreAll then deletes them whatever
        // the client sent.
        if (customer.getGarmentInsurance() == 0 || customer.getInsurancePriceType() == 1) {
            customer.setAllInsurancePrices(genericLoadAll(customer.getID(), CustomerInsurancePrice.class));
            if (customer.getAllInsurancePrices() != null) {
                Iterator<CustomerInsurancePrice> it = customer.getAllInsurancePrices().iterator();
                while (it.hasNext()) {
                    CustomerInsurancePrice price = it.next();
                    price.setDbFlag('D');
                }
            }
        }
        // Stores whatever list is on the customer now: either the client's edits or the reloaded
        // list flagged for deletion.
        genericStoreAll(customer.getID(), customer.getAllInsurancePrices());

        if (!customer.isChargeRestockingFee()) {
            pdCustomerRestockingFeePrice.removeAll(customer.getID(), false);
        } else {
            genericStoreAll(customer.getID(), customer.getAllRestockingFeePrices());
        }
        if (customer.isCashDelayCharge()) {
            genericStoreAll(customer.getID(), customer.getAllCashDelayChargePrices());
        } else {
            pdCustomerCashDelayCharge.removeAll(customer.getID(), false);
        }

        if (!customer.isChargeStockCharge()) {
            pdCustomerStockChargePrice.removeAll(customer.getID(), false);
        } else {
            genericStoreAll(customer.getID(), customer.getAllStockChargePrices());
        }
        if (customer.getCustomerRouteInfo() != null) {
            if (customer.getCustomerRouteInfo().getRouteDescription() != null
                    && !"".equals(customer.getCustomerRouteInfo().getRouteDescription())) {
                // A route info flagged anything other than 'I' or 'U' is not written, and an empty
                // route description skips it altogether.
                if (customer.getCustomerRouteInfo().getDbFlag() == 'I') {
                    genericCreate(customer.getCustomerRouteInfo());
                } else if (customer.getCustomerRouteInfo().getDbFlag() == 'U') {
                    genericStore(customer.getCustomerRouteInfo());
                }
            }
        }
        // Standard pack amounts are recalculated only when the bundle setting actually changed and
        // the customer has exactly one active department.
        if ((customer.isPreviousUsesBundles() != customer.isUsesBundles()) && getNrActiveDepartments(customer.getID()) == 1) {
            updateStandardPackAmount(customer.getID(), customer.isUsesBundles());
        }
        int billingtab = systemSettingsAndModulesMgr.getIntSettingValue("BILLINGTAB");
        // With BILLINGTAB set to 2, an invoice frequency ID of 0 removes every invoice appendix of
        // this customer, one at a time.
        if (billingtab == 2 && customer.getInvoiceFrequency().getID() == 0) {
            ArrayList appendixes = pdCustomerInvoiceAppendix.loadAllCustomerInvoiceAppendixes(customer.getID(), false);
            if (appendixes != null) {
                Iterator it = appendixes.iterator();
                while (it.hasNext()) {
                    PersistentObject po = (PersistentObject) it.next();
                    pdCustomerInvoiceAppendix.removeCustomerInvoiceAppendix(customer.getID(), po.getID());
                }
            }
        }
        // Switching locker management off deletes the stored record. The block below can still
        // write it again if the customer still carries a locker management object.
        if (!customer.isLockerManagement() && existsCustomerLockerManagement(customer.getID())) {
            genericRemove(customer.getID(), CustomerLockerManagement.class);
        }
        if (customer.getCustomerLockerManagement() != null) {
            // Create a new record, otherwise update it if it exists
            customer.getCustomerLockerManagement().setID(customer.getID());
            // Any flag other than 'I' updates the record, and only if it already exists. No row is
            // ever created for a non-'I' flag.
            if (customer.getCustomerLockerManagement().getDBFlag() == 'I') {
                genericCreate(customer.getCustomerLockerManagement());
            } else if (existsCustomerLockerManagement(customer.getID())) {
                genericStore(customer.getCustomerLockerManagement());
            }
        }

        if (hasPWBBASSIS() && customer.getCustomerResidentialSettings() != null) {
            // FILL NEW RECORD
            customer.getCustomerResidentialSettings().setID(customer.getID());
            // IF IT WAS NOT IN DB THEN CREATE, IF MODIFIED UPDATE OR REMOVED THEN DELETE, IF ACTY WAS NOTHING THEN NOTHING
            switch (customer.getCustomerResidentialSettings().getDbFlag()) {
                case 'D':
                    genericRemove(customer.getID(), CustomerResidentialSettings.class);
                    break;
                case 'I':
                    genericCreate(customer.getCustomerResidentialSettings());
                    break;
                case 'U':
                    genericStore(customer.getCustomerResidentialSettings());
                    break;
            }
        }
        if (hasCRM()) {
            try {
                // Zero updated rows raises a WarningException. It is caught right here, along with
                // any other failure, and passed to the handler, so the rest of the save still
                // runs.
                if (pdCustomerInterface.updateBillCust(customer.getNumber(), customer.getDebtor().getNumber()) == 0) {
                    throw new WarningException(getResourceBundle().getString("msgPDCustomerInterface") + " "
                            + customer.getNumber(), "");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (hasCRM() && customer.isInformationChanged()) {
            // load the market segment when its code is missing
            if (customer.getMarketSegment().getCode() == null) {
                genericLoadInfo(customer.getMarketSegment());
            }
            // The export marks the record "N" for a new CRM customer and "C" for all others.
            if (customer.isNewCRMInterface()) {
                pdCustomerInterface.exportCustomerInterface(getSession().getCurrentBusinessUnit().getPlant(), (Customer) customer, null, "N");
            } else {
                pdCustomerInterface.exportCustomerInterface(getSession().getCurrentBusinessUnit().getPlant(), (Customer) customer, null, "C");
            }
        }
        if (customer.addCogPrice()) {
            createCogPriceListPerCustomer(customer.getID());
        }
        if (hasBDE()) {
            genericStoreAll(customer.getID(), customer.getAllVisitingMonths());
        }
        if (hasCRM()) {
            genericLoad(customer.getDefaultBU());
            pdCustomerInterface.updatePlantForCustomer(customer.getDefaultBU().getPlant().getCode(), customer.getNumber());
        }

        // Service cost prices are stored only when isChargeServiceCosts() is false.
        if (!customer.isChargeServiceCosts()) {
            genericStoreAll(customer.getID(), customer.getAllCustomerServiceCostsPrices());
        }

        export_AxaptaDK(customer, null);

        if (hasKNT() && !customer.iscNTUsageReportToEmail()) {
            pdDeliveryPoint.inactivateAllContainerUsageReportsByEmail(customer.getID());
        }
        // store or delete dialogFlexFields
        dialogFlexFieldPDHelper.storeFlexFields(obj, "Customer");

        if (obj.getCustomerBudgetProtection() != null) {
            obj.getCustomerBudgetProtection().setID(obj.getID());
            // The three flag checks are independent ifs, not else-ifs; exactly one of them matches
            // for a given flag value.
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'I') {
                genericCreate(obj.getCustomerBudgetProtection());
            }
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'U') {
                genericStore(obj.getCustomerBudgetProtection());
            }
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'D') {
                // After the delete the object is detached from the customer so no stale reference
                // stays behind.
                genericRemove(obj.getCustomerBudgetProtection().getID(), CustomerBudgetProtection.class);
                obj.setCustomerBudgetProtection(null);
            }
        }

        if (obj.getCustomerStockChargeInfo() != null) {
            obj.getCustomerStockChargeInfo().setID(obj.getID());
            if (obj.getCustomerStockChargeInfo().getDbFlag() == 'I') {
                genericCreate(obj.getCustomerStockChargeInfo());
            }
            if (obj.getCustomerStockChargeInfo().getDbFlag() == 'U') {
                genericStore(obj.getCustomerStockChargeInfo());
            }
            if (obj.getCustomerStockChargeInfo().getDbFlag() == 'D') {
                genericRemove(obj.getCustomerStockChargeInfo().getID(), CustomerStockChargeInfo.class);
                obj.setCustomerStockChargeInfo(null);
            }
        }

        //update no merchandise billing of related lines in productlistpercustomer object if unchecked
        if (hasMerchandiseBuyOutCharge()) {
            // Only a change from checked to unchecked resets the no-charge merchandise buyout
            // lines: the stored extra info still says buyout is used while the new value says it
            // is not. That is why this must run before storeCustomerExtraInfo overwrites the
            // stored value.
            boolean isUncheckedMBYO = !obj.getCustomerExtraInfo().isMerchandiseBuyoutCharge();
            if (isUncheckedMBYO && pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(obj.getID())) {
                pdProductListPerCustomer.resetNoChargeMerchandiseBuyout(customer.getID());
            }
        }

        storeCustomerExtraInfo(obj);

        if (obj.getCustomerGarmentCharges() != null) {
            // A null timestamp means the garment charges were never saved, so they are created. A
            // failed update (NoDataFoundException) also falls back to a create.
            if (obj.getCustomerGarmentCharges().getTimestamp() != null) {
                try {
                    genericStore(obj.getCustomerGarmentCharges());
                } catch (NoDataFoundException ex) {
                    genericCreate(obj.getCustomerGarmentCharges());
                }
            } else {
                genericCreate(obj.getCustomerGarmentCharges());
            }
        } else {
            genericCreate(obj.getCustomerGarmentCharges());
        }
        // Cost center and cost center group references are cleared before the address is removed.
        // An integrity constraint failure on that remove is only logged, leaving the address in
        // place.
        if (obj.getInvoiceAdressIDToBeDeleted() > 0) {
            pdCostCenter.removeInvoiceAddressForCustomer(obj.getInvoiceAdressIDToBeDeleted(), obj.getID());
            pdCostCenterGroup.removeInvoiceAddressForCustomer(obj.getInvoiceAdressIDToBeDeleted(), obj.getID());
            try {
                pdAddress.remove(obj.getInvoiceAdressIDToBeDeleted());
            } catch (IntegrityConstraintException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        if (hasGarmentExchangeCharge() && obj.getCustomerExtraInfo() != null) {
            if (obj.getCustomerExtraInfo().isChargeExchangeCharge()) {
                genericStoreAll(customer.getID(), customer.getAllExchangeChargePrices());
            } else {
                pdCustomerExchangeCharge.removeAll(customer.getID(), false);
            }

        }
        if (customer.getCustomerGeneral() != null) {
            try {
                // Failures while storing the general record are only logged and do not stop the
                // save.
                if (pdCustomerGeneral.existsCustomerGeneralRecord(customer.getCustomerGeneral().getID())) {
                    genericStore(customer.getCustomerGeneral(), CustomerGeneral.class);
                } else {
                    genericCreate(customer.getCustomerGeneral());
                }
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        // When internet ordering is off while any internet module is active, all web user links to
        // this customer are deleted.
        if ((hasLvmInternet() || hasBklInternet() || hasPwbInternet()) && !customer.isInternetOrdering() ) {
            // Removes the link between external webusers and customer
            pdWebUserCustomer.deleteWebUserCustomerForCustomerID(customer.getID());
        }
    }

    private void storeCustomerExtraInfo(Customer customer) throws ServerArchipelException {
        // Extra info is handled only when the setting allows it and the customer has one. A null
        // timestamp, or an update that finds no row, leads to a create keyed by the customer ID.
        if (shouldLoadOrStoreCustomerExtraInfo() && customer.getCustomerExtraInfo() != null) {
            if (customer.getCustomerExtraInfo().getTimestamp() != null) {
                try {
                    genericStore(customer.getCustomerExtraInfo());
                } catch (NoDataFoundException ex) {
                    createCustomerExtraInfo(customer);
                }
            } else {
                createCustomerExtraInfo(customer);
            }
        }
    }

    /**
     * Copies the customer ID onto the extra info before inserting, so the new row is keyed by that
     * customer.
     */
    private void createCustomerExtraInfo(Customer customer) throws ServerArchipelException {
        customer.getCustomerExtraInfo().setID(customer.getID());
        genericCreate(customer.getCustomerExtraInfo());
    }

}
