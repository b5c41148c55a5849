package obvatia.dal.scan;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data-access methods for unique items: chip counts, chip code validation,
 * garment flag lookups, AMM lookups, OR pack status updates, and route
 * information retrieval.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

  private IPDStatus pdStatus;

  @Override
  public long getNumberOfChipsToBeAssignedForWorkOrder(long workOrderID) throws ServerArchipelException {

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long noOfChips = 0;

    try {
        con = Transaction.getConnection();
        String sqlStatement =
        "select count(ui.uniqueitem_id) \n" +
        "from uniqueitem ui, uniqueitemfixedinfo uif, secondaryuniqueitem sui \n" +
        "where ui.uniqueitem_id = uif.uniqueitem_id \n" +
        "      and ui.uniqueitem_id = sui.uniqueitem_id \n" +
        "      and uif.issuedbyworkorder_id = ? \n" +
        "      and ui.primaryid = sui.secondaryid ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, workOrderID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        noOfChips = rs.getLong(1);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return noOfChips;
  }


  @Override
  public boolean validateChipCodeForAssignChipCodeScan(long businessUnitID, String IDCode) throws ServerArchipelException {

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean chipCodeOk = true;

    try {
        con = Transaction.getConnection();
        String sqlStatement =
        "select ui.uniqueitem_id from uniqueitem ui \n" +
        "where ui.businessunit_id = ? and ui.primaryid = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      stmt.setString(2, IDCode);
      rs = stmt.executeQuery();
      if (rs.next()) {
          // entered chip code is already assigned to a unique item
          chipCodeOk = false;
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
        try {
            DbUtils.close(rs, stmt);;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
    return chipCodeOk;
  }


 /*
  @param wearer_id
  @param emplSeqNr
  @param wi - if not null, only garments of this wearer inventory are searched
  @param uiID - if only 1 garment should be found based on the unique item id, uiID !=-1L
  @returned structure: ArrayList[0] - Boolean, false if garments with a non-transferable automatic
                flag are returned, true if flagged garments with their flags are returned
           ArrayList[1..n] - contains the result
 */

 @Override
 public ArrayList getUniqueGarmentsFlagsPerWearer(long wearer_id, short emplSeqNr,  WearerInventory wi, long uiID) throws ServerArchipelException {

      Connection con = null;
      PreparedStatement stmt = null;
      PreparedStatement stmtFlag = null;
      ResultSet rs = null;
      ResultSet rsFlag = null;
      ArrayList ar = new ArrayList();
      ArrayList result = null;
      UniqueItemNonPool ui = null;
      ArrayList flags = null;
      Flag fl = null;

      //@As a first scenario, the select for the unique items will be executed
      //@If the result is empty, then the select for the flags will be executed
      String sqlfrom = "  FROM UNIQUEITEM A,\n"+
                       "  UNIQUEITEMNONPOOL C,\n" +
                       "  WEAREREMPLOYMENT E, STATUS, UNIQUEITEMFLAG UF\n";

      // In SQL, AND binds tighter than OR, so this reads as CODE = 20 OR (CODE = 30 AND STATUSTYPE
      // = 'UI'); the status type filter only applies to code 30.
      String sqlwhere =  " where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n"+
                         "   AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID\n"+
                         "   AND A.STATUS_ID = STATUS.STATUS_ID\n"+
                         "   AND (STATUS.CODE = 20 OR STATUS.CODE = 30"+
                         "        AND STATUS.STATUSTYPE= 'UI' )\n"+
                         "   AND A.UNIQUEITEM_ID = UF.UNIQUEITEM_ID\n"+
                         "   AND E.WEARER_ID = ?\n"+
                         "   AND E.SEQUENCENUMBER = ?\n" +
                         (((wi != null) ? "   AND C.WEARERINVENTORY_ID = ?\n" : " "));

      try {
           con = Transaction.getConnection();
           // First query: any garment carrying a non-transferable automatic flag. If one or more
           // are found, only those are returned, headed by Boolean false, and the flag query is
           // skipped.
           String sqlStatement = "SELECT DISTINCT A.UNIQUEITEM_ID, A.PRIMARYID \n" +
                                  sqlfrom + ", AUTOMATICFLAG AF" + sqlwhere +
                                    "   AND UF.FLAG_ID = AF.FLAG_ID\n"+
                                    "   AND AF.TRANSFERABLE = 'N' "+
                                    ((uiID != -1) ? " AND A.UNIQUEITEM_ID = ? " : "");
           stmt = con.prepareStatement(sqlStatement);

           int idx = 1;
           stmt.setLong(idx++, wearer_id);
           stmt.setShort(idx++, emplSeqNr);
           if( wi != null ) {
             stmt.setLong(idx++, wi.getID());
           }
           if (uiID != -1) {
               stmt.setLong(idx++, uiID);
           }

           rs = stmt.executeQuery();
           // The first row is read here to decide which branch applies, so it has to be added
           // before the loop, which then continues from the second row.
           if (rs.next()) { //@found garments with a non-transferable automatic flag => contain uniqueitemID && primaryID
                 if (result == null) {
                     result = new ArrayList();
                 }
                 ar.add(Boolean.valueOf(false));

                 ui = new UniqueItemNonPool(rs.getLong(1));
                 ui.setPrimaryID(rs.getString(2));
                 result.add(ui);
                 while (rs.next()) {
                     //@ uniqueITemID && primaryID
                     ui = new UniqueItemNonPool(rs.getLong(1));
                     ui.setPrimaryID(rs.getString(2));
                     result.add(ui);
                 }
                 ar.addAll(result);
                 return ar;
           }
           //======== No OR-check for flagged garments...
           ui = null;
           // Sentinel with id -1 marks that no garment has been read yet; real unique item ids are
           // taken to differ from -1.
           UniqueItemNonPool prev = new UniqueItemNonPool(-1L);



           // The left outer join keeps flags that are not transferable automatic flags, with
           // AF.Deletable null for them. Ordering by unique item id lets consecutive rows be
           // grouped per garment below.
           String sqlstatementFlags = "SELECT A.UNIQUEITEM_ID, A.PRIMARYID, f.transfer, f.flag_id, AF.Deletable\n" +
                                      sqlfrom + " left outer join  AUTOMATICFLAG AF on (UF.FLAG_ID = AF.FLAG_ID and AF.TRANSFERABLE = 'Y'), FLAG F\n" +
                                      sqlwhere +
                                      "   AND UF.FLAG_ID = F.FLAG_ID\n"+
                                      (uiID != -1 ? " AND A.UNIQUEITEM_ID = ? " : "") +
                                      "   order by 1";

          //@executes the select for the flags
          stmtFlag = con.prepareStatement(sqlstatementFlags);

          //@sets variable for the select statement
          int index = 1;
          stmtFlag.setLong(index++, wearer_id);
          stmtFlag.setShort(index++, emplSeqNr);
          if( wi != null ) {
            stmtFlag.setLong(index++, wi.getID());
          }
          if (uiID != -1) {
                 stmtFlag.setLong(index++, uiID);
          }
          rsFlag = stmtFlag.executeQuery();
          //======== /No OR-check for flagged garments
          while(rsFlag.next()) {
              // result stays null when no rows come back, so an empty list (not even the Boolean
              // header) is returned in that case.
              if (result == null) {
                  result = new ArrayList();
              }
              ui = new UniqueItemNonPool(rsFlag.getLong(1));
              ui.setPrimaryID(rsFlag.getString(2));
              // A new id closes the previous garment: its collected flags are attached and it is
              // added before a fresh flag list starts. For example, rows for ids 5, 5, 8 give
              // garment 5 with two flags, then garment 8 with one.
              if (ui.getID()!= prev.getID() ){
                 if (prev.getID()!= -1 ){
                     prev.setAllUniqueItemFlags(flags);
                     result.add(prev);
                 }
                 flags = new ArrayList();
              }
              fl = new Flag(rsFlag.getLong(4));
              fl.setTransfer(rsFlag.getInt(3));
              String deletable = rsFlag.getString(5);
              // wasNull refers to column 5 just read; a null Deletable means the outer join found
              // no transferable automatic flag, and such flags are marked not selectable.
              if (!rsFlag.wasNull())
                fl.setAutoNotSelectableFlag("Y".equals(deletable));
              else
                fl.setAutoNotSelectableFlag(true);
              flags.add(fl);
              prev = ui;
          }
          // The last garment is never closed inside the loop, so it is added here; prev still at
          // -1 means no rows were read.
          if (prev.getID() != -1) {
              prev.setAllUniqueItemFlags(flags);
              result.add(prev);
          }
          if (result != null && !result.isEmpty()) {
              ar.add(Boolean.valueOf(true));
              ar.addAll(result);
          }
          return ar;
      }
      catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
          // The caller gets null on failure, unlike the empty list returned when nothing matches.
          return null;
      } finally {
        DbUtils.close(rs, stmt);
        DbUtils.close(rsFlag, stmtFlag);
      }
  }

 @Override
 public long getUniqueItemAMM(String codeID) throws ServerArchipelException {

       UniqueItemFixedInfo uniqueItem = null;
       try {
        // Passing -1 for customer and wearer selects the lookup by remark and business unit only.
        uniqueItem = getUniqueItemAMM(codeID,-1,-1);
        if(uniqueItem == null) {
            return -1;
        }
        return uniqueItem.getID();
    }
    catch(Exception ex) {
        ExceptionHandlerServer.handle(ex);
        return -1;
    }
 }

 @Override
 public UniqueItemFixedInfo getUniqueItemAMM(String codeID, long custNr, long wearerNr) throws ServerArchipelException{

      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long uniqueID = 0;


      try {
           con = Transaction.getConnection();
           String sqlStatement;
           /*without customer and wearer, take the lowest unique item id whose
           *remark matches the given codeID in the current business unit
           */
           if (custNr == -1 || wearerNr == -1) {

              sqlStatement = "select min( uif.uniqueitem_id) from uniqueitemfixedinfo uif, uniqueitem ui  \n" +
                              "  where uif.uniqueitem_id = ui.uniqueitem_id\n" +
                              "  and Upper(uif.remark) = ? \n" +
                              "  and ui.businessunit_id = ? " ;
           }
           else { //@ search uniqueitemfixedinfo_id not only by amm code, but considering the customer and wearer

              sqlStatement =  "SELECT uif.UNIQUEITEM_ID \n" +
                             "  FROM uniqueitemfixedinfo uif, uniqueitem ui,  UNIQUEITEMNONPOOL UINP,    \n" +
                             "       WEAREREMPLOYMENT WE,  WEARER W, CUSTOMER_LINK CL  \n" +
                             " where       Upper(uif.remark) = ? \n" +
                             "   and uif.uniqueitem_id = ui.uniqueitem_id and\n" +
                             "   uinp.uniqueitem_id =   ui.uniqueitem_id and \n" +
                             "   UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID  and\n" +
                             "   WE.WEARER_ID = W.WEARER_ID and w.wearernumber = ? and\n" +
                             "   CL.CUSTOMER_ID = W.CUSTOMER_ID and\n" +
                             "   cl.customernumber =? and \n" +
                             "   ui.businessunit_id = ?  order by uif.UNIQUEITEM_ID  " ;

          }

          stmt = con.prepareStatement(sqlStatement);


           if (custNr == -1 || wearerNr ==-1) {
               stmt.setString(1, codeID);
               stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
           }
           else {
               stmt.setString(1, codeID);
               stmt.setLong(2, wearerNr);
               stmt.setLong(3, custNr);
               stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
           }

           rs = stmt.executeQuery();

           if ( custNr == -1 || wearerNr ==-1 ) {
                // min() returns one row even when nothing matches, with a SQL null that getLong
                // reads as 0, so the check for a value above 0 is what tells a miss from a hit.
                if (rs.next()) {
                    uniqueID = rs.getLong(1);
                    if (uniqueID > 0) {
                        return new UniqueItemFixedInfo(uniqueID);
                    }
                }
                return null;
           }
           else {
               long uiID = -1;
                // take only the first one
               while (rs.next() ) {
                   UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
                   uiID = rs.getLong(1);
                   uif.setID(uiID);
                   return uif;
               }
               return null;
           }
      }
      catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
          return null;
      } finally {
           DbUtils.close(rs, stmt);
      }

 }

 @Override
  public void updateORPackStatus(UniqueItem uniqueItem) throws ServerArchipelException{


    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Stays the scanned item's id when no enclosing OR pack qualifies, so the inscan timestamp
    // below is then written against the item's own id.
    long ORPackID = uniqueItem.getID();

    String sqlStatement =
    				 	"SELECT ui.uniqueitem_id, ui.status_id " +
    				 	"FROM uniqueitem ui, uniqueorpack uop, uniqueorpackcontents uopc, uniqueorpackuniquecontents uopuc " +
      					"WHERE ui.uniqueitem_id = uop.uniqueitem_id " +
      					"AND uop.uniqueitem_id = uopc.uniqueitem_id " +
      					"AND uopc.uniqueorpackcontents_id = uopuc.uniqueorpackcontents_id " +
      					"AND uopuc.uniqueitem_id = ? " +
      					" AND ui.status_id NOT IN (SELECT status_id FROM status WHERE upper(statustype)= 'OR' AND code IN( '50', '60', '70' ))";
    try {
        con = Transaction.getConnection();
        stmt = con.prepareStatement(sqlStatement);
        /*Get the OR item, it can be also a single one (a pack generally contains more than one item),whose status
        is not OR 50,60,70 */
        stmt.setLong(1, uniqueItem.getID());
        rs = stmt.executeQuery();
        if(rs.next()) {
            ORPackID = rs.getLong(1);
            long prevStatusID = rs.getLong(2);

            //set the new status OR 50, keeping the current one as previous status
            Status statusUsed = new Status();
            statusUsed.setStatusType("OR");
            statusUsed.setCode("50");
            // Loads the id of status OR 50 through its unique type and code before it is written.
            pdStatus.loadByUniqueIndex(statusUsed);
            sqlStatement = "UPDATE uniqueitem SET status_id = ?, prevstatus_id = ?, statuschangedate = ? WHERE uniqueitem_id = ? ";
            // The select's result set and statement are closed before stmt is reused for the
            // update.
            DbUtils.close(rs, stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, statusUsed.getID());//set the uniqueorpack status to 50
            stmt.setLong(2, prevStatusID);
            // java.sql.Date keeps only the date part, so the status change date carries no time of
            // day.
            stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(4, ORPackID);
            stmt.executeUpdate();
        }

        // The inscan timestamp is set whether or not the status was changed above.
        DbUtils.close(rs, stmt);
        //set the in scan date
        sqlStatement = "UPDATE uniqueORPack SET inscanTimestamp = ? WHERE uniqueitem_id= ? ";
        stmt = con.prepareStatement(sqlStatement);
        // Set with a java.sql.Date, so the inscan timestamp column holds only the date even though
        // its name suggests a time.
        stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
        stmt.setLong(2, ORPackID);
        stmt.executeUpdate();
    }
    catch(Exception ex) {
        ExceptionHandlerServer.handle(ex);
    }
    finally {
            DbUtils.close(rs, stmt);
    }

  }

  @Override
  public boolean existsORPackSterileForUniqueItem(long uniqueItemID) throws ServerArchipelException {

    long count = -1;
    String sqlString =      " SELECT COUNT (1) "+
                            "FROM UNIQUEITEM, "+
                            "     UNIQUEORPACK, "+
                            "     UNIQUEORPACKSTERILE "+
                            "WHERE UNIQUEITEM.UNIQUEITEM_ID = UNIQUEORPACK.UNIQUEITEM_ID "+
                            "      AND UNIQUEORPACK.UNIQUEITEM_ID = UNIQUEORPACKSTERILE.UNIQUEITEM_ID ";
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("UNIQUEITEM.UNIQUEITEM_ID", 1, Long.valueOf(uniqueItemID), 9);
    // A result that cannot be converted falls back to -1, which is reported as no sterile pack.
    count = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
    return count > 0 ? true : false;
  }

  //clears the delivery timestamp and delivery employee of the OR pack
  @Override
  public void updateUniqueItemORPack(long uniqueItemID) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "UPDATE UNIQUEORPACK UIP "+
                                  " SET UIP.DELIVERYTIMESTAMP = NULL, "+
                                  "UIP.DELIVERYEMPLOYEE_ID = NULL "+
                                  " WHERE UIP.UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            // Matching no row is not an error; only the count is logged.
            int rows = stmt.executeUpdate();
            if (logger.isDebugEnabled())
                logger.debug("updateUniqueItemORPack updated "+rows+" records on UNIQUEORPACK table");
        }
        catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(stmt);

        }
   }

  //@The method obtains a uniqueItem as parameter and sets the uniqueitem status and stay
  //@back to its previous status and stay
  @Override
  public void updateUniqueItemPreviousStatusAndStay(UniqueItem uniqueItem) throws ServerArchipelException {

      Connection con = null;
      PreparedStatement stmt = null;
      long currentTime = System.currentTimeMillis();

      try {
        con = Transaction.getConnection();
        String sqlStatement = "update uniqueitem ui "+
                              "   set ui.status_id = ?, "+
                              "       ui.stay_id = ?, "+
                              "   \t \tui.statuschangedate = ?, "+
                              "\t\t\t\tui.distributionpoint_id = ?, "+
                              "\t\t\t\tui.systemuser_id = ?, "+
                              "\t\t\t\tui.timestamp = ? "+
                              " where ui.uniqueitem_id = ? ";



        stmt = con.prepareStatement(sqlStatement);

        int idx = 1;
        // Both previous status and previous stay must be set on the item; a null here raises an
        // exception that goes to the handler and nothing is updated.
        stmt.setLong(idx++, uniqueItem.getPrevStatus().getID());
        stmt.setLong(idx++, uniqueItem.getPrevStay().getID());
        // statuschangedate gets only the date, while the timestamp column below gets the full time
        // from the same instant.
        stmt.setDate(idx++, new java.sql.Date(currentTime));

        if (uniqueItem.getLastDistributionPoint() != null) {
              stmt.setLong(idx++, uniqueItem.getLastDistributionPoint().getID());
          } else {
              // With no last distribution point, the column is cleared rather than left unchanged.
              stmt.setNull(idx++, java.sql.Types.NULL);
          }
        stmt.setLong(idx++, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(idx++, new java.sql.Timestamp(currentTime));

        stmt.setLong(idx++, uniqueItem.getID());
        int rows = stmt.executeUpdate();
        if (logger.isDebugEnabled()) {
            logger.debug("updateUniqueItemORPack updated "+rows+" records on UNIQUEORPACK table");
        }
      }
      catch(Exception ex) {
          ExceptionHandlerServer.handle(ex);
      }
      finally {
          DbUtils.close( stmt);
      }
  }

  @Override
  public List<UniqueItemNonPool> getAllUniqueItemForORPackContent(long uniqueItemID) throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      // Returned even when the query fails, so a failure and a pack with no contents both give an
      // empty list.
      ArrayList al = new ArrayList();
      UniqueItemNonPool ui = null;

      try {
           String sqlStatement = " SELECT UPC_CROSS.UNIQUEITEM_ID "+
                                  "\t\tFROM UNIQUEORPACKUNIQUECONTENTS UPC_CROSS, "+
                                  "\t\t\t\t UNIQUEORPACKCONTENTS UPC "+
                                  " WHERE UPC.UNIQUEORPACKCONTENTS_ID = UPC_CROSS.UNIQUEORPACKCONTENTS_ID  "+
                                  "\tAND UPC.UNIQUEITEM_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, uniqueItemID);

           rs = stmt.executeQuery();

           while (rs.next()) {
                  ui = new UniqueItemNonPool(rs.getLong(1));
                  al.add(ui);
            }
      } catch(Exception e) {
         ExceptionHandlerServer.handle(e);
		}
		finally {
           DbUtils.close(rs, stmt);
    	}
    return al;

  }

  //@reads the planned out route and its stop of the unique item for the given customer
  @Override
  public UniqueItemScanInfo getRouteInfo(UniqueItemScanInfo uisi) throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      UniqueItemScanInfo uisi2 = null;

      try {

          String sqlStatement = "\tselect r.routenumber, r.description, rs.stopnumber, r.route_id from route r, uniqueitemroute uir, uniqueitem ui, routestop rs\n"+
                                 "\twhere ui.uniqueitem_id = ?\n"+
                                 "\tand uir.uniqueitem_id = ui.uniqueitem_id\n"+
                                 "\tand uir.plannedoutroute_id = r.route_id\n"+
                                 "\tand rs.route_id = r.route_id\n"+
                                 "\tand ui.planneddeliverydate >= rs.dateactive and ui.planneddeliverydate <=rs.dateinactive\n"+
                                 "\tand rs.customer_id = ?";

          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, uisi.getId());
          stmt.setLong(2, uisi.getCustomerID());

          rs = stmt.executeQuery();
          // Only the first matching row is used; null is returned when none matches or when the
          // query fails.
          if(rs.next())
          {
            uisi2 = new UniqueItemScanInfo();
            // A new object is filled, so the passed uisi is left unchanged and only the id and
            // route fields are set on the result.
            uisi2.setId(uisi.getId());
            uisi2.setOutRouteNumber(rs.getInt(1));
            uisi2.setOutRouteDescription(rs.getString(2));
            uisi2.setOutRouteStopNr(rs.getInt(3));
            uisi2.setOutRouteID(rs.getLong(4));
          }


      }catch(Exception e){
         ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);

    }
    return uisi2;

  }

}
