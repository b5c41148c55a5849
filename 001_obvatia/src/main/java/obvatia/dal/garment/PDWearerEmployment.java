package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

	private IPDDistributionPoint pdDistributionPoint;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDWearerInventory pdWearerInventory;
	private IPDWearerEmpPrice pdWearerEmpPrice;	
	private IPDLabelLayout pdLabelLayout;
	private IPDWorkOrder pdWorkOrder;
	private IPDCustomer pdCustomer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDWEBUser pdWebUser;
	private IPDBusinessUnit pdBusinessUnit;
	
	private IPDDialogFlexFields pdDialogFlexFields;
    
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Link insert takes nine bind values in the listed column order.
	 */
	private static final String CREATELINK = "insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ";
	/**
	 * Link update is keyed by employment id, not by link id, so every link row for that employment
	 * is updated.
	 */
	private static final String STORELINK = "update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ";
	
	public PDWearerEmployment() {
		// Insert and update list the same nineteen columns; the update binds the key last.
		super( "insert into WEAREREMPLOYMENT " +
		       "(weareremployment_id, wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id " +
					 "\t, deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id " +
					 "\t, timestamp, cardnumber, garmentsbudgetchangedate " +
						", embroideryletteringline1, embroideryletteringline2, embroideryletteringline3, externallocker_id " +
			       ") values (" + getParams(19) +
		       ")",
			
		       "update WEAREREMPLOYMENT set wearer_id = ?, sequencenumber = ?, distributionpoint_id = ?, wearerfunction_id = ?, " +
					 " \tflag_id = ?, deliverypoint_id = ?, locker_id = ?, garmentdispenser_id = ?, dispensecredit = ?, flagstartdate = ?, " +
					 " \tsystemuser_id = ?, timestamp = ?, cardnumber = ?, garmentsbudgetchangedate = ?,  " + 
					 " embroideryletteringline1 = ?, embroideryletteringline2 = ?, embroideryletteringline3 = ? , externallocker_id = ? " +
			       "  where weareremployment_id = ? ",
			
			"delete from WEAREREMPLOYMENT where weareremployment_id = ?"
		);
		
		LOAD =
			"select wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id " +
						"\t, deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id " +
						"\t, timestamp, cardnumber, garmentsbudgetchangedate  " + 
						 ", embroideryletteringline1, embroideryletteringline2, embroideryletteringline3, externallocker_id " +
			"from WEAREREMPLOYMENT where weareremployment_id = ? ";						
	}
	
	/**
	 * Looks up the status for code GD / 10 once per session and caches it in a session variable;
	 * failures are logged only, and null is returned.
	 */
	private Status getStatusNewGD(){
		Status statusNewGD = null;
		try{		
			statusNewGD = getSessionVariable("statusNewGD", new Status(appServerCache.getStatusID("GD", "10", getSession().getLocale())));
		}
		catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return statusNewGD;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			String sqlStatement =
				"SELECT WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.WEARER_ID, WEAREREMPLOYMENT.SEQUENCENUMBER, " +
				"WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, WEAREREMPLOYMENT.WEARERFUNCTION_ID, WEAREREMPLOYMENT.FLAG_ID, " +
				"WEAREREMPLOYMENT.DELIVERYPOINT_ID, WEAREREMPLOYMENT.LOCKER_ID, WEAREREMPLOYMENT.GARMENTDISPENSER_ID, " +
				"WEAREREMPLOYMENT.DISPENSECREDIT, WEAREREMPLOYMENT.FLAGSTARTDATE, WEAREREMPLOYMENT.SYSTEMUSER_ID, " + 
				"WEAREREMPLOYMENT.TIMESTAMP, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, DEPARTMENT.ONLYRENTORSALESITEMS" +
				 ", WEAREREMPLOYMENT.CARDNUMBER, WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE1, " +
				"WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE2, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE3 " + 
						"FROM WEAREREMPLOYMENT, DEPARTMENT, DISTRIBUTIONPOINT " +
				" WHERE WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and " +
				"DISTRIBUTIONPOINT.DEPARTMENT_ID  = DEPARTMENT.DEPARTMENT_ID ";
			
			String sqlWhere = getSQLWhere(sc);
			// Extra criteria are appended with AND because the base statement already has a WHERE
			// clause for the joins; bind variables are set only when criteria were added.
			if(sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere != null)	doBindVariables(stmt, sc);
			
			rs = stmt.executeQuery();	
			WearerEmployment weareremployment;
			DistributionPoint dip;
			Department dept;
			long id;
			Date date = null;
			// getFetchSize is only a capacity hint; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				id = rs.getLong(1);
				weareremployment = new WearerEmployment(id);					
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));				
				weareremployment.setDbFlag('X');
				
				dip = new DistributionPoint(rs.getLong(4));
				// This query treats a zero id as absent because getLong returns 0 for SQL NULL;
				// loadJustInfo checks wasNull instead, so a stored id of 0 reads as missing here
				// but as present there.
				if (rs.getLong(5) == 0) {
					weareremployment.setWearerFunction(null);
				} else {
					weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
				}
				if (rs.getLong(6) == 0) {
					weareremployment.setFlag(null);
				} else {				
					weareremployment.setFlag(new Flag(rs.getLong(6)));
				}
				if (rs.getLong(7) == 0) {
					weareremployment.setDeliveryPoint(null);
				} else {					
					weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));
				}
				if (rs.getLong(8) == 0) {
					weareremployment.setLocker(null);
				} else {
					weareremployment.setLocker(new Locker(rs.getLong(8)));
				}
				if (rs.getLong(9) == 0) {
					weareremployment.setGarmentDispenser(null);
				} else {				
					weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
					// Previous dispenser starts equal to the current one so an unchanged dispenser
					// compares equal on store.
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}
				
				weareremployment.setDispenseCredit(rs.getInt(10));
				date = rs.getDate(11);
				// Without the wasNull check a NULL flag start date would still come back as null
				// from getDate, so this branch only makes the null case explicit.
				if (rs.wasNull() == true) {
					weareremployment.setFlagStartDate(null);
				} else {
					weareremployment.setFlagStartDate(date);
				}
				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));
				// The distribution point is loaded through the generic loader before its
				// department fields are overwritten from the joined DEPARTMENT columns 14 to 16;
				// reversing the order would let the load replace them.
				genericLoadInfo(dip);
				dept = dip.getDepartment();
				if (dept != null){
					dept.setNumber(rs.getLong(14));
					dept.setDescription(rs.getString(15));
					dept.setOnlyRentOrSalesItems(rs.getInt(16));
					dip.setDepartment(dept);
				}
				weareremployment.setDistributionPoint(dip);

				weareremployment.setCardNumber(rs.getString(17));
				weareremployment.setPrevCardNumber(rs.getString(17));
				
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(18));
				weareremployment.setEmbroideryLetteringLine1(rs.getString(19));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(20));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(21));
				
				if (weareremployment.getWearerFunction() != null) genericLoadInfo(weareremployment.getWearerFunction());
				if (weareremployment.getFlag() != null) genericLoadInfo(weareremployment.getFlag());
				if (weareremployment.getDeliveryPoint() != null) genericLoadInfo(weareremployment.getDeliveryPoint());
				if (weareremployment.getLocker() != null) genericLoadInfo(weareremployment.getLocker());
				if (weareremployment.getGarmentDispenser() != null) genericLoadInfo(weareremployment.getGarmentDispenser());
				// Prices are fetched per row, so each employment in the result issues extra
				// queries.
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
				weareremployment.setDefaultPrices(this.genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
				al.add(weareremployment);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;	
	}
	
	@Override
	public void loadJustInfo(PersistentObject po) throws ServerArchipelException, SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			WearerEmployment weareremployment = (WearerEmployment) po;
			stmt.setLong(1, weareremployment.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			
			int idx = 1;
			
			weareremployment.setWearer(new Wearer(rs.getLong(idx++)));
			weareremployment.setSequenceNumber(rs.getShort(idx++));
			weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
			long id = rs.getLong(idx++);					
			if (rs.wasNull()) {				
				weareremployment.setWearerFunction(null);
			} else {
				weareremployment.setWearerFunction(new WearerFunction(id));
			}					
			id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setFlag(null);
			} else {
				weareremployment.setFlag(new Flag(id));
			}
			id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setDeliveryPoint(null);
			} else {
				weareremployment.setDeliveryPoint(new DeliveryPoint(id));
			}
			id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setLocker(null);
			} else {
				weareremployment.setLocker(new Locker(id));
			}
			id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setGarmentDispenser(null);
			} else {
				weareremployment.setGarmentDispenser(new GarmentDispenser(id));
				// The previous-dispenser copy is what later stores compare against to detect a
				// dispenser change; it is set only when a dispenser id is present.
				weareremployment.setPrevGarmentDispenser(new GarmentDispenser(id));
			}
			weareremployment.setDispenseCredit(rs.getInt(idx));
			// Both the current and the previous dispense credit come from the same column, so idx
			// advances only on the second read.
			weareremployment.setPrevDispenseCredit(rs.getInt(idx++));
			Date date = rs.getDate(idx++);					
			if (rs.wasNull() == true){
				weareremployment.setFlagStartDate(null);
			} else {
				weareremployment.setFlagStartDate(date);
			}
			weareremployment.setSystemUserID(rs.getLong(idx++));
			weareremployment.setTimestamp(rs.getTimestamp(idx++));
			weareremployment.setCardNumber(rs.getString(idx));
			// Card number is read twice from one column for the same reason: the previous value
			// marks the loaded state, and idx advances only after the second read.
			weareremployment.setPrevCardNumber(rs.getString(idx++));
			
			weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
			weareremployment.setEmbroideryLetteringLine1(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine2(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine3(rs.getString(idx++));
			
			// Last column, read without advancing idx; appending a column to LOAD means
			// incrementing here.
			id = rs.getLong(idx);					
			if (rs.wasNull()) {					
				weareremployment.setExternalLocker(null);
			} else {					
				weareremployment.setExternalLocker(new Locker(id));
			}
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}								
		}		
	}
	
	@Override
	public void loadInfoLink(RaggedItem rag) throws SQLException,
			ServerArchipelException {
		// The link row is the driving table; the left outer join keeps it when no employment
		// exists, leaving every WEMP column NULL.
		String loadLink = 
			"select WELINK.WEAREREMPLOYMENT_ID,\r\n" + 
			"       WELINK.DISTRIBUTIONPOINT_LINK_ID,\r\n" + 
			"       WELINK.WEARERSEARCHNAME,\r\n" + 
			"       WELINK.WEARERNAME,\r\n" + 
			"       WELINK.WEARERNUMBER,\r\n" + 
			"       WELINK.SYSTEMUSER_ID,\r\n" + 
			"       WELINK.TIMESTAMP,\r\n" + 
			"       WELINK.SEQUENCENUMBER,\r\n" + 
			"       WEMP.WEARER_ID,\r\n" + 
			"       WEMP.SEQUENCENUMBER,\r\n" + 
			"       WEMP.DISTRIBUTIONPOINT_ID,\r\n" + 
			"       WEMP.WEARERFUNCTION_ID,\r\n" + 
			"       WEMP.FLAG_ID,\r\n" + 
			"       WEMP.DELIVERYPOINT_ID,\r\n" + 
			"       WEMP.LOCKER_ID,\r\n" + 
			"       WEMP.GARMENTDISPENSER_ID,\r\n" + 
			"       WEMP.DISPENSECREDIT,\r\n" + 
			"       WEMP.FLAGSTARTDATE,\r\n" + 
			"       WEMP.SYSTEMUSER_ID,\r\n" + 
			"       WEMP.TIMESTAMP,\r\n" + 
			"       WEMP.CARDNUMBER,\r\n" + 
			"       WEMP.GARMENTSBUDGETCHANGEDATE,\r\n" + 
			"       WEMP.EMBROIDERYLETTERINGLINE1,\r\n" + 
			"       WEMP.EMBROIDERYLETTERINGLINE2,\r\n" + 
			"       WEMP.EMBROIDERYLETTERINGLINE3,\r\n" + 
			"       WEMP.EXTERNALLOCKER_ID\r\n" + 
			"  from WEAREREMPLOYMENT_LINK WELINK\r\n" + 
			"  left outer join WEAREREMPLOYMENT WEMP\r\n" + 
			"    on WEMP.WEAREREMPLOYMENT_ID = WELINK.WEAREREMPLOYMENT_ID\r\n" + 
			" where WELINK.WEAREREMPLOYMENT_LINK_ID = ? ";
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;
		long id;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(loadLink);
			stmt.setLong(1, rag.getWearerEmploymentLink().getID());
			rs = stmt.executeQuery();
			if (rs.next()){
				index = 1;
				id = rs.getLong(index++);
				if (!rs.wasNull()){
					rag.getWearerEmploymentLink().setWearerEmployment(new WearerEmployment(id));
				} else {
					rag.getWearerEmploymentLink().setWearerEmployment(null);
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()){
					rag.getWearerEmploymentLink().setDistributionPoint(new DistributionPointLink(id));
				} else {
					rag.getWearerEmploymentLink().setDistributionPoint(null);
				}
				rag.getWearerEmploymentLink().setWearerSearchName(rs.getString(index++));
				rag.getWearerEmploymentLink().setWearerName(rs.getString(index++));
				rag.getWearerEmploymentLink().setWearerNumber(rs.getLong(index++));
				rag.getWearerEmploymentLink().setSystemUserID(rs.getLong(index++));
				rag.getWearerEmploymentLink().setTimestamp(rs.getTimestamp(index++));
				rag.getWearerEmploymentLink().setSequenceNumber(rs.getLong(index++));
				// Without a linked employment, build a placeholder from the link's wearer data
				if (rag.getWearerEmploymentLink().getWearerEmployment() != null){
					loadInfoWearerEmployment(rs, rag, index);
				} else {
					loadInfoWearerEmploymentLink(rag);
				}
			}
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}								
		}
	}

	/**
	 * Reads employment columns starting at index. Nullable references are set only when present,
	 * so fields already on the object are left untouched for NULL columns.
	 */
	private void loadInfoWearerEmployment(ResultSet rs, RaggedItem rag, int index) throws SQLException {
		long id;
		Date date = null;
		rag.getWearerEmploymentLink().getWearerEmployment().setWearer(new Wearer(rs.getLong(index++)));
		rag.getWearerEmploymentLink().getWearerEmployment().setSequenceNumber(rs.getShort(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		id = rs.getLong(index++);
		if (!rs.wasNull()){				
			rag.getWearerEmploymentLink().getWearerEmployment().setWearerFunction(new WearerFunction(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()){
			rag.getWearerEmploymentLink().getWearerEmployment().setFlag(new Flag(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()){					
			rag.getWearerEmploymentLink().getWearerEmployment().setDeliveryPoint(new DeliveryPoint(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()){					
			rag.getWearerEmploymentLink().getWearerEmployment().setLocker(new Locker(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()){					
			rag.getWearerEmploymentLink().getWearerEmployment().setGarmentDispenser(new GarmentDispenser(id));
		}
		rag.getWearerEmploymentLink().getWearerEmployment().setDispenseCredit(rs.getInt(index++));
		date = rs.getDate(index++);
		if (!rs.wasNull()){
			rag.getWearerEmploymentLink().getWearerEmployment().setFlagStartDate(date);
		}
		rag.getWearerEmploymentLink().getWearerEmployment().setSystemUserID(rs.getLong(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setTimestamp(rs.getTimestamp(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setCardNumber(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setGarmentsBudgetChangeDate(rs.getDate(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine1(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine2(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine3(rs.getString(index++));
		id = rs.getLong(index);
		if (!rs.wasNull()){					
			rag.getWearerEmploymentLink().getWearerEmployment().setExternalLocker(new Locker(id));
		}				
	}

	/**
	 * Builds an unsaved employment whose wearer carries only the search name, number and full name
	 * copied from the link.
	 */
	private void loadInfoWearerEmploymentLink(RaggedItem rag) {
		rag.getWearerEmploymentLink().setWearerEmployment(new WearerEmployment());
		rag.getWearerEmploymentLink().getWearerEmployment().setWearer(new Wearer());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setSearchName(rag.getWearerEmploymentLink().getWearerSearchName());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setWearerNumber(rag.getWearerEmploymentLink().getWearerNumber());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setFullName(rag.getWearerEmploymentLink().getWearerName());
	}

	@Override
	public void loadWithoutWearerInventories(PersistentObject po)
		throws ServerArchipelException {
		try{
			// Database errors from the base load are rethrown as NoDataFoundException with the
			// error code in the message; details are then loaded without wearer inventories.
			loadJustInfo(po);
		}
		catch (SQLException ndfex) {	
			throw new NoDataFoundException( "\n" + this.getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
											   ndfex.getMessage() );					
		}	
		loadDetails(po, false);		
	}
	
	@Override
	public void load(WearerEmployment po) throws ServerArchipelException {
		try{
			loadJustInfo(po);
		}
		catch (SQLException ndfex) {	
			throw new NoDataFoundException( "\n" + this.getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
											   ndfex.getMessage() );					
		}	
		// Same as loadWithoutWearerInventories but loadDetails is asked to include wearer
		// inventories.
		loadDetails(po, true);
	}

	
}
