package obvatia.dal.scan;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
  
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /** 
   * Inner class to compare items for pools 
   */
  protected static class MyInternalValueComp implements Comparator {
    /**
     * Orders pool items for grouping. Items with no related customer (-1) come first, then items
     * by ascending customer ID, then product ID, size ID and finishing method ID. A null finishing
     * method sorts before any non-null one. For example, customer IDs -1, 7, 3 sort as -1, 3, 7.
     * Returns 0 only when all four keys match.
     */
    @Override
	public int compare(Object o1, Object o2) {
      UniqueItemPool uip1 = (UniqueItemPool)o1;
      UniqueItemPool uip2 = (UniqueItemPool)o2; 
      if (uip1.getDebtOrMasterAccntRelatedCustID() == -1 && uip2.getDebtOrMasterAccntRelatedCustID() != -1) 
        return -1;
      if (uip1.getDebtOrMasterAccntRelatedCustID() != -1 && uip2.getDebtOrMasterAccntRelatedCustID() == -1) 
        return 1;
      // The customer IDs are compared only when both are set. The -1 cases are settled above, so
      // two -1 values fall through to the product comparison.
      if (uip1.getDebtOrMasterAccntRelatedCustID() != -1 && uip2.getDebtOrMasterAccntRelatedCustID() != -1) {
        if (uip1.getDebtOrMasterAccntRelatedCustID() < uip2.getDebtOrMasterAccntRelatedCustID()) return -1;
        if (uip1.getDebtOrMasterAccntRelatedCustID() > uip2.getDebtOrMasterAccntRelatedCustID()) return 1;
      }
      if (uip1.getDTOProd().getID() < uip2.getDTOProd().getID())
        return -1;
      if (uip1.getDTOProd().getID() > uip2.getDTOProd().getID())
        return 1;
      if (uip1.getDTOSize().getID() < uip2.getDTOSize().getID())
        return -1;
      if (uip1.getDTOSize().getID() > uip2.getDTOSize().getID())
        return 1;
      // The finishing method is optional, so nulls are checked before getID() is called on it.
      if (uip1.getDTOFM() == null && uip2.getDTOFM() != null)
        return -1;
      if (uip1.getDTOFM() != null && uip2.getDTOFM() == null) 
        return 1;
      if (uip1.getDTOFM() != null && uip2.getDTOFM() != null) {
        if (uip1.getDTOFM().getID() < uip2.getDTOFM().getID())
          return -1;
        if (uip1.getDTOFM().getID() > uip2.getDTOFM().getID()) 
          return 1;
      }
      return 0;
    }
  }
  /**
   * Brings the automatic flag in line with each wearer inventory's temporary rent-stop window for
   * this plant. Flags whose window no longer holds are deleted, and items inside their window get
   * the flag if they lack it. Both counts are written to the "_Ok" log.
   */
  @Override
