package obvatia.dal.billing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOServiceRouteTransaction;
import obvatia.dto.billing.DTOVertexTaxRecalculationOnWebX;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements
    IPDRouteTransaction {

  /**
   * Get the sql query for tax calculation
   *
   * @param invoiceHeadersIDList list of invoice headers ids
   * @return Sql query for tax calculation
   */
  private static String getSqlStatementForVertexTaxRecalculation(List<Long> invoiceHeadersIDList) {
    // Two queries joined by union. The first returns invoice lines of type 18 that have no route
    // transaction, plus lines linked to a type 701–706 transaction that is not in approval status
    // 2 ('Y' in the last column). The second returns 701–706 transactions with no invoice line
    // ('N'), taking the line id and type from NUMBERVALUE9/10. Both branches must keep the same
    // column count and order, because the reader reads them by position.
    return "select IH.INVOICEHEADER_ID, IH.ROUTECONTROL_ID, IH.STOP_ID, IL.INVOICELINE_ID, "
        + "IL.INVOICELINETYPE_ID, IL.AMOUNT, IL.EXTEND,\n"
        + "       ILE.TOTALTAXPERCENTAGE, ILE.TOTALTAX, RT.ROUTETRANSACTION_ID, RT.DOUBLEVALUE1, "
        + "RT.DOUBLEVALUE6, RT.ROUTETRANSACTIONTYPE_ID, CU.INVOICEAMOUNTDECIMALS,\n"
        + "       'Y' as RT_LINKED_TO_EXISTING_LINE\n"
        + "  from INVOICEHEADER IH\n"
        + "  left outer join INVOICELINE IL\n"
        + "    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
        + "  left outer join INVOICELINETYPE_DESC ILTD\n"
        + "    on ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n"
        + "  left outer join INVOICELINEEXTRAINFO ILE\n"
        + "    on IL.INVOICELINE_ID = ILE.INVOICELINE_ID\n"
        + "  left outer join ROUTETRANSACTION RT\n"
        + "    on IH.INVOICEHEADER_ID = RT.INVOICEHEADER_ID\n"
        + "   and RT.INVOICELINE_ID = IL.INVOICELINE_ID\n"
        + "  join CURRENCY CU\n"
        + "    on CU.CURRENCY_ID = IH.CURRENCY_ID\n"
        + " where (RT.INVOICELINE_ID is null and IL.INVOICELINETYPE_ID = 18 or\n"
        + "    (RT.ROUTETRANSACTIONTYPE_ID between 701 and 706 \t"
        + "and RT.APPROVALSTATUS <> 2 ))\n"
        + "   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID",
        invoiceHeadersIDList.size())
        + "union\n"
        + "select RT.INVOICEHEADER_ID,\n"
        + "       RT.ROUTECONTROL_ID,\n"
        + "       IH.STOP_ID,\n"
        + "       RT.NUMBERVALUE9,\n"
        + "       RT.NUMBERVALUE10,\n"
        + "       0,--amount\n"
        + "       'N',--extend\n      "
        + "      case\r\n"
        + "         when RT.ROUTETRANSACTIONTYPE_ID in ( 703, 704, 706 ) then\n"
        + "          NVL((select VTL.COMBINEDRATE\n"
        + "                from VERTEXTRANSACTIONLOG VTL\n"
        + "               where VTL.DOCUMENTNUMBER = TO_CHAR(IH.INVOICENUMBER) || 'LD'\n"
        + "                 and VTL.PRODUCTCODE = 'LOST_GARMENT'\n"
        + "                 and VTL.STATUS = 2\n"
        + "                 and ROWNUM = 1),\n"
        + "              0)\n"
        + "         when RT.ROUTETRANSACTIONTYPE_ID = 705 then\n"
        + "          NVL((select VTL.COMBINEDRATE\n"
        + "                from VERTEXTRANSACTIONLOG VTL\n"
        + "               where VTL.DOCUMENTNUMBER = TO_CHAR(IH.INVOICENUMBER) || 'LD'\n"
        + "                 and VTL.PRODUCTCODE = 'DAMAGED_GARMENT'\n"
        + "                 and VTL.STATUS = 2\n"
        + "                 and ROWNUM = 1),\n"
        + "              0)\n"
        + "         else\n"
        + "          0\n"
        + "       end,--total tax percentage\n"
        + "       0,\n"
        + "       RT.ROUTETRANSACTION_ID,\n"
        + "       RT.DOUBLEVALUE1,\n"
        + "       RT.DOUBLEVALUE6,\n"
        + "       RT.ROUTETRANSACTIONTYPE_ID,\n"
        + "       CU.INVOICEAMOUNTDECIMALS,\n"
        + "       'N' as RT_LINKED_TO_EXISTING_LINE  "
        + "from ROUTETRANSACTION RT\n"
        + "  join INVOICEHEADER IH\n"
        + "    on RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
        + "  join INVOICELINETYPE ILT\n"
        + "    on RT.NUMBERVALUE10 = ILT.INVOICELINETYPE_ID\n"
        + "  join CUSTOMER C\n"
        + "    on IH.BILLTOCUSTOMER_LINK_ID = C.CUSTOMER_ID\n"
        + "  join CURRENCY CU\n"
        + "    on CU.CURRENCY_ID = IH.CURRENCY_ID\n"
        + " where RT.ROUTETRANSACTIONTYPE_ID between 701 and 706\n"
        + "   and RT.INVOICELINE_ID is null"
        + "   and RT.APPROVALSTATUS <> 2"
        + "   and " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID",
        invoiceHeadersIDList.size());
  }

  /**
   * This method is used to extract data from result set for tax recalculation list
   *
   * @param rs                 Result set of the tax calculation query
   * @param routeTransactionsList list of DTOVertexTaxRecalculationOnWebX from result set
   * @param index              index of the first column to read
   * @throws SQLException exception thrown if an error occurs
   */
  private static void getDTOVertexTaxRecalculationOnWebXFromRS(ResultSet rs,
      List<DTOVertexTaxRecalculationOnWebX> routeTransactionsList, int index) throws SQLException {
    // Reads 15 columns in a row, starting at index, in the order the tax query selects them. With
    // index 1 this reads columns 1 to 15.
    DTOVertexTaxRecalculationOnWebX dtoVertexTax = new DTOVertexTaxRecalculationOnWebX();
    // getLong, getInt and getDouble return 0 for SQL NULL. Because of the outer joins, a missing
    // line, extra info or route transaction shows up here as 0, not null.
    dtoVertexTax.setInvoiceHeaderID(rs.getLong(index++));
    dtoVertexTax.setRouteControlID(rs.getLong(index++));
    dtoVertexTax.setStopID(rs.getLong(index++));
    dtoVertexTax.setInvoiceLineID(rs.getLong(index++));
    dtoVertexTax.setInvoiceLineTypeID(rs.getInt(index++));
    dtoVertexTax.setAmount(rs.getDouble(index++));
    // Only the exact string "Y" counts as true. NULL or any other value reads as false.
    dtoVertexTax.setExtend("Y".equals(rs.getString(index++)));
    dtoVertexTax.setTotalTaxPercentage(rs.getDouble(index++));
    dtoVertexTax.setTotalTax(rs.getDouble(index++));
    dtoVertexTax.setRouteTransactionID(rs.getLong(index++));
    dtoVertexTax.setDoubleValue1(rs.getDouble(index++));
    dtoVertexTax.setDoubleValue6(rs.getDouble(index++));
    dtoVertexTax.setRouteTransactionTypeID(rs.getInt(index++));
    dtoVertexTax.setInvoiceAmountDecimals(rs.getInt(index++));
    dtoVertexTax.setRouteTransactionLinkedToExistingInvoiceLine("Y".equals(rs.getString(index)));
    routeTransactionsList.add(dtoVertexTax);
  }


  /**
   * Update route transaction for tax line
   *
   * @param doubleValue1        new value of DOUBLEVALUE1
   * @param routeTransactionType Id of the route transaction type
   * @param routeTransactionID  Id of the route transaction
   * @param reasonCodeID        Id of the reason code
   * @exception ServerArchipelException if the update fails
   */
  @Override
  public void updateRouteTransactionForTaxLine(double doubleValue1, int routeTransactionType,
      long routeTransactionID, long reasonCodeID)
      throws ServerArchipelException {
    // The connection belongs to the current Transaction, so only the statement is closed here.
    // Committing is left to the caller.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = " update ROUTETRANSACTION RT\n"
          + "   set RT.DOUBLEVALUE1            = ?,\n"
          + "       RT.ROUTETRANSACTIONTYPE_ID = ?,\n"
          + "       RT.SYSTEMUSER_ID           = ?,\n"
          + "       RT.TIMESTAMP               = ?,\n"
          + "       RT.REASONCODE_ID           = ?\n"
          + " where RT.ROUTETRANSACTION_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDouble(index++, doubleValue1);
      stmt.setInt(index++, routeTransactionType);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, reasonCodeID);
      stmt.setLong(index, routeTransactionID);
      // If no row matches routeTransactionID, nothing is updated and no error is raised.
      stmt.executeUpdate();
    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateApprovalStatusRouteTransaction(long routeTransactionId)
      throws ServerArchipelException {
    // Ids of zero or less are ignored without touching the database.
    if (routeTransactionId <= 0) {
      return;
    }
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // The APPROVALSTATUS = 0 condition means only pending transactions get approved. A row that
      // is already approved or rejected stays as it is, including its approver and approval time.
      String sqlStatement = "update ROUTETRANSACTION RT\n"
          + "   set RT.APPROVALSTATUS          = 1 ,\n"
          + "       RT.APPROVEDBYSYSTEMUSER_ID = ?,\n"
          + "       RT.APPROVALTIMESTAMP       = ?,\n"
          + "       RT.SYSTEMUSER_ID \t\t\t\t\t = ?,\n"
          + "       RT.TIMESTAMP       \t\t\t\t = ?\n"
          + " where RT.ROUTETRANSACTION_ID = ? and RT.APPROVALSTATUS = 0";
      stmt = conn.prepareStatement(sqlStatement);
      int index = 1;
      // The current user is written both as approver and as last modifier. Each gets its own
      // timestamp, so the two times can differ slightly.
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index, routeTransactionId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateRouteTransactionsMultipleApprovalStatus(
      List<DTOServiceRouteTransaction> routeTransactions)
      throws ServerArchipelException {
    // The list must not be null. An empty list returns before a connection is taken.
    if (routeTransactions.isEmpty()) {
      return;
    }
    PreparedStatement stmt = null;
    // One timestamp is used for every row in the batch, so all rows share the same approval and
    // modification time.
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
    try {
      Connection con = Transaction.getConnection();
      String sqlStatement = "update ROUTETRANSACTION RT \n\r"
          + "set RT.APPROVALSTATUS = ?, "
          + " RT.APPROVEDBYSYSTEMUSER_ID = ?, "
          + " RT.APPROVALTIMESTAMP = ?, "
          + " RT.SYSTEMUSER_ID = ?, "
          + " RT.TIMESTAMP = ?\n\r"
          + " where RT.ROUTETRANSACTION_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      for (DTOServiceRouteTransaction rt : routeTransactions) {
        index = 1;
        stmt.setInt(index++, rt.getApprovalStatus());
        // Only status 1 records an approver and approval time. Any other status clears both to
        // NULL, including status 2, which rejectRTWearerMaintenance does stamp.
        if (rt.getApprovalStatus() == 1) {
          stmt.setLong(index++, getSysUserID());
          stmt.setTimestamp(index++, timestamp);
        } else {
          stmt.setNull(index++, Types.NUMERIC);
          stmt.setNull(index++, Types.TIMESTAMP);
        }
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, timestamp);
        stmt.setLong(index, rt.getID());
        // There is one executeUpdate per row. If a row fails partway, the rows before it stay
        // updated within the surrounding transaction.
        stmt.executeUpdate();
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(final long stopID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTONumber> list = new ArrayList<>();

    try {
      // The first placeholder is the language id inside the description sub-select. The second is
      // the stop id inside getSqlRouteTransactionsToBeCancelled. The binding order below depends
      // on this text order.
      String sqlStatement = "select RTT.ROUTETRANSACTIONTYPE_ID,"
          + "        count(RTT.ROUTETRANSACTIONTYPE_ID),  \t\t\t"
          + "NVL(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID",
          "ROUTETRANSACTIONTYPE"," ? ") + " , RTT.FACTORYDESCRIPTION)"
          + " ROUTETRANSACTIONTYPE_DESC "
          + getSqlRouteTransactionsToBeCancelled()
          + " group by RTT.ROUTETRANSACTIONTYPE_ID, RT.ROUTETRANSACTIONTYPE_ID, "
          + "RTT.FACTORYDESCRIPTION";
      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx, stopID);

      rs = stmt.executeQuery();
      while (rs.next()) {
        // Each DTONumber holds the type id, the count for that type and the description. If the
        // stop has no pending transactions, the list is empty.
        list.add(new DTONumber(rs.getLong(1), rs.getLong(2), rs.getString(3)));
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return list;
  }

  /**
   * This fragment is shared by the count query and the reject update, so both see the same set of
   * rows. It selects pending (status 0) transactions of the stop whose category is not 1, and it
   * expects the stop id as its single bind parameter.
   */
  private static String getSqlRouteTransactionsToBeCancelled() {
    return "  from ROUTETRANSACTION RT "
        + "  join ROUTETRANSACTIONTYPE RTT "
        + "    on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID "
        + " where RT.STOP_ID = ? "
        + "   and RTT.ROUTETRANSACTIONCATEGORY_ID <> 1 "
        + "  and RT.APPROVALSTATUS = 0";
  }

  @Override
  public void rejectRTWearerMaintenance(final long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      // The IN sub-select reuses the pending-only filter, so rows that are already approved or
      // rejected are never rejected again.
      stmt = con.prepareStatement("update ROUTETRANSACTION RT "
          + "   set RT.APPROVALSTATUS          = 2, "
          + "       RT.APPROVEDBYSYSTEMUSER_ID = ?, "
          + "       RT.APPROVALTIMESTAMP       = ?,  "
          + "       RT.SYSTEMUSER_ID \t\t\t\t\t = ?, "
          + "       RT.TIMESTAMP               = ? "
          + " where RT.ROUTETRANSACTION_ID in "
          + "       (select RT.ROUTETRANSACTION_ID "
          + getSqlRouteTransactionsToBeCancelled()
          + "\t\t\t\t)");

      int idx = 1;
      final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, timestamp);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, timestamp);
      stmt.setLong(idx, stopID);

      stmt.executeUpdate();
      // The finally block closes the statement a second time.
      stmt.close();
    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Resets NUMBERVALUE3 of the given route transactions.
   *
   * @param rtIds List of RouteTransactionIDs to be modified
   * @throws ServerArchipelException if the update fails
   */
  @Override
  public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // The WHERE clause is built for rtIds.size() values. Only the user and timestamp are bound
      // below, so the id values depend on how the helper builds the condition from rtIds.
      final String sqlStatement = "UPDATE routetransaction rt "
          + "   SET rt.numbervalue3 = 0, "
          + "       rt.systemuser_id      = ?, "
          + "       rt.timestamp          = ? "
          + " WHERE " + prepareConditionsForSqlInSplitted("rt.routetransaction_id",
          rtIds, rtIds.size());

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      // The user id comes straight from the session profile, not from getSysUserID as in the other
      // updates.
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));

      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

}
