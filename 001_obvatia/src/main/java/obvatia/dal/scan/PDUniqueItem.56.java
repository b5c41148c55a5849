package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.scan.DTOUniqueItemScanForWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem{

	@Override
	public ArrayList getAllUniqueItemsForReceiveInStock(String IDCode) throws ServerArchipelException {

		ArrayList<UniqueItem> itemList = new ArrayList<UniqueItem>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "select ui.uniqueitem_id, ui.businessunit_id\n"
								+ "  from uniqueitem ui\n"
								+ " where ui.primaryID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCode);

			rs = stmt.executeQuery();

			while (rs.next()) {

				UniqueItem ui = null;

				long uiId = rs.getLong(1);
				// Each row costs a further lookup to decide between the non-pool and pool subtype.
				if(uniqueItemNonPoolExists(uiId)) {
					ui = new UniqueItemNonPool(uiId);
				} else {
					ui = new UniqueItemPool(uiId);
				}

				long buId = rs.getLong(2);
				BusinessUnit bu = new BusinessUnit(buId);
				// The business unit is loaded in full for each row, so a code that matches many
				// rows costs one load per row.
				genericLoadInfo(bu);

				ui.setBusinessUnit(bu);

				itemList.add(ui);
			}
		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}
		return itemList;
	}

	@Override
	public boolean existsOverallPrimaryOrSecondary(String IDCode) throws ServerArchipelException {

    	Connection con = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;

    	try{
	    	con = (Connection) Transaction.getConnection();
	    	String sqlStatement = "select ui.uniqueitem_id from uniqueitem ui where ui.primaryID = ?";
	    	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setString(1, IDCode);
	    	rs = stmt.executeQuery();

	    	// The primary table is checked first; the secondary table is only queried when no
	    	// primary row matches.
	    	if(rs.next()){
	    		return true;
	    	}
	    	// The first statement is closed here because the variables are reused; the finally
	    	// block only closes the second pair.
	    	DbUtils.close(rs,stmt);

	    	sqlStatement = "select s.uniqueitem_id from secondaryuniqueitem s where s.secondaryid = ?";
	    	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setString(1, IDCode);
	    	rs = stmt.executeQuery();

	    	if(rs.next()){
	    		return true;
	    	}
	    	return false;
    	}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}finally {
			DbUtils.close(rs,stmt);
		}
	}




    @Override
    public void updateUniqueItemsForCleanroomBatch(long cleanroomBatchID, boolean decreaseUniqueItemWashes) throws ServerArchipelException{
    	    	
    	Connection con = null;
    	PreparedStatement stmt = null;
    	
    	try{
    		con = (Connection) Transaction.getConnection();
    		// The decrement clause is spliced into the SQL text, so the three placeholders stay in
    		// the same order whether or not washes are decreased.
    		String sqlStatement = "update UNIQUEITEM UI set UI.STAY_ID = UI.PREVSTAY_ID"
					+ (decreaseUniqueItemWashes ? " , UI.WASHESTOTAL = UI.WASHESTOTAL - 1  " : "")
					+ " , UI.TIMESTAMP = ?, UI.SYSTEMUSER_ID = ? where UI.UNIQUEITEM_ID in"
				+	"\t (select U.UNIQUEITEM_ID"
				+ 	"    from UNIQUEITEM U, CLEANROOMBATCHCONTENT CBCONT"
				+	"  where CBCONT.CLEANROOMBATCH_ID = ?"
				+ 	"   and CBCONT.UNIQUEITEM_ID = U.UNIQUEITEM_ID)";    		    		
    		
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
    		stmt.setLong(2, getSession().getSysUserProfile().getID());
    		stmt.setLong(3, cleanroomBatchID);    		
    		stmt.executeUpdate();
    		
    		 		
    	}catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		}finally {
			DbUtils.close(stmt);
		}
    }
    
    
    
    @Override
    public void updateUniqueItemNonPoolForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException{
    	
    	
    	Connection con = null;
    	PreparedStatement stmt = null;
    	
    	try{
    		con = (Connection) Transaction.getConnection();
    		String sqlStatement = "update UNIQUEITEMNONPOOL UINP  set UINP.WASHESTHISISSUE = UINP.WASHESTHISISSUE - 1, " +
				" UINP.TIMESTAMP = ?, UINP.SYSTEMUSER_ID = ? "+
				" where UINP.UNIQUEITEM_ID in " +
				" (select UINP.UNIQUEITEM_ID   from UNIQUEITEM            U,     " +
				" CLEANROOMBATCHCONTENT CBCONT,    "+
				" UNIQUEITEMNONPOOL     UINP "+
				" where CBCONT.CLEANROOMBATCH_ID = ? "+
				" and CBCONT.UNIQUEITEM_ID = U.UNIQUEITEM_ID "+
				" and UINP.UNIQUEITEM_ID = U.UNIQUEITEM_ID) ";
    		
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
    		stmt.setLong(2, getSession().getSysUserProfile().getID());
    		stmt.setLong(3, cleanroomBatchID);    		
    		stmt.execute();
    		
    		 		
    	}catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		}finally {
			DbUtils.close(stmt);
		}
    }
    
  
    @Override
    public java.util.List<DTOUniqueItemScanForWeb> getScanHistoryForWeb(long uniqueitemId, WebLanguagesDTO languages, Date minDate, Date maxDate) throws ServerArchipelException{
    	        
    	Connection con = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	java.util.List<DTOUniqueItemScanForWeb> scans = new ArrayList<DTOUniqueItemScanForWeb>();

    	try{
    		
    		// The same id is bound twice below, once for each CASE that picks the packing note
    		// number and delivery date of an outscan.
    		long outscanTransactionTypeId = 2L;
    		
	    	con = (Connection) Transaction.getConnection();
	    	// For an outscan, a delivery scan with the exact same timestamp wins; otherwise the
	    	// highest note number or date from the same day is used. Other transaction types give
	    	// 0 and null.
	    	String sqlStatement =   "SELECT s.scan_id, s.scantimestamp, t.transactiontype_id, " +
	    		    "        COALESCE(" +
	    		    "            (select ttd.description from transactiontype_desc ttd" +
	    		    "             where ttd.transactiontype_id = s.transactiontype_id and ttd.language_id = ?)," +  // web user language
	    		    "            (select ttd.description from transactiontype_desc ttd" +
	    		    "             where ttd.transactiontype_id = s.transactiontype_id and ttd.language_id = ?)," + // web user plant language
	    		    "             t.factorydescription)," +
	    		    "         (CASE WHEN s.transactiontype_id = ? THEN" + // outscan transaction type
	    		    "               COALESCE(" +
	    		    "               (SELECT n.notenumber FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id" +
	    		    "                WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND a.scantimestamp = s.scantimestamp)," +
	    		    "               (SELECT MAX(n.notenumber) FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id" +
	    		    "                WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND TRUNC(a.scantimestamp) = TRUNC(s.scantimestamp)))" +
	    		    "           ELSE 0 END) deliverynotenumber," +
	    		    "         (CASE WHEN s.transactiontype_id = ? THEN" + // outscan transaction type
	    		    "               COALESCE(" +
	    		    "               (SELECT n.deliverydate FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id" +
	    		    "                WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND a.scantimestamp = s.scantimestamp)," +
	    		    "               (SELECT MAX(n.deliverydate) FROM deliveryscan a JOIN packingnote n ON a.packingnote_id = n.packingnote_id" +
	    		    "                WHERE a.businessunit_id = s.businessunit_id AND a.uniqueitem_link_id = s.uniqueitem_link_id AND TRUNC(a.scantimestamp) = TRUNC(s.scantimestamp)))" +
	    		    "           ELSE NULL END) deliveryDate" +
	    		    "  FROM scan s JOIN Transactiontype t ON s.transactiontype_id = t.transactiontype_id" +
	    		    "  WHERE s.uniqueitem_link_id = ?" +
	    		    "        and s.scantimestamp >= TRUNC(?)" +
	    		    "        and s.scantimestamp < TRUNC(?)  ";
	    	
	    	stmt = con.prepareStatement(sqlStatement);
	    	int idx = 1;
	    	// Binding order follows the placeholders: two language ids for the description
	    	// fallback, then the outscan type twice, the item id and the two dates.
	    	stmt.setLong(idx++, languages.getWebUserLanguageID());
	    	stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
	    	stmt.setLong(idx++, outscanTransactionTypeId);
	    	stmt.setLong(idx++, outscanTransactionTypeId);
	    	stmt.setLong(idx++, uniqueitemId);	    	
	    	stmt.setDate(idx++, minDate);
    		stmt.setDate(idx++, maxDate);
    		
	    	rs = stmt.executeQuery();
	    	
	    	while (rs.next()){    	
	    		idx = 1;
	    		DTOUniqueItemScanForWeb dto = new DTOUniqueItemScanForWeb(rs.getLong(idx++));
		    	dto.setScanTimestamp(rs.getTimestamp(idx++));
		    	dto.setTransactionTypeId(rs.getLong(idx++));
		    	dto.setTransactionTypeDescription(rs.getString(idx++));
		    	// A null note number reads back as 0 through getLong.
		    	dto.setDeliveryNoteNumber(rs.getLong(idx++));
		    	dto.setDeliveryDate(rs.getDate(idx++));
		    	scans.add(dto);
	    	}	    		    		    	
    	}catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		}finally {
			DbUtils.close(rs, stmt);
		}    	
    	
    	return scans;    	
    }
    
    
    @Override
    public Map<Long,UniqueItem> getUniqueItemsForProcessingCleanAndSoilAssignments(List<Long> uniqueItemIds) throws ServerArchipelException {
    	
    	Connection con = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	Map<Long,UniqueItem> uniqueItemMap = new HashMap<Long,UniqueItem>();

    	try{
	    	con = (Connection) Transaction.getConnection();
	    	// The left join to SECONDARYUNIQUEITEM gives one row per secondary id, and the map
	    	// keeps only the last row per UNIQUEITEM_ID, so with several secondary ids only one
	    	// survives.
	    	String sqlStatement =   "select distinct UI.UNIQUEITEM_ID, " + 
		    		        "       UI.PRIMARYID, " + 
		    		        "       SUI.SECONDARYID, " + 
		    		        "       UI.BUSINESSUNIT_ID, " + 
		    		        "       UI.PRODUCT_ID, " + 
		    		        "       UI.SIZEDEFINITION_ID, " + 
		    		        "       UI.STAY_ID, " + 
		    		        "       UI.STATUS_ID, " + 
		    		        "       UI.PREVSTAY_ID, " + 
		    		        "       UI.PREVSTATUS_ID, " + 
		    		        "       UI.STAYCHANGEDATE, " + 
		    		        "       UI.LASTSCANDATE, " + 
		    		        "       UI.CUSTOMEROWNED, " +
							"\t\t\t\tUI.RELATEDCUSTOMER_ID,  " +
							"\t\t\tUI.WASHESTOTAL, " +
		    		        "       (select UIF.QUALITYGRADE_ID " + 
		    		        "          from UNIQUEITEMFIXEDINFO UIF " + 
		    		        "         where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID), " + 
		    		        "       UI.DISTRIBUTIONPOINT_ID" +
		    		        "   from UNIQUEITEM UI" + 
		    		        "   left outer join SECONDARYUNIQUEITEM SUI" + 
		    		        "     on UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID " +
		    		        " where " + this.prepareConditionsForSqlInSplitted("UI.UNIQUEITEM_ID", uniqueItemIds, uniqueItemIds.size()) +
		    		        " order by UI.UNIQUEITEM_ID";
		    	    	
	    	stmt = con.prepareStatement(sqlStatement);	    			    			    
	    			    		
	    	rs = stmt.executeQuery();
	    	
	    	while (rs.next()){
				int idx = 1;
				// this is used for processing only!!!
				UniqueItem ui = new UniqueItemPool(rs.getLong(idx++));
				ui.setPrimaryID(rs.getString(idx++));
				ui.setSecondaryID(rs.getString(idx++));
				ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				ui.setProduct(new Product(rs.getLong(idx++)));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				ui.setStay(new Stay(rs.getLong(idx++)));
				ui.setStatus(new Status(rs.getLong(idx++)));
				ui.setPrevStay(new Stay(rs.getLong(idx++)));
				ui.setPrevStatus(new Status(rs.getLong(idx++)));
				ui.setStayChangeDate(rs.getTimestamp(idx++));
				ui.setLastScanDate(rs.getTimestamp(idx++));
				ui.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(idx++)));
				// A null RELATEDCUSTOMER_ID reads as 0 through getLong, so every row gets a
				// Customer object, never null; the same holds for the other id columns here.
				ui.setRelatedCustomer(new Customer(rs.getLong(idx++)));
				ui.setWashesTotal(rs.getInt(idx++));
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
				ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
				((UniqueItemPool)ui).setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));

				uniqueItemMap.put(ui.getID(), ui);
	    	}		
    	}catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		}finally {
			DbUtils.close(rs, stmt);
		}
    	
    	return uniqueItemMap;
    }
    
    
    
    
    
    
