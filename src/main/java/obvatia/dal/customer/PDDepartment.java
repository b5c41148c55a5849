/*
 * Maps Department objects to DEPARTMENT rows and back, and keeps each department's DELIVERYDAY
 * rows in step with it. The base class runs create, store and loadInfo with the SQL set in the
 * constructor: bind fills the statement, and read fills the object. The after-create, after-store
 * and before-remove hooks rewrite or clear the delivery days. The finders each prepare their own
 * statement on Transaction.getConnection() and close it in finally.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the departments of the customers (table DEPARTMENT), with their delivery days (DELIVERYDAY).
 */
@Repository
public class PDDepartment extends PersistenceDelegate<Department> implements IPDDepartment
{
	/**
	 * read walks these columns by index, from DEPARTMENT_ID at 1 to TIMESTAMP at 17. The trailing
	 * space lets callers append a join or a where clause directly.
	 */
	private static final String SELECT = "select DE.DEPARTMENT_ID, DE.CUSTOMER_ID, DE.DEPARTMENTNUMBER, DE.CODE, DE.DESCRIPTION, DE.COSTCENTER_ID, DE.OCCUPANCY, "
			+ "DE.WORKORDERSUPAPPROVALREQ, DE.DELNOTETOEMAIL, DE.BATCHJOBCONTENT_ID, DE.ONLYRENTORSALESITEMS, DE.ACTIVE, DE.LEGACYDEPARTMENTCODE, "
			+ "DE.CONSIGNMENTNOTETOEMAIL, DE.PLANTDEPARTMENT_ID, DE.SYSTEMUSER_ID, DE.TIMESTAMP from DEPARTMENT DE ";

