package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine>
    implements IPDInvoiceLine {

  private final String LOAD_PRODUCT_LINE_SELECT;
  private final String LOAD_VAR_LINE;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @Override
  public int countNotYetBilledDelivQtyFromLastWeek(long delToCustomer, long productID, long sizeID, long fmID,
                                                   Date invoiceDate, Date lastBilledDate, long wearerInventoryID) throws ServerArchipelException {
    // Without the AUSCUSTOM module the carry-over quantity is always zero and the database is not
    // queried.
    boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
    if (!hasAUSCUSTOM) {
      return 0;
    }
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    int deliveredQtyNotBilledOnLastWeek = 0;
    try {
      // A cancelled invoice header is excluded both in the outer query and in the subquery. The ID
      // is concatenated into the SQL rather than bound.
      long cancelledStatusID = appServerCache.getStatusID("IN", "3", getSession().getLocale());

      String sqlSelect =
          "select ILP.DELIVEREDQTY\r\n"
              + "  from INVOICEHEADER IH\r\n"
              + "  join INVOICELINE IL\r\n"
              + "    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\r\n"
              + "  join INVOICELINEPRODUCT ILP\r\n"
              + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
              + "  join INVOICELINETYPE ILT\r\n"
              + "    on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\r\n"
              + "  join WEARERINVENTORY WI\r\n"
              + "    on WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID\r\n"
              + "  join PACKINGNOTE PN\r\n"
              + "    on IH.STOP_ID = PN.STOP_ID\r\n"
              + "  join PACKINGNOTELINE PNL\r\n"
              + "    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
              + "   and PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID\r\n"
              + "   and PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID\r\n"
              + "   and PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID where ILT.TYPE = 1\r\n"
              + "   and IH.STATUS_ID <> " + cancelledStatusID + "\r\n"
              + "   and PN.INVOICESTATUS = 0\r\n"
              + "   and PNL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\r\n"
              + "   and IH.DELTOCUSTOMER_LINK_ID = ?\r\n"
              + "   and IH.INVOICEDATE >= ?\r\n"
              + "   and IH.INVOICEDATE < ?\r\n"
              + "   and WI.WEARERINVENTORY_ID = ?\r\n"
              + "   and ILP.PRODUCT_LINK_ID = ?\r\n"
              + "   and ILP.SIZEDEFINITION_LINK_ID = ?\r\n"
              + "   and ILP.FINISHINGMETHOD_ID = ?\r\n"
              + "   and TO_TIMESTAMP(TO_CHAR(IH.FINALIZATIONTIMESTAMP,\r\n"
              + "                            'dd-mm-yyyy hh24:MI:SS'),\r\n"
              + "                    'dd-mm-yyyy hh24:MI:SS') >\r\n"
              + "       TO_TIMESTAMP(TO_CHAR((select IH.CREATIONTIMESTAMP\r\n"
              + "                              from INVOICEHEADER IH\r\n"
              + "                             where IH.INVOICEDATE = ? \r\n"
              + "                                and IH.INVOICETYPE = ? \r\n"
              + "                               and IH.STATUS_ID <> " + cancelledStatusID + "\r\n"
              + "                               and IH.DELTOCUSTOMER_LINK_ID = ?),\r\n"
              + "                            'dd-mm-yyyy hh24:MI:SS'),\r\n"
              + "                    'dd-mm-yyyy hh24:MI:SS')\r\n"
              + " order by ILP.DELIVEREDQTY desc\r\n";

      stmt = con.prepareStatement(sqlSelect);

      int idx = 1;
      stmt.setLong(idx++, delToCustomer);
      // The invoice-date window covers the 7 days before lastBilledDate, ending at lastBilledDate
      // itself. For example, with lastBilledDate 15 March, dates from 8 March up to 14 March
      // match. The invoiceDate argument is not bound.
      stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(lastBilledDate, -7));
      stmt.setDate(idx++, lastBilledDate);
      stmt.setLong(idx++, wearerInventoryID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, fmID);
      // These three values feed the subquery that finds the creation time of the invoice on
      // lastBilledDate with INVOICETYPE 1. Only lines finalized after that moment are counted. If
      // the subquery returns more than one row, the database raises an error, and that error goes
      // to the exception handler.
      stmt.setDate(idx++, lastBilledDate);
      stmt.setInt(idx++, 1);
      stmt.setLong(idx++, delToCustomer);

      rs = stmt.executeQuery();
      while (rs.next()) {
        deliveredQtyNotBilledOnLastWeek += rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // On a failed query the handler is called and the sum reached so far is returned, floored at
    // zero.
    return deliveredQtyNotBilledOnLastWeek > 0 ? deliveredQtyNotBilledOnLastWeek : 0;
  }

  @Override
  public long getTaxGroupIDForInvoiceLineProduct(long invoiceLineProductID, long countryID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      // A product-specific tax group for the country wins over the product group's. The NVL falls
      // back to the group only when the product has none in that country.
      String sqlStatement = "select NVL((select TG.TAXGROUP_ID\n" +
          "             from TAXGROUP TG\r\n" +
          "            where TG.TAXGROUP_ID = PT.TAXGROUP_ID\n" +
          "              and TG.COUNTRY_ID = ?),\n" +
          "           (select TG.TAXGROUP_ID\n" +
          "              from TAXGROUP TG\n" +
          "             where TG.TAXGROUP_ID = PGT.TAXGROUP_ID\n" +
          "               and TG.COUNTRY_ID = ?)) as TAXGROUPID\n" +
          "    from PRODUCT P\n" +
          "  left outer join PRODUCTTAX PT\n" +
          "    on PT.PRODUCT_ID = P.PRODUCT_ID\n" +
          "  left outer join PRODUCTGROUPTAX PGT\n" +
          "    on PGT.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" +
          " where P.PRODUCT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, countryID);
      stmt.setLong(index++, countryID);
      stmt.setLong(index, invoiceLineProductID);
      rs = stmt.executeQuery();

      long taxGroupID = 0;
      // Joins against PRODUCTTAX and PRODUCTGROUPTAX can yield several rows. The first positive
      // tax group ID is returned.
      while (rs.next()) {
        taxGroupID = rs.getLong(1);
        if (taxGroupID > 0) {
          return taxGroupID;
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // -1 means no tax group was found for the country, or the query failed.
    return -1;
  }

  @Override
  public void updateTurnoverGroupForInvoiceLines(long turnoverGroupID, List<Long> invoiceLineIDs)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    String sqlStatement = "update INVOICELINE IL"
        + " set IL.TURNOVERGROUP_ID = ?"
        + " where "
        + prepareConditionsForSqlInSplitted("IL.INVOICELINE_ID", invoiceLineIDs, invoiceLineIDs.size());

    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, turnoverGroupID);
      stmt.execute();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateTurnoverGroupForOneInvoiceLine(long turnoverGroupID, long invoiceLineID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    String sqlStatement = "update INVOICELINE IL"
        + " set IL.TURNOVERGROUP_ID = ?"
        + " where IL.INVOICELINE_ID = ?";
    int idx = 1;
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(idx++, turnoverGroupID);
      stmt.setLong(idx, invoiceLineID);
      stmt.execute();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updatesForFullCreditOnRA(long invoiceLineID, long adjustmentReasonID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    String sqlStatement = "update INVOICELINE IL" +
        "    set IL.ADJUSTEDAMOUNT      = 0," +
        "        IL.ADJUSTMENTBILLEDQTY = -IL.BILLEDQTY," +
        "        IL.ADJUSTMENTREASON_ID = ?," +
        "        IL.SYSTEMUSER_ID       = ?," +
        "        IL.TIMESTAMP           = ? " +
        " where IL.INVOICELINE_ID = ? ";
    int idx = 1;

    try {
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(idx++, adjustmentReasonID);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx, invoiceLineID);
      stmt.execute();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateInvoiceLineReasonCode(Map<Long, Long> invoiceLineReasonCodeIds) throws ServerArchipelException {

    if (ABSCollectionsUtils.isEmpty(invoiceLineReasonCodeIds)) {
      return;
    }

    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;

    try {
      StringBuilder selectUpdatedValues = new StringBuilder();

      // Builds one DUAL row per map entry, joined with UNION ALL. For 3 entries that is 6
      // placeholders, followed by the user and timestamp placeholders.
      for (int i = 0; i < invoiceLineReasonCodeIds.size(); i++) {
        selectUpdatedValues.append(" select ? ILID, ? REASONCODEID from DUAL ");
        if (i < invoiceLineReasonCodeIds.size() - 1) {
          selectUpdatedValues.append(" UNION ALL ");
        }
      }

      String sqlStatement = "merge into INVOICELINE IL"
          + " using ( " + selectUpdatedValues.toString() + " ) ILCURSOR"
          + " on (IL.INVOICELINE_ID = ILCURSOR.ILID)"
          + " when matched then"
          + "   update"
          + "      set IL.ADJUSTMENTREASON_ID = ILCURSOR.REASONCODEID,"
          + "          IL.SYSTEMUSER_ID       = ?,"
          + "          IL.TIMESTAMP           = ?";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;

      // Keys and values are bound in entry-set order, two per row, matching the ILID, REASONCODEID
      // pairs above. Entries whose line ID has no match are ignored by the merge.
      for (Map.Entry<Long, Long> entry : invoiceLineReasonCodeIds.entrySet()) {
        stmt.setLong(index++, entry.getKey());
        stmt.setLong(index++, entry.getValue());
      }

      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));

      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public boolean hasSpecialChargePerInvoiceLine(long invoiceLineID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Counts special-charge rows on any line of the same invoice whose code equals this line's
      // code.
      String sqlStatement = " select count(1)" +
          "   from INVOICELINE SPECIALIL" +
          "   join INVOICELINE IL" +
          "     on IL.INVOICEHEADER_ID = SPECIALIL.INVOICEHEADER_ID" +
          "   join SPECIALCHARGEPERINVLINE SPCIL" +
          "     on SPCIL.INVOICELINE_ID = IL.INVOICELINE_ID" +
          "    and SPCIL.SPECIALCHARGECODE = SPECIALIL.CODE" +
          "  where SPECIALIL.INVOICELINE_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceLineID);

      rs = stmt.executeQuery();

      // count(1) always returns one row. The empty check is only defensive.
      if (!rs.next()) {
        return false;
      }

      return rs.getInt(1) > 0;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

  @Override
  public Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> getReBillEntities(long customerId) throws ServerArchipelException {
    Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> reBillCustomerEntities = new HashMap<>();

    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The counts work as has-any flags per line type. A value above zero means at least one
      // adjusted, not-yet-rebilled line of that type has that kind of child row.
      String sqlStatement = "select il.INVOICELINETYPE_ID, count(ilp.INVOICELINE_ID) as Product, count(ilv.INVOICELINE_ID)" +
          " as Various, count(ild.INVOICELINE_ID) as Detail, count(ilei.INVOICELINE_ID) as Extrainfo" +
          "            from INVOICELINE il" +
          "            join INVOICEHEADER ih on ih.INVOICEHEADER_ID = il.INVOICEHEADER_ID" +
          "            left join INVOICELINEPRODUCT ilp on ilp.INVOICELINE_ID = il.INVOICELINE_ID" +
          "            left join INVOICELINEVARIOUS ilv on ilv.INVOICELINE_ID = il.INVOICELINE_ID" +
          "            left join INVOICELINEDETAIL ild on ild.INVOICELINE_ID = il.INVOICELINE_ID" +
          "            left join INVOICELINEEXTRAINFO ilei on ilei.INVOICELINE_ID = il.INVOICELINE_ID" +
          "           where ih.DELTOCUSTOMER_LINK_ID = ?" +
          "             and exists (select 1" +
          "                           from INVOICELINEREBILL ilrb" +
          "                          where ilrb.ADJUSTEDINVOICELINE_ID = il.INVOICELINE_ID" +
          "                            and ilrb.REBILLEDINVOICELINE_ID is null)" +
          "        group by il.INVOICELINETYPE_ID";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        List<InvoiceLine.RebillInvoiceLineEntities> reBillEntitiesList = new ArrayList<>();

        int invoiceLineType = rs.getInt(idx++);

        if (rs.getInt(idx++) > 0) {
          reBillEntitiesList.add(InvoiceLine.RebillInvoiceLineEntities.PRODUCT);
        }
        if (rs.getInt(idx++) > 0) {
          reBillEntitiesList.add(InvoiceLine.RebillInvoiceLineEntities.VARIOUS);
        }
        if (rs.getInt(idx++) > 0) {
          reBillEntitiesList.add(InvoiceLine.RebillInvoiceLineEntities.DETAIL);
        }
        if (rs.getInt(idx++) > 0) {
          reBillEntitiesList.add(InvoiceLine.RebillInvoiceLineEntities.EXTRAINFO);
        }

        // Types whose lines carry only detail or extra-info rows are left out of the map. The
        // caller can therefore always build either a product or a various line for every type
        // returned.
        if (reBillEntitiesList.contains(InvoiceLine.RebillInvoiceLineEntities.PRODUCT) ||
            reBillEntitiesList.contains(InvoiceLine.RebillInvoiceLineEntities.VARIOUS)) {
          reBillCustomerEntities.put(invoiceLineType, reBillEntitiesList);
        }
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return reBillCustomerEntities;
  }

  @Override
  public List<InvoiceLine> getReBillAdjustmentLines(long customerId, int invoiceLineType,
                                                    List<InvoiceLine.RebillInvoiceLineEntities> rebillEntities) throws ServerArchipelException {
    List<InvoiceLine> reBillAdjustmentLines = new ArrayList<>();
    InvoiceLine invoiceLine = null;
    Language currentLanguage = getSession().getCurrentLanguage();

    boolean hasProduct = rebillEntities.contains(InvoiceLine.RebillInvoiceLineEntities.PRODUCT);
    boolean hasVarious = rebillEntities.contains(InvoiceLine.RebillInvoiceLineEntities.VARIOUS);
    boolean hasDetail = rebillEntities.contains(InvoiceLine.RebillInvoiceLineEntities.DETAIL);
    boolean hasExtrainfo = rebillEntities.contains(InvoiceLine.RebillInvoiceLineEntities.EXTRAINFO);
    Connection con = Transaction.getConnection();


    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {

      // each optional column group brings its own leading separator
      String selectColumns = addAlias(LOAD, "il")
          + (hasProduct ? ", " + addAlias(LOAD_PRODUCT_LINE_SELECT, "ilp") : "")
          + (hasVarious ? ", " + addAlias(LOAD_VAR_LINE, "ilv") : "")
          + (hasDetail ? ", " + getGenericTableFields("ild", InvoiceLineDetail.class) : "")
          + (hasExtrainfo ? ", " + getGenericTableFields("ilei", InvoiceLineExtraInfo.class) : "");

      String sqlStatement = "select " + selectColumns
          + "            from INVOICELINE il"
          + "            join INVOICEHEADER ih on ih.INVOICEHEADER_ID = il.INVOICEHEADER_ID"
          + (hasProduct ? "            join INVOICELINEPRODUCT ilp on ilp.INVOICELINE_ID = il.INVOICELINE_ID" : "")
          + (hasVarious ? "            join INVOICELINEVARIOUS ilv on ilv.INVOICELINE_ID = il.INVOICELINE_ID" : "")
          + (hasDetail ? "            join INVOICELINEDETAIL ild on ild.INVOICELINE_ID = il.INVOICELINE_ID" : "")
          + (hasExtrainfo ? "            join INVOICELINEEXTRAINFO ilei on ilei.INVOICELINE_ID = il.INVOICELINE_ID" : "")
          + "           where ih.DELTOCUSTOMER_LINK_ID = ?"
          + "             and exists (select 1"
          + "                           from INVOICELINEREBILL ilrb"
          + "                          where ilrb.ADJUSTEDINVOICELINE_ID = il.INVOICELINE_ID"
          + "                            and ilrb.REBILLEDINVOICELINE_ID is null)"
          + "             and il.INVOICELINETYPE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerId);
      stmt.setInt(2, invoiceLineType);
      rs = stmt.executeQuery();

      while (rs.next()) {
        // A product line takes precedence when both product and various columns are joined. If
        // neither is in rebillEntities, invoiceLine stays null, or keeps the previous row's
        // object, and loadInvoiceLineFromRS is handed that. getReBillEntities only returns types
        // with PRODUCT or VARIOUS, so entity lists built from it always select one of the two.
        if (hasProduct) {
          invoiceLine = new InvoiceLineProduct();
        } else if (hasVarious) {
          invoiceLine = new InvoiceLineVarious();
        }

        int lastIdx = 1;
        // Reads the invoice line ID from the first column, then hands the next index on to
        // loadInvoiceLine. The returned index is the first column after the il block.
        lastIdx = loadInvoiceLineFromRS(rs, lastIdx, invoiceLine);

        if (hasProduct) {
          // The product loader is given one position back from where loadInvoiceLine stopped. The
          // next line advances past the product block by hand, counting the commas in
          // LOAD_PRODUCT_LINE_SELECT plus one. That count must stay in step with the columns
          // addAlias emits for the "ilp" alias, or the various, detail and extra-info readers
          // start on the wrong column.
          lastIdx--;
          loadInvoiceLineProductFromRS(rs, lastIdx, (InvoiceLineProduct) invoiceLine, currentLanguage);
          lastIdx = lastIdx + LOAD_PRODUCT_LINE_SELECT.split(",").length + 1;
        }

        if (hasVarious) {
          lastIdx = loadInvoiceLineVariousFromRS(rs, lastIdx, (InvoiceLineVarious) invoiceLine);
        }

        if (hasDetail) {
          lastIdx = loadInvoiceLineDetailFromRS(rs, lastIdx, invoiceLine);
        }

        if (hasExtrainfo) {
          lastIdx = loadInvoiceLineExtraInfoFromRS(rs, lastIdx, invoiceLine);
        }

        // An unbilled rebill line points back to itself as the adjusted line, so the new line
        // created from it can be linked to this ID.
        invoiceLine.setAdjustedInvoiceLineID(invoiceLine.getID());
        reBillAdjustmentLines.add(invoiceLine);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return reBillAdjustmentLines;
  }

  // Prefixes every column of the statement's select list with the given alias.
  private String addAlias(String selectStmt, String aliasName) {
    int startSelect = selectStmt.indexOf("select");
    int startFrom = selectStmt.indexOf("from");
    String sqlStmtSelect = selectStmt.substring(startSelect + "select".length() + 1, startFrom == -1 ? selectStmt.length() : startFrom).replaceAll("\\s", "");
    String[] sqlStmtSelectColumns = sqlStmtSelect.split(",");
    String resultStmtSelect = "";
    for (String column : sqlStmtSelectColumns) {
      column = aliasName + "." + column;
      resultStmtSelect = resultStmtSelect.concat(column + " ");
    }
    // The columns were joined with single spaces, so replacing each space yields the
    // comma-separated list.
    return resultStmtSelect.trim().replaceAll("\\s", ", ");
  }

  private int loadInvoiceLineFromRS(ResultSet rs, int idx, InvoiceLine invoiceLine) throws SQLException {
    invoiceLine.setID(rs.getLong(idx++));
    return loadInvoiceLine(rs, idx, invoiceLine);
  }
}
