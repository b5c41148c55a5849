package obvatia.dal.plant;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Handles persistence of business units, including their delivery links to other units
 * and various lookup queries.
 */
@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private void insertUpdateORDeliverToBU(PersistentObject po, long parentID, boolean insert)throws ServerArchipelException{

		ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)po;
		Connection conn = null;
		PreparedStatement stmt = null;
		int idx;

		try{
			conn = Transaction.getConnection();
			long sysUserID = getSysUserID();
			// Insert and update bind the same middle columns, but the two key IDs go first on
			// insert and last on update (after the WHERE). INSERT_ORDELIVERBU must therefore list
			// ORBUSINESSUNIT_ID and DELIVERTOBUSINESSUNIT_ID first, then the remaining columns in
			// the update's order.
			stmt = conn.prepareStatement(insert ? INSERT_ORDELIVERBU :
							  "update ORDELIVERBUSINESSUNIT "+
							  "set SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?, " +
							  "SYSTEMUSER_ID = ?, TIMESTAMP = ?, " +
							  "DEPOSITINSTERILE = ?, " +
	    					  "DEPOSITOUTSTERILE = ?, " +
	    					  "DEPOSITINNONSTERILE = ?, " +
	    					  "DEPOSITOUTNONSTERILE = ? "+
							  "where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? "
	    	);

			// The index runs 1..10 in both branches: two keys, service days, department, user,
			// timestamp and four deposit values. Moving a setter breaks the pairing with the SQL.
			idx = 1;
			if (insert) {
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
			}
			stmt.setInt(idx++, deliverBU.getServiceDays());
			// A missing department or an ID of 0 or below is stored as NULL, not as a reference.
			if (deliverBU.getOrPlantDepartment()!= null && deliverBU.getOrPlantDepartment().getID() > 0) {
				stmt.setLong(idx++, deliverBU.getOrPlantDepartment().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setLong(idx++, sysUserID);
			stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setString(idx++, deliverBU.getDepositInSterile());
			stmt.setString(idx++, deliverBU.getDepositOutSterile());
			stmt.setString(idx++, deliverBU.getDepositInNonSterile());
			stmt.setString(idx++, deliverBU.getDepositOutNonSterile());
			if (! insert) {
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
			}
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Only the statement is closed. The connection belongs to the current Transaction and
			// stays open.
			DbUtils.close(stmt);
		}
	}

	@Override
	public void removeORDeliverToBU(long orBUID, long deliverToBUID)throws ServerArchipelException{
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			conn = Transaction.getConnection();

			stmt = conn.prepareStatement(
		    "delete from ORDELIVERBUSINESSUNIT " +
		    "where ORBUSINESSUNIT_ID=? and " +
		    "DELIVERTOBUSINESSUNIT_ID=? ");

			stmt.setLong(1, orBUID);
			stmt.setLong(2, deliverToBUID);
			stmt.executeUpdate();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Applies the pending change recorded on each delivery link: 'D' deletes, 'I' inserts, 'U'
	 * updates. Any other flag is skipped.
	 */
	private void storeAllORDeliverToBU(PersistentObject po)throws ServerArchipelException{
		BusinessUnit bu = (BusinessUnit)po;
		if(bu.getAllOrDeliverToBU() != null && bu.getAllOrDeliverToBU().size() > 0){
			Iterator it = bu.getAllOrDeliverToBU().iterator();
			while(it.hasNext()){
				ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)it.next();
				// The checks are independent ifs, so exactly one action runs per link only because
				// each flag holds a single value.
				if(deliverBU.getDbFlag() == 'D')
					removeORDeliverToBU(bu.getID(), deliverBU.getDeliverToBU().getID());
				if(deliverBU.getDbFlag() == 'I')
					insertUpdateORDeliverToBU(deliverBU, bu.getID(), true);
				if(deliverBU.getDbFlag() == 'U')
					insertUpdateORDeliverToBU(deliverBU, bu.getID(), false);
			}
		}
		else{
			// With no links (null or empty), the only row deleted is the one where the unit
			// delivers to itself. Links to other units are left in place.
			removeORDeliverToBU(bu.getID(), bu.getID());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getAllBusinessUnits()throws ServerArchipelException{
		// Only units whose PLANT_ID matches a plant row are returned, because of the inner join.
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final String sqlStatement =
			"SELECT B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID, P.CODE, P.NAME FROM BUSINESSUNIT B, PLANT P WHERE B.PLANT_ID = P.PLANT_ID";
		try{
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				bu.getPlant().setCode(rs.getString(5));
				bu.getPlant().setName(rs.getString(6));

				dataArray.add(bu);
			}

		}catch(Exception e)
		{
			// The handler is given the session user's name. This needs a session with a profile,
			// both here and in the finally block.
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		}
		finally
		{
			try
			{
			   DbUtils.close(rs, stmt);
			}catch(Exception e)
			{
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
			// On failure, returns whatever rows were read before the error, possibly an empty
			// list.
			return dataArray;
	}

	/**
	 * @return true if an entry for module ORSys exists <br>
	 * 		   false otherwise
	 */
	private boolean hasORS(){
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ORS);
	}


	/**
	 * @param plantID (long)
	 * @return arraylist of businessUnits
	 */
	@Override
	public List<BusinessUnit> getAllBusinessUnitsOfPlant(long plantID)throws ServerArchipelException{
		List<BusinessUnit> dataArray = new ArrayList<>();
		int index;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Results are ordered by code. Only ID, code, description and plant ID are filled in.
		String sqlStatement = " SELECT b.businessunit_id, b.code, b.description, b.plant_id \n"+
								" FROM businessunit b \n"+
								" WHERE b.plant_id = ? \n"+
								" ORDER BY b.code ";
		try{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while(rs.next()){
				// The index is reset for each row, so columns 1..4 are read in select order.
				index = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				bu.setPlant(new Plant(rs.getLong(index++)));
				dataArray.add(bu);
			}

		}catch(Exception e)
		{
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		}
		finally
		{
			try
			{
			   DbUtils.close(rs, stmt);
			}catch(Exception e)
			{
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
			return dataArray;
	}

	@Override
	public boolean changePasswordForSFTPAccount(long bu_id, String password, String oldPassword, Timestamp currentTimestamp )throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index;
		String sqlStatement= null;
		try {
			if (oldPassword != null)
				sqlStatement = "update businessunit \n"+
								"   set oldpassword = ?, sftppassword = ?, passwordtimestamp = ?, systemuser_id = ?, timestamp = ? "+
								"where businessunit_id = ? ";
			else
				sqlStatement = "update businessunit \n"+
							   "   set sftppassword = ?, systemuser_id = ?, timestamp = ? "+
							   "where businessunit_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			index = 1;
			// Binding order must follow the chosen SQL. With oldPassword the order is old, new,
			// passwordtimestamp, user, timestamp, id (6 parameters). Without it the order is new,
			// user, timestamp, id (4 parameters).
			if (oldPassword != null)
				stmt.setString(index++, ABSCripto.encryptPassword(oldPassword));
			stmt.setString(index++, ABSCripto.encryptPassword(password));
			if (oldPassword != null)
				stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, bu_id);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns false on any failure. Success means only that the update ran; zero matched
			// rows still returns true.
			return false;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;
	}

	@Override
	public BusinessUnit getBusinessUnitOfDistrPoint(long distrPointID)throws ServerArchipelException{
		BusinessUnit businessUnit = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id;
		try {
			// Walks from the distribution point through department and customer to its activities.
			// Several rows can match, and only the first one the database returns is used, since
			// the query has no ORDER BY.
			String sqlStatement =
				"  select ca.processbusinessunit_id " +
				" from distributionpoint_link dpLink, "+
				" distributionpoint dp, department d, customer c, "+
				"   customeractivities ca, businessunit bu "+
				" where dpLink.Distributionpoint_Id = dp.distributionpoint_id and\n"+
				"            dp.department_id = d.department_id and\n"+
				"            d.customer_id = c.customer_id \n" +
					       "           and  dpLink.distributionpoint_id = ? "+
					       " and c.customer_id = ca.customer_id " +
					       "  and ca.processbusinessunit_id = bu.businessunit_id ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, distrPointID);
			rs = stmt.executeQuery();
			if ( rs.next() ){
				id = rs.getLong(1);
				// A NULL process business unit ID yields null rather than a unit with ID 0.
				if ( ! rs.wasNull()) {
					businessUnit = new BusinessUnit(id);
					this.load(businessUnit);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return businessUnit;
	}

	@Override
	public ArrayList getBUWithSFTPSettingsFilled(long plant_id) throws ServerArchipelException{
		ArrayList arr = new ArrayList();
		BusinessUnit businessUnit = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id;
		try {

			List allBuPerPlant = getAllBusinessUnitsOfPlant(plant_id);
			if (allBuPerPlant == null || allBuPerPlant.isEmpty())
				return null;

			String sqlStatement = " select bu.businessunit_id from Businessunit bu\n"+
				   "where bu.sftpprimaryaddress is not null\n"+
				   "  and bu.sftpsecundaryaddress is not null\n"+
				   "  and bu.sftpusername is not null\n"+
				   "  and bu.sftppassword is not null\n"+
				   "  and bu.zippassword is not null\n"+
				   "  and bu.businessunit_id = ? ";
			// The statement is prepared once and re-executed for each unit of the plant, with only
			// the ID rebound.
			stmt = con.prepareStatement(sqlStatement);

			Iterator itVar = allBuPerPlant.iterator();
			while ( itVar.hasNext() ) {
				stmt.setLong(1, ((BusinessUnit)itVar.next()).getID());

				// Each executeQuery replaces rs, and only the last result set is closed in
				// finally. The JDBC spec closes the earlier ones when the statement is
				// re-executed.
				rs = stmt.executeQuery();
				while ( rs.next() ) {
					id = rs.getLong(1);
					if ( ! rs.wasNull()) {
						businessUnit = new BusinessUnit(id);
						this.load(businessUnit);
						arr.add(businessUnit);
						break; // if found, leave loop
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arr;
	}

	@Override
	public BusinessUnit loadBUforCreditCard(long bu_ID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		String sqlStatement = " select bu.merchantid from businessunit bu where bu.businessunit_id = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				bu = new BusinessUnit(bu_ID);
				bu.setMerchantId(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	@Override
	public ArrayList getAllBUDefinedForActivity(long buID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		try{
			String sqlStatement =
				"select distinct(bu.businessunit_id), bu.code, bu.description\n" +
				"from businessunitactivities ba, businessunit bu\n" +
			    "where ba.activity_id in (select a.activity_id from businessunitactivities a where a.businessunit_id = ?)\n"+
			    "and bu.businessunit_id = ba.businessunit_id\n"
			    ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu =new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}

	@Override
	public ArrayList getAllBUsManagingStockForSysUser()throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		try{
			String sqlStatement =
				"SELECT DISTINCT BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION " +
				"  FROM BUSINESSUNIT BU, STOCKROOM S " +
				"  WHERE S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu =new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}

	@Override
	public BusinessUnit getFirstBusinessUnitOfPlantOfRouteControl(long rcID)throws ServerArchipelException{
		BusinessUnit businessUnit = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id;
		try {
			String sqlStatement =
				" select bu.businessunit_id \n" +
				 "   from plant pl, businessunit bu, route r, routecontrol rc \n"+
				 "  where pl.plant_id = bu.plant_id \n"+
				 "    and r.plant_id = pl.plant_id \n"+
				 "    and rc.route_id = r.route_id \n"+
				 "    and rc.routecontrol_id = ? \n"+
				 "  order by bu.code";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, rcID);
			rs = stmt.executeQuery();
			if ( rs.next() ){
				id = rs.getLong(1);
				if ( ! rs.wasNull()) {
					businessUnit = new BusinessUnit(id);
					this.load(businessUnit);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return businessUnit;
	}

	@Override
	public BusinessUnit loadMinimalInfo(long bu_ID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		String sqlStatement = " select bu.division_id, bu.code from businessunit bu where bu.businessunit_id = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				bu = new BusinessUnit(bu_ID);
				bu.setDivision(new Division(rs.getLong(1)));
				bu.setCode(rs.getString(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	@Override
	public BusinessUnit loadMinimalInfoWithDescription(long bu_ID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		String sqlStatement = " select bu.division_id, bu.code, bu.description from businessunit bu where bu.businessunit_id = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				bu = new BusinessUnit(bu_ID);
				bu.setDivision(new Division(rs.getLong(1)));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	@Override
	public BusinessUnit loadOnlyCode(Connection con,  BusinessUnit bu)throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "SELECT bu.code FROM businessunit bu WHERE bu.businessunit_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu.getID());
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				bu.setCode(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	@Override
	public long getCountryIDFromBU(long bu_ID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		String sqlStatement = "SELECT p.country_id FROM businessunit bu, plant p WHERE bu.plant_id = p.plant_id and bu.businessunit_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);

			//setting the parameters for the query
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if ( rs.next() ) {
				return rs.getLong(1);
			} else {
				return -1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
