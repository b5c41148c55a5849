/*
 * Persists reason codes in the REASONCODE table and answers the many lookups other code makes on
 * them, using plain JDBC on the connection that Transaction hands out. The CREATE, STORE, LOAD and
 * REMOVE strings built in the constructor feed the inherited persistence flow: createOrStore binds
 * the 56 column values, loadInfo runs LOAD and passes the row to loadInfoFromResultSet, and
 * loadDetails then adds the sort address, the external stock transaction type and the optional
 * rag-reason link. After a create or store, the hook methods clear several single-holder flags on
 * the other rows and save the sort address, stock rooms, dialog links and rag link, in that order.
 * getCollection builds its SQL from marker conditions that it strips out of the SelectionCriteria
 * before the remaining conditions become WHERE clauses. Descriptions live in REASONCODE_DESC and
 * go through the shared description helper, which is bound to that table in initialize.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ExtStockTransType;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReasonLinkToRagReason;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockroomsPerReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository for ReasonCode; the description helper arrives through the constructor, while
 * the sort-address store, the rag-reason store and the settings manager below are used by the
 * load, query and after-save code.
 */
@Repository
public final class PDReasonCode extends PersistenceDelegate<ReasonCode> implements IPDReasonCode {

    /**
     * Reads and writes the REASONCODE_DESC rows for each reason code; it is told its table in
     * initialize, which runs after construction and before the bean is used.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    /**
     * Holds the sort address per reason code; read in loadDetails and
     * getCollectionForPLPCPerReasonCode and written by both after-save hooks, whereas
     * getCollection reads the same data through its own sub-select.
     */
    private PDSortAddressReasonCode pdSortAddressReasonCode;
    /**
     * Loads and saves the link from a reason code to a rag reason; it is only touched when the
     * AUSCUSTOM module is active.
     */
    private PDReasonLinkToRagReason pdReasonLinkToRagReason;
    /**
     * Answers the module checks (ADVANCEDPURCHASING, AUSCUSTOM) and the REASONCODEFORCEPICKING
     * setting that steer the queries and the after-save work.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Placeholder count for CREATE, one per inserted column with reasoncode_id included; STORE has
     * the same 55 value columns plus the id in its WHERE, so it also ends at parameter 56.
     * Changing a column means changing this count, both column lists and the bind order in
     * createOrStore together.
     */
    public static final int NO_OF_COLUMNS = 56;

    /**
     * Builds the four statement strings that the inherited persistence flow executes. The column
     * order of CREATE and STORE is the bind order of createOrStore, and the select order of LOAD
     * is the read order of loadInfoFromResultSet, so these three must always change in step.
     */
    @Autowired
    public PDReasonCode(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;

        // Inserts all 56 columns with the id first, because createOrStore binds the newly
        // allocated id before any value.
        CREATE = "insert into REASONCODE"
                + " (reasoncode_id, code, internetselectable, allowprepcharges,"
                + " garmentreason, linenreason , exporttohandheld, cancelinvoice,"
                + " affectsnextinvoice, affectscurrentinvoice, invoiceadjustment, firstissue ,"
                + " inventorytrigger, systemuser_id, timestamp, chargeresidualvalue, chargerestockingfee, REASONMAKECOGUNIQUEITEM,"
                + " processlostitems, invoiceCategory, customerundelivered ,"
                + " sampleissue, extstocktranstype_id, regphysicalstocktrans,"
                + " reasonGroup, driverSales, calculaterentonstock ,"
                + " servicetruck, orpackreason, defaultreasonforlabeling,"
                + " defaultreasonundoreceivepo, defaultreceivesdopush, CHARGEMODIFICATION,"
                + " excludeExcessCharge, adjustCircFromFixedDelivery, residentialReason,"
                + " stockinventorytransaction,reasonformainorder, excludescrutinycheck,"
                + " chargeemblem, purchaseorderpriority_id, cancelorpackdelnote,"
                + " chargeresidualinsurance, reasonforapo, phaseinoutproducts,"
                + " correctdeliveryhistory, stockreplenishmentreason, adjustLoss,"
                + " adjustReturned, moveClientAdjustRent, multireadrewash,"
                + " specialsizecharge, bypassinsuranceonra, chargembyo,"
                + " chargeexchangecharge, creditinvoice ) values (" + getParams(NO_OF_COLUMNS) + ")";
        // Holds the same value columns as CREATE without the id, which moves to the trailing WHERE
        // so that createOrStore can bind it as the last parameter.
        STORE = "update REASONCODE set code = ?, internetselectable = ?, "
                + "allowprepcharges = ?, garmentreason = ?, "
                + " linenreason = ?, exporttohandheld = ?, cancelinvoice = ?, "
                + "affectsnextinvoice = ?, affectscurrentinvoice = ?, "
                + "invoiceadjustment = ?,  firstissue = ?, inventorytrigger = ?, systemuser_id = ?, timestamp = ?, chargeresidualvalue = ?, chargerestockingfee = ?, REASONMAKECOGUNIQUEITEM = ?,"
                + " processlostitems = ?, invoiceCategory = ? , customerundelivered = ? ,"
                + "sampleissue = ?, extstocktranstype_id = ?, regphysicalstocktrans = ?,"
                + "reasonGroup = ?, driverSales = ?, calculaterentonstock = ?, "
                + "servicetruck = ?, orpackreason = ?, defaultreasonforlabeling =" + " ?, "
                + "defaultreasonundoreceivepo = ?, defaultreceivesdopush = ?, CHARGEMODIFICATION = ?, "
                + "excludeExcessCharge = ?, adjustCircFromFixedDelivery = ? , " + "residentialReason = ?, stockinventorytransaction = ?,reasonformainorder = ?, excludescrutinycheck = ?, chargeemblem = ?, purchaseorderpriority_id = ?, cancelorpackdelnote = ?, chargeresidualinsurance = ?, reasonforapo = ?, phaseinoutproducts = ?, correctdeliveryhistory = ?, stockreplenishmentreason = ?, adjustLoss = ?, adjustReturned = ?, moveClientAdjustRent = ?, multireadrewash = ?, specialsizecharge = ?, bypassinsuranceonra = ?, chargembyo = ?, chargeexchangecharge = ?, creditinvoice = ? "
                + " where reasoncode_id = ? ";
        // Has two placeholders: the language id inside the ORDERPRIORITY_DESC join comes before
        // the reasoncode_id in the WHERE, matching the bind order in loadInfo. The left outer
        // joins keep the reason row when it has no purchase order priority or no priority
        // description in that language; the five priority columns then read as null.
        LOAD = "select r.reasoncode_id, r.code, r.internetselectable, "
                + "r.allowprepcharges, r.garmentreason, r.linenreason , "
                + "r.exporttohandheld, r.cancelinvoice, r.affectsnextinvoice, "
                + "r.affectscurrentinvoice, r.invoiceadjustment, r.firstissue , r.inventorytrigger,"
                + " r.systemuser_id, r.timestamp, r.chargeresidualvalue, "
                + "r.chargerestockingfee, r.REASONMAKECOGUNIQUEITEM,"
                + " r.processlostitems, r.invoiceCategory, r.customerundelivered ,"
                + " r.sampleissue, r.extstocktranstype_id, r.regphysicalstocktrans,"
                + " r.reasonGroup, r.driverSales, r.calculaterentonstock , "
                + "r.servicetruck, r.orpackreason, r.defaultreasonforlabeling,"
                + " r.defaultreasonundoreceivepo, r.defaultreceivesdopush, R.CHARGEMODIFICATION,"
                + " r.excludeExcessCharge, r.adjustCircFromFixedDelivery, r.residentialReason, "
                + " r.stockinventorytransaction,r.reasonformainorder, r.excludescrutinycheck,"
                + " r.chargeemblem, r.cancelorpackdelnote, r.chargeresidualinsurance,"
                + " r.reasonforapo, r.phaseinoutproducts,  "
                + "r.purchaseorderpriority_id, o.sequencenumber, o.prioritycode, od.description, o.active, o.prioritycolor,"
                + " r.correctdeliveryhistory, r.stockreplenishmentreason, "
                + " r.adjustLoss, r.adjustReturned, r.moveClientAdjustRent,"
                + " r.multireadrewash, r.specialsizecharge, r.bypassinsuranceonra,"
                + " r.chargembyo, r.chargeexchangecharge, r.creditinvoice "
                + " from REASONCODE r "
                + " left outer join orderpriority o on "
                + "r.purchaseorderpriority_id = o.orderpriority_id "
                + " left outer join orderpriority_desc od on o.orderpriority_id"
                + " = od.orderpriority_id and od.language_id = ? "
                + " where reasoncode_id = ? ";
        // Deletes a single row by id; actionsBeforeRemovePO runs before it to pass the
        // undo-receive-PO default on to another reason code.
        REMOVE = "delete from REASONCODE where reasoncode_id = ?";
    }

    /**
     * Runs once after injection and binds the description helper to REASONCODE_DESC, which every
     * description load and store in this class relies on.
     */
    @PostConstruct
    public void initialize() {
        pdDescriptionObject.initialize("REASONCODE_DESC");
    }

    // this method is for AUSTRALIA also

    /**
     * @param sc selection criteria; special marker conditions (e.g. 'forCentralStockRoom', 'doNotLoadDescriptions',
     *            'filterForDialog', 'needsOrderPriority') are removed from it and control the query
     * 
     * @return ArrayList<ReasonCode>
     * 
     * @exception ServerArchipelException
     */
    @Override
	public ArrayList<ReasonCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Builds one SELECT in stages: marker conditions are pulled out of sc first, then optional
        // columns and joins are appended in the exact order in which the row loop reads them.
        // Default filters hide phase-in/out reasons unless allowReasonCodeForPhaseInOutProducts is
        // given, and hide stock replenishment reasons when the ADVANCEDPURCHASING module is
        // missing.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null until the query has run, so a failure before that point gives the caller
        // null; updateProcessLost and actionsBeforeRemovePO check for this.
        ArrayList<ReasonCode> al = null;
        boolean loadExtStockTransType = false;
        boolean needsOrderPriority = false;
        // These four are filled only when customer_id, product_id, sizedefinition_id and
        // finishingmethod_id are all present in sc; if only some are there, they stay in sc and
        // are passed on to getSQLWhere with the other conditions.
        long customer_id = -1;
        long product_id = -1;
        long sizedefinition_id = -1;
        long finishingmethod_id = -1;
        boolean hasAdvancedPurchasing = false;
        boolean hasAUSCustom = false;
        boolean allowReasonCodeForPhaseInOutProducts = false;
        boolean filterForCustomerReasonCode = false;
        long customerIDReasonCode = -1;

