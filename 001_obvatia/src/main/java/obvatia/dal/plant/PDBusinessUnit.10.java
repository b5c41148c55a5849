package obvatia.dal.plant;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.BusinessUnitsPerColor;
import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit{

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public ArrayList getAllAvailableBusinessUnitsForColor(Connection conn, long colorID) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		// The caller's connection is used and left open; only the result set and statement are
		// closed here.
		Connection con = conn;

		try {

			String sqlStatement = "select bupc.color_id,\n" +
					"       bupc.businessunit_id,\n" +
					"       bupc.systemuser_id,\n" +
					"       bupc.timestamp,\n" +
					"       bu.code,\n" +
					"       bu.description\n" +
					"  from BUSINESSUNITSPERCOLOR bupc, BUSINESSUNIT bu\n" +
					" where bupc.businessunit_id = bu.businessunit_id\n" +
					" and bupc.color_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, colorID);
			rs = stmt.executeQuery();

			BusinessUnitsPerColor businessUnitPerColor = null;
		
			// The fetch size is only a capacity hint. The list still grows to hold every row.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {

				businessUnitPerColor = new BusinessUnitsPerColor();
				businessUnitPerColor.setColor(new Color(rs.getLong(1)));
				// The setter is given the business unit ID, not a color-specific ID.
				businessUnitPerColor.setID(rs.getLong(2));
				businessUnitPerColor.setSystemUserID(rs.getLong(3));
				businessUnitPerColor.setTimestamp(rs.getTimestamp(4));
				businessUnitPerColor.setCode(rs.getString(5));
				businessUnitPerColor.setDescription(rs.getString(6));

				al.add(businessUnitPerColor);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}	

	
	@Override
	public ArrayList getAllScrutinyMinNominal(long BUID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			
			String sqlStatement = "SELECT SCM.DELIVERIESPERWEEK, SCM.MINIMUMNOMINAL FROM SCRUTINYMINNOMINAL SCM " + 
				"WHERE SCM.BUSINESSUNIT_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, BUID);
			
			rs = stmt.executeQuery();

			ScrutinyMinNominal scm = null;	
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				
				scm = new ScrutinyMinNominal();

				// BUID comes from the argument, because the query does not select that column.
				scm.setBUID(BUID);
				scm.setDelPerWeek(rs.getInt(1));
				scm.setMinNominal(rs.getInt(2));

				al.add(scm);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
		
	}
	
	
	/**
	 * Tells whether the SCRUTINY module is licensed in the system settings.
	 */
	private boolean hasSCRUTINY() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.SCRUTINY);
	}
	
	private void createScrutinyNominalBU(PersistentObject po, boolean insert) throws ServerArchipelException{
		
		BusinessUnit bu = (BusinessUnit)po;
		
		// A null or empty scrutiny list writes nothing, and no row is deleted here.
		if (bu.getBusinessUnitScrutiny() != null && bu.getBusinessUnitScrutiny().size() > 0) {
			
			Iterator it = bu.getBusinessUnitScrutiny().iterator();
			ScrutinyMinNominal scm = null;
			
			while (it.hasNext()) {
				
				scm = (ScrutinyMinNominal) it.next();
				
				// On insert the business unit has just received its ID, so each row is stamped
				// with it. On update the rows keep the BUID they already carry, and each row is
				// found by BUID plus deliveries per week.
				if (insert) 
					scm.setBUID(bu.getID());
				
				insertORUpdateScrutinyNominalBU(scm, insert);
				
			}
			
		}
		

	}
	
	/**
	 * Column order here must match the insert binding order in insertORUpdateScrutinyNominalBU.
	 */
	private static final String 
	INSERT_SCRUTINYMINNOMINAL = "insert into SCRUTINYMINNOMINAL( BUSINESSUNIT_ID, DELIVERIESPERWEEK, MINIMUMNOMINAL ) values (" + getParams( 3 ) + ") ";
	
	private void insertORUpdateScrutinyNominalBU(PersistentObject po, boolean insert) throws ServerArchipelException{
		
		ScrutinyMinNominal scm = (ScrutinyMinNominal)po;
		Connection conn = null;	
		PreparedStatement stmt = null;
		
		try {
			
			conn = Transaction.getConnection();
			
			stmt = 	
				conn.prepareStatement(
						insert ? INSERT_SCRUTINYMINNOMINAL : "update SCRUTINYMINNOMINAL set MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ");
		
			// Insert and update list their columns in different orders, so one shared index walks
			// them. Insert binds BUID, deliveries and nominal as 1 to 3. Update binds nominal,
			// BUID and deliveries as 1 to 3.
			int index = 1;
			if (insert) {
				stmt.setLong(index++, scm.getBUID());
				stmt.setInt(index++, scm.getDelPerWeek());
			}
			
			stmt.setInt(index++, scm.getMinNominal());

			if (!insert) {
				stmt.setLong(index++, scm.getBUID());
				stmt.setLong(index++, scm.getDelPerWeek());
			}
			
			stmt.execute();

		} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
				
		} finally {
			DbUtils.close(stmt);
		}
	}
	

	
	@Override
	public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;

		try {

			long sysUserID = getSysUserID();
			Connection con = Transaction.getConnection();
			
			String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION " +
					"from BUSINESSUNIT B,BUSINESSUNITSPERUSERGROUP BB,SYSTEMUSER S " +
					" where S.SYSTEMUSER_ID = ? " +
					" and S.USERGROUP_ID = BB.USERGROUP_ID " + 
					" and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
			
			// When either ID is positive, both go into the IN list, so a zero or negative one
			// simply matches no row. When both are zero or less, the check becomes whether the
			// user's group has any business unit at all.
			if (processBU > 0 || internalBU > 0)
				sqlStatement += " AND B.BUSINESSUNIT_ID IN ( ?, ? ) ";
			
			sqlStatement += "order by B.CODE ";


			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong( 1, sysUserID );
			
			if (processBU > 0 || internalBU > 0) {
				stmt.setLong( 2, processBU );
				stmt.setLong( 3, internalBU );
			}
			
			rs = stmt.executeQuery();

			// Only the existence of a row matters, so the ORDER BY has no effect on the result.
			if (rs.next()) ret = true;
			
			return ret;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
			
			try {
				if (rs != null) rs.close();
				if (stmt !=null) stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
			}
		}
		return ret;
		
	}

	@Override
	public boolean updateSFTPPasswordWithOldPassword(final long businessUnitID, final String oldPassword)
			throws ServerArchipelException {

		// The value passed in is encrypted before it is stored. The result is true whenever no
		// exception occurs, even if no row had this ID.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update BUSINESSUNIT \n"
					+ "   set SFTPPASSWORD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where BUSINESSUNIT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, ABSCripto.encryptPassword(oldPassword));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			// The audit timestamp uses the server's local clock, not a database time.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, businessUnitID);
			stmt.executeUpdate();

		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);

			return false;

		} finally {

			DbUtils.close(stmt);
		}
		return true;
	}

	@Override
	public ArrayList getBUsFromCustomerActivities (long customerID)
			throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();

		try {

			Connection con = Transaction.getConnection();

			// DISTINCT collapses the many activity rows a customer has per processing unit into
			// one entry per unit.
			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
					"  from customeractivities ca, businessunit bu\n" +
					" where ca.processbusinessunit_id = bu.businessunit_id\n" +
					"   and ca.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			BusinessUnit bu = null;
			while (rs.next()) {

				bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
			// Close failures are reported with the session user's name, so a session must exist
			// here as well.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
			}
		}
		
		return dataArray;
	}

	@Override
	public ArrayList getBUsForResidentialRent (long customerID, long productID)
																										throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();

		try {

			Connection con = Transaction.getConnection();

			String sqlStatement = "select distinct ca.processbusinessunit_id, \n" +
				"       bu.code,\n" +
				"       bu.description\n" +
				"  from customeractivities ca, \n" +
				"       businessunit bu\n" +
				" where ca.processbusinessunit_id = bu.businessunit_id\n" +
				"   and ca.customer_id = ?\n" +
				"   and ca.activity_id = (select pg.activity_id\n" +
				"                           from productgroup pg, product pro\n" +
				"                          where pg.productgroup_id = pro.productgroup_id\n" +
				"                            and pro.product_id = ?)\n"; 

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);

			rs = stmt.executeQuery();

			BusinessUnit bu = null;
			while (rs.next()) {

				bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
			}
		}
		
		return dataArray;
	}

	@Override
	public boolean isBusinessUnitForCustomer(long bu_ID, long customerID) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu = null;

		try {

			// The inner join to CUSTOMERACTIVITIES means a customer with no activity rows never
			// matches, even when its default unit equals bu_ID.
			String sqlStatement = "SELECT 1 " + 
					"  FROM CUSTOMER C, CUSTOMERACTIVITIES CA " +
					" WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID " +
					"   AND C.CUSTOMER_ID = ? " +
					"   AND (C.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?) " ;


			stmt = con.prepareStatement(sqlStatement);

			// bu_ID is bound three times, once for each of the default, process and invoice
			// columns.
			stmt.setLong(1, customerID);
			stmt.setLong(2, bu_ID);
			stmt.setLong(3, bu_ID);
			stmt.setLong(4, bu_ID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			} else
				return false;

		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}

		return false;
	}

	@Override
	public ArrayList getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU)
			throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();
		
		// Read before the try, so a session without a current business unit fails outside the
		// handler below.
		long currentBUID = this.getSession().getCurrentBusinessUnit().getID();

		try {

			Connection con = Transaction.getConnection();

			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
					"  from customeractivities ca, businessunit bu " + 
					" where ca.processbusinessunit_id = bu.businessunit_id " +
					"   and ca.customer_id = ? " + 
					(internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "") +
					(checkDefaultBU && internalBUID != currentBUID ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");

			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are numbered in the order the optional clauses were appended. For
			// example, with internalBUID 7, currentBUID 3 and checkDefaultBU true, customerID is
			// 1, 7 is 2, and 3 fills 4 to 5 as well as 3.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			
			if (internalBUID > 0)
				stmt.setLong(idx++, internalBUID);
			
			if (checkDefaultBU && internalBUID != currentBUID){

				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}
			
			rs = stmt.executeQuery();

			BusinessUnit bu = null;
			while (rs.next()) {

				bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
			}
		}
		
		return dataArray;
	}

	@Override
	public ArrayList getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU)
			throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();
		
		long currentBUID = this.getSession().getCurrentBusinessUnit().getID();

		try {

			Connection con = Transaction.getConnection();

			String sqlStatement = "select distinct ca.internalprocessingbu_id, bu.code, bu.description\n" +
					"  from customeractivities ca, businessunit bu " + 
					" where ca.internalprocessingbu_id = bu.businessunit_id " +
					"   and ca.customer_id = ? " + 
					(processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "") +
					(checkDefaultBU && processingBUID != currentBUID ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");

			stmt = con.prepareStatement(sqlStatement);

			// Same numbering rule as the processing variant, with processingBUID in slot 2 when it
			// is positive.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			
			if (processingBUID > 0)
				stmt.setLong(idx++, processingBUID);
			
			if (checkDefaultBU && processingBUID != currentBUID){
				
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}
		
			rs = stmt.executeQuery();

			BusinessUnit bu = null;
			while (rs.next()) {

				bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e,this.getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {				
				ExceptionHandlerServer.handle(e,this.getSession().getSysUserProfile().getName());
			}
		}
		
		return dataArray;
	}
	
	
}