	public PDDepartment()
	{
		// DEPARTMENT_ID is listed last so the insert has the same parameter order as STORE, whose
		// 17th parameter is the id in its where clause. One bind method then serves both
		// statements.
		CREATE = "insert into DEPARTMENT (CUSTOMER_ID, DEPARTMENTNUMBER, CODE, DESCRIPTION, COSTCENTER_ID, OCCUPANCY, WORKORDERSUPAPPROVALREQ, DELNOTETOEMAIL, "
				+ "BATCHJOBCONTENT_ID, ONLYRENTORSALESITEMS, ACTIVE, LEGACYDEPARTMENTCODE, CONSIGNMENTNOTETOEMAIL, PLANTDEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "DEPARTMENT_ID) values (" + getParams(17) + ")";
		LOAD = SELECT + "where DE.DEPARTMENT_ID = ?";
		STORE = "update DEPARTMENT set CUSTOMER_ID = ?, DEPARTMENTNUMBER = ?, CODE = ?, DESCRIPTION = ?, COSTCENTER_ID = ?, OCCUPANCY = ?, WORKORDERSUPAPPROVALREQ = ?, "
				+ "DELNOTETOEMAIL = ?, BATCHJOBCONTENT_ID = ?, ONLYRENTORSALESITEMS = ?, ACTIVE = ?, LEGACYDEPARTMENTCODE = ?, CONSIGNMENTNOTETOEMAIL = ?, "
				+ "PLANTDEPARTMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEPARTMENT_ID = ?";
		REMOVE = "delete from DEPARTMENT where DEPARTMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DEPARTMENT where DEPARTMENT_ID = ? for update";
		TABLENAME = "DEPARTMENT";
		TABLENAME_ID = "DEPARTMENT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, Department department, long sysUserID) throws Exception
	{
		// The id is set before binding because bind writes it as the last parameter; the same id
		// is returned.
		department.setID(getTableNextID(Transaction.getConnection(), "DEPARTMENT"));
		bind(stmt, department, sysUserID);
		stmt.executeUpdate();
		return department.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Department department, long sysUserID) throws Exception
	{
		bind(stmt, department, sysUserID);
		// An update that touches no row means no department has this id, so it is reported as a
		// NO_DATA_FOUND SQLException instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, Department department, long sysUserID) throws SQLException
	{
		// Parameters 1 to 16 follow the column order shared by CREATE and STORE, and 17 is the id.
		// Adding a column means changing both statements and this order together.
		int i = 1;
		// setObject with null writes SQL NULL, so a missing customer, cost center or plant
		// department stores no foreign key.
		stmt.setObject(i++, department.getCustomer() == null ? null : department.getCustomer().getID());
		stmt.setLong(i++, department.getNumber());
		stmt.setString(i++, department.getCode());
		stmt.setString(i++, department.getDescription());
		stmt.setObject(i++, department.getCostCenter() == null ? null : department.getCostCenter().getID());
		stmt.setShort(i++, department.getOccupancy());
		stmt.setInt(i++, department.getWorkOrderSupApprovalReq());
		stmt.setString(i++, department.isDelNoteToEmail() ? "Y" : "N");
		stmt.setLong(i++, department.getBatchJobContentID());
		stmt.setInt(i++, department.getOnlyRentOrSalesItems());
		stmt.setString(i++, department.isActive() ? "Y" : "N");
		stmt.setString(i++, department.getLegacyDepartmentCode());
		stmt.setString(i++, department.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setObject(i++, department.getPlantDepartment() == null ? null : department.getPlantDepartment().getID());
		stmt.setLong(i++, sysUserID);
		// The timestamp is always the current time, not the object's own, so every create or store
		// stamps the row anew.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, department.getID());
	}

	private static Department read(ResultSet rs, Department department) throws SQLException
	{
		int i = 1;
		department.setID(rs.getLong(i++));
		// getLong returns 0 for SQL NULL, so an id of 0 means no reference and the field is set to
		// null. Otherwise a reference object is built from its id only.
		long customerID = rs.getLong(i++);
		department.setCustomer(customerID == 0 ? null : new Customer(customerID));
		department.setNumber(rs.getLong(i++));
		department.setCode(rs.getString(i++));
		department.setDescription(rs.getString(i++));
		long costCenterID = rs.getLong(i++);
		department.setCostCenter(costCenterID == 0 ? null : new CostCenter(costCenterID));
		department.setOccupancy(rs.getShort(i++));
		department.setWorkOrderSupApprovalReq(rs.getInt(i++));
		// Only the exact text Y reads as true; N, null or anything else reads as false.
		department.setDelNoteToEmail("Y".equals(rs.getString(i++)));
		department.setBatchJobContentID(rs.getLong(i++));
		department.setOnlyRentOrSalesItems(rs.getInt(i++));
		department.setActive("Y".equals(rs.getString(i++)));
		department.setLegacyDepartmentCode(rs.getString(i++));
		department.setConsignmentnoteToEmail("Y".equals(rs.getString(i++)));
		long plantDepartmentID = rs.getLong(i++);
		department.setPlantDepartment(plantDepartmentID == 0 ? null : new PlantDepartment(plantDepartmentID));
		department.setSystemUserID(rs.getLong(i++));
		department.setTimestamp(rs.getTimestamp(i));
		return department;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Department department) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, department.getID());
			rs = stmt.executeQuery();
			// No row means the id is unknown, which is reported like a failed store.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, department);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Loads the department's delivery days (DELIVERYDAY), by day number. */
	@Override
	public void loadDetails(Department department) throws ServerArchipelException
	{
		// The list starts empty, so a department without days gets an empty list rather than null.
		// storeDeliveryDays treats an empty list as clearing the days, not as leaving them alone.
		ArrayList<Day> days = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select DD.DAY_ID, D.DAYNUMBER from DELIVERYDAY DD join DAY D on D.DAY_ID = DD.DAY_ID "
					+ "where DD.DEPARTMENT_ID = ? order by D.DAYNUMBER");
			stmt.setLong(1, department.getID());
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				Day day = new Day(rs.getLong(1));
				day.setDayNumber((byte) rs.getInt(2));
				days.add(day);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		department.setAllDeliveryDays(days);
	}

	@Override
	protected void actionsAfterCreatePO(Department department) throws ServerArchipelException
	{
		// This runs after the department row is written, so the id set in create is available for
		// the DELIVERYDAY rows.
		storeDeliveryDays(department);
	}

	@Override
	protected void actionsAfterStorePO(Department department) throws ServerArchipelException
	{
		storeDeliveryDays(department);
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// The delivery days are deleted before the department row, so none remain referring to it.
		removeDeliveryDays(id);
	}

