/*
 * Reads and writes AUTOSOILQUANTITY rows, each holding a quantity for one product list per
 * customer (PLPC) and one day. Every statement runs on the connection from
 * Transaction.getConnection, and most catch blocks pass exceptions to
 * ExceptionHandlerServer.handle. Load, replace, delete and probe methods work on a PLPC's rows.
 * The recalculation path starts from a distribution-point list and finds its PLPC. It sums
 * F_GET_RQA_PLPD over the distinct lists of the PLPC's still-active standard delivery lines, then
 * either clears the rows and the AUTOSOIL flag when that sum is zero, or sets every row to the
 * PLPC's autosoil percentage of the sum.
 */
package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.DTOAutosoilPercentagePplc;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * REMOVE, CREATE and LOAD, set in the constructor, are inherited fields. getTableNextID,
 * getSysUserID, getResourceBundle and getEquivalentINStatement are inherited helpers.
 */
@Repository
public final class PDAutoSoilQuantity  extends PersistenceDelegate<AutoSoilQuantity> implements IPDAutoSoilQuantity{
	/**
	 * Updates the PLPC's AUTOSOIL column and supplies the inventory in circulation shown in the
	 * recalculation DTO.
	 */
	private IPDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * Finds the PLPC whose autosoil quantities belong to a given distribution-point list.
	 */
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	/**
	 * Supplies the size-star id, which lets a PLPC whose size definition is that id match a
	 * distribution-point list of any size in the recalculation-window query.
	 */
	private IPDSizeDefinition pdSizeDefinition;
	/**
	 * Lists a plant's business units for the recalculation-window query.
	 */
	private IPDBusinessUnit pdBusinessUnit;
    
	public PDAutoSoilQuantity() {
		// Deletes every row of one PLPC; removeAutoSoilQuantities binds the PLPC id as its only
		// parameter.
		REMOVE = "delete from autosoilquantity where productlistpercustomer_id = ?" ;

		// This column order sets the binding order in storeAutoSoilQuantities and in
		// createOrStore's create path: id, PLPC id, day id, quantity, system user, timestamp.
		CREATE = "insert into autosoilquantity ("
				+ "autosoilquantity_id, "
				+ "productlistpercustomer_id, "
				+ "day_id, "
				+ "quantity, "
				+ "systemuser_id, "
				+ "timestamp"
				+ ") values ("
				+ "?, ?, ?, ?, ?, ?"
				+ ")" ;

		// load() replaces the exact text "productlistpercustomer_id = ?" with an id condition, so
		// changing the spelling or spacing of that clause leaves load filtering by PLPC instead of
		// by row id.
		LOAD = "select "
				+ "autosoilquantity_id, "
				+ "productlistpercustomer_id, "
				+ "day_id, "
				+ "quantity, "
				+ "systemuser_id, "
				+ "timestamp "
				+ "from autosoilquantity " 
				+ "where productlistpercustomer_id = ? "
				;


	}
    
    