public void temporaryWearerInventoryRentStop(PlantProcess plantprocess) throws ServerArchipelException {
  Connection con = Transaction.getConnection();
  PreparedStatement stmt = null;
  ResultSet rs = null;
  ScheduledProcessLogFile logOk = null;
  long plantID = plantprocess.getPlant().getID();
  int systemSettingEnableLogging = -1;          
        
  try {
    int removed = 0;
    int put = 0;
    try {
      // If this setting cannot be read, the log is still created with -1 and the run continues.
      systemSettingEnableLogging = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "LOGDESTINATION");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting LOGDESTINATION");
      systemSettingEnableLogging = -1;
    }        
    logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Ok", 0, plantprocess.getAbsLogProcessJob().getID(), systemSettingEnableLogging);
    logOk.addMessageLine(""); 
    // If no automatic flag is found, only a message is logged. The finally block still closes the
    // log.
    Flag flag = getAutoFlag(15);
    if (flag == null) {
      logOk.addMessageLine(getResourceBundle().getString("msgAutomaticFlagForTempWiRentStop"));
      return;
    }
    // A flag is removed when both rent-stop dates are null or equal to the 01/01/0001 default, or
    // when today is outside the start..end window. nvl maps a null date onto that default, so null
    // and default are treated alike.
    String sqlStatement = "delete from uniqueitemflag where flag_id = ? and uniqueitem_id in (select a.uniqueitem_id from uniqueitemnonpool a, wearerinventory b, uniqueitem c, " +
    "businessunit d where a.wearerinventory_id = b.wearerinventory_id and a.uniqueitem_id = c.uniqueitem_id and c.businessunit_id = d.businessunit_id and d.plant_id = ? and "+
    "((nvl(b.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(b.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) or "+
    "(b.temporaryrentstopstartdate> ? or b.temporaryrentstopenddate< ?)))";
    stmt = con.prepareStatement(sqlStatement);
    stmt.setLong(1, flag.getID());
    stmt.setLong(2, plantID);
    stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
    stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
    // The delete runs before the select. Items that lost the flag here but are inside their window
    // again would be found by the "not exists" check below and flagged afresh.
    removed = stmt.executeUpdate();
    stmt.close();
    // Both window ends are inclusive, and items already carrying the flag are skipped, so running
    // this again adds no duplicates.
    sqlStatement = "select a.uniqueitem_id from uniqueitem a, uniqueitemnonpool b, wearerinventory c, businessunit d where a.businessunit_id = d.businessunit_id and d.plant_id = ? and a.uniqueitem_id = b.uniqueitem_id and "+
    "b.wearerinventory_id = c.wearerinventory_id and c.temporaryrentstopstartdate <= ? and c.temporaryrentstopenddate >= ? and not exists (select * from uniqueitemflag e where "+
    "e.uniqueitem_id = a.uniqueitem_id and e.flag_id = ?) ";
    stmt = con.prepareStatement(sqlStatement);
    stmt.setLong(1, plantID);
    stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
    stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
    stmt.setLong(4, flag.getID());
    rs = stmt.executeQuery();
    while (rs.next()) {
      UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
      uif.setUniqueItemID(rs.getLong(1));
      // Each flag starts today, the same date the window checks use.
      uif.setStartDate(new java.sql.Date(System.currentTimeMillis()));
      genericCreate(uif);
      put++;
    }
    logOk.addMessageLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgNumberFlagsPut"), 50, ' ')+": "+put);
    logOk.addMessageLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgNumberFlagsRemoved"), 50, ' ')+": "+removed);
  }catch(Exception e) {
      ExceptionHandlerServer.handle(e);
  }finally {
    DbUtils.close(rs, stmt);
    try {
      if (logOk != null)
        logOk.end();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
  }
}

/**
 * Returns non-pool items of one customer that are in circulation, not customer-owned and have no
 * lease weeks (null counts as 0). Each item carries fixed info, currency decimals and product
 * code.
 */
@Override
public ArrayList getItemsForRecordLostCustomer(long customerID)
throws ServerArchipelException
{
  Connection con = Transaction.getConnection();
  PreparedStatement stmt = null;
  ResultSet rs = null;
  ArrayList	al = new ArrayList();
  
  try
  {
    String sqlStatement = "select A.UNIQUEITEM_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID, " +
      " E.FIRSTISSUEDATE, E.DAYSINCIRCPREVISSUE, E.LASTISSUEDATE, C.WEAREREMPLOYMENT_ID,"+
    "   A.WASHESTOTAL, E.CURRENCY_ID, F.DECIMALS, P.CODE, A.PRIMARYID from UNIQUEITEM A, UNIQUEITEMNONPOOL B, WEAREREMPLOYMENT C, WEARER D, UNIQUEITEMFIXEDINFO E, CURRENCY F, PRODUCT P "+
      "where A.POOLITEM = ? and nvl(A.LEASEWEEKS, 0) = 0 and A.STATUS_ID = ? and A.CUSTOMEROWNED = 'N' and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND "+
      "B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID and C.WEARER_ID = D.WEARER_ID AND "+
      "D.CUSTOMER_ID = ? and A.UNIQUEITEM_ID = E.UNIQUEITEM_ID AND  E.UNIQUEITEM_ID =  B.UNIQUEITEM_ID and " +
      "E.CURRENCY_ID = F.CURRENCY_ID AND P.PRODUCT_ID = A.PRODUCT_ID ";
    stmt = con.prepareStatement(sqlStatement);
    int index = 1;
    // The placeholder order is POOLITEM, STATUS_ID, CUSTOMER_ID. index must follow it.
    stmt.setInt(index++, 2);
    stmt.setLong(index++, getStatusInCirculationID());
    stmt.setLong(index++, customerID);
    rs = stmt.executeQuery();
    while (rs.next())
    {
      UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(1));
      uniqueItemNonPool.setProduct(new Product(rs.getLong(2)));
      uniqueItemNonPool.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
      // getLong returns 0 for SQL NULL, so wasNull is checked before a finishing method is set.
      long fmID = rs.getLong(4);
      if (!rs.wasNull())
        uniqueItemNonPool.setFinishingMethod(new FinishingMethod(fmID));
      uniqueItemNonPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemNonPool.getID()));
      uniqueItemNonPool.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(5));
      uniqueItemNonPool.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(6));
      uniqueItemNonPool.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(7));
      uniqueItemNonPool.setWearerEmployment(new WearerEmployment(rs.getLong(8)));
      uniqueItemNonPool.setWashesTotal(rs.getInt(9));
      uniqueItemNonPool.getUniqueItemFixedInfo().setCurrency(new Currency(rs.getLong(10)));
      uniqueItemNonPool.getUniqueItemFixedInfo().getCurrency().setDecimals(rs.getInt(11));
      uniqueItemNonPool.getProduct().setCode(rs.getString(12));
      uniqueItemNonPool.setPrimaryID(rs.getString(13));
      al.add(uniqueItemNonPool);
    }
  }
  catch (Exception e)
  {
    ExceptionHandlerServer.handle(e);
  }
  finally
  {
    DbUtils.close(rs, stmt);
  }
  return al;
}

