package obvatia.dal.scan;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem>
    implements IPDUniqueItem {
  
  private IPDSizeDefinition pdSizeDefinition;
  
  @Override
  public long getUniqueItemsForExportToIndaut(
      long plantId,
      long specialSizeId,
      OutputStreamWriter osw) throws ServerArchipelException,IOException {

    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    PreparedStatement stmt3 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    ResultSet rs3 = null;

    long count = 0;
    
    // These variables are reused across rows, but new objects are created for every row, so no
    // item shares state with the previous one.
    UniqueItemNonPool ui = null;
    WearerEmployment we = null;
    Wearer w = null;
    UniqueItemFixedInfo uif = null;
    Product pr = null;
    SizeDefinition sz = null;
    QualityGrade qg = null;
    Stay sy = null;
    Status st = null;
    Locker l = null;
    Scan sc=null;
    WashingProcess wp=null;
    int washesThisIssue;
    String washingProcessCode, modificationCode;
    // One date is taken for the whole export, so every row and every flag lookup uses the same day
    // even if the run crosses midnight.
    Date date = new Date(System.currentTimeMillis());

    try {
      Connection con = Transaction.getConnection();
      
      String sqlStatement =
        "select u.uniqueitem_id,u.primaryid ,coalesce(cu.customernumber,cu2.customernumber), w.wearernumber," +
				"\t\t\t\tuif.purchasedate, uif.firstissuedate, uif.lastissuedate, pr.code, sz.code, \n" +
        "        (select m.code\n" +
        "           from uniqueitemmodification um, modification m\n" +
        "           where um.uniqueitem_id=u.uniqueitem_id\n" +
        "                 and um.modification_id=m.modification_id\n" +
        "                 and um.sequencenumber = (select max(uniqueitemmodification.sequencenumber)\n" +
        "                                           from uniqueitemmodification \n" +
        "                                           where uniqueitemmodification.uniqueitem_id=u.uniqueitem_id)),\n" +
        "        u.customerowned, uif.lastonstockdate, un.washesthisissue,\n" +
	      "\t\t\t\t (select wash2.code\n"+
        "         from washingprocess wash2\n"+
        "         where wash2.washingprocess_id =  pr.washingprocess_id),\n"+
        "        coalesce((select wash.code\n" +
        "           from productlistpercustomer plpc,washingprocess wash\n" +
        "           where plpc.washingprocess_id=wash.washingprocess_id \n" +
        "                 and plpc.product_id=u.product_id \n" +
        "                 and plpc.sizedefinition_id=u.sizedefinition_id \n" +
				"\t\t\t\t\t\t\t\t\tand plpc.finishingmethod_id = u.finishingmethod_id \n" +
        "                 and plpc.dateactive <= ? \n" +
        "                 and plpc.dateinactive > ? \n" +
        "                 and (plpc.customer_id=cu.customer_id or plpc.customer_id=cu2.customer_id)), \n" +
        "           (select wash.code\n" +
        "           from productlistpercustomer plpc,washingprocess wash\n" +
        "           where plpc.washingprocess_id=wash.washingprocess_id \n" +
        "                 and plpc.product_id=u.product_id \n" +
        "                 and plpc.sizedefinition_id= ? \n" +
        "                 and plpc.finishingmethod_id = u.finishingmethod_id \n" +
        "                 and plpc.dateactive <= ? \n" +
        "                 and plpc.dateinactive > ? \n" +
        "                 and (plpc.customer_id=cu.customer_id or plpc.customer_id=cu2.customer_id))), \n" +
        "        un.repairsthisissue, u.repairstotal, u.washestotal+un.washesthisissue ,\n" +
        "        u.rewashtotal+un.rewashthisissue, qg.code, sy.staynr, st.code,\n" +
        "        u.lastinscandate,u.lastscandate,\n" +
        "        uif.enddatefullrent, l.bank, l.locker, u.timestamp," +
        				"case  \n" +
				        "                                                             when nvl(u.relatedcustomer_id, 0) = 0 then 'N'\n" +
				        "                                                             else 'Y'\n" +
				        "                                                           end,\n" +
        "        coalesce(dep.departmentnumber,dep2.departmentnumber)" +
        "                                                     \n" +
        "from uniqueitem u left outer join (uniqueitemnonpool un left outer join (weareremployment we \n" +
        "									join wearer w on w.wearer_id=we.wearer_id \n" +
        "                                                                   join  distributionpoint dp on we.distributionpoint_id=dp.distributionpoint_id\n" +
        "                                                                   left outer join locker l on l.locker_id=we.locker_id\n" +
        "                                                                   join  department dep on dp.department_id=dep.department_id\n" +
        "                                                                   join  customer cu on dep.customer_id=cu.customer_id)\n" +
        "                                 on we.weareremployment_id=un.weareremployment_id)\n" +
        "                      on un.uniqueitem_id=u.uniqueitem_id\n" +
        "                   left outer join (distributionpoint dp2 join  department dep2 on dp2.department_id=dep2.department_id\n" +
        "                                                          join  customer cu2 on dep2.customer_id=cu2.customer_id)\n" +
        "                      on u.distributionpoint_id=dp2.distributionpoint_id\n" +
        "                   left outer join uniqueitemfixedinfo uif left outer join qualitygrade qg on uif.qualitygrade_id=qg.qualitygrade_id\n" +
        "                      on uif.uniqueitem_id=u.uniqueitem_id,\n" +
        "      product pr, sizedefinition sz, stay sy, status st, businessunit bu\n" +
        "where u.product_id=pr.product_id\n" +
        "  and u.sizedefinition_id=sz.sizedefinition_id\n" +
        "  and u.stay_id= sy.stay_id\n" +
        "  and u.status_id=st.status_id\n" +
        "  and u.businessunit_id=bu.businessunit_id\n" +
        "  and bu.plant_id = ?";
         
      String sqlScan =
				"select sc.scantimestamp\n"+
				"from scan sc, uniqueitem u\n"+
				"where sc.primaryid =u.primaryid\n"+ 
 				"and sc.transactiontype_id = ? \n"+ //  2 is transactiontype_id for scanned emblem
				"and u.uniqueitem_id = ?\n"+
				"order by sc.scantimestamp desc";
				
      String sqlFlag =
				"select f.code\n"+
        "           from uniqueitemflag uf,flag f\n"+
        "           where uf.uniqueitem_id= ?  \n"+
        "                and f.flag_id=uf.flag_id\n"+
        "                and uf.startdate <= ? \n"+
        "            order by f.priority ,f.code";

      stmt = con.prepareStatement(sqlStatement);
      stmt2 = con.prepareStatement(sqlScan);
      stmt3 = con.prepareStatement(sqlFlag);

      // The binding follows the placeholder order in the query: two dates for the own-size product
      // list lookup, the special size ID, two dates for the special-size lookup, then the plant.
      stmt.setDate(1, date);
      stmt.setDate(2, date);
      stmt.setLong(3, specialSizeId);
      stmt.setDate(4, date);
      stmt.setDate(5, date);
      stmt.setLong(6, plantId);
   
      rs = stmt.executeQuery();
      

      while (rs.next()) {
        // The column reads below must follow the exact order of the select list. Adding or moving
        // a column means shifting every later read.
        int idx = 1;
      
        ui = new UniqueItemNonPool(rs.getLong(idx++));
        ui.setPrimaryID(rs.getString(idx++));
        ui.setResidualValue(rs.getLong(idx++));
        we = new WearerEmployment();
        w = new Wearer();
        w.setWearerNumber(rs.getLong(idx++));
        we.setWearer(w);
        uif = new UniqueItemFixedInfo();
        uif.setPurchaseDate(rs.getDate(idx++)); 
        uif.setFirstIssueDate(rs.getDate(idx++));
        uif.setLastIssueDate(rs.getDate(idx++));
        pr = new Product();
        pr.setCode(rs.getString(idx++));
        sz = new SizeDefinition();
        sz.setCode(rs.getString(idx++));
        modificationCode = rs.getString(idx++);
        ui.setBatchNumber(modificationCode);
        ui.setCustomerOwned("Y".equals(rs.getString(idx++)));
        uif.setLastOnStockDate(rs.getDate(idx++));
        washesThisIssue = rs.getInt(idx++);
        ui.setWashesThisIssue(washesThisIssue);
        wp = new WashingProcess(); //default washingprocess
        washingProcessCode = rs.getString(idx++);
        wp.setCode(washingProcessCode); 
        pr.setWashingProcess(wp);
        ui.setSecondaryID(rs.getString(idx++));
        // The SQL coalesce returns the washing process from the customer's product list. It tries
        // the item's own size first and then the special size. If neither matches, the column is
        // null and the product's default washing process code is used as the secondary ID. wasNull
        // must be called right after this getString, before any other column is read.
        if (rs.wasNull()) {//if secondary ID is null set it to default washing process.
          ui.setSecondaryID(washingProcessCode);
        }  
        ui.setRepairsThisIssue(rs.getInt(idx++));
        ui.setRepairsTotal(rs.getInt(idx++));
        ui.setWashesTotal(rs.getInt(idx++));
        ui.setRewashTotal(rs.getInt(idx++));
        qg = new QualityGrade();
        qg.setCode(rs.getString(idx++));
        uif.setQualityGrade(qg);
        sy = new Stay();
        sy.setStayNr(rs.getInt(idx++));
        ui.setStay(sy);
        st = new Status();
        st.setCode(rs.getString(idx++));
        ui.setStatus(st);
        ui.setLastInScanDate(rs.getTimestamp(idx++));
        ui.setLastScanDate(rs.getTimestamp(idx++));
        uif.setEndDateFullRent(rs.getDate(idx++));
        l = new Locker();
        l.setBank(rs.getString(idx++));
        l.setLocker(rs.getString(idx++));
        we.setLocker(l);
        ui.setTimestamp(rs.getTimestamp(idx++));
        uif.setRemark(rs.getString(idx++));
        uif.setWearerInventoryCreditID(rs.getLong(idx++));

        ui.setWearerEmployment(we);
        ui.setSizeDefinition(sz);
        ui.setProduct(pr);
        ui.setUniqueItemFixedInfo(uif);
        

       //get emblem scans
				stmt2.setLong(1, 2L);
				// Both statements are prepared once and re-bound for every item. Each new
				// executeQuery replaces the previous result set.
				stmt2.setLong(2, ui.getID());
				rs2 = stmt2.executeQuery();
				//max 5 scans
				ArrayList scans =  new ArrayList();
				int i = 0;
				// The rows are ordered newest first, so at most the five most recent emblem scans
				// are kept. The i < 5 check is evaluated after rs2.next(), so one extra row may be
				// fetched and ignored.
				while(rs2.next() && i < 5){
					sc = new Scan();
					sc.setScanTimestamp(rs2.getTimestamp(1));
					i++;
  	  		scans.add(sc);
				}
				ui.setAllEmblems(scans);
				stmt3.setLong(1, ui.getID());
				stmt3.setDate(2, date);
      	rs3 = stmt3.executeQuery();
      	// Only the first flag is used: the lowest priority, with ties broken by code. Only flags
      	// whose start date is on or before the export date count. If no such flag exists, the
      	// deposit stock location stays unset.
      	if(rs3.next()){
      		ui.setDepositStockLocation(rs3.getString(1));
      	}
        // Each item becomes one line ending in CRLF. Flushing after each line means rows written
        // before a failure have already reached the stream.
        osw.write(InterfaceIndaut.getLineFromUniqueItem(ui)+"\r\n");
        osw.flush();
        count++;
      }
    } catch (Exception e) {
      // Exceptions are only logged. The returned count is the number of lines written before the
      // failure, so a partial export still returns a positive number.
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    } finally {
      // All three statement/result pairs are closed, including those never reached in the loop.
      DbUtils.close(rs, stmt);
      DbUtils.close(rs2, stmt2);
      DbUtils.close(rs3, stmt3);
    }
    return count;
  }
  
  @Override
  public String getStatusForUniqueItem(long id) throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      Connection con = Transaction.getConnection();
      
      String sqlStatement =
        " select s.code\n"+
        "from uniqueitem u,status s\n"+        
        "where u.status_id=s.status_id\n"+
        "and u.uniqueitem_id =  ? ";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, id);

      rs = stmt.executeQuery();
      
      if(rs.next())
      {
        return rs.getString(1);
      }
      // An empty string means the item was not found. The same value is returned after a logged
      // exception.
      return "";
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    } finally {
      DbUtils.close(rs, stmt);
    }
    return "";
  }
  
  
  @Override
  public void recalculateEndDateForRent(long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, Date minDate, Date maxDate, long residualvalueschemeID, RecalculateEndDateForRentProcedures recalculateEndDateForRentProcedures) throws ServerArchipelException, IOException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try{
      con = Transaction.getConnection();
      
      String sqlStatement = 
                          "select uifi.uniqueitem_id, " +
                          "       uifi.enddatefullrent, " +
                          "       (coalesce((select plpc.endrentdatemethod\n" +
                          "                   from productlistpercustomer plpc\n" +
                          "                  where customer_id = w.customer_id\n" +
                          "                    and product_id = ui.product_id\n" +
                          "                    and sizedefinition_id = ui.sizedefinition_id\n" +
                          "                    and finishingmethod_id = ui.finishingmethod_id\n" +
                          "                    and plpc.dateactive <= ?\n" +
                          "                    and plpc.dateinactive >= ?),\n" +
                          "                 (select plpc.endrentdatemethod\n" +
                          "                    from productlistpercustomer plpc\n" +
                          "                   where customer_id = w.customer_id\n" +
                          "                     and product_id = ui.product_id\n" +
                          "                     and sizedefinition_id = ? \n" +
                          "                     and finishingmethod_id = ui.finishingmethod_id\n" +
                          "                     and plpc.dateactive <= ?\n" +
                          "                     and plpc.dateinactive >= ?))) as endrentdatemethod, " +
                          "        trunc(uifi.lastissuedate) + rvs.calculationweeks * 7 - uifi.daysincircprevissue, " +
                          "        trunc(uifi.lastissuedate) + rvs.calculationweeks * 7, " +
                          "       c.customernumber, " +
                          "       w.wearernumber, " +
                          "       p.code, " +
                          "       s.code, " +
                          "       fm.code, " +
                          "       ui.primaryid " +
                          "  from uniqueitem          ui, " +
                          "       uniqueitemnonpool   uinp, " +
                          "       uniqueitemfixedinfo uifi, " +
                          "       weareremployment    we, " +
                          "       wearer              w, " +
                          "       customer            c, " +
                          "       product             p, " +
                          "       sizedefinition      s, " +
                          "       finishingmethod     fm, " +
                          "       residualvaluescheme rvs " +
                          " where uinp.uniqueitem_id = ui.uniqueitem_id " +
                          "   and uifi.uniqueitem_id = ui.uniqueitem_id " +
                          "   and uinp.weareremployment_id = we.weareremployment_id " +
                          "   and we.wearer_id = w.wearer_id " +
                          "   and ui.product_id = p.product_id " +
                          "   and ui.sizedefinition_id = s.sizedefinition_id " +
                          "   and ui.finishingmethod_id = fm.finishingmethod_id " +
                          "   and w.customer_id = c.customer_id " +
                          "   and (c.defaultbusinessunit_id = ? " +
                          "       or exists (select ca.customer_id " +
                          "                    from customeractivities ca " +
                          "                   where ca.customer_id = c.customer_id " +
                          "                     and ca.processbusinessunit_id = ?)) " +   
                          "   and rvs.residualvaluescheme_id = " +
                          (residualvalueschemeID > 0 ? "?"  : 
                            "       (coalesce((select plpc.residualvaluescheme_id " +
                            "                    from productlistpercustomer plpc " +
                            "                   where customer_id = w.customer_id " +
                            "                     and product_id = ui.product_id " +
                            "                     and sizedefinition_id = ui.sizedefinition_id " +
                            "                     and finishingmethod_id = ui.finishingmethod_id " +
                            "                     and plpc.dateactive <= ? " +
                            "                     and plpc.dateinactive >= ? " +            
                            "                  ), " +
                            "                  (select plpc.residualvaluescheme_id " +
                            "                     from productlistpercustomer plpc " +
                            "                    where customer_id = w.customer_id " +
                            "                      and product_id = ui.product_id " +
                            "                      and sizedefinition_id = ? " +
                            "                      and finishingmethod_id = ui.finishingmethod_id " +
                            "                      and plpc.dateactive <= ? " +
                            "                      and plpc.dateinactive >= ? " +                    
                            "                    ))) "
                          );

      // Each optional range filter is switched on by its minimum value alone, and the maximum is
      // bound whatever it holds. These appends must stay in the same order as the bind blocks
      // below, or the placeholder indexes shift.
      if (minCustomer != -1) sqlStatement += " and c.customernumber >= ? " +
                                            " and c.customernumber <= ? ";
      if (minProduct != null) sqlStatement += " and p.code >= ? " +
                                              " and p.code <= ? ";
      if (minSize != null) sqlStatement += " and s.code >= ? " +
                                           " and s.code <= ? ";
      if (minDate != null) sqlStatement += " and uifi.lastissuedate >= ? " +
                                           " and uifi.lastissuedate <= ? ";

      long sizeStarID;

      sizeStarID = pdSizeDefinition.getSizeStarID();

      
      stmt = con.prepareStatement(sqlStatement);

      Date today = new Date(System.currentTimeMillis());
      int index = 1;
      // The first five parameters belong to the endrentdatemethod coalesce in the select list:
      // own-size lookup dates, the size star ID, then the star-size lookup dates.
      stmt.setDate(index++, today);
      stmt.setDate(index++, today);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, today);
      stmt.setDate(index++, today);

      // The same current business unit is bound twice. One binding matches the customer's default
      // unit and the other matches any unit listed in customeractivities.
      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

      // This branch must mirror the ternary in the SQL. A positive scheme ID binds one
      // placeholder. Otherwise the five placeholders of the coalesced product-list lookup are
      // bound: dates, size star and dates, in that order.
      if (residualvalueschemeID > 0)
        stmt.setLong(index++, residualvalueschemeID);
      else
      {  
        stmt.setDate(index++, today);
        stmt.setDate(index++, today);
        stmt.setLong(index++, sizeStarID);
        stmt.setDate(index++, today);
        stmt.setDate(index++, today);
      }
      
      // The bind order is customer, product, size, then date, matching the order in which the
      // clauses were appended.
      if (minCustomer != -1)
      {
        stmt.setLong(index++, minCustomer);
        stmt.setLong(index++, maxCustomer);
      }
      if (minProduct != null)
      {
        stmt.setString(index++, minProduct);
        stmt.setString(index++, maxProduct);
      }
      if (minSize != null)
      {
        stmt.setString(index++, minSize);
        stmt.setString(index++, maxSize);
      }
      if (minDate != null)
      {
        stmt.setDate(index++, minDate);
        stmt.setDate(index++, maxDate);
      } 
      
      rs = stmt.executeQuery();

      // The value passed is the ResultSet fetch size, which is taken before any row is read.
      recalculateEndDateForRentProcedures.writeHeaderInformationoLogFile(rs.getFetchSize());       
      while (rs.next())
      {
        index = 1;
        UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(index++));
        // Column 2 is uifi.enddatefullrent, the currently stored end date, and it is kept in the
        // last-issue field. The comparison below checks it against the newly computed end date.
        ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
        ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));
        int endRentDateMethod = rs.getInt(index++);
        // The select list has two candidate end dates: lastissuedate + calculationweeks*7 -
        // daysincircprevissue, then lastissuedate + calculationweeks*7. For example, with 52 weeks
        // and 30 days already in circulation, the dates are issue+334 days and issue+364 days.
        // Method 0 takes the second date and any other method takes the first. A null method reads
        // as 0 through getInt. Exactly one of the two columns is read and the other is skipped, so
        // the index always lands on the customer number afterwards.
        if (endRentDateMethod == 0)
        {  
          index++;
          ui.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(index++));
        }
        else
        {  
          ui.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(index++));
          index++;
        }
        // Only items whose computed end date exists and differs from the stored one are passed on.
        // Unchanged items leave the remaining columns unread.
        if ( ui.getUniqueItemFixedInfo().getEndDateFullRent() != null && ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getLastIssueDate(), ui.getUniqueItemFixedInfo().getEndDateFullRent()) != 0)
        {

          ui.setProduct(new Product());
          ui.setSizeDefinition(new SizeDefinition());
          ui.setFinishingMethod(new FinishingMethod());
          ui.setWearerEmployment(new WearerEmployment());
          ui.getWearerEmployment().setWearer(new Wearer());
          ui.getWearerEmployment().getWearer().setCustomer(new Customer());
          ui.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(index++));
          ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
          ui.getProduct().setCode(rs.getString(index++));
          ui.getSizeDefinition().setCode(rs.getString(index++));
          ui.getFinishingMethod().setCode(rs.getString(index++));
          ui.setPrimaryID(rs.getString(index++));

          recalculateEndDateForRentProcedures.processOneUniqueItem(ui);
        }
      }
      
    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    } // finally
  }
  
  /**
   * Methode to fetch Both SortAddress from UniqueItemNonPool and  UniqueItem
   * 
   */
  @Override
  public String getSortAdressForUniqueItem(long uniqueItemId) throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    String sortAdress = "";
    Date data = new Date(System.currentTimeMillis());
    long sizestar_id=-1;
    try{
      // The size star ID is looked up by the code "*". If the lookup throws, -1 is used and the
      // query still runs.
      sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
    }catch (Exception e){
      sizestar_id=-1;
    }
    long statusInCirc = getStatusInCirculationID();
    long statusAssigned = getStatusAssignedID();
    
    try {
      con = Transaction.getConnection();
      
      // The union covers two paths to a sort address. The first goes through the item's
      // distribution point and accepts only the in-circulation status. The second goes through the
      // wearer employment and accepts in-circulation or assigned. In both, the product list row
      // may match the item's size or the star size and must be active on today's date.
      String sqlStatement = 
        "select sa.sortaddress, ui.primaryid" +
        "\nfrom uniqueitem ui join businessunit bu on bu.businessunit_id=ui.businessunit_id, distributionpoint dp, department dep,  productlistpercustomer plpc,\n" +
        "     sortaddressperprodpercust sa, status s\n"+
        "where ui.distributionpoint_id =dp.distributionpoint_id\n"+
        "      and dp.department_id = dep.department_id\n"+
        "      and dep.customer_id = plpc.customer_id\n"+
        "      and bu.plant_id=sa.plant_id"+
        "      and ui.status_id=s.status_id\n"+
        "      and (plpc.sizedefinition_id = ui.sizedefinition_id or plpc.sizedefinition_id = ?)\n"+
        "      and plpc.finishingmethod_id = ui.finishingmethod_id\n"+
        "      and plpc.product_id = ui.product_id\n"+
        "      and plpc.productlistpercustomer_id =sa.productlistpercustomer_id\n"+
        "      and plpc.dateactive <= ?\n"+
        "      and plpc.dateinactive  >= ?\n"+
        "      and ui.status_id = ?\n"+
        "      and ui.uniqueitem_id = ?\n"+
        "union\n" +
        "select sa.sortaddress, u.primaryid\n" +
        "from uniqueitemnonpool un , weareremployment we, wearer w,  productlistpercustomer plpc,\n" +
        "     sortaddressperprodpercust sa, uniqueitem u join businessunit bu on bu.businessunit_id=u.businessunit_id,status s\n"+
        "where sa.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
        "      and plpc.customer_id = w.customer_id \n" +
        "      and w.wearer_id = we.wearer_id\n" +
        "      and bu.plant_id=sa.plant_id" +
        "      and u.status_id=s.status_id\n"+
        "      and un.weareremployment_id = we.weareremployment_id\n" +
        "      and un.uniqueitem_id =u.uniqueitem_id\n" +
        "      and (plpc.sizedefinition_id = u.sizedefinition_id or plpc.sizedefinition_id = ?)\n" +
        "      and plpc.finishingmethod_id = u.finishingmethod_id\n" +
        "      and plpc.product_id = u.product_id\n" +
        "      and plpc.dateactive <= ?\n" +
        "      and plpc.dateinactive  >= ?\n" +
        "      and (u.status_id = ? or u.status_id = ?)\n" +
        "      and u.uniqueitem_id = ?";

      // Placeholders 1–5 belong to the first union branch and 6–11 to the second. The second
      // branch has one extra status parameter.
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, sizestar_id);
      stmt.setDate(2, data);
      stmt.setDate(3, data);
      stmt.setLong(4, statusInCirc);
      stmt.setLong(5, uniqueItemId);
      
      stmt.setLong(6, sizestar_id);
      stmt.setDate(7, data);
      stmt.setDate(8, data);
      stmt.setLong(9, statusInCirc);
      stmt.setLong(10, statusAssigned);
      stmt.setLong(11, uniqueItemId);

      rs = stmt.executeQuery();
      // Only the first row is used. A union has no guaranteed order, so if both branches yield
      // different addresses, the one returned is not fixed.
      if(rs.next())
      {
        sortAdress = rs.getString(1);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // A failure returns null, whereas "no matching row" returns the empty string. Callers can
      // tell the two cases apart.
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    } // finally
    return sortAdress;
  }  
}
