package obvatia.dal.garment;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

	/**
	 * Links every active employment of a customer's wearers that has neither a dispenser nor a
	 * locker to the given dispenser, then creates the dispenser transactions for each one. Errors
	 * go to ExceptionHandlerServer, so a partial run can remain on the shared transaction
	 * connection.
	 */
	@Override
	public void connectNotConnectedWearers(long pCustomerId, long pGarmentDispenserId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		GarmentDispenser gd = new GarmentDispenser(pGarmentDispenserId);
		genericLoadInfo(gd);
		Date currentDate = new Date(System.currentTimeMillis());
		try{
		   String sqlStatement = "select w.wearer_id, "
			                   +"we.weareremployment_id, "
			                   + "w.wearernumber, "
                               + "w.fullname, "
                               +"w.dateactive,"
                               +"w.dateinactive, "
                               +"de.departmentnumber, "
                               +"w.sex, "
                               +"we.wearerfunction_id, "
                               + "w.dummyforpool, "
                               +" we.cardnumber,"
                               +"we.dispensecredit, "
                               + "wf.exportgdcode,"
                               + "wf.code,"
                               + "w.customeremployeenumber,"
                               + " w.mygender"
                               + " from wearer w "
                               +"      ,weareremployment we " 
                               +"              left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id " 
                               +"       , distributionpoint di, department de " 
                               +" where w.customer_id = ? "//pCustomerId
                               +" and w.wearer_id = we.wearer_id " 
                               +" and not( w.dateinactive < ? or w.dateactive > ? ) " 
                               +" and we.distributionpoint_id = di.distributionpoint_id " 
                               +" and di.department_id = de.department_id "
                               +" and nvl(we.garmentdispenser_id, 0) = 0 " 
                               +" and nvl(we.locker_id, 0) = 0 " 
                               +" and not exists (select a.weareremployment_id from weareremployment a "
                               +" where a.wearer_id = w.wearer_id " 
                               +" and a.garmentdispenser_id is not null) "
                               +" order by w.wearer_id";
		 stmt = con.prepareStatement(sqlStatement);
		 stmt.setLong(1, pCustomerId);
		 stmt.setDate(2, currentDate);
		 stmt.setDate(3, currentDate);
		 rs = stmt.executeQuery();
		 long prevID = 0;
		 String sqlWhere = "";
		 ArrayList al = new ArrayList();
		 WearerEmployment we = null;
		 Wearer w = null;
		 long id = 0;
		 long wf_id = 0;
		 while (rs.next()){
			id = rs.getLong(1);
			// The query is ordered by wearer_id, so only the first employment row of each wearer
			// is taken; later rows for the same wearer are skipped and neither updated nor given
			// dispenser transactions.
			if(id != prevID){
			  prevID = id;
			  if(!"".equals(sqlWhere))
			     sqlWhere += ",";
			  sqlWhere += String.valueOf(rs.getLong(2));
			  we = new WearerEmployment(rs.getLong(2));
			  w = new Wearer(id);
			  w.setWearerNumber(rs.getLong(3));
			  w.setFullName(rs.getString(4));
			  w.setDateActive(rs.getDate(5));
			  w.setDateInactive(rs.getDate(6));
			  we.setDistributionPoint(new DistributionPoint());
			  we.getDistributionPoint().setDepartment(new Department());
			  we.getDistributionPoint().getDepartment().setNumber(rs.getInt(7));
			  // This assumes the sex column is non-null and non-empty; a null throws
			  // NullPointerException and an empty string throws StringIndexOutOfBoundsException,
			  // and both reach the handler below.
			  w.setSex(rs.getString(8).charAt(0));
			  wf_id = rs.getLong(9);
			  // wasNull refers to the last column read, so it must follow the getLong(9) directly;
			  // a null function id would otherwise read as 0.
			  if(rs.wasNull()){
			     we.setWearerFunction(null);
			  }
			  else{
				 we.setWearerFunction(new WearerFunction(wf_id));
				 we.getWearerFunction().setExportGDCode(rs.getString(13));
				 we.getWearerFunction().setCode(rs.getString(14));
			  }
			  w.setDummyForPool("Y".equals(rs.getString(10)));
			  we.setCardNumber(rs.getString(11));
			  we.setDispenseCredit (rs.getInt(12));
			  w.setCustomer(new Customer(pCustomerId));
			  w.setCustomerEmployeeNumber(rs.getString(15));
			  w.setMyGender(rs.getString(16));
			  we.setWearer(w);
			  we.setGarmentDispenser(gd);
			  we.setDeliveryPoint(null);
			  al.add(we);
			}
		 }
		 DbUtils.close(rs, stmt);
		 // With no matching employments there is nothing to update; returning here also avoids
		 // building an "in ()" clause, which is not valid SQL.
		 if("".equals(sqlWhere)) return;  //no data to be updated
		 
		 //else update WEAREREMPLOYMENT
		  sqlStatement = "update weareremployment set "
            +"garmentdispenser_id = ?, "
            +"deliverypoint_id = null, "
            +"systemuser_id = ?, "
            +"timestamp = ? "
            +"where weareremployment_id in ";
        // The ids come from getLong values read from the result set, so the list holds only digits
        // and commas. A very large customer could push the IN list past the database's limit on
        // list length.
        sqlStatement += "(" + sqlWhere + ")";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1,pGarmentDispenserId);
	    stmt.setLong(2,getSession().getSysUserProfile().getID());
	    stmt.setTimestamp(3,new java.sql.Timestamp(System.currentTimeMillis()));
	    stmt.executeUpdate();
	 
	    //update GarmentDispenserTransactions
	    WearerEmployment weTemp = null;
	    // Transactions are created only after the update has assigned the dispenser, and each one
	    // uses the in-memory employment that already points at gd, with its delivery point set to
	    // null to match the row just written.
	    Iterator it = al.iterator();
	    while(it.hasNext()){
	       weTemp = (WearerEmployment)it.next();
	       // The current wearer is set before the transaction helpers run, and it is switched for
	       // each employment in turn.
	       setWearer(weTemp.getWearer());
	       createGDTransactionsForInsert(weTemp,false);
	       createGDTransactionsProductWearerInventory(weTemp, false);
	       createGDTransactionsIssueUniqueItems(weTemp);
	    }
		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
	}

	@Override
	public ArrayList getCollectionForWEB(long pWearerId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerEmployment> al = null;
		
		try{
		
		  String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, WE.SEQUENCENUMBER " +
		  		", WE.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION " +
		  		", DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION " +
		  		", WE.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION " +
		  		", WE.GARMENTDISPENSER_ID, L.LOCKER_ID, L.DELIVERYPOINT_ID " +
		  		", DIP.COSTCENTER_ID " +
		  		"from " +
		  		"WEAREREMPLOYMENT WE LEFT OUTER JOIN WEARERFUNCTION WF ON WE.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID " +
		  		"LEFT OUTER JOIN LOCKER L ON WE.LOCKER_ID = L.LOCKER_ID, " +
		  		"DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
		  		"where WE.WEARER_ID = ? " +
		  		"and WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
		  		"and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
		  		"order by WE.SEQUENCENUMBER ";
		  WearerEmployment wemp = null;
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong(1,pWearerId);
		  rs = stmt.executeQuery();
		  // getFetchSize is only a driver hint used here as the initial capacity; it can be 0, and
		  // the list still grows as needed.
		  al = new ArrayList<WearerEmployment>(rs.getFetchSize());
		  while(rs.next()){
			  wemp = new WearerEmployment(rs.getLong(1));
			  wemp.setSequenceNumber(rs.getShort(2));
			  wemp.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
			  wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(4));
			  wemp.getDistributionPoint().setDescription(rs.getString(5));
			  wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(6)));
			  wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(7));
			  wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(8));
			  // A separate Wearer is loaded again for every row, so each employment gets its own
			  // instance and the wearer is read once per employment.
			  Wearer wearer = new Wearer(pWearerId);
			  genericLoadInfo(wearer);
			  wemp.setWearer(wearer);
			  long id = rs.getLong(9);
			  if(!rs.wasNull()){
				 wemp.setWearerFunction(new WearerFunction(id));
				 wemp.getWearerFunction().setCode(rs.getString(10));
				 wemp.getWearerFunction().setDescription(rs.getString(11));
			  }
			  id = rs.getLong(12);
			  if(!rs.wasNull()){
				 wemp.setGarmentDispenser(new GarmentDispenser(id));
				 genericLoadInfo(wemp.getGarmentDispenser());
				 genericLoad(wemp.getGarmentDispenser().getDeliveryPoint());
			  }
			  id = rs.getLong(13);
			  if(!rs.wasNull()){
				 wemp.setLocker(new Locker(id));
				 // The delivery point comes from the locker row and not from the employment.
				 wemp.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(14)));
				 genericLoad(wemp.getLocker().getDeliveryPoint());
			  }
			  // The cost center id is not checked with wasNull, so a null column produces
			  // CostCenter(0), which is then passed to genericLoad.
			  id = rs.getLong(15);
			  wemp.getDistributionPoint().setCostCenter(new CostCenter(id));
			  genericLoad(wemp.getDistributionPoint().getCostCenter());
			  al.add(wemp);
		  }
		 
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	    // This returns null when the failure happens before the list is created, and otherwise
	    // returns whatever rows were loaded before the error.
	    return al;	
	}

	/**
	 * Closes the gap left in the sequence numbers: every employment after pStartSequence, and the
	 * links belonging to those employments, moves down by one. For example, after removing 2 from
	 * 1,2,3,4, the sequence becomes 1,2,3. The link update relies on the employment sequence
	 * numbers that were just shifted.
	 */
	@Override
	public void renumberEmployments(long pWearerId, short pStartSequence)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
            //Wearer employments
            String sqlStatement = 
                   "update weareremployment "
                 + " set sequencenumber = sequencenumber - 1" 
                 + ", SYSTEMUSER_ID = ? "       
                 + ", TIMESTAMP = ? "
                 + "where wearer_id = ? and sequencenumber > ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, pWearerId);
            stmt.setShort(4, pStartSequence);
            stmt.executeUpdate();
            stmt.close();
            //Wearer inventory links
            sqlStatement = 
                   "update weareremployment_link wel "
           		 + " set wel.sequencenumber = wel.sequencenumber - 1" 
                 + ", wel.SYSTEMUSER_ID = ? "       
                 + ", wel.TIMESTAMP = ? "
                 + "where exists "
                 + "   (select 1"
                 + "   from weareremployment we"
                 + "   where wel.weareremployment_id = we.weareremployment_id " 
                 + "    and we.wearer_id = ? " 
                 + "    and we.sequencenumber > ?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, pWearerId);
            stmt.setShort(4, pStartSequence);
            stmt.executeUpdate();
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
			   DbUtils.close(stmt);
			}
			catch(Exception e1) {
				 ExceptionHandlerServer.handle(e1);
			}
		}
		
	}

	@Override
	public void updateInfoForSetLockerToFree(long pLockerId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{    
           String sqlStatement = 
                 "UPDATE WEAREREMPLOYMENT " +
                 "SET LOCKER_ID = NULL, " +
                 "DELIVERYPOINT_ID = (SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID FROM DISTRIBUTIONPOINT " +
                                     "WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
                 "SYSTEMUSER_ID = ? "        +
                 ", TIMESTAMP = ? " +
                 "WHERE LOCKER_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, getSysUserID());
           stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(3, pLockerId);
           stmt.executeUpdate();		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		
	}


	@Override
	public void updateInfoForSetExternalLockerToFree(long pLockerId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{    
           String sqlStatement = 
                 "UPDATE WEAREREMPLOYMENT " +
                 "SET LOCKER_ID = NULL, " +
                 "EXTERNALLOCKER_ID = NULL, " +
                 "DELIVERYPOINT_ID = (SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID FROM DISTRIBUTIONPOINT " +
                                     "WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
                 "SYSTEMUSER_ID = ? "        +
                 ", TIMESTAMP = ? " +
                 "WHERE LOCKER_ID = ? OR EXTERNALLOCKER_ID = ? ";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, getSysUserID());
           stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(3, pLockerId);
           stmt.setLong(4, pLockerId);
           stmt.executeUpdate();		
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		
	}

	/**
	 * Returns true only when the wearer has no inventory lines with personalizedgarment 'N' and at
	 * least one line with 'Y'. Lines with any other value, or a null value, are ignored. Note that
	 * the two queries carry the opposite letters from the names of the variables that hold their
	 * counts.
	 */
	@Override
	public boolean isAllInvetoryLinesWithPersonalizedGarments(
			long pCustomerNr, long pWearerNr) 	throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try	{
		  String sqlStatement = 
            "select count(*) from wearerinventory wi " +
            "where wi.weareremployment_id in " +
                   "(select we.weareremployment_id from weareremployment we, wearer w, customer c " +
                   "where we.wearer_id = w.wearer_id " +
                   "and w.customer_id = c.customer_id " +
                   "and c.customernumber = ? and w.wearernumber = ?) " +
                  "and wi.personalizedgarment = 'Y' ";
             stmt = con.prepareStatement(sqlStatement);
             stmt.setLong(1,pCustomerNr);
             stmt.setLong(2,pWearerNr);
             rs = stmt.executeQuery();
             if(rs.next()) {
            	 int welN = rs.getInt(1);
            	 if(welN > 0)
            		 return false;
             }
             DbUtils.close(rs, stmt);
             sqlStatement = 
            	 "select count(*) from wearerinventory wi " +
            	 "where wi.weareremployment_id in " +
            			"(select we.weareremployment_id from weareremployment we, wearer w, customer c " +
            			"where we.wearer_id = w.wearer_id " +
            			"and w.customer_id = c.customer_id " +
            			"and c.customernumber = ? and w.wearernumber = ?) " +
            	 			"and wi.personalizedgarment = 'N' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,pCustomerNr);
            stmt.setLong(2,pWearerNr);
            rs = stmt.executeQuery();
            int welY = 0;
            if(rs.next()) {
                  welY = rs.getInt(1);
                  if(welY == 0)
                 	 return false;
            }
            // Reached only when the count row is missing or welY is positive; a wearer with no
            // inventory at all gets false.
            if(welY > 0)
                  return true;
           
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	@Override
	public Date getWearerDateInactive(long pWearerEmploymentId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try	{
			String sqlStatement = "select w.dateinactive " +
					               "from weareremployment we, wearer w " +
					               "where we.weareremployment_id = ? " +
					               "and we.wearer_id = w.wearer_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,pWearerEmploymentId);
			rs = stmt.executeQuery();
			// A missing employment gives null. The method also returns null when the wearer has no
			// inactive date, so callers cannot tell these two cases apart.
			if(!rs.next()) {
				return null;
			}
			return rs.getDate(1);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public WearerEmployment getMinOrMaxWearerEmployment(long pCustomerId, boolean pMin)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;
		// The sort direction comes from the boolean alone and never from caller text, so the
		// concatenated ORDER BY has only two possible forms. The first row is the lowest or
		// highest wearer number, and ties are broken by sequence number in the same direction.
		String orderBy = (pMin) ? "asc" : "desc";
		
		try {
          stmt = con.prepareStatement("select we.weareremployment_id, w.wearer_id, we.sequencenumber, " + 
        		                        "w.wearernumber, w.searchname, w.fullname " +  
        		                        "from weareremployment we, wearer w " +  
        		                        "where we.wearer_id = w.wearer_id and w.customer_id = ? " + 
        		                        "order by w.wearernumber " + orderBy + ", we.sequencenumber " + orderBy);
          stmt.setLong(1, pCustomerId);
          rs = stmt.executeQuery();
          if(rs.next()) {
              we = new WearerEmployment(rs.getLong(1));
              we.setWearer(new Wearer(rs.getLong(2)));
              we.setSequenceNumber((short)rs.getInt(3));
              we.getWearer().setWearerNumber(rs.getLong(4));
          	  we.getWearer().setSearchName(rs.getString(5));
          	  we.getWearer().setFullName(rs.getString(6));
          }
		}
        catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
    	}
    	finally {
    		DbUtils.close(rs, stmt);
    	}
        return we;
	}

	/**
	 * Loads the employment and its linked reference objects, then the wearer and customer data,
	 * and flags whether any non-pool unique items or non-unique items are attached. Only
	 * SQLException is handled here, so other exceptions propagate.
	 */
	@Override
	public WearerEmployment getWearerEmploymentForMovingUniqueItems(long pWearerEmploymentId)
			throws ServerArchipelException {
        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = new WearerEmployment(pWearerEmploymentId);
		try {
            loadInfo(we);
            genericLoadInfo(we.getDistributionPoint());
            genericLoadInfo(we.getDistributionPoint().getDepartment());
            if(we.getWearerFunction() != null) {
               genericLoadInfo(we.getWearerFunction());
            }
            if(we.getDeliveryPoint() != null) {
               genericLoadInfo(we.getDeliveryPoint());
            }
            if(we.getLocker() != null) {
               genericLoadInfo(we.getLocker());
            }
            if(we.getGarmentDispenser() != null) {
               genericLoadInfo(we.getGarmentDispenser());
            }            
            String sqlStatement = " select w.wearer_id, w.wearernumber, w.fullname, \n" +
    		"        c.customer_id, c.customerrelated, c.customernumber, c.name, w.dummyforpool, \n" +
    		" \t\t\t w.customeremployeenumber \n" +
    		"      , (SELECT count(1) FROM uniqueitemnonpool uin \n" +
    		"        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n" +
    		"     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n" +
    		"        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n" +
    		"              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n" +
    		" from WEAREREMPLOYMENT WEMP, wearer w, customer c \n" +
    		"  where WEMP.WEAREREMPLOYMENT_ID = ? and WEMP.wearer_id = w.wearer_id and w.customer_id = c.customer_id ";
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           stmt.setLong(idx++, we.getID());
           rs = stmt.executeQuery();
           if(rs.next()) {
        	   idx = 1;
        	   we.setWearer(new Wearer(rs.getLong(idx++)));
        	   we.getWearer().setWearerNumber(rs.getLong(idx++));
        	   we.getWearer().setFullName(rs.getString(idx++));
        	   we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
        	   we.getWearer().getCustomer().setCustomerRelated(rs.getInt(idx++));
        	   we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
        	   we.getWearer().getCustomer().setName(rs.getString(idx++));
        	   we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++)));
        	   we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
        	   long noOfUniqueItems = rs.getLong(idx++);
        	   // count(1) never returns null, so the wasNull checks only act as a guard.
        	   if(rs.wasNull()) noOfUniqueItems = 0;
        	   long noOfNonUniqueItems = rs.getLong(idx++);
        	   if(rs.wasNull()) noOfNonUniqueItems = 0;
        	   we.setExistUniqueItemNonPool((noOfUniqueItems > 0) || (noOfNonUniqueItems > 0));
           }
		}
		catch(SQLException e) {
        	ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return we;
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(
			SelectionCriteria pSearchCriteria) throws ServerArchipelException {
		// The default overload checks the business unit per user group.
		return getAllWearersForExtendedSearch(pSearchCriteria, true);
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(
			SelectionCriteria pSearchCriteria,
			boolean pCheckBusinessUnitPerUserGroup)
			throws ServerArchipelException {
		return getAllWearersForExtendedSearch(pSearchCriteria, pCheckBusinessUnitPerUserGroup, false);
	}

}
