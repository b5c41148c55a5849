package obvatia.dal.billing;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader, IOpenAmountARTransaction {

    @Override
    public List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(long invoiceHeaderId,
            boolean showAdjustedLinesOnly, boolean showTaxLines) throws ServerArchipelException {
        List<DTOInvoiceLineForInvoiceAdj> list = new ArrayList<DTOInvoiceLineForInvoiceAdj>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The language id is put into the SQL as plain text, not bound. The parameter count
            // stays at three, so binding it would mean changing the indexes above.
            final String languageId = String.valueOf(getSession().getCurrentLanguage().getID());
            final String routeTransactionTypeSelection = "701, 702, 703, 704, 705, 706";
            // Use the translated description in the session language, or fall back to the factory
            // description when no translation row exists. It refers to aliases RT and RTT, so
            // every query embedding it must define both.
            final String routeTransactionTypeDescrSelect = "COALESCE((select RTTD.DESCRIPTION "
                    + " \t\t\t\t                                from ROUTETRANSACTIONTYPE_DESC RTTD "
                    + " \t\t\t\t                               where RTTD.ROUTETRANSACTIONTYPE_ID = "
                    + " \t\t\t\t                                     RT.ROUTETRANSACTIONTYPE_ID "
                    + " \t\t\t\t                                 and LANGUAGE_ID = "
                    + languageId + "), "
                    + " \t\t\t\t                              RTT.FACTORYDESCRIPTION) ";
            final String sqlRTWithNoInvoiceLine = getSqlRTWithNoInvoiceLine(languageId,
                    routeTransactionTypeDescrSelect);
            final String sqlInvoiceLines = getSqlInvoiceLines(languageId,
                    routeTransactionTypeSelection, routeTransactionTypeDescrSelect, showTaxLines);
            String showAdjustmentCondition = " and RT_ADJ_ON_TOP.ROUTETRANSACTION_ID is not null";
            // The adjustment filter is glued onto the end of the first select's where clause, so
            // getSqlInvoiceLines must keep ending in its where clause. UNION, not UNION ALL, also
            // drops rows that are identical in every column.
            String sqlStatement = sqlInvoiceLines + (showAdjustedLinesOnly ? showAdjustmentCondition + " union " + sqlRTWithNoInvoiceLine : " union " + sqlRTWithNoInvoiceLine)
                    // column 4 is the line number, which is null for route transactions without an invoice line
                    + " order by 4 nulls first";
            stmt = con.prepareStatement(sqlStatement);

            int parameterIndex = 1;
            // There are three placeholders, bound in text order. The first is the invoice-line
            // header filter. The second is the header filter inside the RT_ADJ_ON_TOP join of the
            // second select. The third is that select's own header filter. All three take the same
            // id.
            stmt.setLong(parameterIndex++, invoiceHeaderId);
            stmt.setLong(parameterIndex++, invoiceHeaderId);
            stmt.setLong(parameterIndex++, invoiceHeaderId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int columnIndex = 1;

                // Columns are read strictly by position. Both selects of the union must list the
                // same 41 columns in this order. Adding or moving a column in one select means
                // changing the other select and this mapping too.
                DTOInvoiceLineForInvoiceAdj il = new DTOInvoiceLineForInvoiceAdj(rs.getLong(columnIndex++));
                il.setParentRouteTransactionId(rs.getLong(columnIndex++));
                il.setInvoiceHeaderId(rs.getLong(columnIndex++));
                il.setLineNumber(rs.getInt(columnIndex++));
                il.setAdjustmentReasonId(rs.getLong(columnIndex++));
                il.setWearerInventoryId(rs.getLong(columnIndex++));
                il.setWearerId(rs.getLong(columnIndex++));
                il.setWearerNumber(rs.getLong(columnIndex++));
                il.setWearerLocker(rs.getString(columnIndex++));
                il.setWearerName(rs.getString(columnIndex++));
                il.setDescription(rs.getString(columnIndex++));
                il.setInvoiceLineTypeId(rs.getLong(columnIndex++));
                il.setInvoiceLineTypeDesc(rs.getString(columnIndex++));
                il.setCode(rs.getString(columnIndex++));
                il.setProductDescription(rs.getString(columnIndex++));
                il.setProductSizeCode(rs.getString(columnIndex++));
                il.setProductFinMetCode(rs.getString(columnIndex++));
                il.setSubTypeDescription(rs.getString(columnIndex++));
                il.setPrice(rs.getDouble(columnIndex++));
                il.setBilledQty(rs.getLong(columnIndex++));
                il.setAmount(rs.getDouble(columnIndex++));
                il.setDeliveredQty(rs.getLong(columnIndex++));
                // Only "Y" in any case gives true. Null or any other text gives false. The same
                // holds for the other flag columns below.
                il.setExtend("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
                il.setRtTypeId(rs.getLong(columnIndex++));
                il.setRtTypeDescr(rs.getString(columnIndex++));
                il.setRtReasonCodeDescr(rs.getString(columnIndex++));
                il.setAdjQty(rs.getLong(columnIndex++));
                il.setAdjValue(rs.getDouble(columnIndex++));
                il.setAdjDelQty(rs.getLong(columnIndex++));
                il.setRebill("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
                il.setRebillAdjustment("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
                il.setRtRebillId(rs.getLong(columnIndex++));
                il.setOrigAdjAmt(rs.getDouble(columnIndex++));
                il.setOrigAdjQty(rs.getLong(columnIndex++));
                il.setOrigAdjDelQty(rs.getLong(columnIndex++));
                il.setSystemUserID(rs.getLong(columnIndex++));
                il.setTimestamp(rs.getTimestamp(columnIndex++));
                il.setRouteTransactionId(rs.getLong(columnIndex++));
                il.setApprovalStatus(rs.getString(columnIndex++));
                il.setInvoiceLineSubjectToMinimum("Y".equalsIgnoreCase(rs.getString(columnIndex++)));
                // This is the last column, so the index is no longer incremented.
                il.setMobileDeviceId(rs.getLong(columnIndex));

                list.add(il);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed here. The connection comes from
            // Transaction and is left open for it.
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * This builds the first half of the union: one row per invoice line of the header. Column 2 is
     * null because an invoice line has no parent route transaction.
     */
    private static String getSqlInvoiceLines(String languageId,
            String routeTransactionTypeSelection, String routeTransactionTypeDescrSelect, boolean showTaxLines) {
        final String salesWearerName = " (select min(SW.NAME) from GARMENTSALESHISTORY GSH, SALESWEARER SW "
                + "   where GSH.INVOICELINE_ID = IL.INVOICELINE_ID and GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
                + "     and SW.SALESWEARER_ID = GSH.SALESWEARER_ID) ";

        // RT_INVOICE_SUM totals the quantities and values of all selected route transactions per
        // invoice line. RT_ADJ_ON_TOP keeps only the row with the highest DEVICETRANSACTION_ID per
        // line (SEQNUM = 1). So the join never multiplies an invoice line. Example: two
        // adjustments with quantities 2 and 3 give ADJQTY 5, while REBILL and ORIGADJ* come from
        // the later one.
        return "select IL.INVOICELINE_ID, null, IL.INVOICEHEADER_ID, IL.LINENUMBER, IL.ADJUSTMENTREASON_ID, "
                + "      (select WI.WEARERINVENTORY_ID "
                + "          from WEARERINVENTORY WI "
                + "         where WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID "
                + "           and ILP.PRODUCT_LINK_ID = WI.PRODUCT_ID "
                + "           and ILP.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID "
                + "           and ILP.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) WEARERINVENTORY_ID, "
                + "       (select WE.WEARER_ID "
                + "          from WEAREREMPLOYMENT WE "
                + "         where WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID) WEARER_ID, "
                + "       ILP.WEARERNUMBER, "
                + "       ILP.WEARERLOCKER, "
                + "       nvl(ILP.WEARERNAME, "
                + salesWearerName + "), "
                + "       IL.DESCRIPTION, "
                + "       IL.INVOICELINETYPE_ID,"
                + getCFsDescriptionSubSelect("IL.INVOICELINETYPE_ID", "INVOICELINETYPE", languageId)
                + ", "
                + "       IL.CODE, "
                + "       PD.DESCRIPTION, "
                + "       ILP.SIZECODE, "
                + "       ILP.FINISHINGMETHODCODE, "
                + "       NVL((select ILS_D.DESCRIPTION "
                + "             from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS "
                + "            where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID "
                + "              and ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
                + "              and ILS.SUBTYPE = IL.INVOICELINESUBTYPE "
                + "              and ILS_D.LANGUAGE_ID = " + languageId + "), "
                + "           (select ILS.FACTORYDESCRIPTION "
                + "              from INVOICELINESUBTYPE ILS "
                + "             where ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
                + "               and ILS.SUBTYPE = IL.INVOICELINESUBTYPE)) SUB_TYPE_DESC, "
                + "       IL.PRICE, "
                + "       IL.BILLEDQTY, "
                + "       IL.AMOUNT, "
                + "       ILP.DELIVEREDQTY, "
                + "       IL.EXTEND, "
                + "       RT_ADJ_ON_TOP.ROUTETRANSACTIONTYPE_ID, "
                + "       (select LISTAGG(" + routeTransactionTypeDescrSelect + ", ',') "
                + "          from ROUTETRANSACTION RT "
                + "          join ROUTETRANSACTIONTYPE RTT "
                + "            on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID "
                + "         where RT.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as RTTYPE, "
                + "       (select LISTAGG(RCD.DESCRIPTION, ',') "
                + "          from REASONCODE_DESC RCD "
                + "          join ROUTETRANSACTION RT "
                + "            on RCD.REASONCODE_ID = RT.REASONCODE_ID "
                + "           and LANGUAGE_ID = " + languageId + " "
                + "         where RT.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as RTREASONCODE, "
                + "       RT_INVOICE_SUM.ADJQTY as ADJQTY, "
                + "       RT_INVOICE_SUM.ADJVALUE as ADJVALUE, "
                + "       RT_INVOICE_SUM.ADJDELQTY ADJDELQTY, "
                + "       RT_ADJ_ON_TOP.STRINGVALUE10 as REBILL, "
                + "       (select ILT.REBILLADJUSTMENT "
                + "         from INVOICELINETYPE ILT "
                + "        where ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID) as REBILLADJUSTMENT, "
                + "      (select MAX(RT.ROUTETRANSACTION_ID) "
                + "         from ROUTETRANSACTION RT "
                + "        where RT.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "          and RT.ROUTETRANSACTIONTYPE_ID in (701, 704) "
                + "          and RT.STRINGVALUE10 = 'Y') as RT_REBILL_ID, "
                + "      RT_ADJ_ON_TOP.DOUBLEVALUE11 as ORIGADJAMN, "
                + "       RT_ADJ_ON_TOP.NUMBERVALUE11 as ORIGADJQTY, "
                + "       RT_ADJ_ON_TOP.NUMBERVALUE12 as ORIGADJDELQTY, "
                + "       IL.SYSTEMUSER_ID, "
                + "       IL.TIMESTAMP, "
                + "      RT_ADJ_ON_TOP.ROUTETRANSACTION_ID, "
                + "       (select LISTAGG(TO_CHAR(RT.APPROVALSTATUS), ',') "
                + "          from ROUTETRANSACTION RT "
                + "         where RT.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as APPROVALSTATUS, "
                + "       IL.SUBJECTTOMINIMUM, "
                + "      RT_ADJ_ON_TOP.MOBILEDEVICE_ID "
                + "  from INVOICELINE IL "
                + "  left join INVOICELINEPRODUCT ILP "
                + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "  left join PRODUCT_DESC PD "
                + "    on ILP.PRODUCT_LINK_ID = PD.PRODUCT_ID "
                + "   and PD.LANGUAGE_ID = " + languageId + " "
                + "  left join (select RT.INVOICELINE_ID, sum(RT.NUMBERVALUE1) ADJQTY, sum(RT.DOUBLEVALUE1) ADJVALUE, sum(RT.NUMBERVALUE2) ADJDELQTY "
                + "               from ROUTETRANSACTION RT "
                + "              where RT.ROUTETRANSACTIONTYPE_ID in" + " (" + routeTransactionTypeSelection + ") "
                + "              group by RT.INVOICELINE_ID) RT_INVOICE_SUM "
                + "    on RT_INVOICE_SUM.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "  left join (select RT.ROUTETRANSACTION_ID, RT.ROUTETRANSACTIONTYPE_ID, RT.INVOICELINE_ID, MOBILEDEVICE_ID,"
                + "                    RT.STRINGVALUE10, RT.DOUBLEVALUE11, RT.NUMBERVALUE11, RT.NUMBERVALUE12, ROW_NUMBER() OVER(partition by RT.INVOICELINE_ID order by RT.DEVICETRANSACTION_ID desc) as SEQNUM "
                + "               from ROUTETRANSACTION RT "
                + "              where RT.ROUTETRANSACTIONTYPE_ID in" + " (" + routeTransactionTypeSelection + ")) RT_ADJ_ON_TOP "
                + "    on RT_ADJ_ON_TOP.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "   and RT_ADJ_ON_TOP.SEQNUM = 1 "
                + " where IL.INVOICEHEADER_ID = ? "
                + (showTaxLines ? "" : "and IL.INVOICELINETYPE_ID <> 18");
    }

    /**
     * This builds the second half of the union: route transactions of type 703, 705 or 706 on this
     * header that have no invoice line. NUMBERVALUE9 fills the invoice-line id column. The route
     * transaction id fills the parent column. Line number and adjustment reason stay null.
     */
    private static String getSqlRTWithNoInvoiceLine(String languageId, String routeTransactionTypeDescrSelect) {
        final String possibleExtraRTTypeIds = "701, 702, 704";
        // Subtype number for the sub-type description lookup. For 703 it is taken from a route
        // transaction of type 300–399 on the same stop and wearer inventory. For any type not
        // listed it is null, so the description columns come out null.
        final String subTypeId = "(case RT.ROUTETRANSACTIONTYPE_ID "
                + "         when 705 then 48 "
                + "         when 706 then 40 "
                + "         when 703 then "
                + "          (select (case RT1.ROUTETRANSACTIONTYPE_ID "
                + "                    when 301 then 35 "
                + "                    when 303 then 34 "
                + "                    when 304 then 36 "
                + "                    when 305 then 36 "
                + "                    when 306 then 39 "
                + "                    else 39 "
                + "                  end) "
                + "             from ROUTETRANSACTION RT1 "
                + "            where RT1.STOP_ID = RT.STOP_ID "
                + "              and RT1.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID "
                + "              and RT1.ROUTETRANSACTIONTYPE_ID >= 300 "
                + "              and RT1.ROUTETRANSACTIONTYPE_ID < 400) "
                + "       end) ";

        // The invoice line type is 10 for type 705 and 9 otherwise. This same case is repeated in
        // the description and subtype lookups and must stay in step.
        return "select RT.NUMBERVALUE9, RT.ROUTETRANSACTION_ID, RT.INVOICEHEADER_ID, null, null, RT.WEARERINVENTORY_ID, RT.WEARER_ID, "
                + "       (select W.WEARERNUMBER from WEARER W where W.WEARER_ID = RT.WEARER_ID), "
                + "       (select L.LOCKER "
                + "          from WEARER W "
                + "          join WEAREREMPLOYMENT WE on WE.WEARER_ID = W.WEARER_ID "
                + "          join LOCKER L  on L.LOCKER_ID = WE.LOCKER_ID "
                + "         where W.WEARER_ID = RT.WEARER_ID), "
                + "       RT.STRINGVALUE3, "
                + "       RT.STRINGVALUE2, "
                + "       (case RT.ROUTETRANSACTIONTYPE_ID "
                + "         when 705 then 10 "
                + "         else 9 "
                + "       end), "
                + "      (select D.DESCRIPTION "
                + "          from INVOICELINETYPE_DESC D "
                + "         where D.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID "
                + "                 when 705 then 10 "
                + "                 else 9 "
                + "               end) "
                + "           and D.LANGUAGE_ID = " + languageId + " ), "
                + "       RT.STRINGVALUE1, "
                + "       (select PD.DESCRIPTION "
                + "          from WEARERINVENTORY WI "
                + "          join PRODUCT_DESC PD on WI.PRODUCT_ID = PD.PRODUCT_ID "
                + "         where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID "
                + "         and LANGUAGE_ID = " + languageId + "), "
                + "       (select distinct SD.CODE "
                + "          from WEARERINVENTORY WI "
                + "          join SIZEDEFINITION SD on WI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                + "         where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID), "
                + "       (select distinct FM.CODE "
                + "          from WEARERINVENTORY WI "
                + "          join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID "
                + "         where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID), "
                + "       NVL((select ILS_D.DESCRIPTION "
                + "             from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS "
                + "            where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID "
                + "              and ILS.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID "
                + "                    when 705 then 10 "
                + "                    else 9 "
                + "                  end) "
                + "              and ILS.SUBTYPE = " + subTypeId
                + "              and ILS_D.LANGUAGE_ID = " + languageId + "), "
                + "           (select ILS.FACTORYDESCRIPTION "
                + "              from INVOICELINESUBTYPE ILS "
                + "             where ILS.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID "
                + "                     when 705 then 10 "
                + "                     else 9 "
                + "                   end) "
                + "               and ILS.SUBTYPE = " + subTypeId + ")) SUB_TYPE_DESC, "
                + "      RT.DOUBLEVALUE3, RT.NUMBERVALUE1, RT.DOUBLEVALUE1, RT.NUMBERVALUE2, "
                + "       'Y', RT.ROUTETRANSACTIONTYPE_ID, " + routeTransactionTypeDescrSelect + " as RTTYPE, "
                + "       (select RCD.DESCRIPTION "
                + "          from REASONCODE_DESC RCD "
                + "         where RCD.REASONCODE_ID = RT.REASONCODE_ID "
                + "           and LANGUAGE_ID = " + languageId + ") as RTREASONCODE, "
                + "       NVL(RT_ADJ_ON_TOP.NUMBERVALUE1, 0) as ADJQTY, "
                + "       NVL(RT_ADJ_ON_TOP.DOUBLEVALUE1, 0) as ADJVALUE, "
                + "       NVL(RT_ADJ_ON_TOP.NUMBERVALUE2, 0) as ADJDELQTY, "
                + "       RT.STRINGVALUE10 as REBILL, 'N', "
                + "      (case when RT.STRINGVALUE10='Y' and RT.ROUTETRANSACTIONTYPE_ID in (701, 704) then RT.ROUTETRANSACTION_ID end) as RT_REBILL_ID, "
                + "      RT.DOUBLEVALUE11 as ORIGADJAMN, "
                + "       RT.NUMBERVALUE11 as ORIGADJQTY, "
                + "       RT.NUMBERVALUE12 as ORIGADJDELQTY, "
                + "       RT.SYSTEMUSER_ID, "
                + "       RT.TIMESTAMP, "
                + "      RT_ADJ_ON_TOP.ROUTETRANSACTION_ID, "
                + "       TO_CHAR(RT.APPROVALSTATUS), "
                + "       nvl(ILT.INCLUDEINMINIMUMCALC, 'N'), "
                + "       RT.MOBILEDEVICE_ID "
                + "  from ROUTETRANSACTION RT "
                + "  left join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID "
                + "  left join ROUTETRANSACTION RT_ADJ_ON_TOP "
                + "    on RT_ADJ_ON_TOP.NUMBERVALUE9 = RT.NUMBERVALUE9 "
                + "   and RT_ADJ_ON_TOP.INVOICEHEADER_ID = ? "
                + "   and RT_ADJ_ON_TOP.NUMBERVALUE9 <> 0 "
                + "   and RT_ADJ_ON_TOP.ROUTETRANSACTIONTYPE_ID in (" + possibleExtraRTTypeIds + ") "
                + "   left join INVOICELINETYPE ILT "
                + "    on ILT.INVOICELINETYPE_ID = RT.NUMBERVALUE10 "
                + " where RT.INVOICELINE_ID is null and RT.INVOICEHEADER_ID = ? "
                + "   and RT.ROUTETRANSACTIONTYPE_ID in (703, 705, 706)";
    }

    /**
     * The SQL text varies with the optional arguments. A null strAdjustmentReasonID leaves
     * ADJUSTMENTREASON_ID unchanged. A cashCollected of exactly -1 leaves CASHCOLLECTED unchanged.
     * With both given there are 9 placeholders; with neither there are 7.
     */
    @Override
    public void updateInvoiceHeaderAmounts(double payThisAmount, double totalAmoutExclVAT, double totalMinusAdjustments, double totalPlusAdjustments, long invoiceHeaderID, 
            String strAdjustmentReasonID, double cashCollected) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            final String sqlStatement = "update INVOICEHEADER IH\r\n"
                    + "   set IH.PAYTHISAMOUNT        = ?,\n"
                    + "       IH.TOTALAMOUNTEXCLVAT   = ?,\n"
                    + "       IH.TOTALMINUSADJUSTMENT = ?,\n"
                    + "       IH.TOTALPLUSADJUSTMENT  = ?,\n"
                    + (strAdjustmentReasonID != null ? "       IH.ADJUSTMENTREASON_ID  = ?, \n" : "")
                    + (cashCollected != -1 ? "       IH.CASHCOLLECTED  = ?, \n" : "")
                    + "       IH.SYSTEMUSER_ID        = ?,\n"
                    + "       IH.TIMESTAMP            = ?\n"
                    + " where IH.INVOICEHEADER_ID = ?";

            // Binding below must follow the same order as the optional set clauses above: the
            // reason first, then cash.
            stmt = con.prepareStatement(sqlStatement);

            int parameterIndex = 1;
            stmt.setDouble(parameterIndex++, payThisAmount);
            stmt.setDouble(parameterIndex++, totalAmoutExclVAT);
            stmt.setDouble(parameterIndex++, totalMinusAdjustments);
            stmt.setDouble(parameterIndex++, totalPlusAdjustments);
            if (strAdjustmentReasonID != null) {
                // Text that is not a number throws NumberFormatException. The catch below passes
                // that on to the server exception handler. A value of 0 or less clears the reason
                // column to null.
                final long adjustmentReasonID = Long.parseLong(strAdjustmentReasonID);
                if (adjustmentReasonID <= 0) {
                    stmt.setString(parameterIndex++, null);
                } else {
                    stmt.setLong(parameterIndex++, adjustmentReasonID);
                }
            }
            if (cashCollected != -1) {
                stmt.setDouble(parameterIndex++, cashCollected);
            }
            stmt.setLong(parameterIndex++, getSysUserID());
            // The timestamp comes from the application server clock, not the database.
            stmt.setTimestamp(parameterIndex++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(parameterIndex, invoiceHeaderID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