	//------------------------<obj>-------------------------
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDAutoSoilQuantity#loadAutoSoilQuantities(long)
	 */
	@Override
	public ArrayList loadAutoSoilQuantities(long plpcID)
											throws ServerArchipelException {
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		try{
			// Each row becomes an AutoSoilQuantity whose ProductListPerCustomer and Day hold only
			// their ids; a PLPC without rows gives an empty list.
			stmtLoadAll = Transaction.getConnection().prepareStatement(LOAD);
			stmtLoadAll.setLong(1, plpcID);
			rs = stmtLoadAll.executeQuery();
			ArrayList autoSoilQuantities = new ArrayList();
			AutoSoilQuantity autoSoilQty = null;
			int idx = 0;
			
			while(rs.next()) {	
				// Reset for each row so reading starts again at column 1 and follows LOAD's select
				// order.
				idx = 1;
				autoSoilQty = new AutoSoilQuantity(rs.getLong(idx++));
				autoSoilQty.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(idx++)));
				autoSoilQty.setDay(new Day(rs.getLong(idx++)));
				autoSoilQty.setQuantity(rs.getInt(idx++));
				autoSoilQty.setSystemUserID(rs.getLong(idx++));
				autoSoilQty.setTimestamp(rs.getTimestamp(idx++));
				
				autoSoilQuantities.add(autoSoilQty);
				
				
			} 	
			return autoSoilQuantities;
		} catch (Exception ex) {
			// If handle returns instead of throwing, the caller receives null, not a list, and
			// must tell that apart from an empty result.
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			try {
				// The result set is closed before its statement; a close error goes to the handler
				// and does not change the value already returned.
				DbUtils.close(rs);
				if(stmtLoadAll != null) stmtLoadAll.close();				
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}		
	}

	//------------------------</obj>-------------------------
	
	
	//------------------------<obj>-------------------------
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDAutoSoilQuantity#storeAutoSoilQuantities(long, java.util.ArrayList)
	 */
	@Override
	public void storeAutoSoilQuantities (long plpcID, ArrayList autoSoilQuantities) 
												throws ServerArchipelException{
		// Replaces a PLPC's rows: it deletes them all, then inserts one row per element with a
		// fresh id. Example: stored days 1, 2, 3 and a list for days 2 and 5 leave rows for days 2
		// and 5 only. The PLPC id is taken from the parameter, not from each element.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long id = 0;
		int index = 1;
    	// Taken once, so every row inserted by one call carries the same timestamp.
    	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
    	// The delete comes first, which makes this a replacement and not an append; a null list
    	// returns right after it, leaving the PLPC with no rows.
    	try{
			//first remove all existing AutoSoilQuantities
			removeAutoSoilQuantities(plpcID);

			//and now insert the new ones
			if(autoSoilQuantities == null) return;
			stmt = con.prepareStatement(CREATE);
			AutoSoilQuantity asq;
			Iterator it = autoSoilQuantities.iterator();
			while(it.hasNext()) {
				// Reset so each row binds again from the first placeholder.
				index = 1;
				asq =(AutoSoilQuantity) it.next();
				
				
			    
				// setID writes the new id back into the caller's element, so the list reflects the
				// stored ids afterwards.
				try{ id = getTableNextID(Transaction.getConnection(), "AUTOSOILQUANTITY"); }
		    	catch(Exception ex) {
		    		DbUtils.close(stmt);
		    		// The outer catch handles this exception, which ends the loop: elements
		    		// already inserted stay, and later elements are not inserted.
		    		throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
		    	}//catch
			    asq.setID(id);

				stmt.setLong(index++, asq.getID());
				stmt.setLong(index++, plpcID);
				// Each element's Day must be non-null.
				stmt.setLong(index++, asq.getDay().getID());
				stmt.setInt(index++, asq.getQuantity());
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, timestamp);
				stmt.execute();
			}
		}catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	//------------------------</obj>-------------------------
	
	
	//------------------------<obj>-------------------------
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDAutoSoilQuantity#removeAutoSoilQuantities(long)
	 */
	@Override
	public void removeAutoSoilQuantities(long plpcID) throws ServerArchipelException{
		// Deletes every AUTOSOILQUANTITY row of the PLPC; a PLPC with no rows changes nothing.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try{
			stmt = con.prepareStatement(REMOVE);
			// Set parameters
			stmt.setLong(1, plpcID);
			
			// Execute
			stmt.execute();
		}catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	//------------------------</obj>-------------------------
    
	//------------------------<delegates>-------------------------
	
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPDAutoSoilQuantity#create(java.sql.PreparedStatement, obvatia.bl.customer.AutoSoilQuantity, long)
	 */
	@Override
	public long create(PreparedStatement stmt, AutoSoilQuantity po, long sysUserID) throws Exception{
		// Calls createOrStore in create mode, so the statement must be prepared from CREATE, and
		// the value returned is the new id.
		return createOrStore(stmt, po, sysUserID, true);
	}
    
	/**
	 * Creates or stores an autosoil quantity in the database
	 * @param stmt
	 *            the prepared statement
	 * @param po
	 *            the object to create or store
	 * @param createOperation
	 *            true in case of create operation, false in store
	 * @return the id of the new autosoil quantity, 0 if store operation
	 * @throws SQLException
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
		long sysUserID, boolean createOperation) throws SQLException {
		
		// On create the id is bound first. On store it is skipped there and bound last as the
		// where-clause key, so a store statement must take the row id as its final parameter.
		long id = 0;
		int index = 1;
		AutoSoilQuantity autoSoilQuantity = (AutoSoilQuantity) po;
		
		if (createOperation) {// create new
			
			try { // get and set next available id
				id = getTableNextID(Transaction.getConnection(),
						"AUTOSOILQUANTITY");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString(
						"msgFail_to_get_nextID"));
			}
			
			autoSoilQuantity.setID(id);
			// The object and the first placeholder both get the new id, which is also the return
			// value.
			stmt.setLong(index++, autoSoilQuantity.getID());
		}

		// The PLPC and the Day references must be non-null.
		stmt.setLong(index++, autoSoilQuantity.getProductListPerCustomer().getID());
		stmt.setLong(index++, autoSoilQuantity.getDay().getID());
		stmt.setInt(index++, autoSoilQuantity.getQuantity());
		stmt.setLong(index++, sysUserID);// audit
		// Each call stamps the current time, whereas storeAutoSoilQuantities uses one timestamp
		// for its whole batch.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, po.getID());// where clause
		}

		int rows = stmt.executeUpdate();

		// Only the store path checks the row count. The NO_DATA_FOUND value is passed as the
		// vendor code, with an empty reason and an empty SQL state.
		if (!createOperation && rows == 0) {
			// no row was updated
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}
	
	
	
	@Override
	public void load(AutoSoilQuantity po) throws ServerArchipelException{
		Connection conn = null;
		// The statement is prepared from LOAD with its condition matched against
		// autosoilquantity_id, so the value bound below is the object's own ID.
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		// Fills the given object in place. When no row has its id, an SQLException carrying
		// NO_DATA_FOUND is raised and the catch below passes it to the handler.
		try{
			conn = Transaction.getConnection ();
			stmt = conn.prepareStatement (LOAD.replace("productlistpercustomer_id = ?", "autosoilquantity_id = ?"));
			int index = 1;
			AutoSoilQuantity autoSoilQuantity = (AutoSoilQuantity) po;
			
			stmt.setLong (1, autoSoilQuantity.getID());
			
			rs = stmt.executeQuery();
			if (rs.next()){					
				index = 2;
				// ProductListPerCustomer, Day, quantity, system user and timestamp are read from
				// columns 2 to 6, so the autosoilquantity_id column is never read here.
				autoSoilQuantity.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(index++)));
				autoSoilQuantity.setDay(new Day(rs.getLong(index++)));
				autoSoilQuantity.setQuantity(rs.getInt(index++));
				autoSoilQuantity.setSystemUserID(rs.getLong(index++));
				autoSoilQuantity.setTimestamp(rs.getTimestamp(index++));
					
				
				
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally{
			try {
				DbUtils.close(rs, stmt);
		    }catch (Exception ex){
		        ExceptionHandlerServer.handle(ex);
		    }
		}		
	}//load
	
	@Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException{
        return null;
    }//getCollection
	
	@Override
	@Deprecated
    public void store(PreparedStatement stmt, AutoSoilQuantity po, long sysUserID) 
    		throws SQLException{
		// The statement must bind PLPC id, day id, quantity, system user and timestamp, then the
		// row id.
		createOrStore(stmt, po, sysUserID, false);
    }//store
	
	@Override
	public int getQtyForPlpcAndDay(long plpcID, long dayID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		int qty = 0;
		try {
			sqlStatement = "select asq.quantity\n "
					+ " from autosoilquantity asq\n"
					+ " where asq.day_id = ?\n" + "   and asq.productlistpercustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Day is bound first and the PLPC second, the reverse of the method's parameter order.
			stmt.setLong(1, dayID);
			stmt.setLong(2, plpcID);
			rs = stmt.executeQuery();

			// Only the first matching row is read; a PLPC with no row for that day gives 0, the
			// same value as a stored quantity of 0.
			if (rs.next())
				qty = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return qty;
	}
	
	@Override
	public void removeASQOnDeleteCustomerDeliveryDay(long customerID, long dayID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// Removes one day's rows for every PLPC of the customer; the join to product keeps
			// only PLPCs whose product row exists.
			sqlStatement = "delete from autosoilquantity asq\n"
					+ " where asq.day_id = ?\n"
					+ "   and asq.productlistpercustomer_id in\n"
					+ "       (select plpc.productlistpercustomer_id\n"
					+ "          from productlistpercustomer plpc, product pro\n"
					+ "         where plpc.product_id = pro.product_id\n"
					+ "           and plpc.customer_id = ? )\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dayID);
			stmt.setLong(2, customerID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	
	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, AutoSoilQuantity obj) throws Exception {}
	//------------------------</delegates>-------------------------
	
	
   
	
	
	// ============================= Auto soil recalculation methods ================================

	/**
	 * Recalculates the autosoil quantities of the product list per customer belonging to the given
	 * product list per distribution point, using today as adjustment date and without loading the result.
	 *
	 * @param productListPerDistributionPointID
	 * @throws ServerArchipelException
	 */
	@Override
	public DTOAutosoilPercentagePplc updateAutosoil(long productListPerDistributionPointID)
			throws ServerArchipelException {
		// Uses today's date and does not request the DTO, so every path through the call returns
		// null.
		return updateAutosoilByProductListPerDistributionPointID(productListPerDistributionPointID, Date.valueOf(LocalDate.now()), false);
	}

	/**
	 * Recalculates the autosoil quantities of the product list per customer belonging to the given
	 * product list per distribution point. We call inner 'updateAutosoil' with the 'loadUpdatedAutosoilPercentagePplc' parameter.
	 * Also we delete all autosoil quantities from AUTOSOILQUANTITY table and reset the AUTOSOIL column in case when sum is zero or
	 * no active standard delivery lines exists.
	 *
	 * @param productListPerDistributionPointID
	 * @param adjustmentDate
	 * @param loadUpdatedAutosoilPercentagePplc
	 * @return the loaded autosoil data, or null if not loaded or nothing was updated
	 * @throws ServerArchipelException
	 */
	@Override
	public DTOAutosoilPercentagePplc updateAutosoilByProductListPerDistributionPointID(
			long productListPerDistributionPointID, Date adjustmentDate,
			boolean loadUpdatedAutosoilPercentagePplc)
			throws ServerArchipelException {
		// Non-positive ids return null before any query runs.
		if (productListPerDistributionPointID <= 0) {
			return null;
		}
		// A null PLPC passes the removal check, which returns false for it, and the inner
		// updateAutosoil then returns null.
		ProductListPerCustomer plpcForAutosoilUpdate = pdStandardDeliveryLine.getPLPCForAutosoilUpdate(productListPerDistributionPointID);
		// When the sum is zero, rows are deleted rather than set to 0, and null is returned even
		// if loading was requested.
		if (removeAutoSoilQuantitiesWhenSumZeroOrNoActiveSDL(plpcForAutosoilUpdate, adjustmentDate)) {
			return null;
		}
		return updateAutosoil(plpcForAutosoilUpdate, adjustmentDate, loadUpdatedAutosoilPercentagePplc);
	}

	private boolean removeAutoSoilQuantitiesWhenSumZeroOrNoActiveSDL(ProductListPerCustomer plpcForAutosoilUpdate,
																	 Date adjustmentDate)
			throws ServerArchipelException {
		if (plpcForAutosoilUpdate == null) {
			return false;
		}
		long plpcForAutosoilUpdateId = plpcForAutosoilUpdate.getID();
		// A PLPC with no active standard delivery lines also reaches a sum of 0 here: SUM over no
		// rows is NULL, and getLong reads SQL NULL as 0.
		if (getRQASumFromActiveSDL(plpcForAutosoilUpdateId, adjustmentDate) == 0) {
			removeAutoSoilQuantities(plpcForAutosoilUpdateId);
			// The AUTOSOIL column is reset together with the deletion; its new value is passed as
			// the string "0".
			pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "AUTOSOIL", plpcForAutosoilUpdateId, "0");
			return true;
		}
		return false;
	}

	@Override
	public void updateAutosoil(ProductListPerCustomer plpcForAutosoilUpdate) throws ServerArchipelException {
		// Unlike the distribution-point path, this one does no zero-sum removal check, so a PLPC
		// with a zero sum has its rows updated rather than deleted.
		updateAutosoil(plpcForAutosoilUpdate, Date.valueOf(LocalDate.now()), false);
	}

	private long getRQASumFromActiveSDL(long plpcForAutosoilUpdateId, Date adjustmentDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		long rqaSum = 0;
		try {
			sqlStatement = getRQAPLPDSumFromActiveSDLQueryString();

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// The first date goes to F_GET_RQA_PLPD, the second to the DATEINACTIVE test, and the
			// third parameter is the PLPC id, matching the order of the query string.
			stmt.setDate(index++, adjustmentDate);
			stmt.setDate(index++, adjustmentDate);
			stmt.setLong(index++, plpcForAutosoilUpdateId);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rqaSum = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rqaSum;
	}

	private String getRQAPLPDSumFromActiveSDLQueryString() {
		// A line counts as active when DATEINACTIVE is on or after the date, so a line that
		// becomes inactive on that very date is still included. DISTINCT sums each
		// distribution-point list once. Example: lines pointing to lists A, A and B give
		// F_GET_RQA_PLPD(A) + F_GET_RQA_PLPD(B). Its three placeholders come after any
		// placeholders that precede it in an embedding statement.
		return "select sum(F_GET_RQA_PLPD(DISTINCT_PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, ?, 0))\r\n" +
				"  from (select distinct SDL.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + "          " +
				"from STANDARDDELIVERYLINE SDL\r\n" + "" +
				"         where ? <= SDL.DATEINACTIVE\r\n" + "" +
				"           and SDL.PRODUCTLISTPERCUSTOMER_ID = ?) DISTINCT_PLPD";
	}

	private DTOAutosoilPercentagePplc updateAutosoil(ProductListPerCustomer plpcForAutosoilUpdate, Date adjustmentDate,
													 boolean loadUpdatedAutosoilPercentagePplc)
			throws ServerArchipelException {
		// A null PLPC returns null without touching the table.
		if (plpcForAutosoilUpdate == null) {
			return null;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		DTOAutosoilPercentagePplc dtoAutosoilPercentagePplc = null;

		try {
			// Placeholders: percentage, the two dates and the PLPC id of the embedded sum, system
			// user, timestamp, then the PLPC id of the where clause, seven in all. Example: 15
			// percent of a sum of 84 gives ROUND(12.6, 0) = 13 for every row of the PLPC.
			sqlStatement = "update AUTOSOILQUANTITY \r\n" +
					"   set QUANTITY = ROUND(? / 100 * (" +
					getRQAPLPDSumFromActiveSDLQueryString() +
					"), 0),\r\n" +
					"   SYSTEMUSER_ID = ?,\n" +
					"   TIMESTAMP = ?\n" +
					" where PRODUCTLISTPERCUSTOMER_ID = ?";
			// Loading runs before executeUpdate, so the DTO's old daily quantity is read before
			// the rows change.
			if (loadUpdatedAutosoilPercentagePplc) {
				dtoAutosoilPercentagePplc = new DTOAutosoilPercentagePplc();

				loadAutosoilPercentagePplc(dtoAutosoilPercentagePplc, plpcForAutosoilUpdate.getID(), adjustmentDate);
			}

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDouble(index++, plpcForAutosoilUpdate.getAutoSoilPercentage());
			stmt.setDate(index++, adjustmentDate);
			stmt.setDate(index++, adjustmentDate);
			stmt.setLong(index++, plpcForAutosoilUpdate.getID());
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index, plpcForAutosoilUpdate.getID());

			stmt.executeUpdate();

			if (loadUpdatedAutosoilPercentagePplc) {
				// daily quantity saved in db after the update
				dtoAutosoilPercentagePplc.setNewDailyQuantity(getPlpcDailyQuantity(plpcForAutosoilUpdate.getID()));
			}
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Null unless loading was requested.
		return dtoAutosoilPercentagePplc;
	}

	private void loadAutosoilPercentagePplc(DTOAutosoilPercentagePplc dtoAutosoilPercentagePplc, long plpcID,
											Date adjustmentDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// Inner joins mean that a PLPC missing its customer, product, size definition or
			// finishing method returns no row, and the identity fields of the DTO stay unset.
			sqlStatement = "select C.CUSTOMERNUMBER, C.NAME, P.CODE, SD.CODE, FM.CODE, PLPC.AUTOSOILPERCENTAGE"  +
					"  from PRODUCTLISTPERCUSTOMER PLPC"  +
					"  join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID"  +
					"  join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID"  +
					"  join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"  +
					"  join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" +
					" where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, plpcID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				idx = 1;

				dtoAutosoilPercentagePplc.setCustomerNumber(rs.getLong(idx++));
				dtoAutosoilPercentagePplc.setCustomerName(rs.getString(idx++));
				dtoAutosoilPercentagePplc.setProductCode(rs.getString(idx++));
				dtoAutosoilPercentagePplc.setSizeDefinition(rs.getString(idx++));
				dtoAutosoilPercentagePplc.setFinishingMethod(rs.getString(idx++));
				dtoAutosoilPercentagePplc.setAutoSoilPercentage(rs.getDouble(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// This call and the next one run even when the select found no row or its error was
		// handled.
		dtoAutosoilPercentagePplc.setNewCircInvValue(pdProductListPerCustomer.getInventoryInCirc(plpcID, adjustmentDate));
		// Before suggesting autosoil - returns the last quantity, saved in db, before the percentage update.
		dtoAutosoilPercentagePplc.setOldDailyQuantity(getPlpcDailyQuantity(plpcID));
	}

	private int getPlpcDailyQuantity(long plpcID) throws ServerArchipelException {
			// Reads QUANTITY from an AUTOSOILQUANTITY row of the PLPC through HelperService and
			// converts it with ABSNumberUtils.toInt, passing 0 as the second argument.
			return ABSNumberUtils.toInt(HelperService.getObjectByCode(
					"AUTOSOILQUANTITY",
							"QUANTITY",
							1,
							new String[] {"PRODUCTLISTPERCUSTOMER_ID" },
							new Long[] {plpcID}), 0);
	}



	/**
	 * Returns all PLPD_IDs which have adjustments with ADJUSTMENTDATE between tomorrow and the working
	 * day after the next working day.
	 *
	 * @param plantProcess the plant process whose plant's business units are considered
	 * @return Map with key=PLPD id, value=latest adjustment date in that range.
	 * @throws ServerArchipelException
	 */
	@Override
	public Map<Long, Date> getAutoSoilRecalculationProcessIterator(PlantProcess plantProcess)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		// The window runs from tomorrow to the date ABSDateUtils.getDatePlusWorkingDays returns
		// for today and 2; BETWEEN includes both ends.
		LocalDate today = LocalDate.now();

		HashMap<Long, Date> result = new HashMap<>();
		try {

			// Customers are matched to the plant through their default business unit, checked
			// against these ids.
			List<Long> buList = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID()).
					stream().
					map(bu->bu.getID()).
					collect(Collectors.toList());

			// With no business units, the empty map is returned before any SQL is built.
			if (buList.isEmpty()) {
				return result;
			}


			// A PLPC matches a distribution-point list by product, finishing method and customer,
			// and by a size definition that is either equal or the size-star id. Grouping by list
			// id gives each key once, so put never overwrites and each value is the latest
			// adjustment date.
			sqlStatement = "  select RQA.PRODUCTLISTPERDISTRIBPOINT_ID, max(RQA.ADJUSTMENTDATE) "
					+ "   from RENTALQTYADJUSTMENT RQA "
					+ "   join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = RQA.PRODUCTLISTPERDISTRIBPOINT_ID "
					+ "   join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID "
					+ "   join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
					+ "   join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCT_ID = PLPDP.PRODUCT_ID "
					+ "    and (PLPC.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?) "
					+ "    and PLPC.FINISHINGMETHOD_ID = PLPDP.FINISHINGMETHOD_ID and D.CUSTOMER_ID = PLPC.CUSTOMER_ID "
					+ "   join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID "
					+ "  where RQA.ADJUSTMENTDATE between ? and ? "
					+ "    and " + getEquivalentINStatement("C.DEFAULTBUSINESSUNIT_ID", buList, false)
					+ " group by RQA.PRODUCTLISTPERDISTRIBPOINT_ID";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// Binds the size-star id, the window start and the window end in that order; the
			// business-unit condition is written into the SQL text by getEquivalentINStatement.
			stmt.setLong(idx++, pdSizeDefinition.getSizeStarID());
			stmt.setDate(idx++, Date.valueOf(today.plusDays(1)));
			stmt.setDate(idx, Date.valueOf(ABSDateUtils.getDatePlusWorkingDays(today, 2)));

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.put(rs.getLong(1), rs.getDate(2));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean hasRecords(long plpcID) throws ServerArchipelException {
		boolean hasRecords = false;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select 1\r\n"
                + "  from AUTOSOILQUANTITY\r\n"
                + " where PRODUCTLISTPERCUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);

			rs = stmt.executeQuery();

			// True once a single row exists; rows are not counted.
			hasRecords = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasRecords;
	}

	@Override
	public int getAutoSoilQuantity(long plpcID, double autoSoilPercentage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		int autoSoilQuantity = 0;

		try {
			// Computes, with today's date, the value updateAutosoil would write, without changing
			// the table. Example: 10 percent of 37 gives ROUND(3.7, 0) = 4. A NULL result, from no
			// active lines, reads as 0.
			sqlStatement = "select ROUND(? / 100 * (" +
					getRQAPLPDSumFromActiveSDLQueryString() +
					"), 0) from DUAL";

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDouble(index++, autoSoilPercentage);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, plpcID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				autoSoilQuantity = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return autoSoilQuantity;
	}

	@Override
	public boolean hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(long plpcID) throws ServerArchipelException {
		boolean hasRecords = false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// Counts zero-quantity rows only when the PLPC has no positive row. Example: rows 0,
			// 0, 0 count 3; rows 0, 0, 5 count 0; a single row 0 counts 1.
			sqlStatement = "select count(1)\r\n" +
					"  from AUTOSOILQUANTITY A\r\n" +
					" where PRODUCTLISTPERCUSTOMER_ID = ?\r\n" +
					"   and QUANTITY = 0\r\n" +
					"   and not exists\r\n" +
					" (select 1\r\n" +
					"          from AUTOSOILQUANTITY\r\n" +
					"         where PRODUCTLISTPERCUSTOMER_ID = A.PRODUCTLISTPERCUSTOMER_ID\r\n" +
					"           and QUANTITY > 0)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Needs at least two zero rows; a single zero row or any positive row gives false.
				hasRecords = rs.getInt(1) > 1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasRecords;
	}

	@Override
	public void removeASQForProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// Deletes the rows of every PLPC of the product, across all customers.
			sqlStatement = "delete from AUTOSOILQUANTITY ASQ" +
				" where ASQ.PRODUCTLISTPERCUSTOMER_ID in" +
				"       (select PLPC.PRODUCTLISTPERCUSTOMER_ID" +
					"          from PRODUCTLISTPERCUSTOMER PLPC" +
					"         where PLPC.PRODUCT_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