/** Method to get list of items for unimat
*/
@Override
public List<String> getNonPoolItemsForUnimat(SelectionCriteria sc, long custId, int interfaceI) throws ServerArchipelException
{
  Connection con = Transaction.getConnection();
  PreparedStatement stmt = null;
  ResultSet rs = null;
  long statusIDInCirc = getStatusInCirculationID();
  Date today = new Date(System.currentTimeMillis());
  ArrayList a = new ArrayList();
    
  try
  {
    String sqlStatement = "select distinct u.primaryID, gd.code, d.secondaryid from uniqueitem u  left outer join SECONDARYUNIQUEITEM d on u.uniqueitem_id = d.uniqueitem_id  "+
        ", uniqueitemnonpool uip, weareremployment we, garmentdispenser gd, flag f, uniqueitemflag uif  where u.uniqueitem_id = uip.uniqueitem_id "+
        "and u.status_id = ? and uip.weareremployment_id = we.weareremployment_id and gd.customer_id = ?  and  we.garmentdispenser_id = gd.garmentdispenser_id "+
        "and  uif.uniqueitem_id = u.uniqueitem_id and uif.flag_id = f.flag_id and f.recallitemfromgarmdisp = 'Y' and uif.startdate <= ? "+
        " and GD.INTERFACE = ? order by u.primaryid ";
    
    String sqlWhere = this.getSQLWhere(sc);
    if (sqlWhere != null)
    {
      sqlStatement = sqlStatement.concat(" AND " + sqlWhere);                 
    }        
     
    stmt = con.prepareStatement(sqlStatement);
    // The fixed placeholders are bound first, in statement order. The selection criteria variables
    // continue from the next index.
    int index = 1;
    stmt.setLong(index++, statusIDInCirc);
    stmt.setLong(index++, custId); 
    stmt.setDate(index++, today); 
    stmt.setInt(index++, interfaceI);
    if (sqlWhere != null)
    {
      doBindVariables(index++, stmt, sc);
    }  
      
    rs = stmt.executeQuery();
    while (rs.next())
    {
      a.add(rs.getString(1));
      a.add(rs.getString(2));
      String secID = rs.getString(3);
      // An item with no secondary ID still adds "", so each row always takes exactly three slots.
      if (rs.wasNull())
        a.add("");
      else
        a.add(secID);
    }
  }
  catch (Exception e)
  {
    ExceptionHandlerServer.handle(e);
  }
  finally
  {
    DbUtils.close(rs, stmt);
  }
  return a;
}

/**
 * Formats as eight digits, year, month and day, each zero-padded. A new SimpleDateFormat is
 * created on each call.
 */
public String getDateFormatted(java.sql.Date date) {
  java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyyMMdd");
  return fmt.format(date);
}

