package obvatia.dal.billing;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    @Override
    public List<String> getInvoiceLineCodeAndDescription(final int _inInvoiceLineType, final long _inItemID, final long _inPLPC_ID
            , final long _inDelToCustLanguageID, final long _inDelToPlantLanguageID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        final List<String> codeAndDescr = new ArrayList<>();
        String code = "";
        String description = "";
        try {
            // Line types that refer to a product. Types 3 and 4 refer to a weighing category. Any
            // other type returns two empty strings.
            if (_inInvoiceLineType == 1 || _inInvoiceLineType == 2 || _inInvoiceLineType == 5 || _inInvoiceLineType == 7 || _inInvoiceLineType == 6
                    || _inInvoiceLineType == 9 || _inInvoiceLineType == 11 || _inInvoiceLineType == 26 || _inInvoiceLineType == 30 || _inInvoiceLineType == 35
                    ) {
                // -1 means there is no customer product list entry, so the customer-specific
                // lookup is skipped.
                if (_inPLPC_ID != -1L) {
                    sqlStatement = "select CUSTOMCODE, CUSTOMDESCRIPTION "
                            + "from PRODUCTLISTPERCUSTOMER "
                            + "where PRODUCTLISTPERCUSTOMER_ID = ? ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, _inPLPC_ID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        code = rs.getString(1);
                        description = rs.getString(2);
                        // This ResultSet is closed early because rs is replaced by the fallback
                        // query below. The statement is closed before stmt is prepared again.
                        rs.close();
                    }
                }
                // Falls back to the product's own code and description when the customer-specific
                // ones are missing or blank. Each field is filled separately, so a custom code can
                // be kept next to a product description.
                if (code == null || "".equals(code.trim()) ||
                        description == null || "".equals(description.trim())) {
                    DbUtils.close(stmt);
                    sqlStatement = "select PRODUCT.CODE, "
                            + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(_inDelToCustLanguageID)) + ", "
                            + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(_inDelToPlantLanguageID))
                            + " from PRODUCT  where PRODUCT.PRODUCT_ID = ? ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, _inItemID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        if (code == null || "".equals(code.trim())) {
                            code = rs.getString(1);
                        }
                        // The description is tried in the delivery customer's language first, then
                        // in the delivery plant's language, and becomes a single space when both
                        // are blank, so callers never receive an empty description from a found
                        // row.
                        if (description == null || "".equals(description.trim())) {
                            description = rs.getString(2);
                        }
                        if (description == null || "".equals(description.trim())) {
                            description = rs.getString(3);
                        }
                        if (description == null || "".equals(description.trim())) {
                            description = " ";
                        }
                    }
                }
            } else if (_inInvoiceLineType == 3 || _inInvoiceLineType == 4) {
                DbUtils.close(stmt);
                sqlStatement = "select  WEIGHINGCATEGORY.CODE, "
                        + getCFsDescriptionSubSelect("WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(_inDelToCustLanguageID)) + ", "
                        + getCFsDescriptionSubSelect("WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(_inDelToPlantLanguageID))
                        + " from WEIGHINGCATEGORY  where WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, _inItemID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    code = rs.getString(1);
                    description = rs.getString(2);
                    if (description == null || "".equals(description.trim())) {
                        description = rs.getString(3);
                    }
                    // Unlike the product branch this check does not trim, so a description made
                    // only of whitespace is kept as it is.
                    if (description == null || "".equals(description)) {
                        description = " ";
                    }
                }
            }
            codeAndDescr.add(code);
            codeAndDescr.add(description);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            codeAndDescr.add(" ");
            codeAndDescr.add(" ");
            return codeAndDescr;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return codeAndDescr;
    }

    @Override
    public int getBilledAmountRentGenerated(long _inDelToCust_link_id, long _inProduct_id, long _inSizedefinition_link_id, long _inFinishingmethod_id
            , Date _inInvoiceDateFrom, Date _inInvoiceDateTo, boolean _isExtend) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The status IDs are looked up in the cache and built into the SQL text as numbers, while
        // the filter values are bound as parameters.
        long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
        long statusSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());

        try {
            stmt = conn.prepareStatement("select /*+ordered*/ "
                            + " sum(ILP.DELIVEREDQTY) "
                            + "  from INVOICEHEADER IH "
                            + "  join INVOICELINE IL "
                            + "    on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
                            + "  join INVOICELINEPRODUCT ILP "
                            + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
                            + " where IH.DOCUMENTTYPE = 1 "
                            + "  and IH.INVOICETYPE = 1 "
                            + "  and IH.STATUS_ID in ( " + statusUnSettled + ", " + statusSettled + " ) "
                            + "   and IL.INVOICELINETYPE_ID = 1"
                            + "   and IL.EXTEND = ? "
                            + "   and ILP.PRODUCT_LINK_ID = ? "
                            + "   and ILP.SIZEDEFINITION_LINK_ID = ? "
                            + "   and ILP.FINISHINGMETHOD_ID = ? "
                            + "   and IH.DELTOCUSTOMER_LINK_ID = ? "
                            + "   and IH.INVOICEDATE >= ? "
                            + "   and IH.INVOICEDATE <= ? "
            );
            int idx = 1;
            // The parameters are bound in the order of the placeholders: extend flag, product,
            // size, finishing, delivery customer, then the date range. Both dates are inclusive.
            stmt.setString(idx++, _isExtend ? "Y" : "N");
            stmt.setLong(idx++, _inProduct_id);
            stmt.setLong(idx++, _inSizedefinition_link_id);
            stmt.setLong(idx++, _inFinishingmethod_id);
            stmt.setLong(idx++, _inDelToCust_link_id);
            stmt.setDate(idx++, _inInvoiceDateFrom);
            stmt.setDate(idx, _inInvoiceDateTo);
            rs = stmt.executeQuery();
            // An aggregate sum always returns one row, so this branch is a guard only. A sum over
            // no rows is NULL, and getInt turns it into 0.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            } else {
                return (int) rs.getInt(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public HashMap<Integer, Integer> getBilledAmountRentGenerated(long _inDelToCust_link_id, long _inProduct_id, long _inSizedefinition_link_id, long _inFinishingmethod_id, int _inYear) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<Integer, Integer> res = new HashMap<Integer, Integer>();
        long cancelledStatusID = appServerCache.getStatusID("IN", "3", getSession().getLocale());
        try {
            String sqlStatement = "select /*+ USE_NL(IL IH) INDEX(IH XIF56INVOICEHEADER) */ \n"
                    + " CRI.WEEK, sum(CRI.QUANTITY) \n"
                    + "  from INVOICEHEADER IH, INVOICELINE IL \n"
                    + " inner join INVOICELINEPRODUCT ILP \n"
                    + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID \n"
                    + " inner join COSTREPORTINFO CRI \n"
                    + "    on CRI.INVOICELINE_ID = IL.INVOICELINE_ID \n"
                    + " where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
                    + "   and IH.DELTOCUSTOMER_LINK_ID = ? \n"
                    + "   and IH.DOCUMENTTYPE = ? \n"
                    + "   and IH.INVOICETYPE = ? \n"
                    + "   and IH.STATUS_ID != ? \n"
                    + "   and not exists \n"
                    + "       (select 1 \n"
                    + "          from INVOICEHEADER IHC \n"
                    + "         where IHC.CREDITEDINVOICEHEADER_ID = IH.INVOICEHEADER_ID) \n"
                    + "   and IL.INVOICELINETYPE_ID = ? \n"
                    + "   and IL.EXTEND = 'Y' \n"
                    + "   and ILP.PRODUCT_LINK_ID = ? \n"
                    + "   and ILP.SIZEDEFINITION_LINK_ID = ? \n"
                    + "   and ILP.FINISHINGMETHOD_ID = ? \n"
                    + "   and CRI.YEAR = ? \n"
                    + "   group by CRI.WEEK \n"
                    + "   order by WEEK"
                    ;
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, _inDelToCust_link_id);
            // These are the document type, the invoice type, the cancelled status and the line
            // type, in the order of the placeholders.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, cancelledStatusID);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, _inProduct_id);
            stmt.setLong(index++, _inSizedefinition_link_id);
            stmt.setLong(index++, _inFinishingmethod_id);
            stmt.setInt(index++, _inYear);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The week is the key of the map. Weeks with no data are simply absent, so callers
                // must treat a missing key as 0.
                res.put(rs.getInt(1), rs.getInt(2));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return res;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return res;
    }


    /**
     * Retrieves the Special Charge Codes found for the Invoice Lines belonging to the Invoices with invoiceHeaderIDs
     * @param   invoiceHeaderIDs        Invoice Header IDs to get the special charge codes for
     * @throws  ServerArchipelException when database error occurs
     * @return  the special charge codes found for the invoice lines belonging to the specified invoices, ordered by code
     */
    @Override
    public List<DTOSpecialChargeCodeForInvoiceLine> getSpecialChargeCodesForInvoiceHeaderList( List<Long> invoiceHeaderIDs ) throws ServerArchipelException {
        List<DTOSpecialChargeCodeForInvoiceLine> dtoSpecialChargeCodeInvoiceLines = new ArrayList<>();
        // The IDs end up in the SQL text through the generated IN clause, so no parameters are
        // bound below.
        String invoiceHeaderIDstmt = getEquivalentINStatement("IL.INVOICEHEADER_ID", invoiceHeaderIDs, false);
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            sqlStatement = "select SIL.INVOICELINE_ID, SIL.SPECIALCHARGECODE, IL.INVOICEHEADER_ID\r\n"
                + "  from SPECIALCHARGEPERINVLINE SIL, INVOICELINE IL\r\n"
                + " where SIL.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
                + "   and " + invoiceHeaderIDstmt + " order by SIL.SPECIALCHARGECODE";

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            while (rs.next()) {
                dtoSpecialChargeCodeInvoiceLines.add(new DTOSpecialChargeCodeForInvoiceLine(rs.getLong(1), rs.getString(2), rs.getLong(3)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return dtoSpecialChargeCodeInvoiceLines;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dtoSpecialChargeCodeInvoiceLines;
    }

    @Override
    public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long _inInvoiceLine_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement;
            try {
                sqlStatement = "select CCIL.COSTCENTER_LINK_ID, "
                    + "CC.CODE, "
                    + "CC.DESCRIPTION, "
                    + "CCIL.QUANTITY, "
                    + "CCIL.AMOUNT,"
                    + "CCIL.ORIGINALAMOUNT, "
                    + "CCIL.SYSTEMUSER_ID, "
                    + "CCIL.TIMESTAMP "
                    + "from COSTCENTERINVOICELINE CCIL, COSTCENTER CC "
                    + "where CCIL.INVOICELINE_ID = ? "
                    + "and CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, _inInvoiceLine_ID);
                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                while (rs.next()) {
                    CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
                    ccil.setCostCenter(new CostCenter(rs.getLong(1)));
                    ccil.getCostCenter().setCode(rs.getString(2));
                    ccil.getCostCenter().setDescription(rs.getString(3));
                    ccil.setQuantity(rs.getDouble(4));
                    ccil.setAmount(rs.getDouble(5));
                    ccil.setOriginalAmount(rs.getDouble(6));
                    ccil.setSystemUserID(rs.getLong(7));
                    ccil.setTimestamp(rs.getTimestamp(8));
                    result.add(ccil);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the cost center shared by all cost center invoice lines of the invoice,
     * or -1 if there is none or if the lines refer to different cost centers.
     */
    @Override
    public long getCostCenterIdFromCostCenterInvoiceLines(long _inHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CCIL.COSTCENTER_LINK_ID "
                    + "from COSTCENTERINVOICELINE CCIL, INVOICELINE IL "
                    + "where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID "
                    + "and IL.INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, _inHeaderID);
            rs = stmt.executeQuery();
            // -1 marks that no cost center has been seen yet. A row whose link is 0 or NULL is
            // read as 0 and becomes a real value here.
            long costCenterID = -1;
            while (rs.next()) {
                if (costCenterID == -1) {
                    costCenterID = rs.getLong(1);
                } else if (costCenterID != rs.getLong(1)) {
                    return -1;
                }
            }
            return costCenterID;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCostCenterReportLines(long _inInvoiceLine_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement;
            try {
                sqlStatement = "select CRI.COSTCENTER_LINK_ID, "
                    + "CC.CODE, "
                    + "CC.DESCRIPTION, "
                    + "CRI.QUANTITY, "
                    + "CRI.YEAR, "
                    + "CRI.WEEK, "
                    + "CRI.SYSTEMUSER_ID, "
                    + "CRI.TIMESTAMP, "
                    + "CRI.AMOUNT, "
                    + "CRI.MINIMUMQTY, "
                    + "CRI.DELIVEREDQTY "
                    + "from COSTREPORTINFO CRI, COSTCENTER CC "
                    + "where CRI.INVOICELINE_ID = ? "
                    + "and CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID "
                    + "order by CRI.YEAR, CRI.WEEK ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, _inInvoiceLine_ID);
                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                while (rs.next()) {
                    CostCenterReport cri = new CostCenterReport();
                    cri.setCostCenter(new CostCenter(rs.getLong(1)));
                    cri.getCostCenter().setCode(rs.getString(2));
                    cri.getCostCenter().setDescription(rs.getString(3));
                    cri.setQuantity(rs.getDouble(4));
                    cri.setYear(rs.getInt(5));
                    cri.setWeek(rs.getInt(6));
                    cri.setSystemUserID(rs.getLong(7));
                    cri.setTimestamp(rs.getTimestamp(8));
                    cri.setAmount(rs.getDouble(9));
                    cri.setMinimumQty(rs.getDouble(10));
                    cri.setDeliveredQty(rs.getDouble(11));
                    result.add(cri);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getInvoiceLinesAddition(long _inInvoiceLine_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement;
            try {
                sqlStatement = "select ILA.WEAREREMPLOYMENT_LINK_ID, "
                    + "ILA.QUANTITY, "
                    + "ILA.YEAR, "
                    + "ILA.WEEK, "
                    + "ILA.SYSTEMUSER_ID, "
                    + "ILA.TIMESTAMP, "
                    + "ILA.SEQUENCENUMBER "
                    + "from INVOICELINEADDITION ILA "
                    + "where ILA.INVOICELINE_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, _inInvoiceLine_ID);
                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                while (rs.next()) {
                    InvoiceLineAddition ila = new InvoiceLineAddition();
                    long weID = rs.getLong(1);
                    // The wearer employment is optional. A NULL link leaves it unset instead of
                    // creating a reference with ID 0.
                    if (!rs.wasNull()) {
                        ila.setWearerEmployment(new WearerEmployment(weID));    /* link id */
                    }
                    ila.setQuantity(rs.getDouble(2));
                    ila.setYear(rs.getInt(3));
                    ila.setWeek(rs.getInt(4));
                    ila.setSystemUserID(rs.getLong(5));
                    ila.setTimestamp(rs.getTimestamp(6));
                    ila.setSequenceNumber(rs.getInt(7));
                    result.add(ila);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getLinesForEDIFaktSeeburger(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Connection con = Transaction.getConnection( );
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement;
            try {
                sqlStatement = "select CRI.YEAR, CRI.WEEK, " +
                    "IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, IL.TAXGROUPCODE, " +
                    "sum(CRI.QUANTITY), sum(CRI.AMOUNT) " +
                    "from COSTREPORTINFO CRI, INVOICELINE IL, INVOICELINEPRODUCT ILP " +
                    "where CRI.INVOICELINE_ID = IL.INVOICELINE_ID " +
                    "and IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
                    "and IL.INVOICEHEADER_ID = ? " +
                    "and IL.EXTEND = 'Y' " +
                    "and IL.INVOICELINETYPE_ID in ( 1, 2, 5 ) " +
                    "group by CRI.YEAR, CRI.WEEK, " +
                    "IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, IL.TAXGROUPCODE " +
                    "order by 1, 2 ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, invoiceHeader.getID());
                rs = stmt.executeQuery();

                ArrayList result = new ArrayList();
                // The year and week start at 0, so the first row always opens a new header copy
                // and ih is set before any line is added to it.
                int lastYear = 0;
                int lastWeek = 0;
                InvoiceHeader ih = null;
                while (rs.next()) {
                    double qty = rs.getDouble(14);
                    // Rows with zero summed quantity are dropped, except line type 10, which is
                    // kept because its billed quantity is forced to 1 further down.
                    if (qty == 0 && 10 != rs.getLong(4))
                        continue;

                    // one invoice header copy per year/week
                    int year = rs.getInt(1);
                    int week = rs.getInt(2);
                    if (year != lastYear || week != lastWeek) {
                        lastYear = year;
                        lastWeek = week;
                        ih = (InvoiceHeader) invoiceHeader.makeCopy();
                        // Each year/week group gets its own copy of the header, dated day 2 of
                        // that week, with an empty line list, so lines of one invoice are split
                        // into one document per billing week. The query orders by year and week,
                        // so a group is never revisited after the next one starts.
                        ih.setInvoiceDate(ABSDateUtils.getDateFromYearWeekDay(year, week, 2));
                        ih.setInvoiceLines(new ArrayList<>());
                        result.add(ih);
                    }

                    InvoiceLineProduct ilp = new InvoiceLineProduct(rs.getLong(3));
                    ilp.setInvoiceLineType(new InvoiceLineType(rs.getLong(4)));
                    ilp.setLineNumber(rs.getInt(5));
                    ilp.setCode(rs.getString(6));
                    ilp.setDescription(rs.getString(7));
                    ilp.setPrice(rs.getDouble(8));
                    ilp.setDiscountPercentage(rs.getDouble(9));
                    // Product, size and finishing links are read as longs and then checked with
                    // wasNull, because getLong returns 0 for SQL NULL; a null link leaves the
                    // reference null instead of pointing at ID 0.
                    long id = rs.getLong(10);
                    ilp.setProduct(rs.wasNull() ? null : new Product(id));
                    id = rs.getLong(11);
                    ilp.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
                    id = rs.getLong(12);
                    ilp.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
                    String taxGroupCode = rs.getString(13);
                    // A tax group is attached only when the code column is not NULL; otherwise the
                    // line has no tax group at all.
                    if (!rs.wasNull()) {
                        ilp.setTaxGroup(new TaxGroup());
                        ilp.getTaxGroup().setCode(taxGroupCode);
                    }
                    ilp.setBilledQty(qty);
                    ilp.setAmount(rs.getDouble(15));

                    // For line type 10 the summed amount becomes the unit price and the billed
                    // quantity is set to 1, so price times quantity still equals the amount, e.g.
                    // amount 42.50 gives price 42.50 and quantity 1.
                    if (ilp.getInvoiceLineType().getID() == 10) {
                        ilp.setPrice(ilp.getAmount());
                        ilp.setBilledQty(1);
                    }

                    ih.getInvoiceLines().add(ilp);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
