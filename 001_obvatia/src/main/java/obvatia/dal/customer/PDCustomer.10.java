package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerGarmentCharges;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.VisitingMonth;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDCustomerBillingComment pdCustomerBillingComment;
    private IPDClientBillingInfo pdClientBillingInfo;
    private IPDEDIInfo pdEDIInfo;
    private IPDCustomerLockerManagement pdCustomerLockerManagement;
    private IPDDialogFlexFieldHelper<Customer> dialogFlexFieldPDHelper;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void loadInfo(PreparedStatement stmt, Customer obj) throws Exception {
        ResultSet rs = null;
        try {
            // The module checks run before the query even though their results are discarded here;
            // only the calls themselves happen at this point.
            hasCappedClientInvoices();
            hasResidentialFlatRate();
            Customer po = obj;
            int i = 1;
            // The statement must have the customer ID as its first and only bind variable.
            stmt.setLong(i, po.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                readDataIntoObject(rs, po, 1, true);

                // EDI info is loaded only when the EDIFaktUS or INTERTRADE module is present and
                // the customer already holds an EDI info object.
                if ((hasEDIFaktUS() || hasINTERTRADE()) && po.getEdiInfo() != null) {
                    try {
                        // A failure while loading the EDI info is passed to the exception handler
                        // and not rethrown, so the customer row read above stays loaded.
                        pdEDIInfo.loadInfo(po.getEdiInfo());
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }

            } else {
                // No matching row is reported as an SQLException carrying the no-data-found code,
                // so callers can tell a missing customer apart from other SQL failures.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    public void loadDetails(Customer obj) throws ServerArchipelException {
        loadCustomerDetails(obj, true);
    }

    public void loadDetailForWeb(Customer c) throws ServerArchipelException {
        if (c.isInternetOrdering()) {
            try {
                // With internet ordering, a missing options row is only logged. The empty options
                // object built from the ID stays on the customer.
                c.setCustomerInternetOptions(new CustomerInternetOptions(c.getID()));
                genericLoadInfo(c.getCustomerInternetOptions(), false);
            } catch (NoDataFoundException ndfe) {
                ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
            }
        }
        if (c.isLockerManagement()){
            try {
                // With locker management, a missing locker management row is only logged, and
                // whatever loadIfExists returned is not set on the customer.
                CustomerLockerManagement clm = pdCustomerLockerManagement.loadIfExists(c.getID());
                c.setCustomerLockerManagement(clm);
            } catch (NoDataFoundException ndfe) {
                ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());                
            }
        }
    }

    /**
     * Load the details
     */
    public void loadCustomerDetails(PersistentObject obj, boolean withDeliverySchemes) throws ServerArchipelException {

        Customer c = (Customer) obj;
        // A missing debtor is replaced by one with the customer's own ID, so the check below
        // always takes the self-debtor branch in that case.
        if (c.getDebtor() == null)
            c.setDebtor(new Debtor(c.getID()));
        // A customer whose debtor ID equals its own ID is its own debtor, so the debtor fields are
        // copied from the customer and no second query is made.
        if (c.getID() == c.getDebtor().getID()) { // c is a debtor
            c.getDebtor().setNumber(c.getNumber());
            c.getDebtor().setName(c.getName());
            c.getDebtor().setActive(c.isActive());
            c.getDebtor().setDateActive(c.getDateActive());
            c.getDebtor().setDateInactive(c.getDateInactive());
            c.getDebtor().setInformPriceUpdate(c.isInformPriceUpdate());
            c.getDebtor().setBonus(c.getBonus());
            c.getDebtor().setBonusInterval(c.getBonusInterval());
            c.getDebtor().setBonusPayable(c.isBonusPayable());
        } else {
            // For a separate debtor, the fields are read from the debtor's own minimal record.
            // This branch also copies payment type, owned container and EDI method, which the
            // self-debtor branch does not set.
            Customer debtor = getCustomerMinimalInfo(c.getDebtor().getID());
            c.getDebtor().setNumber(debtor.getNumber());
            c.getDebtor().setName(debtor.getName());
            c.getDebtor().setPaymentType(debtor.getPaymentType());
            c.getDebtor().setOwnedContainer(debtor.getOwnedContainer());
            c.getDebtor().setEdiMethod(debtor.getEdiMethod());
            c.getDebtor().setActive(debtor.isActive());
            c.getDebtor().setDateInactive(debtor.getDateInactive());
            c.getDebtor().setInformPriceUpdate(debtor.isInformPriceUpdate());

            CustomerBillingInfo cbi = new CustomerBillingInfo();
            cbi.setID(debtor.getID());
            cbi.setCustomer(c);
            try {
                genericLoad(cbi);
                // The 'U' flag is set only after a successful load. When no billing info record
                // exists, the empty CustomerBillingInfo is still attached to the debtor without
                // the flag.
                cbi.setDbFlag('U');
            } catch (NoDataFoundException e) {
                // the debtor may have no billing info record
            }
            c.getDebtor().setCustomerBillingInfo(cbi);
            c.getDebtor().setBonus(debtor.getBonus());
            c.getDebtor().setBonusInterval(debtor.getBonusInterval());
            c.getDebtor().setBonusPayable(debtor.isBonusPayable());
        }

        genericLoadInfo(c.getDefaultBU());
        genericLoadInfo(c.getDefaultInvoiceBU());
        // The same own-ID rule applies to the master account: when c is its own master, its fields
        // are copied and no extra lookup is made.
        if (c.getID() == c.getMasterAccount().getID()) { // c is a master
           // account
            c.getMasterAccount().setNumber(c.getNumber());
            c.getMasterAccount().setName(c.getName());
            c.getMasterAccount().setBonus(c.getBonus());
            c.getMasterAccount().setBonusInterval(c.getBonusInterval());
            c.getMasterAccount().setBonusPayable(c.isBonusPayable());
        } else {
            Customer macc = getCustomerMinimalInfo(c.getMasterAccount().getID());
            c.getMasterAccount().setNumber(macc.getNumber());
            c.getMasterAccount().setName(macc.getName());
            c.getMasterAccount().setEdiMethod(macc.getEdiMethod());
            c.getMasterAccount().setOwnedContainer(macc.getOwnedContainer());
            c.getMasterAccount().setActive(macc.isActive());
            c.getMasterAccount().setDateInactive(macc.getDateInactive());
            c.getMasterAccount().setBonus(macc.getBonus());
            c.getMasterAccount().setBonusInterval(macc.getBonusInterval());
            c.getMasterAccount().setBonusPayable(macc.isBonusPayable());
        }

        genericLoadInfo(c.getMarketSegment());
        genericLoadInfo(c.getSalesArea());
        genericLoadInfo(c.getCurrency());
        if (c.getChain() != null)
            genericLoadInfo(c.getChain());
        genericLoadInfo(c.getCountry());
        genericLoadInfo(c.getLanguage());
        if (c.getInvoiceAddress() != null)
            genericLoadInfo(c.getInvoiceAddress());
        genericLoadInfo(c.getVisitAddress());
        genericLoadInfo(c.getMailAddress());
        genericLoadInfo(c.getCommunicationMethod());
        genericLoad(c.getDeliveryNoteLayout());
        if (c.getConsignmentNoteLayout() != null)
            genericLoad(c.getConsignmentNoteLayout());
        if (c.getInvoiceLayout() != null)
            genericLoadInfo(c.getInvoiceLayout());

        if (c.isInternetOrdering()) {
            CustomerInternetOptions cio = new CustomerInternetOptions();
            cio.setID(c.getID());
            c.setCustomerInternetOptions(cio);
            try {
                // When no internet options are stored, the empty options object holding only the
                // ID stays on the customer.
                genericLoadInfo(c.getCustomerInternetOptions(), false);
            } catch (NoDataFoundException e) {
                // no internet options stored; keep the empty ones
            }
        }

        try {
            CustomerEnvInfo cei = new CustomerEnvInfo();
            cei.setID(c.getID());
            // A customer with no env info record gets null here, not an empty CustomerEnvInfo.
            genericLoadInfo(cei, false);
            c.setCustomerEnvInfo(cei);
        } catch (NoDataFoundException nfe) {
            // customer does not have any env info yet
            c.setCustomerEnvInfo(null);
        }

        // delivery days per type of merchandise
        c.setLinenDeliveryDays(loadDeliveryDays(c.getID(), 1));
        c.setGarmentDeliveryDays(loadDeliveryDays(c.getID(), 2));

        c.setPwbDeliveryDays(loadDeliveryDays(c.getID(), 5));

        // billing info
        if (c.getID() == c.getDebtor().getID()) {
            // Billing info is stored on the customer itself only when it is its own debtor.
            // Otherwise it was already attached to the debtor object above.
            CustomerBillingInfo cbi = new CustomerBillingInfo();
            cbi.setID(c.getID());
            try {
                genericLoad(cbi);
                cbi.setDbFlag('U');
                c.setCustomerBillingInfo(cbi); // put the billing info into the
                // customer object if any
            } catch (NoDataFoundException e) {
                // A missing billing info record is only logged, and the customer's billing info is
                // left as it was.
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        // load statement comment
        c.setStatementComment(pdCustomerBillingComment.loadStatementComment(c.getID()));

        // Load all customer specific charges
        c.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(c.getID(), false, false, false, true, true));

        // Load invoice comment
        c.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(c.getID()));

        // Load delivery schemes
        if (withDeliverySchemes) {
            // Delivery schemes are skipped when the caller passes false, so the customer's
            // delivery schemes are not set by this call.
            c.setAllDeliverySchemes(genericLoadAll(c.getID(), CustomerDeliveryScheme.class));
        }

        // Load customersPerCluster
        c.setAllCustomersPerCluster(genericLoadAll(c.getID(), CustomersPerCluster.class));

        // Transport articles
        c.setTransportArticles(genericLoadAll(c.getID(), CustomerTransportArticle.class));

        // Load all container type mapping
        c.setCustomerContainerTypes(genericLoadAll(c.getID(), CustomerContainerType.class));

        // Load the CustomerRouteInfo (if any)
        try {
            CustomerRouteInfo routeInfo = new CustomerRouteInfo(c.getID());
            genericLoadInfo(routeInfo, false);
            c.setCustomerRouteInfo(routeInfo);
        } catch (NoDataFoundException e1) {
        }

        c.setNrActiveDepartments(getNrActiveDepartments(c.getID()));
        
        if (c.isLockerManagement()){
            try {
                CustomerLockerManagement clm = new CustomerLockerManagement(c.getID());
                // Here a missing locker row leaves the customer's locker management as it was,
                // while loadDetailForWeb uses loadIfExists instead.
                genericLoadInfo(clm, false);
                c.setCustomerLockerManagement(clm);
            } catch (NoDataFoundException e1) {

            }
        }
        
        if (hasPWBBASSIS()) {
            loadCustomerResidentialSettings(c);
        }

        // The insurance company flag is fetched only when capped client invoices or residential
        // flat rate is enabled.
        if (hasCappedClientInvoices() || hasResidentialFlatRate()) {
            c.setInsuranceCompany(pdClientBillingInfo.isInsuranceCompany(c.getID()));
        }
        
        // Only these four fields of the common customer are refreshed here, and only with the BDE
        // module. loadCustomerShortInfo below also runs for the common customer regardless of BDE.
        if (hasBDE() && c.getCommonCustomer() != null) {
            Customer commonCustomer = getCustomerMinimalInfo(c.getCommonCustomer().getID());
            c.getCommonCustomer().setNumber(commonCustomer.getNumber());
            c.getCommonCustomer().setName(commonCustomer.getName());
            c.getCommonCustomer().setActive(commonCustomer.isActive());
            c.getCommonCustomer().setDateInactive(commonCustomer.getDateInactive());
        }

        // load ranking
        if (c.getCustomerRanking() != null)
            genericLoadInfo(c.getCustomerRanking());

        if (hasBDE()) {
            c.setAllVisitingMonths(genericLoadAll(c.getID(), VisitingMonth.class));
        }

        // load employees
        if (c.getServiceEmployee() != null) {
            genericLoad(c.getServiceEmployee());
        }

        if (c.getServiceTeam() != null) {
            genericLoad(c.getServiceTeam());
        }

        // load stock room
        try {
            if (c.getOrderingStockRoom() != null)
                genericLoadInfo(c.getOrderingStockRoom(), false);
        } catch (NoDataFoundException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        if (c.getCommonCustomer() != null) {
            loadCustomerShortInfo(c.getCommonCustomer());
        }

        if (c.getSalesEmployee1() != null) {
            genericLoad(c.getSalesEmployee1());
        }
        if (c.getSalesEmployee2() != null) {
            genericLoad(c.getSalesEmployee2());
        }

        if (c.getNationalAccount() != null) {
            genericLoadInfo(c.getNationalAccount());
        }
        // load code label layout
        if (c.getCodeLabelLayout() != null) {
            genericLoadInfo(c.getCodeLabelLayout());
        }
        if(c.getPlantDepartment() != null) {
            genericLoadInfo(c.getPlantDepartment());
        }
        if (c.getInternalBU() != null) {
            genericLoadInfo(c.getInternalBU());
        }
        // acquisition
        if(c.getAcquisitionCode() != null){
            genericLoadInfo(c.getAcquisitionCode());
        }

        // delivery term
        if(c.getDeliveryTerm() != null){
            genericLoadInfo(c.getDeliveryTerm());
        }
        // invoice frequency with its description in the current language
        if(c.getInvoiceFrequency() != null){
            genericLoadInfo(c.getInvoiceFrequency());
            // The description for the session's current language is looked up twice. When there is
            // none, the value becomes null, whereas the loss grace scheme below falls back to "".
            c.getInvoiceFrequency().setCustLanguageDescription(c.getInvoiceFrequency().getDescription(getSession().getCurrentLanguage()) !=null ? c.getInvoiceFrequency().getDescription(getSession().getCurrentLanguage()).getDescription():null);
        }
        // Only a loss grace scheme with a positive ID is loaded. An ID of zero or less is left
        // untouched.
        if (c.getLossGraceScheme()!=null && c.getLossGraceScheme().getID()>0){
            genericLoadInfo(c.getLossGraceScheme());
            c.setLossGraceSchemeCurrentLanguageDesc(c.getLossGraceScheme().getDescription(getSession().getCurrentLanguage()) != null ? c.getLossGraceScheme().getDescription(getSession().getCurrentLanguage()).getDescription() : "");
        }
        
        if (c.getSortCustomer() != null) {
            // The sort customer gets only its info row. None of the details loaded in this method
            // are loaded for it.
            loadInfo(c.getSortCustomer());
        }
        
        if (c.getBonusCustomer() != null){
            try{
                // Any ServerArchipelException while resolving the bonus customer drops the
                // reference to null, so a bonus customer that cannot be loaded never leaves the
                // customer half-filled.
                Customer bonusCustomer = getCustomerMinimalInfo(c.getBonusCustomer().getID());
                c.getBonusCustomer().setNumber(bonusCustomer.getNumber());
                c.getBonusCustomer().setName(bonusCustomer.getName());
                c.getBonusCustomer().setPaymentType(bonusCustomer.getPaymentType());
                c.getBonusCustomer().setOwnedContainer(bonusCustomer.getOwnedContainer());
                c.getBonusCustomer().setEdiMethod(bonusCustomer.getEdiMethod());
                c.getBonusCustomer().setActive(bonusCustomer.isActive());
                c.getBonusCustomer().setDateInactive(bonusCustomer.getDateInactive());         
                // Unlike the other customer, the bonus customer is also fully loaded through
                // loadInfo after its minimal fields are copied.
                loadInfo(c.getBonusCustomer());
            }catch (ServerArchipelException e){
                c.setBonusCustomer(null);
            }
        }
        
        if (c.getOtherCustomer() != null){
            try{
                Customer otherCustomer = getCustomerMinimalInfo(c.getOtherCustomer().getID());
                c.getOtherCustomer().setNumber(otherCustomer.getNumber());
                c.getOtherCustomer().setName(otherCustomer.getName());
                c.getOtherCustomer().setPaymentType(otherCustomer.getPaymentType());
                c.getOtherCustomer().setOwnedContainer(otherCustomer.getOwnedContainer());
                c.getOtherCustomer().setEdiMethod(otherCustomer.getEdiMethod());
                c.getOtherCustomer().setActive(otherCustomer.isActive());
                c.getOtherCustomer().setDateInactive(otherCustomer.getDateInactive());    
                
            }catch (ServerArchipelException e){
                // The other customer is reset to null on any lookup failure, the same way as the
                // bonus customer.
                c.setOtherCustomer(null);
            }
        }
        if (c.getSecondLanguage() != null && hasORS()) {
            genericLoadInfo(c.getSecondLanguage());
        }
        // EDI
        if ((hasEDIFaktUS() || hasINTERTRADE()) && c.getEdiInfo() != null && c.getEdiInfo().getID() > 0){
             genericLoadInfo(c.getEdiInfo());
        }
        // The subcontract partner is loaded only with the contract PO module and a positive ID.
        if (hasContractPO() && c.getSubcontractPartner()!=null && c.getSubcontractPartner().getID()>0) {
            genericLoadInfo(c.getSubcontractPartner());
        }
        if(c.getcNTUsageReportContactPerson()!=null){
            genericLoadInfo(c.getcNTUsageReportContactPerson());
        }
        
        loadEncryptedIds(c);
        
        // Flex fields are keyed by the simple class name, "Customer".
        dialogFlexFieldPDHelper.loadFlexFields(c,Customer.class.getSimpleName());
        
        if (hasDownPayments()) {
            c.setAllCustomerDownPayments(genericLoadAll(c.getID(),CustomerDownPayment.class));
        }
        if(c.getInvoiceCurrency()!=null) {
            genericLoadInfo(c.getInvoiceCurrency());
        }
        
        // When extra info is in use but has no stored row, a fresh object holding only the ID is
        // kept so callers never see null. The same applies to garment charges and general info
        // below.
        if (shouldLoadOrStoreCustomerExtraInfo()) {
            c.setCustomerExtraInfo(new CustomerExtraInfo(c.getID()));
            try {
                genericLoadInfo(c.getCustomerExtraInfo(), false, CustomerExtraInfo.class);
            } catch (NoDataFoundException e) {
                c.setCustomerExtraInfo(new CustomerExtraInfo(c.getID()));
            }
        }
        
        // load garmet charges infos
        c.setCustomerGarmentCharges(new CustomerGarmentCharges(c.getID()));
        try {
            genericLoadInfo(c.getCustomerGarmentCharges(), false, CustomerGarmentCharges.class);
        } catch (NoDataFoundException e) {
            c.setCustomerGarmentCharges(new CustomerGarmentCharges(c.getID()));
        }
        
        c.setCustomerGeneral(new CustomerGeneral(c.getID()));
        try {
            genericLoadInfo(c.getCustomerGeneral(), false, CustomerGeneral.class);
        } catch (NoDataFoundException e) {
            c.setCustomerGeneral(new CustomerGeneral(c.getID()));
        }
        
    }
    
    /**
     * This same condition decides whether extra info is loaded, so it has to cover every module
     * that uses CustomerExtraInfo.
     */
    private boolean shouldLoadOrStoreCustomerExtraInfo() {
        return hasMYUNIFORMASSISTANT() || (hasOneOffSpecialSizeCharge() && hasContractManagement())
                || hasMerchandiseBuyOutCharge() || hasGuaranteedMinimumDelivery()
                || hasGarmentExchangeCharge() || hasRouteAssistantDeliveryScan() || hasMOBILEAPPACCESSTEMPLATE()
                || systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
    }
    
    public void loadCustomerResidentialSettings(Customer customer) throws ServerArchipelException {

        // read and set the entity data
        CustomerResidentialSettings crs = new CustomerResidentialSettings(customer.getID());
        // Details are loaded only after the info row is found. When there is no row, the settings
        // are set to null and no empty object is kept.
        try {
            genericLoadInfo(crs, false);
            genericLoadDetails(crs);
            customer.setCustomerResidentialSettings(crs);
        } catch (NoDataFoundException e) {
            // it does not have the CustomerResidentialSettings record
            customer.setCustomerResidentialSettings(null);
        }
    }

    public void loadDeliveryNoteLayout(Customer customer) throws ServerArchipelException {
        genericLoad(customer.getDeliveryNoteLayout());
    }

    /**
     * @param sc {@link SelectionCriteria}
     * @return the collection of {@link Customer} plain Strings for search field
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        return getCollectionForSearchField(sc, false, false);
    }

    /**
     * @param sc {@link SelectionCriteria}
     * @param alsoNotExisting
     * @return the collection of {@link Customer} plain Strings for search field
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionForSearchField(SelectionCriteria sc, boolean alsoNotExisting) throws ServerArchipelException {
        return getCollectionForSearchField(sc, false, alsoNotExisting);
    }

    /**
     * @param sc
     * @param onlyDebtors
     * @param alsoNotExisting
     * @return the collection of {@link PersistentObject} for search field
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionForSearchField(SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting)
            throws ServerArchipelException {
        // An empty visibleColumns string is passed on as the default.
        return getCollectionForSearchField(sc, onlyDebtors, alsoNotExisting, "");
    }

    /**
     * @param sc {@link SelectionCriteria}
     * @param onlyDebtors
     * @param alsoNotExisting
     * @param visibleColumns
     * @return the list of {@link PersistentObject attached to search field}
     * @throws {@link ServerArchipelException}
     */
    public ArrayList getCollectionForSearchField(SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting,
            String visibleColumns) throws ServerArchipelException {
        // Both soil and clean categories default to false, and no garment insurance filter is
        // applied.
        return getCollectionForSearchField(sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, null);
    }
    
    /**
     * @param sc {@link SelectionCriteria}
     * @param onlyDebtors
     * @param alsoNotExisting
     * @param visibleColumns Y,N string or ""<br/>
     * @param allowedGarmentInsurances
     * @return the list of {@link PersistentObject attached to search field}
     * @throws {@link ServerArchipelException}
     */
    public ArrayList getCollectionForSearchField(SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting,
            String visibleColumns, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        return getCollectionForSearchField(sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, allowedGarmentInsurances);
    }
    
    public void doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        super.doBindVariables(startBindingFrom, stmt, sc);
    }
   
    public String getOneWhereClause(String fieldName, String propertyName, int relOperator,
            String value, boolean buildValue) {
        return super.getOneWhereClause(fieldName, propertyName, relOperator, value, buildValue);
    }
    
    /**
     * Two pseudo fields are turned into SQL here and removed from the criteria, so the superclass
     * does not build or bind them again.
     */
    public String getSQLWhere(SelectionCriteria sc) {
        String whereClause = "";
        if (sc != null && sc.getConditionForField("subcontractor") != null) {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("subcontractor");
            // "Y" maps to subcontractor = 1, and any other value, including null, maps to 0.
            whereClause = whereClause + " AND CUSTOMER.subcontractor = " + (("Y".equals(co.value)) ? 1 : 0);
            sc.removeCondition(co);
        }
        // relational operator 2 without a value means "is not null"
        if (sc != null && sc.getConditionForField("OTHERCUSTOMER_ID") != null) {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("OTHERCUSTOMER_ID");
            // Relational operator 2 with a value is left in the criteria for the superclass to
            // handle as a normal condition.
            if (co.relOperator == 2 && co.value == null) {
                whereClause = whereClause + " AND CUSTOMER.OTHERCUSTOMER_ID is not null ";
                sc.removeCondition(co);
            }
        }
        
        // With no custom clauses, the superclass result is returned as is, which may be null.
        if ("".equals(whereClause)) {
            return super.getSQLWhere(sc);
        } else {
            // When the superclass returns null, only the custom clause is used. It still starts
            // with " AND ", so the caller has to allow for that leading AND.
            return (super.getSQLWhere(sc) == null) ? whereClause : super.getSQLWhere(sc) + whereClause;
        }
    }
    public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        super.doBindVariables(stmt, sc);
    }
    public Object getBinding(int index, SelectionCriteria sc) {
        return super.getBinding(index, sc);
    }
    
    public String getOneWhereClause(String fieldName, String propertyName, int relOperator) {
        return super.getOneWhereClause(fieldName, propertyName, relOperator);
    }

    /**
     * @param sc
     * @param onlyDebtors
     * @param alsoNotExisting
     * @param haveSoilWCateg
     * @param haveCleanWCateg
     * @return the list of {@link PersistentObject attached to search field}
     * @throws {@link ServerArchipelException}
     */
    public ArrayList getCollectionForSearchField(SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting,
            boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException {
        // This overload passes an empty visibleColumns string and null allowed garment insurances.
        return getCollectionForSearchField(sc, onlyDebtors, alsoNotExisting, haveSoilWCateg, haveCleanWCateg, "", null);
    }
}
