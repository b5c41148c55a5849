package obvatia.dal.scan;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.FinalInspectionScannedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Implements IPDUniqueItem
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

  /**
   * Get the DataBase column name mapped to the index given.
   * @return the String that is the DataBase column name mapped to the index given.
   */
  public String getDBColumnNameByIndexUniqueItem(int index) {
    // Descriptions use the session's current language. Indexes that have no case return "", and
    // indexes 6–8 return null.
    long languageID = getSession().getCurrentLanguage().getID(); 
    switch (index) {
    case 0: return "A.PRIMARYID";
    case 1: return "PRODUCT.CODE";
    case 2: return "SIZEDEFINITION.CODE";
    case 3: return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT", String.valueOf(languageID));
    case 4: return "E.SEQUENCENUMBER";
    case 5: return "UIFI.LASTISSUEDATE";
    case 6: return null;
    case 7: return null;
    case 8: return null;
    case 9: return getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION", String.valueOf(languageID));
    case 10: return "BUSINESSUNIT.CODE";
    case 11: return "BUSINESSUNIT.DESCRIPTION";
    case 12: return "A.WASHESTOTAL";
    case 13: return "A.REPAIRSTOTAL";
    case 14: return "A.REWASHTOTAL";
    case 15: return "A.LASTINSCANDATE";
    case 16: return "A.LASTOUTSCANDATE";
    case 17: return "A.LASTSCANDATE";
    case 18: return "A.ITEMINFOUPDATEDATE";
    case 19: return "STATUS.CODE";
    case 20: return getCFsDescriptionSubSelect("STATUS.STATUS_ID","STATUS", String.valueOf(languageID));
    case 21: return "A.STATUSCHANGEDATE";
    case 22: return "STATUS2.CODE";
    case 23: return getCFsDescriptionSubSelect("STATUS2.STATUS_ID","STATUS", String.valueOf(languageID));
    case 24: return "STAY.STAYNR";
    case 25: return getCFsDescriptionSubSelect("STAY.STAY_ID","STAY", String.valueOf(languageID));
    case 26: return "A.STAYCHANGEDATE";
    case 27: return "STAY2.STAYNR";
    case 28: return getCFsDescriptionSubSelect("STAY2.STAY_ID","STAY", String.valueOf(languageID));
    case 30: return "FINISHINGMETHOD.CODE";
    case 31: return getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD", String.valueOf(languageID));
    case 32: return "QUALITYGRADE.CODE";
    case 33: return getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID","QUALITYGRADE", String.valueOf(languageID));
    case 34: return "C.GARMENTSEQUENCENUMBER";
    case 35: return "C.WASHESTHISISSUE";
    case 36: return "C.REPAIRSTHISISSUE";
    case 37: return "C.REWASHTHISISSUE";
    case 38: return "C.FREEEXTRAGARMENT";
    case 39: return "C.ENDDATEFREEEXTRA";
    case 40: return "D.SECONDARYID";
    case 41: return "A.SYSTEMUSER_ID";
    case 42: return "A.TIMESTAMP";
    case 43: return "WORKORDER.WORKORDERNUMBER";
    case 44: return "REASONCODE.CODE";
    case 45: return getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID","REASONCODE", String.valueOf(languageID));
    case 47: return "C.CHARGEDFORLOSS";
    default: return "";
    }   
  }  
  /**
   * Get the DataBase column name mapped to the index given.
   * @return the String that is the DataBase column name mapped to the index given.
   */
  public String getDBColumnNameByIndexNonUniqueItem(int index) {
    // Some entries hold two expressions joined by "&&": the same field drawn from
    // PRODUCT/SIZEDEFINITION and from P2/S2.
    long languageID = getSession().getCurrentLanguage().getID(); 
    switch (index) {
    case 1: return "PRODUCT.CODE&&P2.CODE";
    case 2: return "SIZEDEFINITION.CODE&&S2.CODE";
    case 3: return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT", String.valueOf(languageID))
                   + "&&" + getCFsDescriptionSubSelect("P2.PRODUCT_ID","PRODUCT", String.valueOf(languageID));
    case 4: return "WEAREREMPLOYMENT.SEQUENCENUMBER";
    case 5: return "A.ISSUEDATE";
    case 6: return null;
    case 7: return "FLAG.CODE";
    case 8: return getCFsDescriptionSubSelect("FLAG.FLAG_ID","FLAG", String.valueOf(languageID));
    case 9: return getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION", String.valueOf(languageID)) 
                    + "&&" + getCFsDescriptionSubSelect("S2.SIZEDEFINITION_ID","SIZEDEFINITION", String.valueOf(languageID));
    case 30: return "FINISHINGMETHOD.CODE";
    case 31: return getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD", String.valueOf(languageID));
    case 32: return "QUALITYGRADE.CODE";
    case 33: return getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID","QUALITYGRADE", String.valueOf(languageID));
    case 34: return "A.SEQUENCENUMBER";
    case 41: return "A.SYSTEMUSER_ID";
    case 42: return "A.TIMESTAMP";
    case 43: return "WORKORDER.WORKORDERNUMBER";
    case 44: return "REASONCODE.CODE";
    case 45: return getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID","REASONCODE", String.valueOf(languageID));
    case 46: return "A.STARTRENTDATE";
    case 47: return "A.CHARGEDFORLOSS";
    default: return "";
    }   
  } 
  /**
   * Get the DataBase column name mapped to the index given.
   * @return the String that is the DataBase column name mapped to the index given.
   */
  public String getDBColumnNameByIndexRagItem(int index) {
    // Several indexes here map differently than in the unique-item table. For example, 22 and 23
    // are STATUS instead of STATUS2, and 34 repeats index 4.
    long languageID = getSession().getCurrentLanguage().getID(); 
    switch (index) {
    case 0: return "R.PRIMARYID";
    case 1: return "PRODUCT.CODE";
    case 2: return "SIZEDEFINITION.CODE";
    case 3: return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT", String.valueOf(languageID));
    case 4: return "WE.SEQUENCENUMBER";
    case 5: return "R.LASTISSUEDATE";
    case 9: return getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION", String.valueOf(languageID));
    case 10: return "BUSINESSUNIT.CODE";
    case 11: return "BUSINESSUNIT.DESCRIPTION";
    case 12: return "R.WASHESTOTAL";
    case 13: return "R.REPAIRSTOTAL";
    case 14: return "R.REWASHTOTAL";
    case 22: return "STATUS.CODE";
    case 23: return getCFsDescriptionSubSelect("STATUS.STATUS_ID","STATUS", String.valueOf(languageID));
    case 27: return "STAY.STAYNR";
    case 28: return getCFsDescriptionSubSelect("STAY.STAY_ID","STAY", String.valueOf(languageID));
    case 29: return "R.CUSTOMEROWNED";
    case 32: return "QUALITYGRADE.CODE";
    case 33: return getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID","QUALITYGRADE", String.valueOf(languageID));
    case 34: return "WE.SEQUENCENUMBER";
    case 40: return "R.SECONDARYID";
    case 41: return "R.SYSTEMUSER_ID";
    case 42: return "R.TIMESTAMP";
    case 43: return "(select WO.WORKORDERNUMBER from WORKORDER WO where WO.WORKORDER_ID = R.REPLACEMENTWORKORDER_ID)";
    case 44: return "RAGREASON.CODE";
    default: return "";
    }   
  }  
  
  /**
   * Get the DataBase column name mapped to the index given.
   * @return the String that is the DataBase column name mapped to the index given.
   */
  public String getDBColumnNameByIndexUniquePoolGarment(int index) {
    // From 29 upward this numbering is shifted by one compared with the unique-item table. For
    // example, 29 is FINISHINGMETHOD.CODE here but 30 there.
    long languageID = getSession().getCurrentLanguage().getID(); 
    switch (index) {
    case 0: return "A.PRIMARYID";
    case 1: return "PRODUCT.CODE";
    case 2: return "SIZEDEFINITION.CODE";
    case 3: return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT", String.valueOf(languageID));
    case 4: return "WTA.ISSUETOWEARERDATE";
    case 5: return "UIFI.LASTISSUEDATE";
    case 6: return "WTA.RETURNFROMWEARERDATE";
    case 7: return null;
    case 8: return null;
    case 9: return getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION", String.valueOf(languageID));
    case 10: return "BUSINESSUNIT.CODE";
    case 11: return "BUSINESSUNIT.DESCRIPTION";
    case 12: return "A.WASHESTOTAL";
    case 13: return "A.REPAIRSTOTAL";
    case 14: return "A.REWASHTOTAL";
    case 15: return "A.LASTINSCANDATE";
    case 16: return "A.LASTOUTSCANDATE";
    case 17: return "A.LASTSCANDATE";
    case 18: return "A.ITEMINFOUPDATEDATE";
    case 19: return "STATUS.CODE";
    case 20: return getCFsDescriptionSubSelect("STATUS.STATUS_ID","STATUS", String.valueOf(languageID));
    case 21: return "A.STATUSCHANGEDATE";
    case 22: return "STATUS2.CODE";
    case 23: return getCFsDescriptionSubSelect("STATUS2.STATUS_ID","STATUS", String.valueOf(languageID));
    case 24: return "STAY.STAYNR";
    case 25: return getCFsDescriptionSubSelect("STAY.STAY_ID","STAY", String.valueOf(languageID));
    case 26: return "A.STAYCHANGEDATE";
    case 27: return "STAY2.STAYNR";
    case 28: return getCFsDescriptionSubSelect("STAY2.STAY_ID","STAY", String.valueOf(languageID));
    case 29: return "FINISHINGMETHOD.CODE";
    case 30: return getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD", String.valueOf(languageID));
    case 31: return "QUALITYGRADE.CODE";
    case 32: return getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID","QUALITYGRADE", String.valueOf(languageID));
    case 33: return "D.SECONDARYID";
    case 34: return "A.SYSTEMUSER_ID";
    case 35: return "A.TIMESTAMP";
    default: return "";
    }   
  }  
  
  @Override
  public String getDBColumnNameByIndex(int index) {
    // The item type picks the mapping table. Types 1 to 4 each have their own table, and any other
    // type maps every index to "".
    switch (getItemType()) {
      case 1: 
        return getDBColumnNameByIndexUniqueItem(index);
      case 2:
        return getDBColumnNameByIndexNonUniqueItem(index);
      case 3:
        return getDBColumnNameByIndexRagItem(index);
      case 4:
        return getDBColumnNameByIndexUniquePoolGarment(index);
      default:
        return "";
    }
  }

  @Override
  public PackingNote getPackingNoteForUniqueItem(long uniqueItemID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; 
    ResultSet rs = null; 
    String sqlStatement = null;
    try {
      sqlStatement = "  select pn.packingnote_id, pn.notenumber \n"
                   + "  from packingnote pn, deliveryscan ds, uniqueitem_link uil \n"
                   + " where ds.packingnote_id = pn.packingnote_id \n"
                   + "   and ds.uniqueitem_link_id = uil.uniqueitem_link_id \n"
                   + "   and uil.uniqueitem_id = ? \n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uniqueItemID);
      rs = stmt.executeQuery();    
      // Only the first matching packing note is returned, even if more than one delivery scan
      // matches. Null means no match.
      if (rs.next()) {
        PackingNote pn = new PackingNote(rs.getLong(1));
        pn.setNoteNumber(rs.getLong(2));
        return pn;
      } 
      else 
        return null;
    } 
    catch (Exception e) {
      // After the handler runs, the method falls through to return null.
      ExceptionHandlerServer.handle(e);
    } 
    finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  @Override
  public ArrayList<FinalInspectionScannedItem> getMissingUniqueItemsForFinalInspection(ArrayList<Long> scannedIds, long wearerId, long outRouteId, Date outRouteDate) throws ServerArchipelException {
    ArrayList<FinalInspectionScannedItem> data = null;
    Connection conn = null;
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    int idx;
    try {
      conn = Transaction.getConnection();
      long id;
      String sqlStatement = "SELECT ui.uniqueitem_id, ui.primaryid \n"
                            + "       , (SELECT pd.description FROM product_desc pd WHERE pd.product_id = ui.product_id AND pd.language_id = ?) \n"
                            + "       , w.wearer_id, w.wearernumber, w.fullname \n"
                            + "       , c.customer_id, c.customernumber, c.name \n"
                          + "FROM uniqueitem ui, uniqueitemroute uir, uniqueitemnonpool uin, weareremployment we, wearer w, customer c \n"
                          + "WHERE ui.uniqueitem_id = uir.uniqueitem_id \n"
                          + "      AND ui.uniqueitem_id = uin.uniqueitem_id \n"
                          + "      AND uin.weareremployment_id = we.weareremployment_id \n"
                          + "      AND we.wearer_id = w.wearer_id \n"
                          + "      AND w.customer_id = c.customer_id \n"
                          + "      AND w.wearer_id = ? \n"
                          + "      AND COALESCE(uir.lastoutroute_id, uir.plannedoutroute_id, -1) = ? \n"
                          + "      AND COALESCE(uir.lastoutdate, uir.plannedoutdate) = ? \n";  
      // Scanned ids go into a NOT IN list only when there are between 1 and 999 of them, since
      // some databases reject IN lists of 1000 or more items. A null or empty list leaves both
      // flags false, so nothing is excluded.
      boolean useInClause = scannedIds != null && !scannedIds.isEmpty() && scannedIds.size() < 1000;
      // Exactly one of the two flags can be true. When this one is set, the full route is fetched
      // and each row is checked against scannedIds in memory, which is a linear search per row.
      boolean checkWhileFetchingRecords = scannedIds != null && !scannedIds.isEmpty() && !useInClause;
      if (useInClause)
      { // 1000 or more scanned ids are filtered out while fetching instead
        sqlStatement +=  "      AND ui.uniqueitem_id NOT IN (";
        StringBuilder result = new StringBuilder("");
        for (int i = 0; i < scannedIds.size(); i++)
          ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {(i==0?"":", "), "?"});
        sqlStatement += result.toString() + ")";
      }

      stmt = conn.prepareStatement(sqlStatement);
      // The bind order must follow the placeholders in the SQL text. Language goes into the
      // description subselect first, then wearer, route id, route date, and finally the NOT IN
      // ids.
      idx = 1;
      stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, wearerId);
      // A row with neither a last nor a planned out-route coalesces to -1, so it matches only when
      // -1 is passed as outRouteId.
      stmt.setLong(idx++, outRouteId);
      stmt.setDate(idx++, outRouteDate);
      if (useInClause)
      {
        for (int i = 0; i < scannedIds.size(); i++)
          stmt.setLong(idx++, scannedIds.get(i));
      }
      rs = stmt.executeQuery();
      // The same "today" is used for every flag lookup, so all items are judged against one date
      // even if fetching runs past midnight.
      Date sysDate = new Date(System.currentTimeMillis());      
      data = new ArrayList<FinalInspectionScannedItem>();    
      FinalInspectionScannedItem obj = null;
      sqlStatement = "SELECT f.code \n"
                   + "FROM uniqueitemflag uif, flag f \n"
                   + "WHERE uif.flag_id = f.flag_id \n"
                   + "      AND uif.uniqueitem_id = ? \n"
                   + "      AND uif.startdate <= ? \n"
                   + "      AND 'Y' = (SELECT fo.show FROM flagoptions fo, dialogs d WHERE fo.flag_id = f.flag_id AND fo.dialog_id = d.dialog_id AND d.code = ?) \n"
                   + "ORDER BY f.priority ASC";
      // The flag statement is prepared once and re-executed for each item. Only the parameters
      // change between runs.
      stmt2 = conn.prepareStatement(sqlStatement);
      while (rs.next()) {
        idx = 1;
        id = rs.getLong(idx++);
        
        // If the id is already in the scanned list, the item is not missing, so it is left out of
        // the result.
        if (checkWhileFetchingRecords && scannedIds.contains(Long.valueOf(id)))
        { // scanned already, skip it
          continue;
        }
        
        obj = new FinalInspectionScannedItem(id);
        obj.setRouteDate(outRouteDate);
        obj.setRouteId(outRouteId);
        // The column reads must stay in the select-list order, because idx moves forward by one on
        // each read.
        obj.setIdCode(rs.getString(idx++));
        obj.setProductDescription(rs.getString(idx++));
        obj.setWearerId(rs.getLong(idx++));
        obj.setWearerNumber(rs.getLong(idx++));
        obj.setWearerFullName(rs.getString(idx++));        
        obj.setCustomerId(rs.getLong(idx++));
        obj.setCustomerNumber(rs.getLong(idx++));
        obj.setCustomerName(rs.getString(idx++));
        
        // query for flag
        idx = 1;
        stmt2.clearParameters();
        stmt2.setLong(idx++, obj.getID());
        stmt2.setDate(idx++, sysDate);
        stmt2.setString(idx++, "OutScan");
        // The previous rs2 is replaced without being closed; only the last one is closed in
        // finally. The flags come back ordered by priority ascending, and only the first row is
        // used.
        rs2 = stmt2.executeQuery();
        if (rs2.next())
          obj.setFlagCode(rs2.getString(1));
        
        data.add(obj);
      }
    } 
    catch (SQLException e) {
      // Only SQLException is caught. If one is caught, data may be null or partly filled, and that
      // value is returned.
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    } 
    finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(rs2, stmt2);
    }
    return data;
  }
}