        // Module flags are read once per call; they decide the stock replenishment filter and
        // whether the rag-reason column and join are added.
        hasAdvancedPurchasing = this.systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
        hasAUSCustom = this.systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);

        try {
            boolean forCentralStockRoom = false;
            boolean loadDescriptions = true;
            boolean filterForDialog = false;
            boolean loadSortAddress = false;
            String dialogCode = null;

            // Each marker is removed after it is read, because the later bind offset
            // sc.getNoConditions() + 1 counts only what is left in sc; a marker left behind would
            // shift the dialog and customer parameters by one.
            if ((sc != null) && sc.getConditionForField("forCentralStockRoom") != null) {
                forCentralStockRoom = true;
                sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
            }
            if ((sc != null)) {
                // Only a Boolean TRUE value switches to the single-language description
                // sub-select; a FALSE or non-Boolean value is still removed, and full description
                // loading stays on.
                SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadDescriptions");
                if ((co != null) && (co.value instanceof Boolean) && ((Boolean) co.value).booleanValue()) {
                    loadDescriptions = false;
                }
                sc.removeCondition(co);
            }
            if ((sc != null) && sc.getConditionForField("filterForDialog") != null) {
                filterForDialog = true;
                SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForDialog");
                // The marker value must be a String dialog code; it is bound to the D.CODE
                // placeholder after all the remaining sc conditions.
                dialogCode = (String) co.value;
                sc.removeCondition(sc.getConditionForField("filterForDialog"));
            }
            if ((sc != null) && sc.getConditionForField("filterForCustomerReasonCode") != null) {
                filterForCustomerReasonCode = true;
                SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForCustomerReasonCode");
                // The marker value must be a Long, or the cast fails; it is bound to
                // CRC.CUSTOMER_ID after the dialog code.
                customerIDReasonCode = ((Long) co.value).longValue();
                sc.removeCondition(sc.getConditionForField("filterForCustomerReasonCode"));
            }
            if ((sc != null) && sc.getConditionForField("doNotLoadSortAdress") != null) {
                // loadSortAddress takes the Boolean value of the marker; the sort address column
                // is selected in either case.
                loadSortAddress = true;
                SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadSortAdress");
                loadSortAddress = ((Boolean)co.value).booleanValue();
                sc.removeCondition(sc.getConditionForField("doNotLoadSortAdress"));
            }
            // Columns 1 to 49 are read by the row loop in this order, starting at index 2. The
            // trailing scalar sub-select gives the sort address for the session plant, with the
            // plant id written into the SQL as a literal rather than bound, so it adds no
            // placeholder; it must return at most one row per reason code.
            String sqlStatement = "SELECT R.REASONCODE_ID,"
                    + "R.CODE,"
                    + "R.INTERNETSELECTABLE,"
                    + "R.ALLOWPREPCHARGES,"
                    + "R.GARMENTREASON,"
                    + "R.LINENREASON,"
                    + "R.RESIDENTIALREASON, "
                    + "R.EXPORTTOHANDHELD,"
                    + "R.CANCELINVOICE,"
                    + "R.AFFECTSNEXTINVOICE,"
                    + "R.AFFECTSCURRENTINVOICE,"
                    + "R.INVOICEADJUSTMENT,"
                    + "R.FIRSTISSUE,"
                    + "R.REASONFORAPO,"
                    + "R.INVENTORYTRIGGER,"
                    + "R.SYSTEMUSER_ID,"
                    + "R.TIMESTAMP,"
                    + "R.CHARGERESIDUALVALUE, "
                    + "R.CHARGERESTOCKINGFEE, "
                    + "R.REASONMAKECOGUNIQUEITEM, "
                    + "R.PROCESSLOSTITEMS, "
                    + "R.INVOICECATEGORY, "
                    + "R.CUSTOMERUNDELIVERED, "
                    + "R.SAMPLEISSUE, "
                    + "R.EXTSTOCKTRANSTYPE_ID, "
                    + "R.REGPHYSICALSTOCKTRANS, "
                    + "R.REASONGROUP, "
                    + "R.DRIVERSALES, "
                    + "R.CALCULATERENTONSTOCK, "
                    + "R.SERVICETRUCK, "
                    + "R.ORPACKREASON, "
                    + "R.stockinventorytransaction, "
                    + "R.chargeresidualinsurance, "
                    + "R.bypassinsuranceonra, "
                    + "R.creditinvoice, "
                    + "DEFAULTREASONFORLABELING, "
                    + "DEFAULTREASONUNDORECEIVEPO, "
                    + "DEFAULTRECEIVESDOPUSH, "
                    + "CHARGEMODIFICATION, "
                    + "EXCLUDEEXCESSCHARGE," 
                    + "R.REASONFORMAINORDER, "
                    + "R.EXCLUDESCRUTINYCHECK, "
                    + "R.STOCKREPLENISHMENTREASON, "
                    + "R.adjustLoss, "
                    + "R.adjustReturned, "
                    + "R.moveClientAdjustRent, "
                    + "R.multireadrewash, "
                    + "R.specialsizecharge, "
                    + "(SELECT SARC.SORTADDRESS FROM SORTADDRESSPERREASONCODE SARC WHERE SARC.REASONCODE_ID = R.REASONCODE_ID AND SARC.PLANT_ID = "+getSession().getCurrentBusinessUnit().getPlant().getID()+") ";
            // Adds five columns right after the sort address (positions 50 to 54), which the loop
            // reads only when forCentralStockRoom is set.
            if (forCentralStockRoom) {
                sqlStatement = sqlStatement
                        + ", SPR.STOCKROOMSPERREASONCODE_ID, SPR.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME, SPR.FIXEDSTOCKROOM ";
            }
            // The test is inverted: when descriptions will be loaded per row later, nothing is
            // added here, and only with doNotLoadDescriptions does a session-language description
            // sub-select become one extra column.
            sqlStatement = sqlStatement
                    + (loadDescriptions ? " " : (" , "
                    + getCFsDescriptionSubSelect("R.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID()))));
            // CHARGEEMBLEM always follows the optional blocks, so its position moves: it is column
            // 50 with no options, 55 with the central stock room columns, and 56 with those plus
            // the description sub-select.
            sqlStatement = sqlStatement + ", R.CHARGEEMBLEM ";
            // The marker adds five priority columns after CHARGEEMBLEM; the matching joins are
            // appended once the FROM clause is in place.
            if ((sc != null) && sc.getConditionForField("needsOrderPriority") != null) {
                sc.removeCondition(sc.getConditionForField("needsOrderPriority"));
                needsOrderPriority = true;
                sqlStatement = sqlStatement
                        + ", O.SEQUENCENUMBER, O.PRIORITYCODE, "
                        + "OD.DESCRIPTION, O.ACTIVE, O.PRIORITYCOLOR  ";
            }

            // The rag reason id is always the last column, which is why the loop reads it without
            // advancing the index.
            if (hasAUSCustom) {
                sqlStatement = sqlStatement + ", LINKRAG.RAGREASON_ID ";
            }

            sqlStatement = sqlStatement + " FROM REASONCODE R ";

            // The outer join keeps reason codes that have no rag-reason link; their RAGREASON_ID
            // column is null.
            if (hasAUSCustom) {
                sqlStatement = sqlStatement + " LEFT OUTER JOIN reasonlinktoragreason LINKRAG on r.reasoncode_id = LINKRAG.REASONCODE_ID ";
            }

            // The session language id is written in as a literal, so the priority description adds
            // no bind parameter.
            if (needsOrderPriority) {
                sqlStatement = sqlStatement
                        + "LEFT OUTER JOIN ORDERPRIORITY O ON R.PURCHASEORDERPRIORITY_ID = O.ORDERPRIORITY_ID "
                        + "LEFT OUTER JOIN ORDERPRIORITY_DESC OD ON O.ORDERPRIORITY_ID = "
                        + "OD.ORDERPRIORITY_ID AND OD.LANGUAGE_ID = "
                        + getSession().getCurrentLanguage().getID();
            }
            // The parenthesised inner join means a reason code without a stock room row for the
            // current business unit still appears, with all five SPR and S columns null; the row
            // loop detects this through SPR.STOCKROOMSPERREASONCODE_ID.
            if (forCentralStockRoom) {
                sqlStatement = sqlStatement
                        + " LEFT OUTER JOIN (STOCKROOMSPERREASONCODE SPR JOIN STOCKROOM S ON S.STOCKROOM_ID = SPR.DEFAULTSTOCKROOM_ID) "
                        + "\tON SPR.REASONCODE_ID = R.REASONCODE_ID AND SPR.BUSINESSUNIT_ID =  " + getSession().getCurrentBusinessUnit().getID();
            }

            // These tables are comma-joined after the ANSI joins; their join predicates are added
            // in the WHERE part further down.
            if (filterForDialog) {
                sqlStatement = sqlStatement + ", REASONCODEDIALOGS RCD, DIALOGS D ";
            }

            if (filterForCustomerReasonCode) {
                sqlStatement = sqlStatement + ", CUSTOMERREASONCODE CRC ";
            }

            // WHERE 0=0 lets each later fragment start with AND, whichever of them are present.
            sqlStatement = sqlStatement + " WHERE 0=0 ";

            // Each of the markers below overwrites sqlAddCondition, so only the last one present
            // in this sequence takes effect: with both garmentORlinen and creditinvoice present,
            // only R.CREDITINVOICE = 'Y' is applied.
            String sqlAddCondition = "";
            if ((sc != null) && sc.getConditionForField("investmentReport") != null) {
                sqlAddCondition = " (R.INVOICEADJUSTMENT <> 1 AND (R.LINENREASON = 'Y' OR R.GARMENTREASON = 'Y')) ";
                sc.removeCondition(sc.getConditionForField("investmentReport"));
            }
            if ((sc != null) && sc.getConditionForField("exporttoRA") != null) {
                sqlAddCondition = "(R.CUSTOMERUNDELIVERED = 'Y' OR R.GARMENTREASON = 'Y') ";
                sc.removeCondition(sc.getConditionForField("exporttoRA"));
            }
            if ((sc != null) && sc.getConditionForField("garmentORlinen") != null) {
                sqlAddCondition = "(R.LINENREASON = 'Y' OR R.GARMENTREASON = 'Y') ";
                sc.removeCondition(sc.getConditionForField("garmentORlinen"));
            }

            if ((sc != null) && sc.getConditionForField("multireadrewash") != null) {
                sqlAddCondition = "(R.MULTIREADREWASH = 'Y') ";
                sc.removeCondition(sc.getConditionForField("multireadrewash"));
            }
            
            
            if ((sc != null) && sc.getConditionForField("specialsizecharge") != null) {
                sqlAddCondition = "(R.SPECIALSIZECHARGE = 'Y') ";
                sc.removeCondition(sc.getConditionForField("specialsizecharge"));
            }
            
            // This marker adds no SQL; it makes the row loop attach and fully load the external
            // stock transaction type of each row that has one.
            if ((sc != null) && sc.getConditionForField("extstocktranstype") != null) {
                loadExtStockTransType = true;
                sc.removeCondition(sc.getConditionForField("extstocktranstype"));
            }
            if ((sc != null) && sc.getConditionForField("creditinvoice") != null) {
                sqlAddCondition = "(R.CREDITINVOICE = 'Y') ";
                sc.removeCondition(sc.getConditionForField("creditinvoice"));
            }

            // All four ids must be present for any of them to be taken out; each value must be a
            // Long.
            if (((sc != null) && (sc.getConditionForField("customer_id") != null)
                    && (sc.getConditionForField("product_id") != null)
                    && (sc.getConditionForField("sizedefinition_id") != null)
                    && (sc.getConditionForField("finishingmethod_id") != null))) {

                SelectionCriteria.ConditionObject co = sc.getConditionForField("customer_id");
                customer_id = ((Long) co.value).longValue();
                sc.removeCondition(co);
                co = sc.getConditionForField("product_id");
                product_id = ((Long) co.value).longValue();
                sc.removeCondition(co);
                co = sc.getConditionForField("sizedefinition_id");
                sizedefinition_id = ((Long) co.value).longValue();
                sc.removeCondition(co);
                co = sc.getConditionForField("finishingmethod_id");
                finishingmethod_id = ((Long) co.value).longValue();
                sc.removeCondition(co);
            }

            // getAndRemoveCondition both tests for the marker and removes it, so this marker also
            // stays out of the bind count.
            if ((sc != null) && sc.getAndRemoveCondition("allowReasonCodeForPhaseInOutProducts") != null) {
                allowReasonCodeForPhaseInOutProducts = true;
            }

            // A null result means no conditions remain in sc; in that case doBindVariables is
            // skipped as well.
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            if (!"".equals(sqlAddCondition)) {
                sqlStatement = sqlStatement + " AND " + sqlAddCondition;
            }

            // Restricts the list to reason codes marked selectable for the dialog whose code is
            // bound as the next parameter.
            if (filterForDialog) {
                sqlStatement = sqlStatement.concat(" AND RCD.REASONCODE_ID = R.REASONCODE_ID "
                        + "AND D.DIALOG_ID = RCD.DIALOG_ID AND RCD.SELECTABLE = 'Y' AND D.CODE = ? ");
            }

            // Keeps only reason codes linked to the bound customer in CUSTOMERREASONCODE.
            if (filterForCustomerReasonCode) {
                sqlStatement = sqlStatement.concat("AND R.REASONCODE_ID = CRC.REASONCODE_ID  AND CRC.CUSTOMER_ID = ? ");
            }

            // Phase-in/out reasons are hidden by default and only appear when the caller asked for
            // them with the marker.
            if (!allowReasonCodeForPhaseInOutProducts) {
                sqlStatement = sqlStatement + " AND R.PHASEINOUTPRODUCTS = 'N' ";
            }

            // Without the ADVANCEDPURCHASING module, stock replenishment reasons never appear in
            // this list.
            if (!hasAdvancedPurchasing) {
                sqlStatement = sqlStatement + "AND R.STOCKREPLENISHMENTREASON = 'N' ";
            }

            sqlStatement = sqlStatement.concat(" ORDER BY R.CODE");

            // The sc conditions take parameters 1 to n through doBindVariables, so the extra
            // parameters start at n + 1. For example, with two conditions left and both filters
            // on, dialogCode is parameter 3 and the customer id is parameter 4; a null sc counts
            // as zero conditions.
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            int idx = ((sc != null) ? sc.getNoConditions() : 0) + 1;
            if (filterForDialog) {
                stmt.setString(idx++, dialogCode);
            }
            if (filterForCustomerReasonCode) {
                stmt.setLong(idx++, customerIDReasonCode);
            }
            rs = stmt.executeQuery();
            // The driver's fetch size serves only as the initial capacity; the list grows as rows
            // are added.
            al = new ArrayList<ReasonCode>(rs.getFetchSize());
            while (rs.next()) {
                // Index starts at 2 because column 1, the id, is read separately to build the
                // object.
                int index = 2;
                long id = rs.getLong(1);
                ReasonCode reasoncode = new ReasonCode(id);
                reasoncode.setCode(rs.getString(index++));
                // Flag columns hold 'Y' or 'N'; any other value, null included, reads as false.
                reasoncode.setInternetSelectable("Y".equals(rs.getString(index++)));
                reasoncode.setAllowPrepCharges("Y".equals(rs.getString(index++)));
                reasoncode.setGarmentReason("Y".equals(rs.getString(index++)));
                reasoncode.setLinenReason("Y".equals(rs.getString(index++)));
                reasoncode.setResidentialReason("Y".equals(rs.getString(index++)));
                reasoncode.setExportToHandHeld("Y".equals(rs.getString(index++)));
                // CANCELINVOICE, INVOICEADJUSTMENT and INVENTORYTRIGGER are numeric codes copied
                // as they are; getInt turns null into 0.
                reasoncode.setCancelInvoice(rs.getInt(index++));
                reasoncode.setAffectNextInvoice("Y".equals(rs.getString(index++)));
                reasoncode.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
                reasoncode.setInvoiceAdjustment(rs.getInt(index++));
                reasoncode.setFirstIssue("Y".equals(rs.getString(index++)));
                reasoncode.setReasonForAPO("Y".equals(rs.getString(index++)));
                reasoncode.setInventoryTrigger(rs.getInt(index++));
                reasoncode.setSystemUserID(rs.getLong(index++));
                reasoncode.setTimestamp(rs.getTimestamp(index++));
                reasoncode.setChargeResidualValue("Y".equals(rs.getString(index++)));
                reasoncode.setChargeRestockingFee("Y".equals(rs.getString(index++)));
                reasoncode.setReasonMakeCOGUniqueItem("Y".equals(rs.getString(index++)));
                reasoncode.setProcessLostItems("Y".equals(rs.getString(index++)));
                reasoncode.setInvoiceCategory(rs.getInt(index++));
                reasoncode.setCustomerUndelivered("Y".equals(rs.getString(index++)));
                reasoncode.setSampleIssue("Y".equals(rs.getString(index++)));
                // The column is read on every row to keep the index in step. The type is attached,
                // and its details loaded through genericLoadInfo, only when the column is not null
                // and the extstocktranstype marker was given, which costs one more load per such
                // row.
                long idExt = rs.getLong(index++);
                if (!rs.wasNull() && loadExtStockTransType) {
                    reasoncode.setExtStockTransType(new ExtStockTransType(idExt));
                    genericLoadInfo(reasoncode.getExtStockTransType());
                }
                reasoncode.setRegPhysicalStockTrans("Y".equals(rs.getString(index++)));
                reasoncode.setReasonGroup(rs.getString(index++));
                reasoncode.setDriverSales("Y".equals(rs.getString(index++)));
                reasoncode.setCalculateRentOnStock("Y".equals(rs.getString(index++)));
                // Here a lower-case 'y' also counts as true, unlike the equals test used for this
                // column in loadInfoFromResultSet.
                reasoncode.setServiceTruck("Y".equalsIgnoreCase(rs.getString(index++)));
                reasoncode.setPackReason("Y".equals(rs.getString(index++)));
                reasoncode.setStockInventoryTransaction("Y".equals(rs.getString(index++)));
                reasoncode.setChargeResidualInsurance(rs.getInt(index++));
                reasoncode.setBypassInsuranceOnRA("Y".equals(rs.getString(index++)));
                // The CREDITINVOICE column feeds the reasonForCrediting property, as it does in
                // loadInfoFromResultSet and createOrStore.
                reasoncode.setReasonForCrediting("Y".equals(rs.getString(index++)));
                reasoncode.setDefaultReasonForLabeling("Y".equals(rs.getString(index++)));
                reasoncode.setDefaultReasonUndoReceivePO("Y".equals(rs.getString(index++)));
                reasoncode.setDefaultReceiveSDOPush("Y".equals(rs.getString(index++)));
                reasoncode.setChargeModification("Y".equals(rs.getString(index++)));
                reasoncode.setExcludeExcessCharge("Y".equals(rs.getString(index++)));
                
                reasoncode.setReasonForMainOrder("Y".equals(rs.getString(index++)));
                reasoncode.setExcludeScrutinyCheck("Y".equals(rs.getString(index++)));
                reasoncode.setStockReplenishmentReason("Y".equals(rs.getString(index++)));
                reasoncode.setAdjustLoss("Y".equals(rs.getString(index++)));
                reasoncode.setAdjustReturned("Y".equals(rs.getString(index++)));
                reasoncode.setMoveClientAdjustRent("Y".equals(rs.getString(index++)));
                reasoncode.setMultiReadRewash("Y".equals(rs.getString(index++)));
                reasoncode.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
                
                // A null sort address leaves the property untouched instead of setting it to null.
                String sortAddress = rs.getString(index++);
                if(!rs.wasNull()) reasoncode.setSortAddress(sortAddress);
                
                // Index walk example: when SPR.STOCKROOMSPERREASONCODE_ID at 50 is null, the else
                // branch skips 51 to 54; when it is set but the default stock room id at 51 is
                // null, code and name at 52 and 53 are skipped and the fixed flag is still read at
                // 54.
                if (forCentralStockRoom) {
                    long stockRoomsRCID = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        StockroomsPerReasonCode spr = new StockroomsPerReasonCode(stockRoomsRCID);
                        long defaultStockRoomID = rs.getLong(index++);
                        if (!rs.wasNull()) {
                            spr.setDefaultStockRoom(new StockRoom(defaultStockRoomID));
                            spr.getDefaultStockRoom().setCode(rs.getString(index++));
                            spr.getDefaultStockRoom().setName(rs.getString(index++));
                        } else {
                            spr.setDefaultStockRoom(null);
                            index++; index++; // skip the stock room code and name columns
                        }
                        // The business unit comes from the session because the join only matched
                        // stock room rows of the current business unit.
                        spr.setBusinessUnit(getSession().getCurrentBusinessUnit());
                        spr.setFixedStockRoom("Y".equals(rs.getString(index++)));
                        // The fixed flag is copied onto the default stock room as well, so code
                        // that only looks at the stock room sees it.
                        if (spr.getDefaultStockRoom() != null) {
                            spr.getDefaultStockRoom().setFixedStockroom(spr.isFixedStockRoom());
                        }
                        reasoncode.addStockRoomsPerReasonCode(spr);
                    } else {
                        index++; index++; index++; index++; // skip the remaining stock room columns
                    }
                }
                // With full loading, the helper runs one more query per row for all languages;
                // otherwise the sub-select value becomes the only description, tagged with the
                // session language.
                if (loadDescriptions) {
                    reasoncode.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(reasoncode.getID()));
                } else {
                    ArrayList<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
                    allDescriptions.add(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                    reasoncode.setAllDescriptions(allDescriptions);
                }
                reasoncode.setChargeEmblem("Y".equals(rs.getString(index++)));

                // The five priority columns come from outer joins, so for a reason code without a
                // priority the sequence number reads 0, the texts are null and active is false.
                if (needsOrderPriority) {
                    reasoncode.setSequenceNumber(rs.getInt(index++));
                    reasoncode.setPriorityCode(rs.getString(index++));
                    reasoncode.setPriorityDescription(rs.getString(index++));
                    if ("Y".equals(rs.getString(index++))) {
                        reasoncode.setPriorityActive(true);
                    } else {
                        reasoncode.setPriorityActive(false);
                    }
                    reasoncode.setPriorityColor(rs.getString(index++));
                }

                // Example: a null RAGREASON_ID becomes -1 and no link is set, while 12 gives a
                // link to rag reason 12; a value of 0 also sets no link.
                if (hasAUSCustom) {
                    long ragReasonId = rs.getInt(index);
                    if (rs.wasNull()) {
                        ragReasonId = -1;
                    }
                    if (ragReasonId > 0) {
                        ReasonLinkToRagReason reasonLinkToRagReason = new ReasonLinkToRagReason(reasoncode.getID());
                        reasonLinkToRagReason.setRagReasonID(ragReasonId);
                        reasoncode.setReasonLinkToRagReason(reasonLinkToRagReason);
                    }
                }
                
                al.add(reasoncode);
            }
        } catch (SQLException e) {
            // SQL errors go to the server exception handler; the finally block still closes the
            // result set and statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList<ReasonCode> getCollectionForPLPCPerReasonCode() throws ServerArchipelException {
        // Lists reason codes that are garment or linen reasons with charge residual value set and
        // that are not phase-in/out reasons, sorted by code. Only the selected 22 columns are
        // filled from the row; the sort address and descriptions each cost one more lookup per
        // row.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ReasonCode> al = null;
        try {
            String sqlStatement = "SELECT REASONCODE_ID,"
                    + "CODE,"
                    + "INTERNETSELECTABLE,"
                    + "ALLOWPREPCHARGES,"
                    + "GARMENTREASON,"
                    + "LINENREASON,"
                    + "EXPORTTOHANDHELD,"
                    + "CANCELINVOICE,"
                    + "AFFECTSNEXTINVOICE,"
                    + "AFFECTSCURRENTINVOICE,"
                    + "INVOICEADJUSTMENT,"
                    + "FIRSTISSUE,"
                    + "REASONFORAPO,"
                    + "INVENTORYTRIGGER,"
                    + "SYSTEMUSER_ID,"
                    + "TIMESTAMP,"
                    + "CHARGERESIDUALVALUE, "
                    + "CHARGERESTOCKINGFEE, "
                    + "REASONMAKECOGUNIQUEITEM, "
                    + "PROCESSLOSTITEMS, "
                    + "invoiceCategory, "
                    + "chargeresidualinsurance "
                    + "FROM REASONCODE "
                    + "WHERE (GARMENTREASON = 'Y' OR LINENREASON = 'Y') AND CHARGERESIDUALVALUE = 'Y' AND PHASEINOUTPRODUCTS = 'N' "
                    + "ORDER BY REASONCODE.CODE";
            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            al = new ArrayList<ReasonCode>(rs.getFetchSize());
            while (rs.next()) {
                int index = 2;
                long id = rs.getLong(1);
                ReasonCode reasoncode = new ReasonCode(id);
                index = 2;
                reasoncode.setCode(rs.getString(index++));
                // The sort address is fetched by id and does not touch the column index, so its
                // place among the reads does not matter.
                reasoncode.setSortAddress(pdSortAddressReasonCode.getSortAddress(id));
                reasoncode.setInternetSelectable("Y".equals(rs.getString(index++)));
                reasoncode.setAllowPrepCharges("Y".equals(rs.getString(index++)));
                reasoncode.setGarmentReason("Y".equals(rs.getString(index++)));
                reasoncode.setLinenReason("Y".equals(rs.getString(index++)));
                reasoncode.setExportToHandHeld("Y".equals(rs.getString(index++)));
                reasoncode.setCancelInvoice(rs.getInt(index++));
                reasoncode.setAffectNextInvoice("Y".equals(rs.getString(index++)));
                reasoncode.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
                reasoncode.setInvoiceAdjustment(rs.getInt(index++));
                reasoncode.setFirstIssue("Y".equals(rs.getString(index++)));
                reasoncode.setReasonForAPO("Y".equals(rs.getString(index++)));
                reasoncode.setInventoryTrigger(rs.getInt(index++));
                reasoncode.setSystemUserID(rs.getLong(index++));
                reasoncode.setTimestamp(rs.getTimestamp(index++));
                reasoncode.setChargeResidualValue("Y".equals(rs.getString(index++)));
                reasoncode.setChargeRestockingFee("Y".equals(rs.getString(index++)));
                reasoncode.setReasonMakeCOGUniqueItem("Y".equals(rs.getString(index++)));
                reasoncode.setProcessLostItems("Y".equals(rs.getString(index++)));
                reasoncode.setInvoiceCategory(rs.getInt(index++));
                // chargeresidualinsurance is the last selected column and is read as a number.
                reasoncode.setChargeResidualInsurance(rs.getInt(index++));
                reasoncode.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(reasoncode.getID()));

                al.add(reasoncode);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList<ReasonCode> getGarmReasonCodesForWEB(WebLanguagesDTO webLanguagesDTO, boolean sales, boolean replacement) throws ServerArchipelException {

        // Returns internet-selectable garment reasons whose invoice adjustment is not 1, filtered
        // by inventory trigger: replacement wins and keeps only trigger 6; otherwise sales
        // excludes 4, 7 and 8, and non-sales also excludes 9.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ReasonCode> al = null;
        try {
            // The statement's only placeholders are inside the web description sub-select, which
            // is why two language ids are bound below: the web user's language first, then the
            // plant's language.
            String sqlStatement = "select REASONCODE_ID, CODE, "
                    + getCFsDescriptionSubSelectForWeb("REASONCODE.REASONCODE_ID", "REASONCODE")
                    + " from REASONCODE "
                    + "where INTERNETSELECTABLE = 'Y' and GARMENTREASON = 'Y' and INVOICEADJUSTMENT <> 1 and ";
            if (replacement) {
                sqlStatement = sqlStatement.concat("INVENTORYTRIGGER = 6 ");
            } else if (!sales) {
                sqlStatement = sqlStatement.concat("INVENTORYTRIGGER not in (4, 7, 8, 9)");
            } else {
                sqlStatement = sqlStatement.concat("INVENTORYTRIGGER not in (4, 7, 8)");
            }
            sqlStatement = sqlStatement.concat(" ORDER BY REASONCODE.CODE");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webLanguagesDTO.getWebUserLanguageID());
            stmt.setLong(2, webLanguagesDTO.getWebUserPlantLanguageID());
            rs = stmt.executeQuery();
            al = new ArrayList<ReasonCode>(rs.getFetchSize());
            while (rs.next()) {
                ReasonCode reasoncode = new ReasonCode(rs.getLong(1));
                reasoncode.setCode(rs.getString(2));
                String description = rs.getString(3);
                // When the sub-select finds no text, the code itself serves as the description, so
                // web lists never show an empty label.
                if (description == null) {
                    description = reasoncode.getCode();
                }
                // The description carries no language object, only the text chosen above.
                reasoncode.addDescription(new DescriptionObject('X', null, description));
                al.add(reasoncode);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public Map<Long, ReasonCode> getCollectionByReasonCodeIds(List<Long> reasonCodeIds) throws ServerArchipelException {
        // An empty or absent id list returns a new empty map without touching the database.
        if (ABSCollectionsUtils.isEmpty(reasonCodeIds)) {
            return new HashMap<Long, ReasonCode>();
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Map<Long, ReasonCode> result = new HashMap<Long, ReasonCode>();
        try {
            // Uses the same column list and order as LOAD, so loadInfoFromResultSet can read these
            // rows; only the WHERE differs, an IN condition built for reasonCodeIds.size() ids.
            String sqlString = "select r.reasoncode_id, r.code, r.internetselectable, " + "r.allowprepcharges, r.garmentreason, r.linenreason , "
                    + "r.exporttohandheld, r.cancelinvoice, r.affectsnextinvoice, " + "r.affectscurrentinvoice, r.invoiceadjustment, r.firstissue , r.inventorytrigger,"
                    + " r.systemuser_id, r.timestamp, r.chargeresidualvalue, " + "r.chargerestockingfee, r.REASONMAKECOGUNIQUEITEM,"
                    + " r.processlostitems, r.invoiceCategory, r.customerundelivered," + " r.sampleissue, r.extstocktranstype_id, r.regphysicalstocktrans,"
                    + " r.reasonGroup, r.driverSales, r.calculaterentonstock, " + "r.servicetruck, r.orpackreason, r.defaultreasonforlabeling,"
                    + " r.defaultreasonundoreceivepo, r.defaultreceivesdopush, R.CHARGEMODIFICATION,"
                    + " r.excludeExcessCharge, r.adjustCircFromFixedDelivery, r.residentialReason,"
                    + " r.stockinventorytransaction,r.reasonformainorder, r.excludescrutinycheck,"
                    + " r.chargeemblem, r.cancelorpackdelnote, r.chargeresidualinsurance,"
                    + " r.reasonforapo, r.phaseinoutproducts, "
                    + "r.purchaseorderpriority_id, o.sequencenumber, o.prioritycode, od.description, o.active, o.prioritycolor,"
                    + " r.correctdeliveryhistory, r.stockreplenishmentreason,"
                    + " r.adjustLoss, r.adjustReturned, r.moveClientAdjustRent,"
                    + " r.multireadrewash, r.specialsizecharge, r.bypassinsuranceonra,"
                    + " r.chargembyo, r.chargeexchangecharge, r.creditinvoice " + " from REASONCODE r "
                    + "left outer join orderpriority o on r.purchaseorderpriority_id = o.orderpriority_id "
                    + " left outer join orderpriority_desc od on o.orderpriority_id = od.orderpriority_id and od.language_id = ? "
                    + " where " + prepareConditionsForSqlInSplitted("r.reasoncode_id", reasonCodeIds.size());
            stmt = con.prepareStatement(sqlString);
            int index = 1;
            // The language id takes parameter 1 for the priority description join; the ids follow
            // from parameter 2 in list order.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            for (Long id : reasonCodeIds) {
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                long id = rs.getLong(1);
                ReasonCode reasoncode = new ReasonCode(id);
                loadInfoFromResultSet(reasoncode, rs);
                // Results are keyed by id, so ids with no matching row are simply absent and
                // duplicate ids in the list collapse into one entry.
                result.put(id, reasoncode);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * loadInfo : load information about a ReasonCode. A SQL statement with 2 parameters is expected (language id, reason code id).
     * 
     * @param stmt PreparedStatement - the SQL statement to be executed
     * @param reasoncode PersistentObject - the persistent object which is loaded from the database
     * @return void
     * @exception Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ReasonCode reasoncode) throws Exception {
        // Binds in LOAD's order: the session language for the priority description, then the id.
        stmt.setLong(1, getSession().getCurrentLanguage().getID());
        stmt.setLong(2, reasoncode.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // A missing row raises an SQLException carrying the NO_DATA_FOUND code, so callers can
            // tell a missing record from other database errors.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            loadInfoFromResultSet(reasoncode, rs);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Reads the LOAD column layout starting at index 2 and is shared by loadInfo and
     * getCollectionByReasonCodeIds, whose selects list the same 61 columns in the same order.
     */
    private void loadInfoFromResultSet(ReasonCode reasoncode, ResultSet rs) throws SQLException {
        int index = 2;
        reasoncode.setCode(rs.getString(index++));
        reasoncode.setInternetSelectable("Y".equals(rs.getString(index++)));
        reasoncode.setAllowPrepCharges("Y".equals(rs.getString(index++)));
        reasoncode.setGarmentReason("Y".equals(rs.getString(index++)));
        reasoncode.setLinenReason("Y".equals(rs.getString(index++)));
        reasoncode.setExportToHandHeld("Y".equals(rs.getString(index++)));
        reasoncode.setCancelInvoice(rs.getInt(index++));
        reasoncode.setAffectNextInvoice("Y".equals(rs.getString(index++)));
        reasoncode.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
        reasoncode.setInvoiceAdjustment(rs.getInt(index++));
        reasoncode.setFirstIssue("Y".equals(rs.getString(index++)));
        reasoncode.setInventoryTrigger(rs.getInt(index++));
        reasoncode.setSystemUserID(rs.getLong(index++));
        reasoncode.setTimestamp(rs.getTimestamp(index++));
        reasoncode.setChargeResidualValue("Y".equals(rs.getString(index++)));
        reasoncode.setChargeRestockingFee("Y".equals(rs.getString(index++)));
        reasoncode.setReasonMakeCOGUniqueItem("Y".equals(rs.getString(index++)));
        reasoncode.setProcessLostItems("Y".equals(rs.getString(index++)));
        reasoncode.setInvoiceCategory(rs.getInt(index++));
        // Descriptions come from a separate query through the helper; the call does not move the
        // column index.
        reasoncode.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(reasoncode.getID()));
        reasoncode.setCustomerUndelivered("Y".equals(rs.getString(index++)));
        reasoncode.setSampleIssue("Y".equals(rs.getString(index++)));
        long idExt = rs.getLong(index++);
        // Only the id of the external stock transaction type is set here; loadDetails loads the
        // rest with genericLoadInfo.
        if (!rs.wasNull()) {
            reasoncode.setExtStockTransType(new ExtStockTransType(idExt));
        }
        reasoncode.setRegPhysicalStockTrans("Y".equals(rs.getString(index++)));
        reasoncode.setReasonGroup(rs.getString(index++));
        reasoncode.setDriverSales("Y".equals(rs.getString(index++)));
        reasoncode.setCalculateRentOnStock("Y".equals(rs.getString(index++)));
        reasoncode.setServiceTruck("Y".equals(rs.getString(index++)));
        reasoncode.setPackReason("Y".equals(rs.getString(index++)));
        reasoncode.setDefaultReasonForLabeling("Y".equals(rs.getString(index++)));
        reasoncode.setDefaultReasonUndoReceivePO("Y".equals(rs.getString(index++)));
        reasoncode.setDefaultReceiveSDOPush("Y".equals(rs.getString(index++)));
        reasoncode.setChargeModification("Y".equals(rs.getString(index++)));
        reasoncode.setExcludeExcessCharge("Y".equals(rs.getString(index++)));
        reasoncode.setAdjustCircFromFixedDelivery("Y".equals(rs.getString(index++)));
        reasoncode.setResidentialReason("Y".equals(rs.getString(index++)));
        reasoncode.setStockInventoryTransaction("Y".equals(rs.getString(index++)));
        
        reasoncode.setReasonForMainOrder("Y".equals(rs.getString(index++)));
        reasoncode.setExcludeScrutinyCheck("Y".equals(rs.getString(index++)));
        reasoncode.setChargeEmblem("Y".equals(rs.getString(index++)));
        reasoncode.setCancelORPackDelNote("Y".equals(rs.getString(index++)));
        reasoncode.setChargeResidualInsurance(rs.getInt(index++));
        reasoncode.setReasonForAPO("Y".equals(rs.getString(index++)));
        reasoncode.setPhaseInOutProducts("Y".equals(rs.getString(index++)));
        
        // Example: with the priority id in column 45 null, index is 46 and jumps by 5 to 51,
        // skipping sequence number, code, description, active and color; otherwise these five are
        // read and the index reaches 51 the same way.
        long purchaseorderpriority_id = rs.getLong(index++);
        if (!rs.wasNull()) {
            reasoncode.setPurchaseOrderPriority(new OrderPriority(purchaseorderpriority_id));
            reasoncode.setSequenceNumber(rs.getInt(index++));
            reasoncode.setPriorityCode(rs.getString(index++));
            reasoncode.setPriorityDescription(rs.getString(index++));
            reasoncode.setPriorityActive("Y".equals(rs.getString(index++)));
            reasoncode.setPriorityColor(rs.getString(index++));
        } else {
            index = index + 5;
        }
        
        reasoncode.setCorrectDeliveryHistory("Y".equals(rs.getString(index++)));
        reasoncode.setStockReplenishmentReason("Y".equals(rs.getString(index++)));
        reasoncode.setAdjustLoss("Y".equals(rs.getString(index++)));
        reasoncode.setAdjustReturned("Y".equals(rs.getString(index++)));
        reasoncode.setMoveClientAdjustRent("Y".equals(rs.getString(index++)));
        reasoncode.setMultiReadRewash("Y".equals(rs.getString(index++)));
        reasoncode.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
        reasoncode.setBypassInsuranceOnRA("Y".equals(rs.getString(index++)));
        reasoncode.setChargeMBYO("Y".equals(rs.getString(index++)));
        reasoncode.setChargeExchangeCharge("Y".equals(rs.getString(index++)));
        // CREDITINVOICE is column 61, the last one, mapped to reasonForCrediting.
        reasoncode.setReasonForCrediting("Y".equals(rs.getString(index++)));
    }

    @Override
    public void loadDetails(ReasonCode reasoncode) throws ServerArchipelException {
        // Completes a reason code after loadInfo with data held outside the REASONCODE row: the
        // sort address, full external stock transaction type details and, under AUSCUSTOM, the
        // rag-reason link.
        reasoncode.setSortAddress(pdSortAddressReasonCode.getSortAddress(reasoncode.getID()));
        if (reasoncode.getExtStockTransType() != null) {
            genericLoadInfo(reasoncode.getExtStockTransType());
        }
        /*For AUSTRALIA custom */
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
            // The link is loaded by reason code id and attached only when a link row was found,
            // which shows as an id above 0.
            ReasonLinkToRagReason reasonLinkToRagReason = new ReasonLinkToRagReason(reasoncode.getID());
            pdReasonLinkToRagReason.loadInfo(reasonLinkToRagReason);
            if (reasonLinkToRagReason.getID() > 0) {
                reasoncode.setReasonLinkToRagReason(reasonLinkToRagReason);
            }
        }

    }

    /**
     * Binds one parameter per column in the order of CREATE for a create or STORE for an update,
     * then executes and saves the descriptions. For a create, the id comes from getTableNextID and
     * is set on the object before binding; an update binds the id last for its WHERE. Returns the
     * new id, or 0 after an update.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        ReasonCode reasoncode = (ReasonCode) po;
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "REASONCODE");
            stmt.setLong(index++, id);
            po.setID(id);
        }
        stmt.setString(index++, reasoncode.getCode());
        stmt.setString(index++, reasoncode.isInternetSelectable() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isAllowPrepCharges() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isGarmentReason() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isLinenReason() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isExportToHandHeld() ? "Y" : "N");
        stmt.setInt(index++, reasoncode.getCancelInvoice());
        stmt.setString(index++, reasoncode.isAffectNextInvoice() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isAffectCurrentInvoice() ? "Y" : "N");
        stmt.setInt(index++, reasoncode.getInvoiceAdjustment());
        stmt.setString(index++, reasoncode.isFirstIssue() ? "Y" : "N");
        stmt.setInt(index++, reasoncode.getInventoryTrigger());
        // The user id passed in by the caller and the current time are written, not the values
        // held on the reason code.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, reasoncode.isChargeResidualValue() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isChargeRestockingFee() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isReasonMakeCOGUniqueItem() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isProcessLostItems() ? "Y" : "N");
        stmt.setInt(index++, reasoncode.getInvoiceCategory());
        stmt.setString(index++, reasoncode.isCustomerUndelivered() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isSampleIssue() ? "Y" : "N");
        // With no external stock transaction type, SQL NULL is bound; the index is advanced once,
        // after both branches.
        if (reasoncode.getExtStockTransType() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, reasoncode.getExtStockTransType().getID());
        }
        index++;
        stmt.setString(index++, reasoncode.isRegPhysicalStockTrans() ? "Y" : "N");
        stmt.setString(index++, reasoncode.getReasonGroup());
        stmt.setString(index++, reasoncode.isDriverSales() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isCalculateRentOnStock() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isServiceTruck() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isPackReason() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isDefaultReasonForLabeling() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isDefaultReasonUndoReceivePO() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isDefaultReceiveSDOPush() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isChargeModification() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isExcludeExcessCharge() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isAdjustCircFromFixedDelivery() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isResidentialReason() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isStockInventoryTransaction() ? "Y" : "N");
        
        stmt.setString(index++, reasoncode.isReasonForMainOrder() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isExcludeScrutinyCheck() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isChargeEmblem() ? "Y" : "N");
        // Without a purchase order priority, the column gets a null value.
        if (reasoncode.getPurchaseOrderPriority() != null) {
            stmt.setLong(index++, reasoncode.getPurchaseOrderPriority().getID());
        } else {
            stmt.setString(index++, null);
        }
        stmt.setString(index++, reasoncode.isCancelORPackDelNote() ? "Y" : "N");
        stmt.setInt(index++, reasoncode.getChargeResidualInsurance());
        stmt.setString(index++, reasoncode.isReasonForAPO() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isPhaseInOutProducts() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isCorrectDeliveryHistory() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isStockReplenishmentReason() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isAdjustLoss() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isAdjustReturned() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isMoveClientAdjustRent() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isMultiReadRewash() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isSpecialSizeCharge() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isBypassInsuranceOnRA() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isChargeMBYO() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isChargeExchangeCharge() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isReasonForCrediting() ? "Y" : "N");

        // For an update, the id fills the 56th placeholder, the one in the WHERE.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matched no row raises NO_DATA_FOUND; the insert's row count is not
        // checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Descriptions are saved only after the main row, under the same id in both branches.
        if (createOperation) {
            this.pdDescriptionObject.storeDescriptions(id, sysUserID, reasoncode.getAllDescriptions());
        } else {
            this.pdDescriptionObject.storeDescriptions(reasoncode.getID(), sysUserID, reasoncode.getAllDescriptions());
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception {
        // Insert path; the new id that createOrStore allocates is returned to the caller.
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * store :
     * 
     * @param stmt
     *            PreparedStatement - the SQL statement to be executed
     * @param po
     *            PersistantObject - the persistant object which is stored into the database
     * @return void
     * @exception Exception
     */
    @Override
    public void store(PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception {
        // Update path; a reason code whose row no longer exists surfaces as NO_DATA_FOUND from
        // createOrStore.
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps a property name to a column qualified with the R alias used in getCollection.
        // Matching is exact and case-sensitive, so 'processLostItems' or
        // 'purchaseorderpriority_id' would not match, and an unknown name throws
        // IllegalArgumentException.
        if (property.equals("code")) {
            return "R.CODE";
        }
        if (property.equals("internetSelectable")) {
            return "R.INTERNETSELECTABLE";
        }
        if (property.equals("allowPrepCharges")) {
            return "R.ALLOWPREPCHARGES";
        }
        if (property.equals("garmentReason")) {
            return "R.GARMENTREASON";
        }
        if (property.equals("linenReason")) {
            return "R.LINENREASON";
        }
        if (property.equals("exportToHandHeld")) {
            return "R.EXPORTTOHANDHELD";
        }
        if (property.equals("cancelInvoice")) {
            return "R.CANCELINVOICE";
        }
        if (property.equals("affectsNextInvoice")) {
            return "R.AFFECTSNEXTINVOICE";
        }
        if (property.equals("affectsCurrentInvoice")) {
            return "R.AFFECTSCURRENTINVOICE";
        }
        if (property.equals("invoiceAdjustment")) {
            return "R.INVOICEADJUSTMENT";
        }
        if (property.equals("firstIssue")) {
            return "R.FIRSTISSUE";
        }
        if (property.equals("inventoryTrigger")) {
            return "R.INVENTORYTRIGGER";
        }
        if (property.equals("chargeRestockingFee")) {
            return "R.CHARGERESTOCKINGFEE";
        }
        if (property.equals("reasonMakeCOGUniqueItem")) {
            return "R.REASONMAKECOGUNIQUEITEM";
        }
        if (property.equals("processlostitems")) {
            return "R.PROCESSLOSTITEMS";
        }
        if (property.equals("invoiceCategory")) {
            return "R.INVOICECATEGORY";
        }
        if (property.equals("chargeResidualValue")) {
            return "R.CHARGERESIDUALVALUE";
        }
        if (property.equals("customerundelivered")) {
            return "R.CUSTOMERUNDELIVERED";
        }
        if (property.equals("reasongroup")) {
            return "R.REASONGROUP";
        }
        if ("id".equals(property)) {
            return "R.REASONCODE_ID";
        }
        if (property.equals("driversales")) {
            return "R.DRIVERSALES";
        }
        if (property.equals("serviceTruck")) {
            return "R.SERVICETRUCK";
        }
        if (property.equals("orpackreason")) {
            return "R.ORPACKREASON";
        }

        if (property.equals("defaultreasonundoreceivepo")) {
            return "R.DEFAULTREASONUNDORECEIVEPO";
        }
        if (property.equals("excludeExcessCharge")) {
            return "R.EXCLUDEEXCESSCHARGE";
        }
        if (property.equals("adjustCircFromFixedDelivery")) {
            return "R.ADJUSTCIRCFROMFIXEDDELIVERY";
        }

        if (property.equals("stockinventorytransaction")) {
            return "R.STOCKINVENTORYTRANSACTION";
        }
        
        if (property.equals("mainorder")) {
            return "R.REASONFORMAINORDER";
        }
        
        if (property.equals("sampleissue")) {
            return "R.SAMPLEISSUE";
        }

        if(property.equals("PURCHASEORDERPRIORITY_ID")){
            return "R.PURCHASEORDERPRIORITY_ID";
        }
        
        if(property.equals("REASONFORAPO")){
            return "R.REASONFORAPO";
        }
        
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    ////////////////////BEGIN processLostItems//////////////////////
    private void updateProcessLost(PersistentObject obj) throws ServerArchipelException {
        // When the saved reason code has processLostItems set, the flag is cleared on the other
        // reason codes that have it.
        ReasonCode rc = (ReasonCode) obj;
        if (!rc.isProcessLostItems()) {
            return;
        }
        SelectionCriteria sc = new SelectionCriteria();
        // all reason codes except this one
        sc.addCondition("id", 2, Long.valueOf(rc.getID()), 9);
        // The candidates come from getCollection, so its default filters on phase-in/out and stock
        // replenishment reasons apply to them as well.
        ArrayList<ReasonCode> restReasons = this.getCollection(sc);
        if (restReasons == null || restReasons.isEmpty()) {
            return;
        }
        Iterator<ReasonCode> it = restReasons.iterator();
        while (it.hasNext()) {
            ReasonCode r = it.next();
            if (r.isProcessLostItems()) {
                // Each candidate is reloaded fully before being stored, because getCollection does
                // not fill every field that store writes (purchase order priority or chargeMBYO,
                // for example), and store would otherwise write their defaults.
                this.loadInfo(r);
                r.setProcessLostItems(false);
                this.store(r);
            }
        }
    }

    private void insertReasonCodeDialogs(ReasonCode obj) throws ServerArchipelException {
        Connection conn = null;
        CallableStatement stmt = null;
        try {
            // Calls the PACK_UTILITIES procedure with the reason code id, its garment, linen, pack
            // and residential flags, and the current user profile id.
            String sqlStr = "{call PACK_UTILITIES.InsertReasonCodeDialogs(?, ?, ?, ?, ?, ?)} ";
            conn = Transaction.getConnection();
            stmt = conn.prepareCall(sqlStr);

            stmt.setLong(1, obj.getID());
            stmt.setString(2, obj.isGarmentReason() ? "Y" : "N");
            stmt.setString(3, obj.isLinenReason() ? "Y" : "N");
            stmt.setString(4, obj.isPackReason() ? "Y" : "N");
            stmt.setString(5, obj.isResidentialReason() ? "Y" : "N");
            stmt.setLong(6, getSession().getSysUserProfile().getID());
            stmt.execute();

        } catch (SQLException ex) {
            // A database error is logged and turned into a ServerArchipelException carrying its
            // message; other exceptions go to the general handler.
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            throw new ServerArchipelException("", ex.getMessage());
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    ////////////////////END processLostItems//////////////////////
    @Override
    protected void actionsAfterStorePO(ReasonCode obj) throws ServerArchipelException {
        // Runs once the row is written, so the updates that clear a flag on all rows except this
        // id exclude the correct row. Sort address, stock rooms per reason code, dialog links and,
        // under AUSCUSTOM, the rag-reason link are saved afterwards from the object's current
        // values.
        super.actionsAfterStorePO(obj);
        //If the object's processLostItems is true
        //we go and check all other reasons
        //and if any other reason's processlostitems is true
        //then we make them false and store
        updateProcessLost(obj);
        updateDefaultReasonForLabeling(obj);
        updateDefaultReasonUndoReceivePO(obj);
        updateDefaultReceiveSDOPush(obj);
        updateMoveClientAdjustRent(obj);
        pdSortAddressReasonCode.storeSortAddress(obj.getID(), obj.getSortAddress());
        // Stores the stock room settings per reason code held on the object, keyed by the reason
        // code id.
        genericStoreAll(obj.getID(), obj.getStockRoomsPerReasonCode());
        updateReasonCodesNotCancelForORPackDelNote(obj);
        updateReasonCodesPhaseInOutProducts(obj);
        insertReasonCodeDialogs(obj);

        /*For AUSTRALIA custom */
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
            // The link is created, updated or deleted according to what the reason code currently
            // holds.
            pdReasonLinkToRagReason.createUpdateDelete(obj.getID(), obj.getReasonLinkToRagReason());
        }
    }

    @Override
    protected void actionsAfterCreatePO(ReasonCode obj) throws ServerArchipelException {
        // Mirrors actionsAfterStorePO step for step, so a new after-save step belongs in both
        // hooks.
        super.actionsAfterCreatePO(obj);
        //If the object's processLostItems is true
        //we go and check all other reasons
        //and if any other reason's processlostitems is true
        //then we make them false and store
        updateProcessLost(obj);
        updateDefaultReasonForLabeling(obj);
        updateDefaultReasonUndoReceivePO(obj);
        updateDefaultReceiveSDOPush(obj);
        updateMoveClientAdjustRent(obj);
        pdSortAddressReasonCode.storeSortAddress(obj.getID(), obj.getSortAddress());
        genericStoreAll(obj.getID(), obj.getStockRoomsPerReasonCode());
        updateReasonCodesNotCancelForORPackDelNote(obj);
        updateReasonCodesPhaseInOutProducts(obj);
        insertReasonCodeDialogs(obj);

        /*For AUSTRALIA custom */
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
            pdReasonLinkToRagReason.createUpdateDelete(obj.getID(), obj.getReasonLinkToRagReason());
        }
    }

    /**
     * getReasonCodeForIssueFromDeliveryNote:
     * 
     * 		tries to find a reason code for a delivery note issue
     * 		1) looks in DeliveryVariations. If exactly one variation exists for the packing note line, its reason is used
     * 		2) otherwise the reason code configured in the system setting REASONCODEFORCEPICKING is used
     * 		3) the reason codes from 1) and 2) are only taken if their inventory trigger is 9 (Issue from Delivery Note);
     * 		   if nothing is found, the result of getReasonCodeForDeliveryNote is returned
     * 
     * @return ReasonCode
     * 
     * @exception ServerArchipelException
     */
    @Override
    public ReasonCode getReasonCodeForIssueFromDeliveryNote(long packingNoteLineId) throws ServerArchipelException {

        // 1. try delivery variations
        ReasonCode rc = this.getReasonCodeForIssueFromDeliveryNoteFromDeliveryVariations(packingNoteLineId);
        // The variation lookup returns only an id, so loadInfo is needed before the inventory
        // trigger can be checked.
        if (rc != null) {
            loadInfo(rc);
            if (rc.getInventoryTrigger() != 9) {
                rc = null;
            }
        }
        // 1. end
        if (rc != null) {
            return rc;
        }

        // 2. reason code configured in the system settings
        long rcId = 0;
        try {
            // A missing or blank setting leaves rcId at 0, which skips step 2.
            String rcCode = this.systemSettingsAndModulesMgr.getStringSettingValue("REASONCODEFORCEPICKING");

            if ((rcCode == null) || "".equals(rcCode.trim())) {
                rcId = 0;
            } else {
                // look for Reason Code
                rcId = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", rcCode);
            }
        } catch (Exception e) {
            // Lookup errors are only logged; rcId keeps its last value, 0 when the failure came
            // before the assignment, and the method moves on to the fallback.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        if (rcId > 0) {
            //we got an id, now let's make sure it's issue from delivery note.
            rc = new ReasonCode(rcId);
            // The configured reason code is loaded fully so its inventory trigger can be compared
            // with 9.
            loadInfo(rc);
            if (rc.getInventoryTrigger() != 9) {
                rc = null;
            }
        }

        if (rc != null) {
            return rc;
        }

        // 3. fallback reason code for delivery notes
        return this.getReasonCodeForDeliveryNote();

    }

    /**
     * getReasonCodeForIssueFromDeliveryNoteFromDeliveryVariations:
     * 
     * 		looks in DeliveryVariations. If exactly one variation exists for the packing note line,
     * 		its adjustment reason (or else its reason code) is returned
     * 
     * @return ReasonCode
     * 
     * @exception ServerArchipelException
     */
    private ReasonCode getReasonCodeForIssueFromDeliveryNoteFromDeliveryVariations(long packingNoteLineId) throws ServerArchipelException {

        ReasonCode reasonCode = null;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // adjustmentreason_id is preferred over reasoncode_id of the delivery variation
            String sqlStatement = "SELECT coalesce(dv.adjustmentreason_id, dv.reasoncode_id) \n"
                    + "  FROM deliveryvariations dv, packingnoteline pnl \n"
                    + " WHERE dv.packingnote_id = pnl.packingnote_id \n"
                    + "   AND dv.product_id = pnl.product_id \n"
                    + "   AND dv.sizedefinition_id = pnl.sizedefinition_id \n"
                    + "   AND dv.finishingmethod_id = pnl.finishingmethod_id \n"
                    + "   AND (dv.adjustmentreason_id IS NOT NULL or dv.reasoncode_id IS NOT NULL) \n"
                    + "   AND pnl.packingnoteline_id = ? \n"
                    + "   AND ((SELECT COUNT(dv.deliveryvariations_id) \n"
                    + "           FROM deliveryvariations dv, packingnoteline pnl \n"
                    + "          WHERE dv.packingnote_id = pnl.packingnote_id \n"
                    + "            AND dv.product_id = pnl.product_id \n"
                    + "            AND dv.sizedefinition_id = pnl.sizedefinition_id \n"
                    + "            AND dv.finishingmethod_id = pnl.finishingmethod_id \n"
                    + "            AND pnl.packingnoteline_id = ? \n"
                    + "          GROUP BY pnl.packingnoteline_id) = 1) ";

            stmt = con.prepareStatement(sqlStatement);
            // The same line id is bound twice, once for the outer query and once for the count
            // sub-query.
            stmt.setLong(1, packingNoteLineId);
            stmt.setLong(2, packingNoteLineId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                // The guard keeps a null value from becoming a reason code with id 0.
                if (!rs.wasNull()) {
                    reasonCode = new ReasonCode(id);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return reasonCode;
    }

    /**
     * getReasonCodeForDeliveryNote:
     * 
     * 		returns a linen reason with inventory trigger 9 if there is one, otherwise any linen reason,
     * 		otherwise any reason; within each group the first by code
     * 
     * @return ReasonCode
     * 
     * @exception ServerArchipelException
     */
    @Override
    public ReasonCode getReasonCodeForDeliveryNote() throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The first column ranks the groups: 1 for linen reasons with inventory trigger 9, 2
            // for any linen reason, 3 for any reason. Ordering by rank then code puts the best
            // match first, and a reason code that falls in several groups is reached through its
            // best rank.
            String sqlStatement = "select 1,a.reasoncode_id, a.code from reasoncode a where a.inventorytrigger = 9 and a.linenreason = 'Y' union select 2,a.reasoncode_id, a.code from reasoncode a where a.linenreason = 'Y' union select 3,a.reasoncode_id, a.code from reasoncode a order by 1,3";
            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the id is set; callers needing more must load the reason code themselves.
                // An empty REASONCODE table yields null.
                ReasonCode reasoncode = new ReasonCode(rs.getLong(2));

                return reasoncode;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList<String> getReasonGroupsForCombo() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> ar = new ArrayList<String>();
        try {
            // The Oracle NVL maps null to a single space, so groups that are null or exactly one
            // space are left out; the distinct values come back in no fixed order.
            String sqlStatement = "select distinct reasongroup from reasoncode where not (nvl(reasongroup, ' ') = ' ') ";
            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            while (rs.next()) {
                ar.add(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ar;
    }
    
    /* ImportShuttle process */
    @Override
    public ReasonCode getReasonCodeForImportShuttleProcess() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Prefers the reason code whose code is '-', otherwise falls back to the lowest id,
            // and returns null only for an empty table; only the id is set.
            String sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE WHERE CODE = '-' ";
            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            if (rs.next()) {
            	ReasonCode reasoncode = new ReasonCode(rs.getLong(1));
                return reasoncode;
            }
            // The first result set and statement are closed before the variables are reused; the
            // finally block closes the second pair.
            DbUtils.close(rs, stmt);
            
            sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE ORDER BY REASONCODE_ID ";
            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            if(rs.next()){
                ReasonCode reasoncode = new ReasonCode(rs.getLong(1));
                return reasoncode;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
    
    /** Get reason code for reason code code  */
    @Override
    public ReasonCode getReasonCodeForCode(String code) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Exact code match; only the id of the first row is set, and null is returned when
            // none is found.
            String sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE WHERE CODE = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, code);
            rs = stmt.executeQuery();
            if (rs.next()) {
            	ReasonCode reasoncode = new ReasonCode(rs.getLong(1));
                return reasoncode;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * getReasonCodeForCancelORPacksForDN: returns the reason code for cancel or pack orders
     * 
     * @return ReasonCode
     * @throws ServerArchipelException
     */
    @Override
    public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The Oracle ROWNUM = 1 keeps a single row among reason codes flagged
            // CancelORPackDelNote; the after-save hooks clear this flag on the other rows, so
            // there is normally one.
            String sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE WHERE CancelORPackDelNote = ?  and rownum = 1";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, "Y");
            rs = stmt.executeQuery();
            if (rs.next()) {
                long reasoncodeID = rs.getLong(1);

                ReasonCode rc = new ReasonCode(reasoncodeID);
                // Loads the full row only on request; otherwise the object carries just the id.
                if (loadInfo) {
                    this.loadInfo(rc);
                }
                return rc;
            } else {
                return null;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public void updateDefaultReasonForLabeling(ReasonCode rc) throws ServerArchipelException {
        // Keeps one labeling default: saving a reason code with the flag clears it on every other
        // row in one update. Without the flag, nothing is done.
        if (!rc.isDefaultReasonForLabeling()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE REASONCODE RC SET RC.DEFAULTREASONFORLABELING='N' WHERE RC.REASONCODE_ID <> ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, rc.getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }
    
    public void updateMoveClientAdjustRent(ReasonCode rc) throws ServerArchipelException {
        // Same single-holder rule for moveClientAdjustRent: the saved reason code keeps it and all
        // others are set to 'N'.
        if (!rc.isMoveClientAdjustRent()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE REASONCODE RC SET RC.MOVECLIENTADJUSTRENT='N' WHERE RC.REASONCODE_ID <> ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, rc.getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    @Override
    public long getDefaultReasonForLabeling() throws ServerArchipelException {
        long id = -1;
        // The criteria condition on RC.DEFAULTREASONFORLABELING is handed with the base query to
        // selectOneColumnGeneric; -1 is the fallback given to toInt when no value comes back.
        String sqlString = " SELECT RC.REASONCODE_ID " + " FROM REASONCODE RC WHERE 0 = 0";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("RC.DEFAULTREASONFORLABELING", 1, "Y", 9);
        id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        return id;

    }
    
    @Override
    public long getDefaultReasonForGarment() throws ServerArchipelException {
        long id = -1;
        // MIN picks the lowest id among garment reasons; with none, the aggregate is null and -1
        // is returned through the toInt fallback.
        String sqlString = " SELECT min(RC.REASONCODE_ID) " + " FROM REASONCODE RC WHERE 0 = 0 ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("RC.GARMENTREASON", 1, "Y", 9);
        id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        return id;

    }
    
    @Override
    public long getDefaultReasonForSDOPush() throws ServerArchipelException {
        long id = -1;
        // Reads the single SDO push default the same way; -1 when no reason code holds the flag.
        String sqlString = " SELECT RC.REASONCODE_ID " + " FROM REASONCODE RC WHERE 0 = 0";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("RC.DEFAULTRECEIVESDOPUSH", 1, "Y", 9);
        id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        return id;

    }

    @Override
    protected void actionsBeforeCreatePO(ReasonCode reasonCode) throws ServerArchipelException {
        // Counts all reason codes; when the table is still empty, the first one created becomes
        // the undo-receive-PO default, so that flag always has a holder from the start.
        String sql = "SELECT COUNT(*) FROM REASONCODE C WHERE 1 = 1 ";
        int count = ABSNumberUtils.toInt(selectOneColumnGeneric(sql), 0);
        if (count == 0) {
            reasonCode.setDefaultReasonUndoReceivePO(true);
        }
    }

    /**
     * Single-holder rule for the undo-receive-PO default: after save, every other row is set to
     * 'N'.
     */
    protected void updateDefaultReasonUndoReceivePO(PersistentObject obj) throws ServerArchipelException {
        ReasonCode reasonCode = (ReasonCode) obj;
        if (!reasonCode.isDefaultReasonUndoReceivePO()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE REASONCODE RC SET RC.defaultreasonundoreceivepo='N' WHERE RC.REASONCODE_ID <> ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, reasonCode.getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Single-holder rule for the SDO push default, applied the same way after each save.
     */
    protected void updateDefaultReceiveSDOPush(PersistentObject obj) throws ServerArchipelException {
        ReasonCode reasonCode = (ReasonCode) obj;
        if (!reasonCode.isDefaultReceiveSDOPush()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE REASONCODE RC SET RC.DEFAULTRECEIVESDOPUSH='N' WHERE RC.REASONCODE_ID <> ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, reasonCode.getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    
    /**
     * Single-holder rule for CancelORPackDelNote, which getReasonCodeForCancelORPacksForDN relies
     * on when it takes the first row with the flag.
     */
    protected void updateReasonCodesNotCancelForORPackDelNote(PersistentObject obj) throws ServerArchipelException {
        ReasonCode reasonCode = (ReasonCode)obj;
        
        if(!reasonCode.isCancelORPackDelNote()){
            return;
        }
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE REASONCODE RC SET RC.CANCELORPACKDELNOTE = 'N' WHERE RC.REASONCODE_ID <> ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, reasonCode.getID());
            
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    
    protected void updateReasonCodesPhaseInOutProducts(PersistentObject obj) throws ServerArchipelException {
        ReasonCode reasonCode = (ReasonCode)obj;
        
        if(!reasonCode.isPhaseInOutProducts()){
            return;
        }
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Unlike the other clear-others updates, this one touches only rows that still have
            // 'Y', so rows already at 'N' are not rewritten.
            String sqlStatement = " UPDATE REASONCODE RC " +
                                  " SET RC.PHASEINOUTPRODUCTS = 'N' " +
                                  "WHERE RC.REASONCODE_ID <> ? " +
                                  " AND RC.PHASEINOUTPRODUCTS = 'Y'";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, reasonCode.getID());
            
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
        
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        // Runs before the delete. When the reason being removed is the undo-receive-PO default,
        // the flag is handed to the first other reason code by code in getCollection's default list. Its
        // SDO push flag is handed over only when the removed one had it.
        ReasonCode reasonCode = new ReasonCode(id);
        // The reason code is loaded first because the decision depends on its stored flag, not on
        // a caller's object.
        this.loadInfo(reasonCode);
        if (!reasonCode.isDefaultReasonUndoReceivePO()) {
            return;
        }
        // otherwise
        ArrayList<ReasonCode> rest = this.getCollection(null);
        if (rest == null || rest.isEmpty()) {
            return;
        }
        // otherwise
        Iterator<ReasonCode> it = rest.iterator();
        if (it.hasNext()) {
            ReasonCode rc = it.next();
            // Example: codes A (id 5, being removed) and B (id 7) give A first, so B takes the
            // flag; if A is the only one, nothing is handed over.
            if (rc.getID() == id) {
                if (!it.hasNext()) {
                    return;
                }
                rc = it.next();
            }
            // storeInfo writes the whole row, so the candidate is reloaded first; fields that
            // getCollection does not fill would otherwise be written from defaults.
            this.loadInfo(rc);
            rc.setDefaultReasonUndoReceivePO(reasonCode.isDefaultReasonUndoReceivePO() ? true : rc.isDefaultReasonUndoReceivePO());
            rc.setDefaultReceiveSDOPush(reasonCode.isDefaultReceiveSDOPush() ? true : rc.isDefaultReceiveSDOPush());

            this.storeInfo(rc);

        }
    }

    @Override
    public ReasonCode getReasonCodeForWebService(String code, int inventoryTrigger) throws ServerArchipelException {
        ReasonCode reasonCode = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Matches code, inventory trigger and internet-selectable 'Y'; only the id of the
            // first match is returned, null when none matches.
            String sqlString = "SELECT rc.reasoncode_id \n" + "FROM reasoncode rc \n" + "WHERE rc.code = ? \n" + "      AND rc.inventorytrigger = ? \n" + "      AND rc.internetselectable = ? \n";

            stmt = con.prepareStatement(sqlString);
            int idx = 1;
            stmt.setString(idx++, code);
            stmt.setInt(idx++, inventoryTrigger);
            stmt.setString(idx++, "Y");

            rs = stmt.executeQuery();

            if (rs.next()) {
                idx = 1;
                reasonCode = new ReasonCode(rs.getLong(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return reasonCode;
    }

    @Override
    public ReasonCode getFixedDeliveryAdjustCircRC() throws ServerArchipelException {
        ReasonCode reasonCode = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Returns id and code of the first reason code with ADJUSTCIRCFROMFIXEDDELIVERY = 'Y', in
        // no defined order, or null when none has it.
        String sqlString = " SELECT RC.REASONCODE_ID, RC.CODE  " + "FROM REASONCODE RC WHERE RC.ADJUSTCIRCFROMFIXEDDELIVERY = 'Y' ";

        try {

            stmt = con.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            if (rs.next()) {
                reasonCode = new ReasonCode(rs.getLong(1));
                reasonCode.setCode(rs.getString(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return reasonCode;
    }
    
    @Override
    public ArrayList<ReasonCode> getReasonCodesForWebMoveToEmployment(WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
        ArrayList<ReasonCode> allReasonCodes = new ArrayList<ReasonCode>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Internet-selectable garment reasons with inventory trigger 0; the two placeholders are
        // inside the web description sub-select, bound to the web user's language and then the
        // plant's language.
        String sqlString = "select distinct rc.reasoncode_id, rc.code, \n" + getCFsDescriptionSubSelectForWeb("rc.reasoncode_id", "REASONCODE") + " from reasoncode rc \n"
                + "where rc.garmentreason = 'Y' \n" 
                + "and rc.internetselectable = 'Y' \n" 
                + "and rc.inventorytrigger = 0";
        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, webLanguagesDTO.getWebUserLanguageID());
            stmt.setLong(2, webLanguagesDTO.getWebUserPlantLanguageID());
            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                ReasonCode reasonCode = new ReasonCode(rs.getLong(idx++));
                reasonCode.setCode(rs.getString(idx++));
                // The description is tagged with the web user's language even when the sub-select
                // took the text in the plant language.
                reasonCode.addDescription(new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserLanguageID()), rs.getString(idx++)));
                allReasonCodes.add(reasonCode);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allReasonCodes;
    }
    
    @Override
    public ReasonCode getFirstReasonCodeForORS() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ReasonCode ret = null;

        try {
            // Descending on orpackreason puts 'Y' before 'N', so a pack reason always wins over
            // the '-' code, and ties are broken by code; null when neither exists.
            String sqlStatement = "select reasoncode_id \n" 
                                + "from reasoncode \n" 
                                + "where orpackreason = 'Y' \n"
                                + "      or code = '-' \n"
                                + "order by orpackreason desc, code asc";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (rs.next()) {
                ret = new ReasonCode(rs.getLong(1));
            }
            return ret;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }
    
    @Override
    public ReasonCode getReasonCodeAndDesc(long reasonCodeID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ReasonCode rc = new ReasonCode(reasonCodeID);
        try{
            String sqlStatement = "select rc.code," +
                                  "(select rcd.description from reasoncode_desc rcd where rcd.reasoncode_id = rc.reasoncode_id\n"+
                                  "           and rcd.language_id = ? )\n" +
                                  "from reasoncode rc\n" +
                                  "where rc.reasoncode_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, reasonCodeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                rc.setCode(rs.getString(idx++));
                rc.addDescription(new DescriptionObject('X', new Language(getSession().getCurrentLanguage().getID()), rs.getString(idx++)));
            }
            return rc;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rc;
    }
    
    @Override
    public long getReasonCodeIDForPrintLabels() throws java.sql.SQLException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;
        long reasonCodeID = -1;
         
        try{
            // Same selection as getFirstReasonCodeForORS but returns only the id, -1 when nothing
            // matches; database errors are not caught here and reach the caller.
            sqlString = "select reasoncode_id from reasoncode where orpackreason = 'Y' or code  = '-' order by orpackreason desc, code";
            
            stmt = con.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            if(rs.next()){
                reasonCodeID = rs.getLong(1);
            }
        }finally{
            DbUtils.close(rs, stmt);
        }
        
        return reasonCodeID;
    }
    
    @Override
    public long getReasonCodeIDForStockReplenishment() throws ServerArchipelException{
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;
        long reasonCodeID = -1;
        
        try{
            // Returns the first reason code marked for stock replenishment, in no defined order,
            // or -1 when none is marked.
            sqlString = "select RC.REASONCODE_ID from REASONCODE RC where RC.STOCKREPLENISHMENTREASON = 'Y'";
           
            stmt = con.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            if (rs.next()) {
               reasonCodeID = rs.getLong(1);
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs,stmt);
        }
        return reasonCodeID;
    }
    
    
    @Override
    public void updateReasonsAdjustLossToN() throws ServerArchipelException{
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        try{
            // No WHERE clause: every reason code gets ADJUSTLOSS = 'N'.
            String sqlStatement = " UPDATE REASONCODE RC SET RC.ADJUSTLOSS = 'N' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.executeUpdate();
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);  
        }finally{
            DbUtils.close(stmt);
        }
    }
    
    @Override
    public void updateReasonsAdjustReturnedToN() throws ServerArchipelException{
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        try{
            // No WHERE clause: every reason code gets ADJUSTRETURNED = 'N'.
            String sqlStatement = " UPDATE REASONCODE RC SET RC.ADJUSTRETURNED = 'N' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.executeUpdate();
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);  
        }finally{
            DbUtils.close(stmt);
        }
    }
    
    @Override
    public List<ReasonCode> getAllReasonCodesForPDA() throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ReasonCode> reasonCodeList = new ArrayList<ReasonCode>();
        
        try{
            //retrieve only the columns needed on the PDA
            String sqlString = "select R.REASONCODE_ID,\n" +
        						"\t\t\t\t\t\t R.CODE,\n" +
        						"\t\t\t\t\t\t R.CUSTOMERUNDELIVERED,\n"+
        		                "            R.GARMENTREASON,\n" +
        		                "            R.LINENREASON,\n" +
        		                " \t\t\t\t\t R.AFFECTSCURRENTINVOICE,\n" +
        						"\t\t\t\t\t   R.INVENTORYTRIGGER,\n" +
        						"\t\t\t\t\t\t R.INVOICEADJUSTMENT,\n" +
        						"\t\t\t\t\t\t R.CANCELINVOICE,\n" +
        		                "       \t\t R.FIRSTISSUE,\n" +
        		                "       \t\t R.BYPASSINSURANCEONRA\n" +
        					    "  from REASONCODE R";
            stmt = con.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            
            while (rs.next()){
                ReasonCode rc = new ReasonCode(rs.getLong(1));
                rc.setCode(rs.getString(2));
                rc.setCustomerUndelivered("Y".equals(rs.getString(3)));
                rc.setGarmentReason("Y".equals(rs.getString(4)));
                rc.setLinenReason("Y".equals(rs.getString(5)));
                rc.setAffectCurrentInvoice("Y".equals(rs.getString(6)));
                rc.setInventoryTrigger(rs.getInt(7));
                rc.setInvoiceAdjustment(rs.getInt(8));
                rc.setCancelInvoice(rs.getInt(9));
                rc.setFirstIssue("Y".equals(rs.getString(10)));
                rc.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(rc.getID()));
                rc.setBypassInsuranceOnRA("Y".equals(rs.getString(11)));
                reasonCodeList.add(rc);
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);  
        }finally{
            DbUtils.close(rs,stmt);
        }
        
        return reasonCodeList;
    }
    
    @Override
    public long getReasonCodeIDForStockInventoryTransaction() throws ServerArchipelException{
    	
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long reasonCodeID = -1;
        
        try {
            // Returns the first reason code flagged for stock inventory transactions, in no
            // defined order, or -1.
            String sqlStatement = " select RC.REASONCODE_ID \n"+
                                  "  from REASONCODE RC \n" +
                                  " where RC.STOCKINVENTORYTRANSACTION = 'Y'\n";
            
            stmt = con.prepareStatement(sqlStatement);
            rs  = stmt.executeQuery();
            if (rs.next()){
                reasonCodeID = rs.getLong(1);
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs,stmt);
        }
        return reasonCodeID;
    	
    }
    
    @Override
    public long getReasonCodeIDForDriverSales() throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long reasonCodeID = -1;
        
        try {
            // Returns the first reason code flagged for driver sales, in no defined order, or -1.
            String sqlStatement = " select RC.REASONCODE_ID \n"+
                                  "  from REASONCODE RC \n" +
                                  " where RC.DRIVERSALES = 'Y'\n";
            
            stmt = con.prepareStatement(sqlStatement);
            rs  = stmt.executeQuery();
            if (rs.next()){
                reasonCodeID = rs.getLong(1);
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs,stmt);
        }
        return reasonCodeID;
    }
    
    @Override
    public long getReasonCodeIDForMoveClientAdjustRent() throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long reasonCodeID = -1;
        
        try {
            // Returns the reason code holding moveClientAdjustRent, kept single by
            // updateMoveClientAdjustRent, or -1.
            String sqlStatement = " select RC.REASONCODE_ID \n"+
                                  "  from REASONCODE RC \n" +
                                  " where RC.MOVECLIENTADJUSTRENT = 'Y'\n";
            
            stmt = con.prepareStatement(sqlStatement);
            rs  = stmt.executeQuery();
            if (rs.next()){
                reasonCodeID = rs.getLong(1);
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs,stmt);
        }
        return reasonCodeID;
    }
    
    @Override
    public int getInventoryTrigger(long reasonCodeID) throws ServerArchipelException{
    	
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int inventoryTrigger = -1;
       
        try{
        	// Returns the numeric inventory trigger of one reason code, or -1 when the id does not
        	// exist; a null column reads as 0.
        	String sqlStatement = " select RC.INVENTORYTRIGGER "+ 
                                  "   from REASONCODE RC " +
                                  "  where RC.REASONCODE_ID = ? "; 
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, reasonCodeID);
        	rs = stmt.executeQuery();
        	if(rs.next()){
        		inventoryTrigger = rs.getInt(1);
        	}
        }catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        }finally{
        	DbUtils.close(rs,stmt);
        }
        return inventoryTrigger;
    }
    
    @Override
    public ArrayList<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ReasonCode> reasonCodeList = new ArrayList<ReasonCode>();
        try{
        	// The inner join with REASONCODE_DESC leaves out reason codes that have no description
        	// in the session language; the result is ordered by the description, the fourth
        	// column.
        	String sqlString = "select RC.REASONCODE_ID, RC.CODE, RC.INVOICEADJUSTMENT, RCD.DESCRIPTION\n"+
        	                   "  from REASONCODE RC, REASONCODE_DESC RCD\n"+
        	                   " where RC.REASONCODE_ID = RCD.REASONCODE_ID\n"+
        	                   "   and RC.INVOICEADJUSTMENT = ?\n" +
        	                   "   and RCD.LANGUAGE_ID = ?\n"+
        	                   " order by 4";
        	stmt = con.prepareStatement(sqlString);
        	int index = 1;
        	// The invoice adjustment value 2 is bound as the first parameter, the session language
        	// as the second.
        	stmt.setLong(index++, 2);
        	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
        	rs = stmt.executeQuery();
        	while(rs.next()){
        		index = 1;
        		ReasonCode rc = new ReasonCode(rs.getLong(index++));
        		rc.setCode(rs.getString(index++));
        		rc.setInvoiceAdjustment(rs.getInt(index++));
        		rc.setDescription(rs.getString(index));
        		reasonCodeList.add(rc);
        	}
        }catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        }finally{
        	DbUtils.close(rs, stmt);
        }
        return reasonCodeList;
    }
    
    @Override
    public Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(List<Long> routeTransactionTypeIDList) throws ServerArchipelException{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    Map<Long, List<ReasonCode>> reasonCodesByRouteTransTypeMap = new HashMap<Long, List<ReasonCode>>();
	    try{
	    	// Groups reason codes by route transaction type, with lists in route sequence-number
	    	// order. The inner join with REASONCODE_DESC drops reason codes without a description
	    	// in the session language, and ids without any link get no map entry.
	    	String sqlStmt = "select RTR.ROUTETRANSACTIONTYPE_ID,\n" +
	    					 "       RC.REASONCODE_ID,\n" +
	    					 "       RC.CODE,\n" +
	    					 "       RCD.DESCRIPTION\n" +
	    					 "  from ROUTETRANSTYPEREASONCODE RTR\n" +
	    					 "  join REASONCODE RC\n" +
	    					 "    on RTR.REASONCODE_ID = RC.REASONCODE_ID\n" +
	    					 "  join REASONCODE_DESC RCD\n" +
	    					 "    on RCD.REASONCODE_ID = RC.REASONCODE_ID\n" +
	    					 " where RCD.LANGUAGE_ID = ?\n" +
	    					 "   and RTR.ROUTETRANSACTIONTYPE_ID in ("+getParams(routeTransactionTypeIDList.size())+") \n"+
	    					 "order by RTR.SEQUENCENUMBER";
	    	
	    	stmt = con.prepareStatement(sqlStmt);
	    	int index = 1;
	    	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	    	for(Long routeTransactionTypeID : routeTransactionTypeIDList){
	    		stmt.setLong(index++, routeTransactionTypeID);
	    	}
	    	rs = stmt.executeQuery();
	    	while(rs.next()){
	    		index = 1;
	    		Long routetransactiontypeId = rs.getLong(index++);
	    		ReasonCode reasoncode = new ReasonCode(rs.getLong(index++));
	    		reasoncode.setCode(rs.getString(index++));
	    		reasoncode.setDescription(rs.getString(index));
	    		
	    		// The list for a route transaction type is created when its first row arrives;
	    		// later rows append to it.
	    		List<ReasonCode> reasonCodeList = reasonCodesByRouteTransTypeMap.get(routetransactiontypeId);
	    		if(reasonCodeList == null){
	    			reasonCodeList = new ArrayList<ReasonCode>();
	    			reasonCodesByRouteTransTypeMap.put(routetransactiontypeId, reasonCodeList);
	    		}
	    		reasonCodeList.add(reasoncode);
	    	}
	    }catch(Exception e){
	    	ExceptionHandlerServer.handle(e);
	    }finally{
	    	DbUtils.close(rs, stmt);
	    }
	    return reasonCodesByRouteTransTypeMap;
    }
    
    @Override
    public List<ReasonCode> getAdjustmentReasonCodes(boolean filterTransaction) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ReasonCode> adjustmentReasonCodesList = new ArrayList<ReasonCode>();
        try{
        	// Adjustment reasons with invoice adjustment 2 and a description in the session
        	// language. With filterTransaction, only links to route transaction type 701 count;
        	// without it, a reason code linked to several route types appears once per link.
        	String sqlString = "select RC.REASONCODE_ID, RC.CODE, RCD.DESCRIPTION\n" +
				 			   "  from ROUTETRANSTYPEREASONCODE RTR\n" +
				 			   "  join REASONCODE RC\n" +
				 			   "    on RTR.REASONCODE_ID = RC.REASONCODE_ID\n" +
				 			   "  join REASONCODE_DESC RCD\n" +
				 			   "    on RCD.REASONCODE_ID = RC.REASONCODE_ID\n" +
				 			   " where "+(filterTransaction?" RTR.ROUTETRANSACTIONTYPE_ID = 701 and ":"")+
				 			   "   RC.INVOICEADJUSTMENT = 2" +
				 			   "   and RCD.LANGUAGE_ID = ?\n" +
				 			   " order by RTR.SEQUENCENUMBER";
        	stmt = con.prepareStatement(sqlString);
        	stmt.setLong(1, getSession().getCurrentLanguage().getID());
        	rs = stmt.executeQuery();
        	while(rs.next()){
        		int index = 1;
        		ReasonCode rc = new ReasonCode(rs.getLong(index++));
        		rc.setCode(rs.getString(index++));
        		rc.setDescription(rs.getString(index));
        		adjustmentReasonCodesList.add(rc);
        	}
        }catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        }finally{
        	DbUtils.close(rs, stmt);
        }
        return adjustmentReasonCodesList;
    }
    
    @Override
    public List<ReasonCode> getSelectableGarmentReasonCodesForDlg(String dlgName) throws ServerArchipelException{
        List<ReasonCode> allReasonCodes = new ArrayList<ReasonCode>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Garment reasons marked selectable in the dialog whose code is bound below, with the
        // description sub-select for the session language as the third column; the order is not
        // specified.
        String sqlString = "select RC.REASONCODE_ID,\r\n" + 
                           "                RC.CODE,\r\n"+ getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) +
                            " from REASONCODE RC\r\n" +
                            "  join REASONCODEDIALOGS RCD\r\n" +
                            "    on RCD.REASONCODE_ID = RC.REASONCODE_ID\r\n" +
                            "   and RCD.SELECTABLE = 'Y'\r\n" +
                            "  join DIALOGS D\r\n" +
                            "    on D.DIALOG_ID = RCD.DIALOG_ID\r\n" +
                            "   and D.CODE = ? \r\n"+
                            " where RC.GARMENTREASON = 'Y' ";

        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, dlgName);

            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                ReasonCode reasonCode = new ReasonCode(rs.getLong(idx++));
                reasonCode.setCode(rs.getString(idx++));
                reasonCode.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx)));
                allReasonCodes.add(reasonCode);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allReasonCodes;
    }
    
    @Override
    public List<Long> getReasonCodeIDListForNotChargeModification() throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List<Long> rcIDList= new ArrayList<Long>();
        
        try{
        	// Only rows with CHARGEMODIFICATION exactly 'N' are listed; a null value is not
        	// included.
        	stmt = con.prepareStatement("select RC.REASONCODE_ID from REASONCODE RC where RC.CHARGEMODIFICATION = 'N'");
        		
        	rs = stmt.executeQuery();
        	
        	while(rs.next()){
        		rcIDList.add(rs.getLong(1));
        	}
        }catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        }finally{
 			DbUtils.close(rs, stmt);
 		}
        return rcIDList;
    }
    
}
