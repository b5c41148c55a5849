package obvatia.dal.plant;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit
{

	@Override
	public ArrayList getInvoiceBUsFromCustomerActivities(long customerID, long processingBUID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try 
		{
			Connection con = Transaction.getConnection();

			// The optional filters are appended in a fixed order (processing BU, internal BU,
			// current BU check), and the parameters below must be bound in that same order, or
			// values land on the wrong placeholder.
			String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description" + "\n" +
					"  from customeractivities ca, businessunit bu" + " " +
					" where ca.invoicebusinessunit_id = bu.businessunit_id " +
					"   and ca.customer_id = ? " 
					+ (processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "")
					+ (internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "")
					+ (checkDefaultBU && processingBUID != currentBUID && internalBUID != currentBUID ?
							" and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");

			stmt = con.prepareStatement(sqlStatement);

			// Positional index shared by all optional clauses; with both filters positive and the
			// current-BU check active, parameters run from 1 to 6.
			int idx = 1;
			
			stmt.setLong(idx++, customerID);

			// A filter of zero or below means "no filter" and must match the condition that added
			// the placeholder above.
			if (processingBUID > 0)
				stmt.setLong(idx++, processingBUID);

			if (internalBUID > 0)
				stmt.setLong(idx++, internalBUID);
			
			// Restrict to the current business unit when neither filter already targets it
			if (checkDefaultBU && processingBUID != currentBUID && internalBUID != currentBUID) {
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);

			}

			rs =  stmt.executeQuery();

			while(rs.next()) {

				BusinessUnit bu = new BusinessUnit();

				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));

				dataArray.add(bu);
			}

		} catch (Exception e) {
			// Errors are passed to the server handler with the user name, so the caller may get a
			// partial or empty list instead of an exception.
			ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName());
		}
		finally {
			// Closing sits in its own try so a failure while closing is reported through the same
			// handler rather than escaping the finally block.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName());
			}
		}

		return dataArray;
	}
	
	@Override
	public String getDepositStockLocationForBU(long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;
		try{
			String sqlStatement  = 
					"SELECT BU.DEPOSITLOCATIONORCONTENTS" + "\n" +
					"  FROM BUSINESSUNIT BU" + "\n" +
					" WHERE BU.BUSINESSUNIT_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			if(rs.next()){
				result = rs.getString(1);
			}
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	@Override
	public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(int subcontractorValue) throws ServerArchipelException {

		ArrayList<BusinessUnit> dataArray  = new ArrayList<BusinessUnit>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = 
				"select bu.businessunit_id, bu.code, bu.description, bu.plant_id" + " "+
						"  from businessunit bu" + " "+
						" where bu.plant_id in" + " "+
						"       (select p.plant_id from plant p where p.subcontractor = ?)";

		try {	

			stmt = con.prepareStatement(sqlStatement);

			// Matches plants whose subcontractor column equals the given value, then returns every
			// business unit of those plants; the plant is set with only its ID.
			stmt.setInt(1, subcontractorValue);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();

				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));

				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName());
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName());
			}
		}

		return (dataArray);
	}

	@Override
	public int getPrewashDays(long businessUnitID, int dayID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int prewashDays = 0;
		try {
			String sqlStatement = 
					" SELECT B.PREWASH_DAY1, B.PREWASH_DAY2, B.PREWASH_DAY3, B.PREWASH_DAY4,        " +
							" B.PREWASH_DAY5, B.PREWASH_DAY6, B.PREWASH_DAY7 " +
							" FROM BUPREWASHDAYSDEFINITION B " +
							" WHERE B.BUSINESSUNIT_ID = ? " +
							" AND B.STARTDATE <= ? " +
							" ORDER BY B.STARTDATE DESC ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			// Uses the server's current date, so the definition chosen depends on when the call
			// runs.
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (rs.next()) {
				switch (dayID) {
				case 1:
					prewashDays = rs.getInt(1);
					break;
				case 2:
					prewashDays = rs.getInt(2);
					break;
				case 3:
					prewashDays = rs.getInt(3);
					break;
				case 4:
					prewashDays = rs.getInt(4);
					break;
				case 5:
					prewashDays = rs.getInt(5);
					break;
				case 6:
					prewashDays = rs.getInt(6);
					break;
				case 7:
					prewashDays = rs.getInt(7);
					break;
				default:
					prewashDays = 0;
					break;
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return prewashDays;
	}

	@Override
	public void updateBusinessUnitInvoicePeriodCloseDate(long buId, Date invoicePeriodCloseDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		String sqlStatement = 
				"update BUSINESSUNIT \n" +
				"   set INVOICEPERIODCLOSEDATE = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
				" where BUSINESSUNIT_ID = ? ";
		
		// try-with-resources closes the statement even when the update fails.
		try (PreparedStatement stmt = con.prepareStatement(sqlStatement))
		{
			int index = 1;
			stmt.setDate(index++, invoicePeriodCloseDate);
			// Every update records the session user and the current time as the audit stamp.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			// The index is not incremented after the last bind because no parameter follows.
			stmt.setLong(index, buId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public ArrayList<BusinessUnit> getAllBUsForActivity(long activityID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();

		try {

			String sqlStatement = 
					"select bu.businessunit_id, bu.code, bu.description" + "\n"+
							"  from businessunitactivities ba, businessunit bu" + "\n"+
							" where ba.activity_id = ?" + "\n"+ 
							"   and bu.businessunit_id = ba.businessunit_id" + "\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, activityID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dataArray;
	}

	@Override
	public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException {
		ArrayList<BusinessUnit> dataArray  = new ArrayList<BusinessUnit>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Inner joins to DIVISION, REGION and PLANT mean a business unit missing any of them is
		// left out of the result.
		String sqlStatement = 
				"select B.BUSINESSUNIT_ID," + "\r\n" + 
				"       B.CODE," + "\r\n" + 
				"       B.DESCRIPTION," + "\r\n" + 
				"       B.PLANT_ID," + "\r\n" + 
				"       B.SYSTEMUSER_ID," + "\r\n" + 
				"       B.TIMESTAMP," + "\r\n" + 
				"       P.CODE," + "\r\n" + 
				"       DV.CODE," + "\r\n" + 
				"       REG.CODE" + "\r\n" + 
				"  from BUSINESSUNIT B, DIVISION DV, REGION REG, PLANT P" + "\r\n" + 
				" where B.DIVISION_ID = DV.DIVISION_ID" + "\r\n" + 
				"   and B.REGION_ID = REG.REGION_ID" + "\r\n" + 
				"   and B.PLANT_ID = P.PLANT_ID" + "\r\n";

		try {	

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				BusinessUnit bu = new BusinessUnit();

				// Column reads follow the select list order exactly; adding a column to the query
				// requires the same position here.
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				bu.setPlant(new Plant(rs.getLong(index++)));
				bu.setSystemUserID(rs.getLong(index++));
				bu.setTimestamp(rs.getTimestamp(index++));
				// The plant's code is set on the Plant created just above, so that line must stay
				// before this one.
				bu.getPlant().setCode(rs.getString(index++));
				bu.setDivision(new Division());
				bu.getDivision().setCode(rs.getString(index++));
				bu.setRegion(new Region());
				bu.getRegion().setCode(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return (dataArray);
	}
	
	@Override
	public ArrayList<BusinessUnit> getAllBUsManagingStockForPlant(long plantID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
		try {

			// BUMANAGE is the unit owning the stockroom and BUSERVICE the unit it serves; the list
			// holds the served units, distinct because one unit can be served by several
			// stockrooms.
			String sqlStatement = 
					"select  distinct BUSERVICE.BUSINESSUNIT_ID, BUSERVICE.CODE, BUSERVICE.DESCRIPTION" + "\n" +
							"  from BUSINESSUNIT          BUMANAGE," + "\n" +
							"       STOCKROOM             S," + "\n" +
							"       STOCKROOMSSERVICINGBU SRBU," + "\n" +
							"       PLANT                 P," + "\n" +
							"       BUSINESSUNIT          BUSERVICE" + "\n" +
							" where SRBU.STOCKROOM_ID = S.STOCKROOM_ID" + "\n" +
							"   and SRBU.BUSINESSUNIT_ID = BUSERVICE.BUSINESSUNIT_ID" + "\n" +
							"   and S.MANAGEDBYBU_ID = BUMANAGE.BUSINESSUNIT_ID" + "\n" +
							"   and BUMANAGE.PLANT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {

				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));

				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dataArray;
	}

	@Override
	public List<String> getDepositInSterileOrNonSterile(long buId, boolean isSterile) throws ServerArchipelException {
		List<String> list = new ArrayList<String>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The column name is chosen from a boolean, never from caller text, so only these two
		// fixed names can reach the SQL.
		String sqlStatement = 
				"select " + (isSterile ? " ORDBU.DEPOSITINSTERILE " : " ORDBU.DEPOSITINNONSTERILE ") +
						" from ORDELIVERBUSINESSUNIT ORDBU " + 
						" where ORDBU.DELIVERTOBUSINESSUNIT_ID = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buId);

			rs = stmt.executeQuery();

			// One deposit value per OR business unit delivering to this unit; entries may be null.
			while (rs.next()) {
				list.add(rs.getString(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	@Override
	public String getDepositSterileOrNonSterile(long ORBusinessUnitID, long deliverToBusinessUnitID, boolean isSterile, boolean outLocation ) throws ServerArchipelException {
		String result = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Builds one of four fixed column names, for example outLocation true and isSterile false
		// gives ORDBU.DEPOSITOUTNONSTERILE.
		String location = " ORDBU.DEPOSIT" + (outLocation ? "OUT" : "IN");

		String sqlStatement = 
				"select " +  location + (isSterile ? "STERILE " : "NONSTERILE ") +
						" from ORDELIVERBUSINESSUNIT ORDBU " + 
						" where ORDBU.ORBUSINESSUNIT_ID = ? " +
						"   and ORDBU.DELIVERTOBUSINESSUNIT_ID = ? ";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ORBusinessUnitID);
			stmt.setLong(2, deliverToBusinessUnitID);

			rs = stmt.executeQuery();

			// Only the first row is read; null is returned when no pairing exists.
			if(rs.next()){
				result = rs.getString(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	@Override
	public ArrayList getAllBUORDeliverToBU(long orBUID) throws ServerArchipelException {


		ArrayList dataArray  = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = 
				"select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID" + " "+
						"  from BUSINESSUNIT B, \t\t\t\t" +
						"ORDELIVERBUSINESSUNIT A " +
						" where A.ORBUSINESSUNIT_ID = ? \t\t" +
						"and A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBUID);
			rs = stmt.executeQuery();

			while (rs.next()) {

				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return (dataArray);
	}

	@Override
	public ArrayList<BusinessUnit> getAllBUORProducingForBU(long orBUID) throws ServerArchipelException {

		ArrayList<BusinessUnit> dataArray  = new ArrayList<BusinessUnit>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = 
				"select BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, BU.PLANT_ID, BU.DEPOSITLOCATIONSTERILE, BU.DEPOSITLOCATIONNONSTERILE" + " "+
						"  from BUSINESSUNIT BU, \t\t\t\t" +
						"ORDELIVERBUSINESSUNIT ORBU " +
						" where ORBU.DELIVERTOBUSINESSUNIT_ID = ? \t\t" +
						"and ORBU.ORBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBUID);
			rs = stmt.executeQuery();

			while (rs.next()) {

				int idx = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(idx++));
				bu.setCode(rs.getString(idx++));
				bu.setDescription(rs.getString(idx++));
				bu.setPlant(new Plant(rs.getLong(idx++)));
				bu.setDepositLocationSterile(rs.getString(idx++));
				bu.setDepositLocationNonSterile(rs.getString(idx++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return (dataArray);

	}

	@Override
	public ORDeliverBusinessUnit getORDeliverBU(long orBusinessUnitID, long deliveryToBusinessUnitID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ORDeliverBusinessUnit deliverBU = null;
		try {	
			String sqlStatement = 
					"select ORDBU.DEPOSITINSTERILE, ORDBU.DEPOSITOUTSTERILE, ORDBU.DEPOSITINNONSTERILE, ORDBU.DEPOSITOUTNONSTERILE" + " " +
							"  from ORDELIVERBUSINESSUNIT ORDBU" + " " +
							" where ORDBU.ORBUSINESSUNIT_ID = ? " +
							"   and ORDBU.DELIVERTOBUSINESSUNIT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBusinessUnitID);
			stmt.setLong(2, deliveryToBusinessUnitID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				deliverBU = new ORDeliverBusinessUnit();
				deliverBU.setOrBU(new BusinessUnit(orBusinessUnitID));
				deliverBU.setDeliverToBU(new BusinessUnit(deliveryToBusinessUnitID));
				// The four setters follow the select list order: in sterile, out sterile, in
				// non-sterile, out non-sterile.
				deliverBU.setDepositInSterile(rs.getString(idx++));
				deliverBU.setDepositOutSterile(rs.getString(idx++));
				deliverBU.setDepositInNonSterile(rs.getString(idx++));
				deliverBU.setDepositOutNonSterile(rs.getString(idx++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return deliverBU;
	}
}