@Override
public void updateUniqueItemForProcessingCleanAndSoilAssignments(UniqueItem uniqueItem, boolean isInScan) throws ServerArchipelException {
    	
    	Connection con = null;
    	PreparedStatement stmt = null;
    	long currentTime = System.currentTimeMillis();

    	try{
    		con = (Connection) Transaction.getConnection();
    		// Placeholder order must match the binding below: the three stay fields only when
    		// isInScan, the distribution point only for UniqueItemPool, and the item id always
    		// last.
    		String sqlStatement =  "update UNIQUEITEM UI" + 
    								"    set   " + 
    								(isInScan ? 
    							"\t\t\t\tUI.PREVSTAY_ID    = ?," + 
        								"        UI.STAY_ID        = ?," +  
        								"        UI.STAYCHANGEDATE = ?, " : "") +
        	   					"\t\t\t\tUI.WASHESTOTAL\t\t\t\t\t= ?," +
	    								"        UI.LASTSCANDATE   \t\t\t= ?," +		    		     		   
	    								"        UI.SYSTEMUSER_ID  \t\t\t= ?," + 
	    								"        UI.TIMESTAMP      \t\t\t= ? " + 
	    								(uniqueItem instanceof UniqueItemPool ? 
	    		    ",       UI.DISTRIBUTIONPOINT_ID\t= ? " : "")+
	    								" where UI.UNIQUEITEM_ID = ?";
    		    		    		
    		    		
    		stmt = con.prepareStatement(sqlStatement);
    		int idx = 1;
    		
    		// A UniqueItemNonPool passed with isInScan true binds 3 + 4 + 1 = 8 parameters; a
    		// UniqueItemPool binds 9.
    		if(isInScan){
    			stmt.setLong(idx++, uniqueItem.getPrevStay().getID());
        		stmt.setLong(idx++, uniqueItem.getStay().getID());        		
        		stmt.setTimestamp(idx++, uniqueItem.getStayChangeDate());
    		}
    		    		
    		stmt.setInt(idx++, uniqueItem.getWashesTotal());
    		stmt.setTimestamp(idx++, uniqueItem.getLastScanDate());
    		stmt.setLong(idx++, getSession().getSysUserProfile().getID());
    		stmt.setTimestamp(idx++, new Timestamp(currentTime));
    		
    		// This instanceof check must agree with the one that built the SQL, or the parameter
    		// count and the statement differ.
    		if(uniqueItem instanceof UniqueItemPool){
    			 stmt.setLong(idx++, ((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
    		}
    			
    		stmt.setLong(idx++, uniqueItem.getID());
    		
    		stmt.executeUpdate();  
    		    		
    	}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(stmt);
		}
    }


	private boolean isRaggedItemFromInternalProcessingBU(String idCode) throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = (Connection) Transaction.getConnection();
			String sqlStatement = "select ri.raggeditem_id, "
								+ "       (select min(ca.internalprocessingbu_id) "
								+ "          from customeractivities ca, "
								+ "               activity           a, "
								+ "               distributionpoint  dp, "
								+ "               department         d, "
								+ "               product            p, "
								+ "               productgroup       pg "
								+ "         where ca.customer_id = d.customer_id "
								+ "           and dp.distributionpoint_id = ri.distributionpoint_link_id "
								+ "           and d.department_id = dp.department_id "
								+ "           and ca.activity_id = a.activity_id "
								+ "           and ca.processbusinessunit_id = ri.businessunit_id "
								+ "           and ri.product_link_id = p.product_id "
								+ "           and p.productgroup_id = pg.productgroup_id "
								+ "           and pg.activity_id = a.activity_id) buId "
								+ "  from raggeditem ri "
								+ " where ri.primaryid = ?"
								+ " order by buId";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, idCode);
			rs = stmt.executeQuery();

			// Rows are ordered by buId, so when several ragged items share the code, the first row
			// decides. A null buId reads as 0 and yields false.
			if(rs.next() && rs.getInt(2) > 0){
				return true;
			}
			return false;
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}finally {
			DbUtils.close(rs,stmt);
		}


	}

    /**
     * Checks if the provided IDCode is in the current BusinessUnit
     * @param IDCode scanned IDCode (uniqueitem or secondaryitem)
     * @return true, if the given IDCode belongs to the current business unit
     */
    @Override
    public boolean isCurrentBusinessUnitForUniqueItem(String IDCode) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        // union all with select 1 lets a match in either table give true; only existence is read,
        // so duplicates do not matter.
        String query =
                " select 1" +
                "   from UNIQUEITEM UI" +
                "  where UI.PRIMARYID = ?" +
                "    and UI.BUSINESSUNIT_ID = ?" +
                "  union all" +
                "  select 1" +
                "   from SECONDARYUNIQUEITEM SUI" +
                "  where SUI.SECONDARYID = ?" +
                "    and SUI.BUSINESSUNIT_ID = ?";
        try {
            conn = (Connection) Transaction.getConnection();
            stmt = conn.prepareStatement(query);
            int index = 1;
            stmt.setString(index++, IDCode);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setString(index++, IDCode);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (SQLException sqlException) {
            // Only SQLException is caught, so any other failure, such as a missing session
            // business unit, propagates to the caller.
            ExceptionHandlerServer.handleWithLogOnly(sqlException, sqlException.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

	@Override
	public void batchUpdate(ArrayList<UniqueItem> uis) throws ServerArchipelException {

    	Connection con = (Connection) Transaction.getConnection();
    	PreparedStatement stmt = null;

     	int count = 0;
        // Statements are sent every 100 rows; the final executeBatch sends the remainder, and for
        // an empty list or an exact multiple of 100 it sends nothing.
        final int batchSize = 100 ;

        try{

            stmt = con.prepareStatement(STORE);

            for(UniqueItem ui : uis){

                // Every item is stored with the same system user id, read once per item from the
                // session.
                createStatement(
                         stmt,
                         getSession().getSysUserProfile().getID(),
                         false,
                         1,
                         ui);

                stmt.addBatch();

                count++;

                if(count % batchSize == 0) {
                    stmt.executeBatch();
                    stmt.clearBatch();
                }

            }

            stmt.executeBatch();

        } catch(Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            try{
                if(stmt != null) stmt.close();
            }catch (Exception e) {
                ExceptionHandlerServer.handle(e);}
        }
    }

	@Override
	public List<String> getAllUniqueItemsForOutscanStockroomShipping(long workOrderID) throws ServerArchipelException {

		Connection con = (Connection) Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<String> al = new ArrayList<String>();

		try {

			String sqlStatement =   " select UI.PRIMARYID" +
									"   from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI" +
									"  where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID" +
									"    and UIFI.ISSUEDBYWORKORDER_ID = ?" +
									"    and UI.STAY_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,workOrderID);
			// Both outscan methods filter on the stay id from this same cache lookup, so the count
			// and the list stay consistent.
			stmt.setLong(2,appServerCache.getStayID(1,10,getSession().getLocale()));
			rs = stmt.executeQuery();

			while (rs.next()){
				al.add(rs.getString(1));
			}

		}catch (Exception e) {

			ExceptionHandlerServer.handle(e);

		}finally {
				DbUtils.close(rs,stmt);
		}

		return al;
	}

	@Override
	public int getNumberOfUiForOutscanStockroomShippingPerWOL(long workOrderID, long workOrderLineID) throws ServerArchipelException {

		Connection con = (Connection) Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int expectedUiNr = 0;

		try {

			// WORKORDER_ID and ISSUEDBYWORKORDER_ID are both bound to workOrderID, limiting the
			// count to items issued by that work order that match the line's product and size.
			String sqlStatement = " select count(1)\n" +
								  "  from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI, WORKORDERLINE WOL\n" +
								  " where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\n" +
								  "   and UI.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" +
								  "   and UI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
								  "   and WOL.WORKORDER_ID = ?\n" +//wo id
								  "   and UIFI.ISSUEDBYWORKORDER_ID = ?\n " +//wo id
								  "\tand WOL. WORKORDERLINE_ID = ?" +
								  "    and UI.STAY_ID = ?\n";

			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(i++, workOrderID);
			stmt.setLong(i++, workOrderID);
			stmt.setLong(i++, workOrderLineID);
			stmt.setLong(i++,appServerCache.getStayID(1,10,getSession().getLocale()));
			rs = stmt.executeQuery();
			// count(1) always returns one row, so next() is not checked here.
			rs.next();

			expectedUiNr = rs.getInt(1);

		}catch (Exception e) {

			ExceptionHandlerServer.handle(e);

		}finally {
			DbUtils.close(rs,stmt);
		}

		return expectedUiNr;
	}

}
