/*
 * Persists a customer's wearer functions, finds a customer's function by code, unlinks a
 * contract's functions from a customer and lists customers' functions for the RA app. create and
 * store share bind, which fills the columns from code through customer and returns the next index.
 * That lets the insert put the ID first and the update put it last. read maps COLUMNS for loadInfo
 * and the RA list. Creating a ContractWearerFunction also creates its default inventories through
 * IPDStandardInventory.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

import obvatia.bl.Main;
import obvatia.bl.contract.ContractWearerFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The functions of wearers at a customer (WEARERFUNCTION); a contract's wearer functions are
 * linked to the customers' own ones (CONTRACTWEARERFUNCCUST).
 */
@Repository
public class PDWearerFunction extends PersistenceDelegate<WearerFunction> implements IPDWearerFunction
{
	/**
	 * Queries using this list must alias the table as WF; read indexes columns 1 to 10 in this
	 * order.
	 */
	private static final String COLUMNS = "WF.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, WF.ANNUALWEARERBUDGET, WF.INITIALWEARERBUDGET,"
			+ " WF.SPECIALMINIMUMGRADE_ID, WF.SPECIALMAXIMUMGRADE_ID, WF.SYSTEMUSER_ID, WF.TIMESTAMP, WF.CUSTOMER_ID";

	public PDWearerFunction()
	{
		// There are ten placeholders: the ID, then the nine columns bind fills.
		CREATE = "insert into WEARERFUNCTION (WEARERFUNCTION_ID, CODE, DESCRIPTION, ANNUALWEARERBUDGET, INITIALWEARERBUDGET, SPECIALMINIMUMGRADE_ID,"
				+ " SPECIALMAXIMUMGRADE_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(10) + ")";
		LOAD = "select " + COLUMNS + " from WEARERFUNCTION WF where WF.WEARERFUNCTION_ID = ?";
		// The set clause follows bind's order from index 1, with the ID left for the where clause.
		STORE = "update WEARERFUNCTION set CODE = ?, DESCRIPTION = ?, ANNUALWEARERBUDGET = ?, INITIALWEARERBUDGET = ?, SPECIALMINIMUMGRADE_ID = ?,"
				+ " SPECIALMAXIMUMGRADE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, CUSTOMER_ID = ? where WEARERFUNCTION_ID = ?";
		REMOVE = "delete from WEARERFUNCTION where WEARERFUNCTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEARERFUNCTION where WEARERFUNCTION_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, WearerFunction po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "WEARERFUNCTION");
		stmt.setLong(1, id);
		// bind starts at 2 because the ID takes placeholder 1.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	/** A contract's wearer function copied to a customer brings its standard inventory (STANDARDINVENTORY). */
	@Override
	protected void actionsAfterCreatePO(WearerFunction po) throws ServerArchipelException
	{
		// This runs only for contract functions, with the ID assigned by create.
		if ( po instanceof ContractWearerFunction )
			Main.getBean(IPDStandardInventory.class).createAll(po.getID(), ((ContractWearerFunction) po).getDefaultInventories());
	}

	@Override
	public void store(PreparedStatement stmt, WearerFunction po, long sysUserID) throws Exception
	{
		// bind fills indexes 1 to 9 and returns 10, which is where the ID goes in the where
		// clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, WearerFunction po, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.getDescription());
		stmt.setInt(idx++, po.getAnnualWearerBudget());
		stmt.setInt(idx++, po.getInitialWearerBudget());
		setGrade(stmt, idx++, po.getSpecialMinimumGrade());
		setGrade(stmt, idx++, po.getSpecialMaximumGrade());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// A function without a customer stores CUSTOMER_ID as NULL.
		if (po.getCustomer() != null)
			stmt.setLong(idx++, po.getCustomer().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		return idx;
	}

	private static void setGrade(PreparedStatement stmt, int idx, QualityGrade grade) throws SQLException
	{
		if (grade != null)
			stmt.setLong(idx, grade.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerFunction po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	private static WearerFunction read(ResultSet rs, WearerFunction po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setAnnualWearerBudget(rs.getInt(4));
		po.setInitialWearerBudget(rs.getInt(5));
		long minimumGradeID = rs.getLong(6);
		// For grades, an ID of 0 or a NULL both give no grade.
		po.setSpecialMinimumGrade(minimumGradeID > 0 ? new QualityGrade(minimumGradeID) : null);
		long maximumGradeID = rs.getLong(7);
		po.setSpecialMaximumGrade(maximumGradeID > 0 ? new QualityGrade(maximumGradeID) : null);
		po.setSystemUserID(rs.getLong(8));
		po.setTimestamp(rs.getTimestamp(9));
		long customerID = rs.getLong(10);
		// For the customer, wasNull separates NULL from a real value, unlike the grades.
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		return po;
	}

	/** The customer's own wearer function of the same code; -1 when it has none. */
	@Override
	public long getUnique(WearerFunction po) throws ServerArchipelException
	{
		// Without a customer the lookup uses -1 as the customer ID.
		return GarmentJdbc.queryLong("select WEARERFUNCTION_ID from WEARERFUNCTION where CUSTOMER_ID = ? and CODE = ?",
				po.getCustomer() != null ? po.getCustomer().getID() : -1, po.getCode());
	}

	/** Unlinks the contract's wearer functions from the wearer functions of the customer. */
	@Override
	public void removeContractCustomerWearerFunctions(long contractID, long customerID) throws ServerArchipelException
	{
		// Only link rows that pair this contract's functions with this customer's functions are
		// deleted; the functions themselves stay.
		GarmentJdbc.update("delete from CONTRACTWEARERFUNCCUST where CONTRACTWEARERFUNCTION_ID in (select CONTRACTWEARERFUNCTION_ID from CONTRACTWEARERFUNCTION"
				+ " where CONTRACT_ID = ?) and WEARERFUNCTION_ID in (select WEARERFUNCTION_ID from WEARERFUNCTION where CUSTOMER_ID = ?)", contractID, customerID);
	}

	@Override
	public List<WearerFunction> getAllWearerFunctionsForRA(List<Long> customerIDs) throws ServerArchipelException
	{
		// An empty or null list returns an empty result without querying.
		if (customerIDs == null || customerIDs.isEmpty())
			return new ArrayList<>();
		// The IDs are written into the in list as numbers, with null entries dropped; results are
		// ordered by code.
		return GarmentJdbc.queryList("select " + COLUMNS + " from WEARERFUNCTION WF where WF.CUSTOMER_ID in ("
				+ customerIDs.stream().filter(id -> id != null).map(String::valueOf).collect(Collectors.joining(",")) + ") order by WF.CODE",
				rs -> read(rs, new WearerFunction()));
	}
}
