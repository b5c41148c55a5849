package obvatia.dal.garment;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("serial")
public final class PDWearerInventory extends PDPOChild<WearerInventory>
                              implements IPDWearerInventory {
  private IPDCustomerActivities pdCustomerActivities;
   
  @Override
  public void updateSwingSuitSetCharged(List<WearerInventory> wearerInventories, short fromStatus, short toStatus)throws ServerArchipelException {
    // A null or empty list returns before a connection is taken.
    if (wearerInventories == null || wearerInventories.isEmpty()) 
      return;
    
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update WEARERINVENTORY set SWINGSUITSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      // A single timestamp is shared by every row updated in one call.
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      Iterator it = wearerInventories.iterator();
      while (it.hasNext()) {
        WearerInventory wInv = (WearerInventory) it.next();
        // Only inventories currently in fromStatus are moved, so calling this again with the same
        // statuses does no further updates.
        if (wInv.getSwingSuitStatus() == fromStatus) {
          stmt.clearParameters();
          stmt.setShort(1, toStatus);
          stmt.setLong(2, getSysUserID());
          stmt.setTimestamp(3, timestamp);
          stmt.setLong(4, wInv.getID());
          stmt.executeUpdate();
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }
  
  private WorkOrder getReplacementWorkOrder(long wearerInventoryID) throws ServerArchipelException {
    return getReplacementWorkOrder(wearerInventoryID, false);  
  }
  
  @Override
  public WorkOrder getReplacementWorkOrder(long wearerInventoryID,
                                           boolean filterOnStatus) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrder wo = null;
    try {
      String sqlStatement = null;
      
      // Two UNION ALL branches cover unique and non-unique items that point to a replacement work
      // order line, so a work order found through both kinds of item comes back as two rows.
      sqlStatement =  
          " SELECT B.WORKORDERNUMBER, B.ENTRYDATE\r\n"+
          "  FROM WORKORDER B\r\n"+
          " WHERE EXISTS (SELECT 1\r\n"+
          "          FROM WORKORDERLINE C\r\n"+
          "          JOIN UNIQUEITEMNONPOOL A\r\n"+
          "            ON C.WORKORDERLINE_ID = A.REPLACEMENTWORKORDERLINE_ID\r\n"+
          "         WHERE B.WORKORDER_ID = C.WORKORDER_ID\r\n"+
          "           AND A.WEARERINVENTORY_ID = ? ) \r\n";
      
      //skip cancelled and completed work orders
      if(filterOnStatus)
        sqlStatement +=
          " AND B.STATUS_ID NOT IN ("+getStatusWOCancelled()+","+getStatusWOCompleted()+") ";
                   
      sqlStatement +=            
          " \r\n UNION ALL\r\n"+
          " SELECT B.WORKORDERNUMBER, B.ENTRYDATE\r\n"+
          "  FROM WORKORDER B\r\n"+
          " WHERE EXISTS (SELECT 1\r\n"+ 
          "          FROM WORKORDERLINE C\r\n"+
          "          JOIN NONUNIQUEITEM A\r\n"+
          "            ON A.REPLACEMENTWORKORDERLINE_ID = C.WORKORDERLINE_ID\r\n"+
          "         WHERE B.WORKORDER_ID = C.WORKORDER_ID\r\n"+
          "           AND A.WEARERINVENTORY_ID = ? ) \r\n";
      
      //skip cancelled and completed work orders
      if(filterOnStatus)
        sqlStatement +=
          " AND B.STATUS_ID NOT IN ("+getStatusWOCancelled()+","+getStatusWOCompleted()+") ";
      
      // Both branches take the same wearer inventory id, so parameters 1 and 2 must be bound in
      // that order; the status filter is appended as literals, so it adds no parameters.
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, wearerInventoryID);
      rs = stmt.executeQuery();
      // A single matching row yields that work order; a second row sets the number to -1 to signal
      // more than one match, while the entry date keeps the first row's value. No rows returns
      // null.
      while (rs.next()) {
        if(wo == null) {
          wo = new WorkOrder();
          wo.setWorkOrderNumber(rs.getLong(1));
          wo.setEntryDate(rs.getDate(2));
        }else
          //more than one replacement work order found
          wo.setWorkOrderNumber(-1);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return wo;
  }
  
  @Override
  public void updateWearerInventoryTemporaryRentStop(List<Long> wearerInventories, Date startDate, Date endDate)throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update wearerinventory "+
        "  set temporaryrentstopstartdate = ? , temporaryrentstopenddate = ?, systemuser_id = ?, timestamp = ?, rentstopdeactivatedbyitem_id = ? "+
        "where wearerinventory_id in (";
      // The ids are joined straight into the IN list. An empty list produces "in ()", which the
      // database rejects, and the error goes to the exception handler.
      String sqlWhere = wearerInventories.stream()
          .map(n -> n.toString())
          .collect(Collectors.joining(","));
      sqlStatement += sqlWhere + ")";
      stmt = con.prepareStatement(sqlStatement);
      // A null start date clears both dates regardless of the end date. A start date without an
      // end date uses the maximum date, so the rent stop stays open-ended.
      if (startDate == null){
        stmt.setNull(1, Types.DATE);
        stmt.setNull(2, Types.DATE);
      }else {
        stmt.setDate(1, startDate);
        if (endDate == null) 
          endDate = ABSDateUtils.getABSMaxDate();
        stmt.setDate(2, endDate);
      }
      stmt.setLong(3, getSysUserID());
      stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
      // Any recorded item that deactivated the rent stop is cleared, because this update sets the
      // rent stop directly.
      stmt.setNull(5, Types.NUMERIC);
      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }
  
  @Override
  public WearerInventory loadInfoOutscanWearerInventory(long wearerEmployment_id, long product_id, long size_id,
                                                        long finishingMethod_id)throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = null;
      // The row is locked for update with a 6 second wait, so a concurrent outscan of the same
      // inventory waits instead of reading counters that are about to change. The finishing method
      // filter and its fourth parameter are added only when the id is positive.
      sqlStatement = "select a.wearerinventory_id,a.qtytobereturnedreplacement,a.qtytobereturneddecreasemax,a.losschargedate, a.qtytobereturneddecreasefree from wearerinventory a where a.weareremployment_id = ? "+
        "and a.product_id = ? and a.sizedefinition_id = ? "+ (finishingMethod_id > 0 ? " and a.finishingmethod_id = ? " : "")+
        " for update of a.wearerinventory_id wait 6";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerEmployment_id);
      stmt.setLong(2, product_id);
      stmt.setLong(3, size_id);
      if (finishingMethod_id > 0)
        stmt.setLong(4, finishingMethod_id);
      rs = stmt.executeQuery();
      // No matching inventory returns null. When several rows match, only the first is used.
      if (!rs.next())
        return null;
      WearerInventory wi = new WearerInventory(rs.getLong(1));
      wi.setQtyToBeReturnedReplacement(rs.getInt(2));
      wi.setQtyToBeReturnedDecreaseMax(rs.getInt(3));
      wi.setLossChargeDate(rs.getDate(4));
      wi.setQtyToBeReturnedDecreaseFree(rs.getInt(5));
      return wi;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }
  
  @Override
  public void updateWearerInventoryForOutscan(long wearerInventoryID, boolean replacement, Boolean forFree)throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update wearerinventory  ";
      // Exactly one counter drops by one. Replacement takes precedence, and forFree is read only
      // when replacement is false; a null forFree counts as not free and decrements the
      // decrease-max counter.
      if (replacement) 
        sqlStatement += "set qtytobereturnedreplacement = qtytobereturnedreplacement -1, ";
      else 
        sqlStatement += (forFree != null && forFree.booleanValue() ? "set qtytobereturneddecreasefree = qtytobereturneddecreasefree - 1," :"set qtytobereturneddecreasemax = qtytobereturneddecreasemax - 1,");
      sqlStatement += "systemuser_id = ?, timestamp = ? where wearerinventory_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSysUserID());
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(3, wearerInventoryID);
      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Fills the wearer, customer and the customer's quality grades on the given inventory, then
   * reports whether the customer's garment rent specification equals 6. A missing row or a failure
   * returns false and leaves the inventory unchanged.
   */
  public boolean takePriceFromWearerFunction(WearerInventory wearerInventory) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long qualityGradeID;
    long firstIssueGradeID;
    try {
      String sqlStatement = null;
      sqlStatement = "select w.wearer_id,c.customer_id,c.garmentrentspecification,  c.qualitygrade_id, q.priority,  c.firstissuegrade_id, QFIRST.priority from wearerinventory wi,weareremployment we, wearer w, customer c "+
        " LEFT OUTER JOIN  QUALITYGRADE Q ON C.QUALITYGRADE_ID = Q.QUALITYGRADE_ID "+
              " LEFT OUTER JOIN  QUALITYGRADE QFIRST ON C.firstissuegrade_id = QFIRST.QUALITYGRADE_ID"+
        " where wi.wearerinventory_id = ? and wi.weareremployment_id = we.weareremployment_id and we.wearer_id = w.wearer_id and w.customer_id = c.customer_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventory.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        // The inventory must already hold a wearer employment, otherwise this line throws. The
        // wearer and customer objects are replaced by new ones that carry only ids.
        wearerInventory.getWearerEmployment().setWearer(new Wearer(rs.getLong(1)));
        wearerInventory.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(2)));
        int rentSpecif = rs.getInt(3);
        // wasNull is checked right after each id column, because getLong returns 0 for SQL NULL. A
        // grade whose id column is NULL is cleared rather than created with id 0.
        qualityGradeID = rs.getLong(4);
        if (rs.wasNull())
          wearerInventory.getWearerEmployment().getWearer().getCustomer().setQualityGrade(null);
        else
          wearerInventory.getWearerEmployment().getWearer().getCustomer().setQualityGrade(new QualityGrade(qualityGradeID));
        if (wearerInventory.getWearerEmployment().getWearer().getCustomer().getQualityGrade() != null)
          wearerInventory.getWearerEmployment().getWearer().getCustomer().getQualityGrade().setPriority(rs.getInt(5));
        firstIssueGradeID = rs.getLong(6);
        if (rs.wasNull())
          wearerInventory.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(null);
        else
          wearerInventory.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(new QualityGrade(firstIssueGradeID));
        if (wearerInventory.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade() != null)
          wearerInventory.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade().setPriority(rs.getInt(7));
        return (rentSpecif == 6);
      }
      //not found
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Builds an unsaved price from the customer price list when the chain from inventory to customer
   * and the product are present; otherwise returns null.
   */
  public WearerInvPrice getPriceFromPLPC(WearerInventory wearerInventory) throws ServerArchipelException {
    try {
      PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
      if (wearerInventory.getWearerEmployment() == null ||
          wearerInventory.getWearerEmployment().getWearer() == null ||
          wearerInventory.getWearerEmployment().getWearer().getCustomer() == null ||
          wearerInventory.getProduct() == null)
        return null;
      double price = pdPrices.findCustomerProductPrice(wearerInventory.getWearerEmployment().getWearer().getCustomer().getID(), 
                                                       wearerInventory.getProduct().getID(),
                                                       new Date(System.currentTimeMillis()));
      // -999 is the value returned when no price is found, and it is mapped to null.
      if (price == -999)
        return null;
      WearerInvPrice defPrice = new WearerInvPrice();
      // The 'X' flag marks this price as derived rather than read from a stored inventory price
      // row.
      defPrice.setDbFlag('X');
      defPrice.setPrice(price);
      defPrice.setStartDate(new Date(System.currentTimeMillis()));
      return defPrice;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    return null;
  }
  
  @Override
  public List<WearerInventory> getWInvForInitialUpload(long wearerEmploymentID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<WearerInventory> winv = new ArrayList<WearerInventory>();
    try {
      String sqlStatement = null;
      // Only inventory active today, with both bounds inclusive, is returned. The product and size
      // columns are read by position, so the legacy codes come from columns 9 and 10.
      sqlStatement = "select winv.wearerinventory_id, winv.dispensecredit, winv.changesperweek, "+ 
        " winv.personalizedgarment, winv.product_id, p.code p_code, winv.sizedefinition_id, "+
        " s.code s_code, p.LEGACYPRODUCTCODE, S.LEGACYSIZECODE "+ 
        " from wearerinventory winv, product p, sizedefinition s "+ 
        " where winv.weareremployment_id = ? "+
        "      and winv.product_id = p.product_id "+
        "      and s.sizedefinition_id = winv.sizedefinition_id "+
        "      and winv.dateactive <= ? and winv.dateinactive >= ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerEmploymentID);
      stmt.setDate(2, new Date(System.currentTimeMillis()));
      stmt.setDate(3, new Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      while (rs.next()) {
        WearerInventory wi = new WearerInventory(rs.getLong(1));
        wi.setDispenseCredit(rs.getInt(2));
        wi.setChangesPerWeek(rs.getInt(3));
        wi.setPersonalizedGarment("Y".equals(rs.getString(4)));
        Product p = new Product(rs.getLong(5));
        p.setCode(rs.getString(6));
        p.setLegacyProductCode(rs.getString(9));
        wi.setProduct(p);
        SizeDefinition s = new SizeDefinition(rs.getLong(7));
        s.setCode(rs.getString(8));
        s.setLegacySizeCode(rs.getString(10));
        wi.setSizeDefinition(s);
        winv.add(wi);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On failure this returns null instead of an empty list, so callers must tell the two apart.
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return winv;
  }
  
  public void createGDTransactionAddDeleteProduct(long wearerInventoryID, boolean add) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Inner joins on dispenser, distribution point and cost center mean that an inventory
      // missing any of them creates no transaction and raises no error.
      String sqlStatement = "select b.customer_id,b.wearernumber,b.searchname,b.dummyforpool,a.dispensecredit,"+
        "a.changesperweek,a.personalizedgarment, p.code, nvl(s.legacysizecode, s.code),d.code, b.customeremployeenumber, cc.code, a.product_id from wearerinventory a,wearer b,weareremployment c, "+
        "product p,sizedefinition s, garmentdispenser d, costcenter cc, distributionpoint dp "+
        " where a.wearerinventory_id = ? and a.weareremployment_id = c.weareremployment_id and c.wearer_id = b.wearer_id and a.product_id = p.product_id "+
        "and a.sizedefinition_id = s.sizedefinition_id and c.garmentdispenser_id = d.garmentdispenser_id "+
        "and cc.costcenter_id = dp.costcenter_id and c.distributionpoint_id = dp.distributionpoint_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        GDTransaction gdt = new GDTransaction();
        
        // The business unit is resolved from the customer and the product (column 13), so it can
        // differ per product.
        long buID = pdCustomerActivities.getProcessBUForProduct(rs.getLong(1), rs.getLong(13));
        gdt.setBusinessUnit(new BusinessUnit(buID));
        gdt.setCustomer(new Customer(rs.getLong(1)));
        // Type 50 means add and 52 means delete, matching the pair written by
        // createGDTransactionChangeProductSize.
        gdt.setGdTransactionType((add ? 50 : 52));
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(rs.getString(10));
        gdt.setWearerNumber(rs.getLong(2));
        gdt.setWearerName(rs.getString(3));
        gdt.setProductCode(rs.getString(8));
        gdt.setSizeCode(rs.getString(9));
        gdt.setCredit(rs.getInt(5));
        gdt.setChangesPerWeek(rs.getInt(6));
        gdt.setPersonalizedItem("Y".equals(rs.getString(7)));
        gdt.setDummyForPool("Y".equals(rs.getString(4)));
        gdt.setAdminNr(rs.getString(11));
        gdt.setCostCenterCode(rs.getString(12));
        genericCreate(gdt);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Writes a delete transaction (52) for the previous product and size, followed by an add
   * transaction (50) for the new one. The wearer data is read through the new inventory's id, and
   * both transactions reuse it.
   */
  public void createGDTransactionChangeProductSize(WearerInventory prevWi, WearerInventory wi) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select b.customer_id, b.wearernumber, b.searchname, b.dummyforpool, d.code, cc.code, b.customeremployeenumber from wearerinventory a, wearer b, weareremployment c, "+
        "garmentdispenser d, costcenter cc, distributionpoint dp "+
        " where a.wearerinventory_id = ? and a.weareremployment_id = c.weareremployment_id and c.wearer_id = b.wearer_id "+
        "and c.garmentdispenser_id = d.garmentdispenser_id "+
        "and cc.costcenter_id = dp.costcenter_id and c.distributionpoint_id = dp.distributionpoint_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wi.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        long customer_id = rs.getLong(1);
        long wearernr = rs.getLong(2);
        String wearername = rs.getString(3);
        boolean dummyforpool = "Y".equals(rs.getString(4));
        String dispenserCode = rs.getString(5);
        String costCenterCode = rs.getString(6);
        String customerEmployeeNumber = rs.getString(7);
        
        GDTransaction gdt = new GDTransaction();
        // delete of the previous product
        long buID = pdCustomerActivities.getProcessBUForProduct(customer_id, prevWi.getProduct().getID());
        gdt.setBusinessUnit(new BusinessUnit(buID));
        gdt.setCustomer(new Customer(customer_id));
        gdt.setGdTransactionType(52);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(dispenserCode);
        gdt.setWearerNumber(wearernr);
        gdt.setWearerName(wearername);
        // The codes come from prevWi itself, not the database, so its product and size definition
        // must be loaded. Unlike createGDTransactionAddDeleteProduct, the size code here never
        // falls back to the legacy size code.
        gdt.setProductCode(prevWi.getProduct().getCode());
        gdt.setSizeCode(prevWi.getSizeDefinition().getCode());
        gdt.setCredit(prevWi.getDispenseCredit());
        gdt.setChangesPerWeek(prevWi.getChangesPerWeek());
        gdt.setPersonalizedItem(prevWi.isPersonalizedGarment());
        gdt.setDummyForPool(dummyforpool);
        gdt.setCostCenterCode(costCenterCode);
        gdt.setAdminNr(customerEmployeeNumber);
        genericCreate(gdt);
        // add of the new product
        gdt = new GDTransaction();
        // The add transaction takes the session's current business unit, whereas the delete
        // transaction resolved one per product.
        gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
        gdt.setCustomer(new Customer(customer_id));
        gdt.setGdTransactionType(50);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(dispenserCode);
        gdt.setWearerNumber(wearernr);
        gdt.setWearerName(wearername);
        gdt.setProductCode(wi.getProduct().getCode());
        gdt.setSizeCode(wi.getSizeDefinition().getCode());
        gdt.setCredit(wi.getDispenseCredit());
        gdt.setChangesPerWeek(wi.getChangesPerWeek());
        gdt.setPersonalizedItem(wi.isPersonalizedGarment());
        gdt.setDummyForPool(dummyforpool);
        gdt.setCostCenterCode(costCenterCode);
        gdt.setAdminNr(customerEmployeeNumber);
        genericCreate(gdt);
        
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }
}
