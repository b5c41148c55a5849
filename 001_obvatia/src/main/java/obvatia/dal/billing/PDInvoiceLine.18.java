package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.ProcessCreditCardTransactionElectronicPayment;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TaxLinesInVertexDTO;
import obvatia.bl.product.Product;
import obvatia.bl.product.RegistrationUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import com.freedompay.types.Item;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
final public class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public InvoiceLineVarious getInvoiceLineVariousForTeapps(
            long invoiceHeaderID, String taxCode) throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        InvoiceLineVarious invoiceLineVarious = null;
        try {
            String sqlStatement = "select ILV.PERCENTAGE, ILV.OVERAMOUNT\n" +
                    "  from INVOICELINE IL, INVOICELINEVARIOUS ILV\n" +
                    " where IL.INVOICELINE_ID = ILV.INVOICELINE_ID\n" +
                    "   and IL.INVOICEHEADER_ID = ?\n" +
                    "   and IL.INVOICELINETYPE_ID = ?\n" +
                    (taxCode != null ? "   and IL.CODE = ?" : "");
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, invoiceHeaderID);
            stmt.setInt(index++, 18);

            // The code is the third parameter, bound only when the clause above was appended.
            if (taxCode != null) {
                stmt.setString(index, taxCode);
            }
            rs = stmt.executeQuery();
            // Returns null when no row matches. The line is keyed by the header ID passed in, not
            // by a line ID.
            if (rs.next()) {
                index = 1;
                invoiceLineVarious = new InvoiceLineVarious(invoiceHeaderID);
                invoiceLineVarious.setPercentage(rs.getDouble(index++));
                invoiceLineVarious.setOverAmount(rs.getDouble(index));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceLineVarious;
    }

    @Override
    public List<InvoiceLine> getInvoiceLinesForTeapps(long invoiceHeaderID) throws ServerArchipelException {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<InvoiceLine> invoiceLineList = new ArrayList<>();
        try {

            String sqlStatement = getSqlStatementForInvoiceLineForTeapps();

            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, invoiceHeaderID);
            // Only lines with EXTEND = 'Y' are returned, in ascending line number order.
            stmt.setString(index++, "Y");

            InvoiceLine invoiceLine;
            rs = stmt.executeQuery();
            while (rs.next()) {

                index = 1;
                // The first three columns are the subtype keys from the left joins. The first
                // non-null one decides the line's subtype, and the skipped columns are stepped
                // over so that index always lands on LINENUMBER, column 4.
                long invoiceLineProductID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    invoiceLine = new InvoiceLineProduct(invoiceLineProductID);
                    // Product line: skip the various and excess-amount key columns.
                    index++;
                    index++;
                } else {
                    long invoiceLineVariousID = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        invoiceLine = new InvoiceLineVarious(invoiceLineVariousID);
                        // Various line: skip the excess-amount key column.
                        index++;
                    } else {
                        // Excess-amount line: this key is read without a null check, so every
                        // extended line is expected to have one of the three subtype rows.
                        invoiceLine = new InvoiceLineExcessAmount(rs.getLong(index++));
                    }
                }

                invoiceLine.setLineNumber(rs.getInt(index++));
                invoiceLine.setCode(rs.getString(index++));
                invoiceLine.setDescription(rs.getString(index++));
                invoiceLine.setBilledQty(rs.getDouble(index++));
                invoiceLine.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));
                invoiceLine.setPrice(rs.getDouble(index++));
                invoiceLine.setAmount(rs.getDouble(index++));
                invoiceLine.setTaxGroup(new TaxGroup());
                invoiceLine.getTaxGroup().setCode(rs.getString(index++));

                // PRODUCT_ID is only non-null through the product join, so the cast below only
                // runs on lines built as InvoiceLineProduct. When it is null, the registration
                // unit columns are left unread.
                long productID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    ((InvoiceLineProduct) invoiceLine).setProduct(new Product(productID));
                    ((InvoiceLineProduct) invoiceLine).getProduct().setRegistrationUnit(
                            new RegistrationUnit(rs.getLong(index++)));
                    ((InvoiceLineProduct) invoiceLine).getProduct().getRegistrationUnit().setCode(rs.getString(index));
                }
                invoiceLineList.add(invoiceLine);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceLineList;
    }

    /**
     * The column order here must match the positional reads in getInvoiceLinesForTeapps. Adding or
     * reordering a column means updating the index stepping there.
     */
    private String getSqlStatementForInvoiceLineForTeapps() {
        return "select ILP.INVOICELINE_ID,\n" +
                "       ILV.INVOICELINE_ID,\n" +
                "       ILE.INVOICELINE_ID,\n" +
                "       IL.LINENUMBER,\n" +
                "\t\t\t\tIL.CODE,\n" +
                "       IL.DESCRIPTION,\n" +
                "       IL.BILLEDQTY,\n" +
                "       IL.INVOICELINETYPE_ID,\n" +
                "       IL.PRICE,\n" +
                "       IL.AMOUNT,\n" +
                "       IL.TAXGROUPCODE,\n" +
                "       P.PRODUCT_ID,\n" +
                "       RU.REGISTRATIONUNIT_ID,\n" +
                "       RU.CODE\n" +
                "  from INVOICELINE IL\n" +
                "  left outer join INVOICELINEPRODUCT ILP\n" +
                "    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
                "  left outer join INVOICELINEVARIOUS ILV\n" +
                "    on IL.INVOICELINE_ID = ILV.INVOICELINE_ID\n" +
                "  left outer join INVOICELINEEXCESSAMOUNT ILE\n" +
                "    on IL.INVOICELINE_ID = ILE.INVOICELINE_ID\n" +
                "  left outer join PRODUCT P\n" +
                "    on ILP.PRODUCT_LINK_ID = P.PRODUCT_ID\n" +
                "  left outer join REGISTRATIONUNIT RU\n" +
                "    on P.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" +
                " where IL.INVOICEHEADER_ID = ?\n" +
                "   and IL.EXTEND = ?\n" +
                "\torder by IL.LINENUMBER asc";
    }

    @Override
    public Date getInvoiceDateForCreditedLine(long invoiceLineID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {

            // The credit line's own date is not used. The join goes through CREDITINVOICELINE_ID
            // to the referenced line and returns that line's invoice date.
            String sqlStatement =
                    "select IH.INVOICEDATE" +
                            "   from INVOICELINE IL" +
                            "   join INVOICELINE CREDIT_IL" +
                            "     on CREDIT_IL.INVOICELINE_ID = IL.CREDITINVOICELINE_ID" +
                            "   join INVOICEHEADER IH" +
                            "     on IH.INVOICEHEADER_ID = CREDIT_IL.INVOICEHEADER_ID" +
                            "  where IL.INVOICELINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);

            rs = stmt.executeQuery();

            // No linked line gives null. Failures also return null after the handler runs.
            if (!rs.next())
                return null;

            return rs.getDate(1);

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return null;

        } finally {

            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<TaxLinesInVertexDTO> getDataForTaxLinesInVertex(long invoiceHeaderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List<TaxLinesInVertexDTO> result = new ArrayList<>();

        try {

            String sqlStatement =
                    "select ILT.JURISDICTIONLAYER, IL.TAXTYPE, " +
                            "        sum(IL.AMOUNT)," +
                            "        sum(ILT.AMOUNT)," +
                            "        sum(ILT.PERCENTAGE)" +
                            "   from INVOICELINE IL" +
                            "   join INVOICELINETAX ILT" +
                            "     on IL.INVOICELINE_ID = ILT.INVOICELINE_ID" +
                            "  where IL.INVOICEHEADER_ID = ?" +
                            "    and IL.EXTEND = 'Y'" +
                            " having sum(ILT.AMOUNT) != 0" +
                            "  group by ILT.JURISDICTIONLAYER, IL.TAXTYPE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);

            rs = stmt.executeQuery();

            while (rs.next()) {

                int index = 1;

                TaxLinesInVertexDTO dto = new TaxLinesInVertexDTO();
                dto.setJurisdictionLayer(rs.getInt(index++));

                // tax type 0 is skipped, tax type 3 is reported as tax type 1
                int taxType = rs.getInt(index++);
                // The taxType check comes after reading only the first column, so a skipped row
                // leaves the rest of its columns unread. The remaining reads are position-based
                // within each row.
                if (taxType == 0) {
                    continue;
                }
                if (taxType == 3) {
                    taxType = 1;
                }
                dto.setTaxType(taxType);

                dto.setInvoiceLineAmount(rs.getDouble(index++));

                dto.setTaxAmount(rs.getDouble(index++));
                dto.setTaxPercentage(rs.getDouble(index++));

                result.add(dto);
            }
        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {

            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Load invoice items data, invoice amount and tax amount
     *
     * @param invoiceHeaderID   long
     * @param items             List
     * @param groupedPayment    Boolean
     * @param groupedInvoiceIDs List
     * @return Map<Amount, Double>
     */

    @Override
    public Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> loadFreedompayInvoiceItems(
            long invoiceHeaderID, List<Item> items, boolean groupedPayment, List<Long> groupedInvoiceIDs, int invoiceAmountDecimals)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> lineAmounts =
                new EnumMap<>(ProcessCreditCardTransactionElectronicPayment.Amount.class);
        
        double sumOfLineAmounts = 0.0;
        double sumOfTaxAmounts = 0.0;

        int idx = 1;
        try {

            boolean hasVERTEXTAX = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);

            // The column list changes with the mode. The invoice number is added first for grouped
            // payments, and the tax sum is added last with the VERTEXTAX module. The reads in the
            // loop below follow the same order.
            String sqlStatement =
                    "select " + (groupedPayment ? "IH.INVOICENUMBER," : "") +
                            "             IL.DESCRIPTION || ' - ' || ILTD.DESCRIPTION as CodeDesc," +
                            "             trim(IL.CODE)," +
                            "             sum(case when IL.ADJUSTMENTREASON_ID is not null then IL.ADJUSTMENTBILLEDQTY + IL.BILLEDQTY else IL.BILLEDQTY end) as Quantity," +
                            "             sum(case when IL.ADJUSTMENTREASON_ID is not null then IL.ADJUSTEDAMOUNT else IL.AMOUNT end) as TotalAmount" +
                            (hasVERTEXTAX ?
                                    "            ,sum(ILEI.TOTALTAX) as TaxAmount" : "") +
                            "             from INVOICELINE IL" +
                            "             join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID" +
                            "             join INVOICELINETYPE_DESC ILTD on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() +
                            (hasVERTEXTAX ?
                                    "             join INVOICELINEEXTRAINFO ILEI on ILEI.INVOICELINE_ID = IL.INVOICELINE_ID" : "") +
                            "             join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
                            "            where IL.EXTEND = 'Y'" +
                            "              and ILT.TYPE <> 18" +
                            "              and " + (groupedPayment ? getEquivalentINStatement("IL.INVOICEHEADER_ID", groupedInvoiceIDs, false) : "IL.INVOICEHEADER_ID = ?") +
                            "         group by " + (groupedPayment ? "IH.INVOICENUMBER," : "") +
                            "                  IL.DESCRIPTION || ' - ' || ILTD.DESCRIPTION," +
                            "                  IL.CODE";

            stmt = con.prepareStatement(sqlStatement);
            // Only the single-invoice form has a placeholder.
            if (!groupedPayment) {
                stmt.setLong(1, invoiceHeaderID);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Reset per row, because the leading invoice number column only exists for grouped
                // payments.
                idx = 1;

                Item item = new Item();
                if (groupedPayment) {
                    item.setCustom1(String.valueOf(rs.getLong(idx++)));
                }
                // The name is cut to 35 characters, the SKU to 30 and the product code to 15. All
                // three come from the same line code or description.
                String productName = ABSStringUtils.substr(rs.getString(idx++), 35);
                item.setProductName(productName);
                String invoiceLineCode = rs.getString(idx++);
                item.setProductSKU(ABSStringUtils.substr(invoiceLineCode, 30));
                Double quantity = rs.getDouble(idx++);
                item.setQuantity(String.valueOf(quantity));
                Double totalAmount = rs.getDouble(idx++);
                item.setTotalAmount(String.valueOf(totalAmount));

                // Stays 0.0 without VERTEXTAX, so only real tax values add to the LINE_TAX total.
                Double taxAmount = 0.0;
                if (hasVERTEXTAX) {
                    taxAmount = rs.getDouble(idx++);
                    item.setTaxAmount(String.valueOf(taxAmount));
                }

                item.setProductCode(ABSStringUtils.substr(invoiceLineCode, 15));
                item.setProductDescription(productName);
     
                // When quantity is zero, the total is used as the unit price, avoiding division by
                // zero. Otherwise it is rounded to the invoice decimals, for example 10.00 / 3
                // with 2 decimals gives 3.33.
                Double unitPrice = (quantity == 0.0) ?
                        totalAmount :
                        ABSNumberUtils.round(totalAmount / quantity, invoiceAmountDecimals);
                item.setUnitPrice(String.valueOf(unitPrice));
                item.setDiscountAmount("0");
                item.setUnitOfMeasure("EA");
                item.setSaleCode("S");
                item.setTaxIncludedFlag("N");
                item.setCommodityCode("5137"); // Commodity code

                // we accept only positive values
                if (totalAmount <= 0) {
                    continue;
                }

                // A zero quantity is sent as 1, matching the unit price above that equals the
                // total.
                if (quantity == 0) {
                    item.setQuantity("1");
                }

                // Sums are kept unrounded per row and rounded once at the end, so per-line
                // rounding errors do not accumulate.
                sumOfLineAmounts += totalAmount;
                sumOfTaxAmounts += taxAmount;

                items.add(item);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Both totals are always put in the map, as 0 when no row qualifies or the query fails.
        lineAmounts.put(ProcessCreditCardTransactionElectronicPayment.Amount.LINE_TOTAL, ABSNumberUtils.round(sumOfLineAmounts, invoiceAmountDecimals));
        lineAmounts.put(ProcessCreditCardTransactionElectronicPayment.Amount.LINE_TAX, ABSNumberUtils.round(sumOfTaxAmounts, invoiceAmountDecimals));
        return lineAmounts;
    }

    @Override
    public void deleteTaxLinesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement =
                "delete from INVOICELINE IL" +
                        "  where IL.INVOICEHEADER_ID = ?" +
                        "    and IL.INVOICELINETYPE_ID = ? ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            // Removes every line of this type on the header. The same type value is used by the
            // read, sum and Vertex-related queries in this class.
            stmt.setLong(2, 18L);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void storeTaxGroupAndType(InvoiceLine il) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("UPDATE INVOICELINE SET TAXGROUPCODE = ?, TAXTYPE = ?," +
                    " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    " WHERE INVOICELINE.INVOICELINE_ID = ? ");
            // TAXGROUPCODE, TAXTYPE and the audit user and time are updated together. The tax
            // group must be non-null here.
            stmt.setString(1, il.getTaxGroup().getCode());
            stmt.setInt(2, il.getTaxType());
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(5, il.getID());
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public double getSumOfTaxAmounts(long invoiceHeaderID, List<Long> invoiceHeaderIDs) throws ServerArchipelException {

        SelectionCriteria sc = new SelectionCriteria();
        // A non-empty list takes precedence over the single header ID. A null or empty list falls
        // back to invoiceHeaderID.
        if (invoiceHeaderIDs != null && !invoiceHeaderIDs.isEmpty()) {
            sc.addCondition("invoiceHeader", 17, invoiceHeaderIDs, 9);
        } else {
            sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderID), 9);
        }
        // Both overloads restrict to the same line type as deleteTaxLinesForInvoiceHeader.
        sc.addCondition("invoiceLineType_id", 1, Integer.valueOf(18), 9);
        return getSumOfTaxAmounts(sc);
    }

    /**
     * Get total of tax amounts
     *
     * @param sc SelectionCriteria
     * @return double
     */
    @Override
    public double getSumOfTaxAmounts(SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        double totalTaxAmounts = 0.0;

        try {

            String sqlStatement =
                    " select sum(case" +
                            "              when A.ADJUSTMENTREASON_ID is null then" +
                            "               A.AMOUNT" +
                            "              else" +
                            "               A.ADJUSTEDAMOUNT" +
                            "              end)" +
                            "   from INVOICELINE A" +
                            "  where 0 = 0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // No space is added around AND, so getSQLWhere output must start with a separator.
                sqlStatement += "AND" + sqlWhere;
            }
            stmt = con.prepareStatement(sqlStatement);
            // Binding is skipped for a null criteria, which only fits when getSQLWhere added no
            // placeholders.
            if (sc != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();

            // An empty match gives SQL null, which getDouble reads as 0.0. This is the same as the
            // initial value.
            if (rs.next()) {
                totalTaxAmounts = rs.getDouble(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return totalTaxAmounts;
    }

    @Override
    public long getOriginalInvoiceLineForCreditedLine(long creditInvoiceLineID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // This finds the line whose CREDITINVOICELINE_ID points to the given ID. The join only
            // checks that the referenced line exists.
            String sqlStatement =
                    "select IL.INVOICELINE_ID" +
                            "   from INVOICELINE IL" +
                            "   join INVOICELINE CREDIT_IL" +
                            "     on CREDIT_IL.INVOICELINE_ID = IL.CREDITINVOICELINE_ID" +
                            "  where CREDIT_IL.INVOICELINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, creditInvoiceLineID);

            rs = stmt.executeQuery();

            // Returns -1 both when nothing matches and when the handler returns after an error.
            if (!rs.next())
                return -1;

            return rs.getLong(1);

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return -1;

        } finally {

            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<InvoiceLineExtraInfo> getInvoiceLineExtraInfoListForInvoiceHeader(
            long invoiceHeaderID) throws ServerArchipelException {

        List<InvoiceLineExtraInfo> invoiceLineExtraInfos = new ArrayList<>();

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {

            // All extra-info rows for every line of the header are returned, whatever the line's
            // EXTEND flag.
            String sqlStatement = "select ILE.INVOICELINE_ID, ILE.TOTALTAX, ILE.TOTALTAXPERCENTAGE\r\n" +
                    "  from INVOICELINEEXTRAINFO ILE\r\n" +
                    " where ILE.INVOICELINE_ID in\r\n" +
                    "       (select IL.INVOICELINE_ID\r\n" +
                    "          from INVOICELINE IL\r\n" +
                    "         where IL.INVOICEHEADER_ID = ?)\r\n";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;

                InvoiceLineExtraInfo invoiceLineExtraInfo = new InvoiceLineExtraInfo(rs.getLong(index++));
                invoiceLineExtraInfo.setTotalTax(rs.getDouble(index++));
                invoiceLineExtraInfo.setTotalTaxPercentage(rs.getDouble(index));

                invoiceLineExtraInfos.add(invoiceLineExtraInfo);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceLineExtraInfos;
    }

    private void createInvoiceLineContainer(InvoiceLineVarious invoiceLineVarious) throws ServerArchipelException {

        // Nothing is written when a various line has no container.
        if (invoiceLineVarious.getInvoiceLineContainer() == null)
            return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "insert into INVOICELINECONTAINER (INVOICELINE_ID, CONTAINERTYPE_ID, TOTALQTYALLOWEDFREEONSITE, SYSTEMUSER_ID, TIMESTAMP) \n values ( " + getParams(5) + " )";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceLineVarious.getID());
            stmt.setLong(idx++, invoiceLineVarious.getInvoiceLineContainer().getContainerTypeID());
            stmt.setInt(idx++, invoiceLineVarious.getInvoiceLineContainer().getTotalQtyAllowedFreeOnSite());
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