	/** Writes the department's delivery days when it carries them (null leaves the stored ones). */
	private void storeDeliveryDays(Department department) throws ServerArchipelException
	{
		// null means the days were never set on this object. An empty list instead clears them.
		if ( department.getAllDeliveryDays() == null )
			return;
		// The days are replaced, not merged: every existing row is deleted, then one row is
		// inserted per list entry. Removed days therefore vanish, and a day listed twice is
		// inserted twice.
		removeDeliveryDays(department.getID());
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("insert into DELIVERYDAY (DAY_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			for ( Day day : department.getAllDeliveryDays())
			{
				stmt.setLong(1, day.getID());
				stmt.setLong(2, department.getID());
				// The user comes from getSysUserID(), not from the sysUserID passed to create or
				// store.
				stmt.setLong(3, getSysUserID());
				stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private void removeDeliveryDays(long departmentID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("delete from DELIVERYDAY where DEPARTMENT_ID = ?");
			stmt.setLong(1, departmentID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The department of the distribution point; null when there is none. */
	@Override
	public Department getDepartmentForDistributionPointId(long distributionPointID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The inner join returns only the department the point refers to. A point with a null
			// DEPARTMENT_ID matches no row, so null is returned.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "join DISTRIBUTIONPOINT DP on DP.DEPARTMENT_ID = DE.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ?");
			stmt.setLong(1, distributionPointID);
			rs = stmt.executeQuery();
			return rs.next() ? read(rs, new Department()) : null;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The department of the wearer employment's distribution point; 0 when there is none. */
	@Override
	public long getDepartmentIDForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException
	{
		// false makes an unknown wearer employment, or one whose point has no department, come
		// back as 0.
		return queryID("select DP.DEPARTMENT_ID from WEAREREMPLOYMENT WE join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID "
				+ "where WE.WEAREREMPLOYMENT_ID = ?", wearerEmploymentID, false);
	}

	/** The customer's department with the lowest number; ExhaustedResultSetException when it has none. */
	@Override
	public long getFirstDepartmentOfCustomer(long customerID) throws ServerArchipelException
	{
		// Equal department numbers are ordered by id, so the choice is stable. true makes a
		// customer without departments raise ExhaustedResultSetException.
		return queryID("select DE.DEPARTMENT_ID from DEPARTMENT DE where DE.CUSTOMER_ID = ? order by DE.DEPARTMENTNUMBER, DE.DEPARTMENT_ID", customerID, true);
	}

	/** The first id the query finds for the key; 0 or, when required, ExhaustedResultSetException when none. */
	private long queryID(String sql, long key, boolean required) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Every query passed here has exactly one parameter, the key.
			stmt.setLong(1, key);
			rs = stmt.executeQuery();
			if ( rs.next() )
				return rs.getLong(1);
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Execution reaches this point when no row came back, and also after the SQLException
		// handler returns.
		if ( required )
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		return 0;
	}

	/** The departments that have the contact person get the new contact person. */
	@Override
	public void updateDepartmentsForReplacedPerson(long contactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Every department of the old contact person moves to the new one; if none match,
			// nothing is updated.
			stmt = Transaction.getConnection().prepareStatement("update DEPARTMENT set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?");
			stmt.setLong(1, newContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The active departments of the customers, for the route assistant. The route date does not
	 * narrow departments (they have no dates); it is taken for the call's shape only.
	 */
	@Override
	public List getAllDepartmentsForRA(List<Long> customerIDs, Date minRouteDate) throws ServerArchipelException
	{
		ArrayList<Department> departments = new ArrayList<>();
		// A null or empty list returns at once without querying.
		if ( customerIDs == null || customerIDs.isEmpty() )
			return departments;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The loop below binds one parameter per id, in list order, starting at 1. The
			// condition from getEquivalentINStatement must therefore hold exactly one placeholder
			// per id, in the same order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where DE.ACTIVE = 'Y' and " + getEquivalentINStatement("DE.CUSTOMER_ID", customerIDs, true)
					+ " order by DE.CUSTOMER_ID, DE.DEPARTMENTNUMBER");
			int i = 1;
			for ( Long customerID : customerIDs)
				stmt.setLong(i++, customerID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				departments.add(read(rs, new Department()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return departments;
	}
}
