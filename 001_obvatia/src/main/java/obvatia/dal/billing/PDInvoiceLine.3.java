package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineTax;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.rentbm1cpwmax.InvoiceLineRent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.springframework.stereotype.Repository;

@Repository
final public class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    private final String LOAD_PRODUCT_LINE;

    private final String LOAD_VAR_LINE;

    private final String LOAD_EXCESS_AMOUNT_LINE;

    private IPDInvoiceLineCurrency pdInvoiceLineCurrency;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDInvoiceLineTax pdInvoiceLineTax;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Load all the Special Charges for this Invoice Line
     */
    public void loadAllSpecialCharge(InvoiceLine invoiceline, boolean isSpecial) throws ServerArchipelException {
        ResultSet rsSpecialCharge = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmtSpecialCharge = null;
        try {
            // The query below loads all the special charges for a particular invoice line,
            // with the customer's own minimum and maximum amounts where they exist.
            String sqlStatementSpecialCharge = "select SPECIALCHARGECODE,\n" +
                    "       SC.SPECIALCHARGE_ID,\n" +
                    "       COALESCE(CSCP.MINIMUMAMOUNT, SC.MINIMUMAMOUNT),\n" +
                    "       COALESCE(CSCP.MAXIMUMAMOUNT, SC.MAXIMUMAMOUNT)\n" +
                    "  from SPECIALCHARGEPERINVLINE SCINV\n" +
                    "  left outer join SPECIALCHARGE SC\n" +
                    "    on SCINV.SPECIALCHARGECODE = SC.CODE\n" +
                    "  left outer join CUSTOMERSPECIALCHARGEPRICE CSCP\n" +
                    "    on CSCP.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID\n" +
                    "    and CSCP.STARTDATE <= ? \n" +
                    "    and CSCP.CUSTOMER_ID = ? \n" + // fix the date and the customer code
                    "  where SCINV.INVOICELINE_ID = ? \n" +
                    "  order by SC.SPECIALCHARGE_ID asc, CSCP.STARTDATE desc";

            stmtSpecialCharge = con.prepareStatement(sqlStatementSpecialCharge);
            // The first parameter is the cut-off date for customer prices: the invoice date for
            // special lines, otherwise the period end date of the header.
            if (isSpecial) // use the invoicedate
                stmtSpecialCharge.setDate(1, invoiceline.getInvoiceHeader().getInvoiceDate());
            else // use the enddate
                stmtSpecialCharge.setDate(1, invoiceline.getInvoiceHeader().getEndDate());
            stmtSpecialCharge.setLong(2, invoiceline.getInvoiceHeader().getCustomer().getID());
            stmtSpecialCharge.setLong(3, invoiceline.getID());
            rsSpecialCharge = stmtSpecialCharge.executeQuery();
            // The row ordering by SPECIALCHARGE_ID then newest STARTDATE puts the most recent
            // customer price first for each charge, but every row still becomes its own object;
            // the set only collapses rows whose SpecialCharge objects compare equal.
            Set<SpecialCharge> allSpecialCharges = new HashSet<>(rsSpecialCharge.getFetchSize());
            while (rsSpecialCharge.next()) {
                SpecialCharge specialCharge = new SpecialCharge();
                specialCharge.setCode(rsSpecialCharge.getString(1));
                specialCharge.setFixedAmount(false);
                long scID = rsSpecialCharge.getLong(2);
                // SC.SPECIALCHARGE_ID is null when the code on the line has no matching
                // SPECIALCHARGE row (left outer join); the ID is then left as the object's
                // default.
                if (!rsSpecialCharge.wasNull()) {
                    specialCharge.setID(scID);
                }

                double min = rsSpecialCharge.getDouble(3);
                // A null minimum means neither the customer price nor the charge defines one; the
                // flag records that, so the stored 0 is not read as a real minimum of zero.
                if (rsSpecialCharge.wasNull()) {
                    specialCharge.setHasMinim(false);
                    specialCharge.setMinimumAmount(0);
                } else {
                    specialCharge.setHasMinim(true);
                    specialCharge.setMinimumAmount(min);
                }

                double max = rsSpecialCharge.getDouble(4);
                // Same rule as the minimum: a null maximum clears the flag and stores 0, which
                // must not be taken as a cap of zero.
                if (rsSpecialCharge.wasNull()) {
                    specialCharge.setHasMaxim(false);
                    specialCharge.setMaximumAmount(0);
                } else {
                    specialCharge.setHasMaxim(true);
                    specialCharge.setMaximumAmount(max);
                }

                allSpecialCharges.add(specialCharge);
            }

            // The list order follows the set's iteration order, not the query's ORDER BY.
            invoiceline.setAllSpecialCharges(new ArrayList<>(allSpecialCharges));
        } catch (Exception e) {
            // Any failure, including a missing header or customer, is passed to the handler
            // instead of propagating directly; the result set and statement are closed either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rsSpecialCharge, stmtSpecialCharge);
        }
    }

    /**
     * Loads the information of the persistent class (father) and of its subtype
     */
    @Override
    public void loadInfo(InvoiceLine obj) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;

        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);

            // The base row is loaded first; each subtype block below then closes the previous
            // statement before preparing its own query on the same connection, so only one
            // statement is open at a time.
            loadInfo(stmt, obj);

            // If the obj is a Product line, loads the info of the son
            if (obj instanceof InvoiceLineProduct) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_PRODUCT_LINE);
                loadProductInfo(stmt, obj);
            }
            // If the obj is a Various line, loads the info of the son
            if (obj instanceof InvoiceLineVarious) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_VAR_LINE);
                loadVarInfo(stmt, obj);
            }

            // if the obj is ExcessAmount line, loads the info of the son
            if (obj instanceof InvoiceLineExcessAmount) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_EXCESS_AMOUNT_LINE);
                loadExcesssAmountInfo(stmt, obj);
            }


        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Receives a PreparedStatement already prepared and its po
     */
    @Override
    public void loadInfo(PreparedStatement stmt, InvoiceLine po) throws Exception {
        ResultSet rs = null;
        try {
            InvoiceLine invoiceline = (InvoiceLine) po;

            // Sets the parameters to the query
            stmt.setLong(1, invoiceline.getID());
            // Executes the query
            rs = stmt.executeQuery();

            //Check to see if there is a row
            if (!rs.next()) {
                // An ID with no INVOICELINE row is reported as NoDataFoundException rather than
                // leaving the object half filled.
                throw new NoDataFoundException("", ""); //Throws a NoDataFoundException
            }

            // Loads the invoice line
            loadInvoiceLine(rs, 2, invoiceline);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Receives a PreparedStatement already prepared and its po
     */
    private void loadProductInfo(PreparedStatement stmt, PersistentObject po) throws Exception {
        Language currentLanguage = getSession().getCurrentLanguage();
        ResultSet rs = null;
        try {
            InvoiceLineProduct invoicelineproduct = (InvoiceLineProduct) po;

            // Sets the parameters to the query
            stmt.setLong(1, currentLanguage.getID());
            stmt.setLong(2, invoicelineproduct.getID());

            // Executes the query
            rs = stmt.executeQuery();
            //Check to see if there is a row
            if (!rs.next()) {
                throw new NoDataFoundException("", ""); //Throws a NoDataFoundException
            }

            // The product query is read from offset 0, unlike the base and various queries, which
            // start at 2.
            loadInvoiceLineProduct(rs, 0, invoicelineproduct, currentLanguage);
            // Columns 48 and 49 are only copied when a product was loaded onto the line.
            if (invoicelineproduct.getProduct() != null) {
                invoicelineproduct.setLaundryProductCode(rs.getString(48));
                invoicelineproduct.setLaundryProductDescription(rs.getString(49));
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Receives a PreparedStatement already prepared and its po
     */
    private void loadVarInfo(PreparedStatement stmt, PersistentObject po) throws Exception {
        ResultSet rs = null;
        try {
            InvoiceLineVarious invoicelinevarious = (InvoiceLineVarious) po;

            // Sets the parameters to the query
            stmt.setLong(1, invoicelinevarious.getID());

            // Executes the query
            rs = stmt.executeQuery();
            //Check to see if there is a row
            if (!rs.next()) {
                throw new NoDataFoundException("", ""); //Throws a NoDataFoundException
            }

            loadInvoiceLineVarious(rs, 2, invoicelinevarious);
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(InvoiceLine po) throws ServerArchipelException {
        InvoiceLine invoiceLine = (InvoiceLine) po;

        // The line type is always loaded, so a line without a type fails here; the business unit
        // is optional.
        genericLoadInfo(invoiceLine.getInvoiceLineType());
        if (invoiceLine.getProcessingBusinessUnit() != null) {
            genericLoadInfo(invoiceLine.getProcessingBusinessUnit());
        }
        invoiceLine.setAllAdjustments(
                genericLoadAll(
                        po.getID(),
                        InvoiceLineAdjust.class
                )
        );
        if (invoiceLine.getContractPO() != null) {
            // Only a positive ID means the purchase order reference points at a stored row; other
            // IDs are skipped.
            if (invoiceLine.getContractPO().getID() > 0) {
                genericLoad(invoiceLine.getContractPO()); // ID is known; attributes should be loaded
            }
        }

        if (invoiceLine.getContractPOLine() != null) {
            if (invoiceLine.getContractPOLine().getID() > 0) {
                genericLoad(invoiceLine.getContractPOLine());// ID is known; attributes should be loaded
            }
        }

        // Client rest amounts are only loaded for excess amount lines whose invoice customer has a
        // positive ID.
        if (invoiceLine instanceof InvoiceLineExcessAmount && ((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer() != null && ((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer().getID() > 0) {
            SelectionCriteria scr = new SelectionCriteria();
            scr.addCondition("invoicecustomer_link_id", 1, Long.valueOf(((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer().getID()), 9);
            ((InvoiceLineExcessAmount) invoiceLine).setAllClientRestAmounts(getCollectionForClientRestExcessAmounts(scr));
        }

        // Currency rows are fetched only when invoice currency is in use.
        if (hasInvoiceCurrency()) {
            invoiceLine.setAllInvoiceLineCurrency(
                    pdInvoiceLineCurrency.getCollectionWithInvoiceHeaderCurrency(invoiceLine.getID())
            );
        }
    }

    /**
     * Creates a new InvoiceLine
     * In case of integrity violation, throws an IntegrityConstraintException
     * whose message is extended with details of the invoice line
     */
    @Override
    public long createInfo(InvoiceLine obj) throws ServerArchipelException {

        try {
            // Only integrity violations are caught; the rethrown exception keeps the original
            // database message and appends line details to the user message.
            return super.createInfo(obj);
        } catch (IntegrityConstraintException ice) {
            String addMessage = "";
            if (obj instanceof InvoiceLineProduct) {
                InvoiceLineProduct ilp = (InvoiceLineProduct) obj;
                // Each optional part prints "null" when absent so the message still builds; a
                // wearer employment without a wearer would still fail here.
                addMessage = getServerResourceBundle().getString("msgProduct") + " " +
                        (ilp.getProduct() != null ? ilp.getProduct().getCode() : "null") + " " +
                        getServerResourceBundle().getString("msg_Size") + " " +
                        (ilp.getSizeDefinition() != null ? ilp.getSizeDefinition().getCode() : "null") + " " +
                        getServerResourceBundle().getString("msg_Fin_Meth") + " " +
                        (ilp.getFinishingMethod() != null ? ilp.getFinishingMethod().getCode() : "null") + " " +
                        getServerResourceBundle().getString("msg_Weighing_Category") + " " +
                        (ilp.getWeighingCategory() != null ? ilp.getWeighingCategory().getCode() : "null") + " " +
                        getServerResourceBundle().getString("msg_Wearer_Employment") + " " +
                        (ilp.getWearerEmployment() != null ? String.valueOf(ilp.getWearerEmployment().getWearer().getWearerNumber()) : "null");
            }
            // A various line replaces the message suffix with a fixed text.
            if (obj instanceof InvoiceLineVarious) {
                InvoiceLineVarious ilv = (InvoiceLineVarious) obj;
                addMessage = getServerResourceBundle().getString("msgVarious_invoice_line");
            }

            throw new IntegrityConstraintException(ice.getMessage() + addMessage, ice.getOriginalMessage());
        }
    }

    @Override
    protected void actionsAfterStorePO(InvoiceLine obj) throws ServerArchipelException {
        InvoiceLine invoiceLine = (InvoiceLine) obj;
        // Adjustments are stored after every store of the line, keyed by the line ID.
        genericStoreAll(
                invoiceLine.getID(),
                invoiceLine.getAllAdjustments()
        );
    }

    @Override
    protected void actionsAfterCreatePO(InvoiceLine obj) throws ServerArchipelException {
        InvoiceLine invoiceLine = (InvoiceLine) obj;
        List<InvoiceLineTax> invoiceLineTaxes = invoiceLine.getInvoiceLineTaxes();
        boolean hasInvoiceLineTax = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICELINETAX);
        if (hasInvoiceLineTax && invoiceLineTaxes != null) {
            for (InvoiceLineTax invoiceLineTax : invoiceLineTaxes) {
                // Each tax is pointed at this line before creation, because the line ID is only
                // known after the insert.
                invoiceLineTax.setInvoiceLine(obj);
                pdInvoiceLineTax.create(invoiceLineTax);
            }
        }
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBM1CPWMAX) && invoiceLine.getInvoiceLineRent() != null) {
            InvoiceLineRent invoiceLineRent = invoiceLine.getInvoiceLineRent();
            // Rent, extra info and detail rows reuse the invoice line ID as their own ID, so they
            // must be created after the line.
            invoiceLineRent.setID(invoiceLine.getID());
            genericCreate(invoiceLineRent);
        }
        if (includeRebill(invoiceLine) && invoiceLine.getInvoiceLineExtraInfo() != null) {
            InvoiceLineExtraInfo invoiceLineExtraInfo = invoiceLine.getInvoiceLineExtraInfo();
            invoiceLineExtraInfo.setID(invoiceLine.getID());
            genericCreate(invoiceLineExtraInfo);
        }
        if (includeRebill(invoiceLine) && invoiceLine.getInvoiceLineDetail() != null) {
            InvoiceLineDetail invoiceLineDetail = invoiceLine.getInvoiceLineDetail();
            invoiceLineDetail.setID(invoiceLine.getID());
            genericCreate(invoiceLineDetail);
        }
        // The rebill link row is updated to point at the new line; this needs both the UNFCUSTOM
        // module and a rebill line.
        if (includeRebill(invoiceLine)) {
            updateColumn("INVOICELINEREBILL", "ADJUSTEDINVOICELINE_ID", Long.valueOf(invoiceLine.getAdjustedInvoiceLineID()), "REBILLEDINVOICELINE_ID", Long.valueOf(invoiceLine.getID()), Types.NUMERIC);
        }
    }

    private boolean includeRebill(InvoiceLine invoiceLine) {
        return (systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) && invoiceLine.isReBill());
    }


    // The boolean parameter tells whether this is a create operation (true) or a store
    // operation (false).

    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
        boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
        long id = 0;

        InvoiceLine invoiceline = (InvoiceLine) po;

        // Code and Description must not be empty
        if ((invoiceline.getCode() == null) || ((invoiceline.getCode()).trim()).equals("")) {
            invoiceline.setCode("-");
        }
        if ((invoiceline.getDescription() == null) || ((invoiceline.getDescription()).trim()).equals("")) {
            invoiceline.setDescription("-");
        }

        // The tax type is left unchanged for invoice line type 18
        if (invoiceline.getInvoiceLineType().getType() != 18) {
            if (invoiceline.getTaxGroup() != null && isTaxDefinitionUS) {
                // Tax type 3 applies only for AMM with US tax definition, customer state codes
                // starting with "AL", tax groups 05, 09 or 11, line type ID 1 and subtypes 0 to 5;
                // all other cases take the line type's tax type.
                if (isAMM) // in AL no tax is due on these discount lines
                {
                    if (invoiceline.getInvoiceHeader().getCustomer().getStates() != null
                            && invoiceline.getInvoiceHeader().getCustomer().getStates().getCode() != null
                            && invoiceline.getInvoiceHeader().getCustomer().getStates().getCode().startsWith("AL")
                            && invoiceline.getTaxGroup() != null
                            && ("05".equals(invoiceline.getTaxGroup().getCode())
                            || "09".equals(invoiceline.getTaxGroup().getCode())
                            || "11".equals(invoiceline.getTaxGroup().getCode()))) {

                        if ((invoiceline.getInvoiceLineType().getID() == 1L)
                                && (invoiceline.getInvoiceLineSubType() == 0L
                                || invoiceline.getInvoiceLineSubType() == 1L
                                || invoiceline.getInvoiceLineSubType() == 2L
                                || invoiceline.getInvoiceLineSubType() == 3L
                                || invoiceline.getInvoiceLineSubType() == 4L
                                || invoiceline.getInvoiceLineSubType() == 5L))
                        {
                            invoiceline.setTaxType(3);
                        } else {
                            invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
                        }
                    } else {
                        invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
                    }

                } else {
                    invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
                }
            } else {
                // Without a tax group or without US tax definition the tax type is 0.
                invoiceline.setTaxType(0);
            }
        }
        // Sets the Parameters of the Statement
        int index = 1;
        // On create the new ID is the first parameter and is also set on the object; on store the
        // ID is bound last instead, so parameter order differs between the two statements.
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "INVOICELINE"); //Function in PersistenceDelegate for getting the next ID
            stmt.setLong(index++, id);
            po.setID(id);
        }


        stmt.setLong(index++, invoiceline.getInvoiceHeader().getID());
        stmt.setLong(index++, invoiceline.getLineNumber());
        stmt.setLong(index++, invoiceline.getInvoiceLineType().getID());

        // the code is cut to 16 characters
        if ((invoiceline.getCode() != null) && (invoiceline.getCode()).length() > 16) {
            invoiceline.setCode((invoiceline.getCode()).substring(0, 16));
        }
        stmt.setString(index++, invoiceline.getCode());
        // the description is cut to 40 characters
        if ((invoiceline.getDescription() != null) && (invoiceline.getDescription()).length() > 40) {
            invoiceline.setDescription((invoiceline.getDescription()).substring(0, 40));
        }
        stmt.setString(index++, invoiceline.getDescription());

        stmt.setDouble(index++, invoiceline.getAdjustmentAmount());
        stmt.setDouble(index++, invoiceline.getAdjustmentPrice());
        stmt.setDouble(index++, invoiceline.getAdjustmentBilledQty());
        stmt.setString(index++, invoiceline.isExtend() ? "Y" : "N");
        // Amount of the invoice line
        stmt.setDouble(index++, invoiceline.getAmount());
        stmt.setDouble(index++, invoiceline.getDiscountPercentage());
        // There is a possibility that the invoice line does not have Price
        if (invoiceline.getPrice() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, invoiceline.getPrice());
        }

        stmt.setDouble(index++, invoiceline.getBilledQty());
        if (invoiceline.getAdjustmentReason() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getAdjustmentReason().getID());
        }
        if ((invoiceline.getTaxGroup() != null) && (invoiceline.getTaxGroup().getCode() != null) &&
                ((invoiceline.getTaxGroup().getCode()).length() > 6)) {
            invoiceline.getTaxGroup().setCode((invoiceline.getTaxGroup().getCode()).substring(0, 6));
        }
        stmt.setString(index++, invoiceline.getTaxGroup() == null ? null : invoiceline.getTaxGroup().getCode());
        stmt.setInt(index++, invoiceline.getTaxType());
        stmt.setString(index++, invoiceline.isSubjectToMinimum() ? "Y" : "N");

        if (invoiceline.getTurnoverGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getTurnoverGroup().getID());
        }

        stmt.setLong(index++, sysUserID);
        // The timestamp is the application server clock at binding time.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));


        if ((invoiceline.getRemark() != null) && (invoiceline.getRemark()).length() > 300) {
            invoiceline.setRemark((invoiceline.getRemark()).substring(0, 300));
        }
        stmt.setString(index++, invoiceline.getRemark());

        stmt.setString(index++, invoiceline.isGenerated() ? "Y" : "N");

        stmt.setLong(index++, invoiceline.getInvoiceLineSubType());
        stmt.setInt(index++, invoiceline.getLossWeeksToGo());

        stmt.setString(index++, invoiceline.isCredit() ? "Y" : "N");

        // Set the business unit
        if (invoiceline.getProcessingBusinessUnit() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            // A business unit ID of -1 stands for the session's current business unit.
            if (invoiceline.getProcessingBusinessUnit().getID() == -1) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            } else {
                stmt.setLong(index++, invoiceline.getProcessingBusinessUnit().getID());
            }
        }

        if (invoiceline.getCreditedInvoiceLine() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getCreditedInvoiceLine().getID());
        }

        stmt.setLong(index++, invoiceline.getInventoryCategoryID());
        stmt.setString(index++, invoiceline.getInventoryCategoryCode());
        if (invoiceline.getBudgetCode() == null) {
            stmt.setNull(index++, Types.VARCHAR);
        } else {
            stmt.setString(index++, invoiceline.getBudgetCode());
        }
        stmt.setDouble(index++, invoiceline.getOriginalAmount());

        // A purchase order ID of -1 is stored as NULL, as is a missing one; otherwise its minimal
        // info is loaded for the check below.
        if (invoiceline.getContractPO() == null || invoiceline.getContractPO().getID() == -1) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getContractPO().getID());
            pdContractPurchaseOrder.loadMinimalInfo(invoiceline.getContractPO());
        }

        // Assumes the contract PO is set when a contract PO line is given
        if (invoiceline.getContractPOLine() == null || invoiceline.getContractPO().getContract().getPurchaseOrderType() == 0 || invoiceline.getContractPO().getContract().getPurchaseOrderType() == 3) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, invoiceline.getContractPOLine().getID());
        }

        // Sets the Item Repair Information
        stmt.setInt(index++, invoiceline.getRepairNumberOfMinutes());
        stmt.setDouble(index++, invoiceline.getRepairPricePerMinute());
        if (invoiceline.getContractCoefficient() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, invoiceline.getContractCoefficient());
        }

        if (!createOperation) { // Makes the extra parameter and executes the query
            stmt.setLong(index++, po.getID());
            int rows = stmt.executeUpdate();
            // A store that updates no row means the line no longer exists and raises
            // NoDataFoundException.
            if (rows == 0) {
                throw new NoDataFoundException("Error", "");
            }
        } else {
            stmt.execute();
        }
        // Store operations return 0; only creates return the new ID.
        return id;
    }

}
