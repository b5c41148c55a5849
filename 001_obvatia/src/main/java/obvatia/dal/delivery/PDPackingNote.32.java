package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.ors.RecallPNLCBean;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {
  private DeliveryService deliveryService;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @Override
  public void updateCustomerPN(PackingNote pn) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtUpdate = null;

    try {
      // Recomputes one customer line as the sum of ACTUALDELIVERY over lines of linked notes that
      // match on product, size and finishing method. Linked customer notes (origin 16) and
      // cancelled notes are left out. NVL turns an empty sum into 0 instead of NULL.
      String sqlUpdate = "update PACKINGNOTELINE CUSTOMERPNL" + 
                         "\t\t set CUSTOMERPNL.ACTUALDELIVERY = (SELECT NVL(SUM(PNL.ACTUALDELIVERY), 0)"
                                 + "    FROM PACKINGNOTE PN, PACKINGNOTELINE PNL" + 
                               "  WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" +
                               "   AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID" +
                               "   AND PN.ORIGIN <> ?" +
                               "   AND PN.STATUS_ID <> ?" +
                               "   AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID" +
                               "   AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" +
                               "   AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID), " +
                               "\t\t\t\t CUSTOMERPNL.SYSTEMUSER_ID = ?, " +
                               "\t\t\t\t CUSTOMERPNL.TIMESTAMP = ? " +
                               " where CUSTOMERPNL.PRODUCT_ID = ? " + 
                               "and CUSTOMERPNL.SIZEDEFINITION_ID = ? " +
                               "and CUSTOMERPNL.FINISHINGMETHOD_ID = ? " +
                               "and CUSTOMERPNL.PACKINGNOTE_ID = ?";

      stmtUpdate = con.prepareStatement(sqlUpdate);
      List<PackingNoteLine> pnLines = pn.getAllPackingNoteLines();
      
      final long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      long productID = -1;
      long sizedefinitionID = -1;
      long finishingmethodID = -1;
      
      if (pnLines != null) {
        Iterator<PackingNoteLine> itForPNlines = pnLines.iterator();
        
        while (itForPNlines.hasNext()) {
          PackingNoteLine pnl = itForPNlines.next();
          
          // Only lines flagged 'U' are recomputed; other lines of the note are skipped.
          if (pnl.getDbFlag() == 'U') {
            productID = pnl.getProduct().getID();
            sizedefinitionID = pnl.getSizeDefinition().getID();
            finishingmethodID = pnl.getFinishingMethod().getID();
            
            int idx = 1;
            
            // 16 is the origin of customer packing notes
            stmtUpdate.setLong(idx++, 16L);
            stmtUpdate.setLong(idx++, statusCancelled);
            stmtUpdate.setLong(idx++, getSysUserID());
            // All parameters are bound again for each line because the same prepared statement
            // runs once per updated line.
            stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(idx++, productID);
            stmtUpdate.setLong(idx++, sizedefinitionID);
            stmtUpdate.setLong(idx++, finishingmethodID);
            // The row being updated belongs to the bulk (customer) note referenced by pn, not to
            // pn itself.
            stmtUpdate.setLong(idx++, pn.getBulkPackingNoteID());
            stmtUpdate.executeUpdate();
          }
        }
      }
    } catch (Exception e) {
      // Errors go to the central handler instead of propagating directly. The statement is still
      // closed in finally.
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        if (stmtUpdate != null) {
          stmtUpdate.close();
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public void updateStatusCustomerPackingNote(Long pnID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      // The ORIGIN filter limits the status change to customer packing notes; any other ID updates
      // no rows.
      sqlStatement = "update PACKINGNOTE PN " + 
                     "   set PN.STATUS_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ? " +
                     "\twhere PN.PACKINGNOTE_ID = ? AND PN.ORIGIN = ? ";
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setLong(i++, deliveryService.getStatus("PN", "40").getID());
      stmt.setLong(i++, getSysUserID());
      stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(i++, pnID);
      stmt.setLong(i++, 16L);

      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public boolean hasPnNewInProgressLinked(final long woID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
    long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

    try {
      // The status IDs are looked up on the server as numbers and concatenated into the SQL text;
      // only the sales note ID is a bind parameter.
      sqlStatement = "select 1\r\n" + "  from PACKINGNOTE PN\r\n"
          + "    where PN.SALESNOTE_ID = ?\r\n" + "  and PN.STATUS_ID in ("
          + statusNew + "," + statusInProgress + ")\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, woID);
      rs = stmt.executeQuery();

      // Returns true when at least one new or in-progress note exists for the sales note. When a
      // SQLException or other error is handled, it returns false.
      return rs.next();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public int getDeliveredAmtOnPnNewInProgressLinked(final long woID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
    long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

    try {
      // SUM over no rows yields NULL, and getInt reads NULL as 0, so a sales note without matching
      // lines returns 0, just as when no row comes back.
      sqlStatement = "select sum(PNL.DELIVEREDAMOUNT)\r\n" + "  from PACKINGNOTE PN\r\n"
          + "  join PACKINGNOTELINE PNL\r\n" + "    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
          + "   where PN.SALESNOTE_ID = ?\r\n" + "  and PN.STATUS_ID in ("
          + statusNew + "," + statusInProgress + ")\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, woID);
      rs = stmt.executeQuery();

      if (!rs.next()) {
        return 0;
      } else {
        return rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void cancelPnNewInProgressLinked(long woID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
    long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
    long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

    try {
      // Every new or in-progress note of the sales note is set to statusCancelled in one MERGE.
      // The statusCancelled value is written into the SQL text; the user and timestamp are bound.
      sqlStatement = "merge into PACKINGNOTE PN\r\n" + "using (select PN.PACKINGNOTE_ID\r\n"
          + "         from PACKINGNOTE PN\r\n" + "        where PN.SALESNOTE_ID = ?\r\n"
          + "          and PN.STATUS_ID in (" + statusNew
          + "," + statusInProgress + ")) PN_NEW\r\n" + "on (PN_NEW.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)\r\n"
          + "when matched then\r\n" + "  update set PN.STATUS_ID = "
          + statusCancelled + ", PN.SYSTEMUSER_ID = ? , PN.TIMESTAMP = ? ";

      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;

      stmt.setLong(idx++, woID);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
      rs = stmt.executeQuery();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * True when the customer packing note module is enabled in the system settings.
   */
  private boolean hasCustomerPackingNote() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE);
  }

  @Override
  public boolean isLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      // True only when the note's BULKPACKINGNOTE_ID refers to a different note whose ORIGIN is
      // 16. A note pointing to itself does not count.
      sqlStatement = "SELECT 1" +
                     "   FROM PACKINGNOTE PN" +
                     "  WHERE PN.PACKINGNOTE_ID = ?" +
                     "    AND PN.BULKPACKINGNOTE_ID IS NOT NULL" +
                     "    AND PN.BULKPACKINGNOTE_ID =" +
                     "        (SELECT PN1.PACKINGNOTE_ID" + 
                     "           FROM PACKINGNOTE PN1" + 
                     "          WHERE PN1.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID" +
                     "            AND PN1.ORIGIN = 16" +
                     "           AND PN1.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID )";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteID);
      rs = stmt.executeQuery();

      return rs.next();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public boolean isCustomerPNWithProcessedLinkedNotes(long customerPackingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      final long processedPNStatusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
      
      // Matches any note linked to the customer note that has processedPNStatusID. One such note
      // is enough to return true.
      sqlStatement = "SELECT 1" + 
      "   FROM PACKINGNOTE PN" + 
      "   WHERE PN.BULKPACKINGNOTE_ID = ?" + 
      "   AND PN.STATUS_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerPackingNoteID);
      stmt.setLong(2, processedPNStatusID);
      rs = stmt.executeQuery();

      return rs.next();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void updateStatusCustomerPackingNoteWhenAllLinkedCancelled(ArrayList customerPNs) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    try {
      // A customer packing note is set to cancelled only when none of its linked non-customer
      // notes has a status other than cancelled. A customer note with no linked notes at all also
      // matches NOT EXISTS and is cancelled.
      sqlStatement = "UPDATE PACKINGNOTE PN " + 
                     "  SET PN.STATUS_ID = ?, " + 
                     "\t\t\t\tPN.SYSTEMUSER_ID = ?, " + 
                     "\t\t\t\tPN.TIMESTAMP = ? " + 
                     " WHERE PN.ORIGIN = ? " + 
                     "  AND NOT EXISTS (SELECT 1 FROM PACKINGNOTE L " + 
                     "        WHERE L.ORIGIN <> ? AND L.BULKPACKINGNOTE_ID = " + 
                     "PN.PACKINGNOTE_ID AND L.STATUS_ID <> ?) AND " +
                     prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", customerPNs.size());
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setLong(i++, deliveryService.getStatus("PN", "40").getID());
      stmt.setLong(i++, getSysUserID());
      stmt.setTimestamp(i++, timestamp);
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, deliveryService.getStatus("PN", "40").getID());
      // The IN-list placeholders start right after the six fixed parameters, so j - i walks
      // customerPNs from index 0. The list must hold Long values in the order the generated
      // condition expects.
      for (int j = i; j < customerPNs.size() + i; j++) {
        stmt.setLong(j, (Long) customerPNs.get(j - i));
      }
      stmt.executeUpdate();
      stmt.close();
      
      // Runs after the status update so the customer lines are recomputed in the same transaction.
      // Each line gets the ACTUALDELIVERY sum of matching lines on linked, non-cancelled,
      // non-customer notes, or 0 when none match.
      sqlStatement = "UPDATE PACKINGNOTELINE CUSTOMERPNL" + 
                     " SET CUSTOMERPNL.ACTUALDELIVERY = (SELECT NVL(SUM(PNL.ACTUALDELIVERY), 0)" + 
                     "    FROM PACKINGNOTE PN, PACKINGNOTELINE PNL" + 
                     "  WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" + 
                     "   AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID" + 
                     "   AND PN.ORIGIN <> ?" + 
                     "   AND PN.STATUS_ID <> ?" + 
                     "   AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID" + 
                     "   AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + 
                     "   AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) " + 
                      " WHERE " + prepareConditionsForSqlInSplitted("CUSTOMERPNL.PACKINGNOTE_ID", customerPNs.size());
      stmt = con.prepareStatement(sqlStatement);
      i = 1;
      final long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, statusCancelled);
      
      for (int j = i; j < customerPNs.size() + i; j++) {
        stmt.setLong(j, (Long) customerPNs.get(j - i));
      }
      
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateDeliveredQtyCustomerPackingNote(Long pnID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      // DELIVEREDAMOUNT and DELIVEREDCOGQTY are summed with the same filters. The two subqueries
      // each take their own origin and status pair, so parameters 1 to 4 repeat in that order and
      // pnID comes fifth.
      sqlStatement = "UPDATE PACKINGNOTELINE CUSTOMERPNL" + 
                    " SET CUSTOMERPNL.DELIVEREDAMOUNT = (SELECT NVL(SUM(PNL.DELIVEREDAMOUNT), 0)" + 
                    "    FROM PACKINGNOTE PN, PACKINGNOTELINE PNL" + 
                    "  WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" + 
                    "   AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID" + 
                    "   AND PN.ORIGIN <> ?" + 
                    "   AND PN.STATUS_ID <> ?" + 
                    "   AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID" + 
                    "   AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + 
                    "   AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID), " +
                    " CUSTOMERPNL.DELIVEREDCOGQTY =  (SELECT NVL(SUM(PNL.DELIVEREDCOGQTY), 0) " +
                    "    FROM PACKINGNOTE PN, PACKINGNOTELINE PNL" + 
                    "    WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" + 
                    "      AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID" + 
                    "      AND PN.ORIGIN <> ?" + 
                    "      AND PN.STATUS_ID <> ?" + 
                    "      AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID" + 
                    "      AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID" + 
                    "      AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) " + 
                    " WHERE CUSTOMERPNL.PACKINGNOTE_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      final long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, statusCancelled);
      
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, statusCancelled);
      
      stmt.setLong(i++, pnID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public long getNumberOfExtraBags(long processBUId, int noRegularBags) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement;
    long noExtraBags = 0L;

    try {
      // Uses the exact row for noRegularBags when one exists. Otherwise it takes the largest
      // extra-bag count among rows with fewer bags, and 0 when there are none. Example: with rows
      // for 5 and 10 bags and noRegularBags 7, the row for 5 is used.
      sqlStatement = "select coalesce((select e.numberofextrabags from extrabags e " +
                     "             where e.businessunit_id = ? and e.numberofbags = ?), " + 
                     "           (select max(e.numberofextrabags) from extrabags e " + 
                     "             where e.businessunit_id = ? and e.numberofbags < ?), " + 
                     "           0) " + 
                     "  from dual ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, processBUId);
      stmt.setInt(2, noRegularBags);
      stmt.setLong(3, processBUId);
      stmt.setLong(4, noRegularBags);
      
      rs = stmt.executeQuery();
      
      if (rs.next()) {
        // COALESCE always returns one row from dual, so rs.next() holds; the += starts from 0.
        noExtraBags += rs.getInt(1);
      }
  
      return noExtraBags;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public ArrayList<RecallPNLCBean> getPackContentsForCreatePackingNote(PackingNoteLine pnl) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RecallPNLCBean bean = null;
    ArrayList<RecallPNLCBean> contentLines = new ArrayList<RecallPNLCBean>();
    
    StringBuilder sqlPackContents = new StringBuilder("select pc.product_id,\n")
        .append("       pc.sizedefinition_id,\n")
        .append("       pc.finishingmethod_id,\n")
        .append("       pc.amount\n")
        .append("  from packcontents pc\n")
        .append(" where pc.pack_id = ?");
    try {
      stmt = con.prepareStatement(sqlPackContents.toString());
      // The product of the packing note line is used as the pack ID to look up its contents.
      stmt.setLong(1, pnl.getProduct().getID());
      
      rs = stmt.executeQuery();
      
      while (rs.next()) {
        bean = new RecallPNLCBean();
        bean.setPnlID(pnl.getID());
        bean.setProductID(rs.getLong(1));
        bean.setSizeID(rs.getLong(2));
        bean.setFmID(rs.getLong(3));
        bean.setSystemUser(getSysUserID());
        bean.setTimestamp(new Timestamp(System.currentTimeMillis()));
        
        // The duplicate check relies on RecallPNLCBean.equals. The amount is set only for the
        // first occurrence of a content line.
        if (!contentLines.contains(bean)) {
          bean.setAmount(rs.getInt(4));
          contentLines.add(bean);
        } else {
          bean.setAmount(bean.getAmount() + rs.getInt(4));
        }
      }
    } finally {
      DbUtils.close(rs, stmt);
    }
    
    return contentLines;
  }

  @Override
  public int updatePackContentsForCreatePackingNote(RecallPNLCBean line) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    StringBuilder sqlPNLCUpdate = new StringBuilder("update PACKINGNOTELINECONTENT ")
        .append(" set QUANTITY = ?, systemuser_id = ?, timestamp = ?")
        .append(" where PACKINGNOTELINE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and")
        .append(" FINISHINGMETHOD_ID = ?");
    
    try {
      stmt = con.prepareStatement(sqlPNLCUpdate.toString());
      
      int index = 1;
      stmt.setDouble(index++, line.getAmount());
      stmt.setLong(index++, line.getSystemUser());
      stmt.setTimestamp(index++, line.getTimestamp());
      stmt.setLong(index++, line.getPnlID());
      stmt.setLong(index++, line.getProductID());
      stmt.setLong(index++, line.getSizeID());
      stmt.setLong(index++, line.getFmID());
      
      // Returns the number of rows changed, so a caller can tell 0 (no existing content row) from
      // 1.
      return stmt.executeUpdate();
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void insertPackContentsForCreatePackingNote(RecallPNLCBean line) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    StringBuilder sqlPNLCInsert = new StringBuilder("insert into PACKINGNOTELINECONTENT(")
        .append("PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, ")
        .append("SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ");
    
    try {
      int index = 1;
      stmt = con.prepareStatement(sqlPNLCInsert.toString());
      stmt.setLong(index++, line.getPnlID());
      stmt.setLong(index++, line.getProductID());
      stmt.setLong(index++, line.getSizeID());
      stmt.setLong(index++, line.getFmID());
      stmt.setDouble(index++, line.getAmount());
      stmt.setLong(index++, line.getSystemUser());
      stmt.setTimestamp(index++, line.getTimestamp());
      
      stmt.execute();
    } finally {
      DbUtils.close(stmt);
    }
  }
}