/** Method to get list of items for unimat check-in */
@Override
public List<String> getNonPoolItemsForUnimatCheckIn(SelectionCriteria sc, long custId, int interfaceI) throws ServerArchipelException
{
  Connection con = Transaction.getConnection();
  PreparedStatement stmt = null;
  ResultSet rs = null;
  long statusIDInCirc = getStatusInCirculationID();
  long stayOutscanID = getStayAtCustomerID();
  ArrayList a = new ArrayList();
  
  try
  {
    String sqlStatement = "select distinct u.primaryID, u.lastoutscandate, gd.code, d.secondaryid  from uniqueitem u "+
        " left outer join SECONDARYUNIQUEITEM d on u.uniqueitem_id = d.uniqueitem_id, "+
        " uniqueitemnonpool uinp, weareremployment we, garmentdispenser gd  where u.uniqueitem_id = uinp.uniqueitem_id and "+
        " u.status_id = ? and  uinp.weareremployment_id = we.weareremployment_id  and GD.INTERFACE = ? "+
        " and gd.customer_id = ? and u.stay_id = ?  and we.garmentdispenser_id = gd.garmentdispenser_id ";
        
    String sqlWhere = this.getSQLWhere(sc);
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);                 
      }        
      
    stmt = con.prepareStatement(sqlStatement);
    int index = 1;
    // Bind order follows the placeholders: status, interface, customer, stay.
    stmt.setLong(index++, statusIDInCirc);
    stmt.setInt(index++, interfaceI);
    stmt.setLong(index++, custId); 
    stmt.setLong(index++, stayOutscanID); 
    if (sqlWhere != null)
    {
      doBindVariables(index++, stmt, sc);
    }  
      
    rs = stmt.executeQuery();
    while (rs.next())
    {
      a.add(rs.getString(1));
      a.add(rs.getString(3));
      java.sql.Date outscanDate = rs.getDate(2);
      // A null outscan date becomes "" so each row keeps four slots.
      if (outscanDate != null)
        a.add(getDateFormatted(rs.getDate(2)));
      else
        a.add("");
        
      String sSecID = rs.getString(4);
      if (rs.wasNull())
        a.add("");
      else
        a.add(sSecID);  
    }
  }
  catch (Exception e)
  {
    ExceptionHandlerServer.handle(e);
  }
  finally
  {
    DbUtils.close(rs, stmt);
  }
  return a;
}

/**
 * Moves every item of this customer's garment dispensers from the stay-at-customer stay to the
 * cleaned stay, recording the current system user and time.
 */
@Override
public void updateToCleanInGarmDisp(long customerID) throws ServerArchipelException
{
  Connection con = Transaction.getConnection();
  PreparedStatement stmt = null;
  PreparedStatement stmtUpd = null;
  ResultSet rs = null;
  long stayOutScanID = getStayAtCustomerID();
  long stayCleanID = appServerCache.getStayID(1, 22, this.getSession().getLocale()); // cleaned stay
  try
  {
    // "for update" locks the selected rows until the transaction ends, so they cannot change
    // between this select and the updates below.
    String sqlStatement = " select u.uniqueitem_id from uniqueitem u  , uniqueitemnonpool uinp, "+
      "weareremployment we, garmentdispenser gd where u.uniqueitem_id = uinp.uniqueitem_id and "+
      "uinp.weareremployment_id = we.weareremployment_id and gd.customer_id = ?  and u.stay_id = ? "+
      "and we.garmentdispenser_id = gd.garmentdispenser_id  for update of u.stay_id";
    String sqlStatementUpdate = "UPDATE UNIQUEITEM" +
              " SET STAY_ID = ?," +
              "  SYSTEMUSER_ID = ?," +
              " TIMESTAMP = ? WHERE UNIQUEITEM_ID = ?";
    // One update statement is prepared once and reused for each row. Each row gets its own current
    // timestamp.
    stmtUpd = con.prepareStatement(sqlStatementUpdate);          
    stmt = con.prepareStatement(sqlStatement);
      
    stmt.setLong(1, customerID);
    stmt.setLong(2, stayOutScanID);
    rs = stmt.executeQuery();
    while (rs.next())
    {
      stmtUpd.setLong(1, stayCleanID);
      stmtUpd.setLong(2, this.getSysUserID());
      stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmtUpd.setLong(4, rs.getLong(1));
      stmtUpd.executeUpdate();
    }
        
  }
  catch (Exception e)
  {
    ExceptionHandlerServer.handle(e);
  }
  finally
  {
    // The update statement is closed separately because it is not covered by the close of rs and
    // stmt.
    DbUtils.close(rs, stmt);
    DbUtils.close(stmtUpd);
  }
}
}
