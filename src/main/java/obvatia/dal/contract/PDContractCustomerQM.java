/*
 * Maps the membership of contract customers in quantity management groups, one row per membership
 * with its own generated id, and answers whether a group or a customer is in use. create and store
 * share bind, which sets contract customer, group, system user and timestamp from a given index
 * and returns the next one, so create puts the new id first and store puts the id last. read maps
 * the eight columns of COLUMNS and also serves the query of available customers, which selects the
 * same columns in the same order.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractCustomerQM;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractCustomerQM (CONTRACTCUSTOMERQMGROUP), the contract customers of the quantity management groups. */
@Repository
public class PDContractCustomerQM extends PersistenceDelegate<ContractCustomerQM> implements IPDContractCustomerQM
{
	/**
	 * Customer number and name come from scalar subselects, so a missing customer gives nulls
	 * instead of dropping the row; the trailing space lets "from" follow directly.
	 */
	private static final String COLUMNS = "CCQ.CONTRACTCUSTOMERQMGROUP_ID, CC.CONTRACTCUSTOMER_ID, CCQ.CONTRACTQMGROUP_ID, CC.CUSTOMER_LINK_ID,"
			+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),"
			+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID), CCQ.SYSTEMUSER_ID, CCQ.TIMESTAMP ";

	public PDContractCustomerQM()
	{
		TABLENAME = "CONTRACTCUSTOMERQMGROUP";
		TABLENAME_ID = "CONTRACTCUSTOMERQMGROUP_ID";
		CREATE = "insert into CONTRACTCUSTOMERQMGROUP (CONTRACTCUSTOMERQMGROUP_ID, CONTRACTCUSTOMER_ID, CONTRACTQMGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update CONTRACTCUSTOMERQMGROUP set CONTRACTCUSTOMER_ID = ?, CONTRACTQMGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMERQMGROUP_ID = ?";
		LOAD = "select " + COLUMNS + "from CONTRACTCUSTOMERQMGROUP CCQ join CONTRACTCUSTOMER CC on CC.CONTRACTCUSTOMER_ID = CCQ.CONTRACTCUSTOMER_ID"
				+ " where CCQ.CONTRACTCUSTOMERQMGROUP_ID = ?";
		REMOVE = "delete from CONTRACTCUSTOMERQMGROUP where CONTRACTCUSTOMERQMGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMERQMGROUP where CONTRACTCUSTOMERQMGROUP_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractCustomerQM po, long sysUserID) throws Exception
	{
		// The new id is fetched before binding and returned; the object's own id is not used on
		// insert.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMERQMGROUP");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractCustomerQM po, long sysUserID) throws Exception
	{
		// bind starts at 1 and returns 5, the index of the id in the where clause.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, ContractCustomerQM po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContractCustomerID());
		stmt.setLong(index++, po.getContractQMGroupID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Returns the index after the timestamp, the start index plus four.
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractCustomerQM po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static ContractCustomerQM read(ResultSet rs, ContractCustomerQM po) throws SQLException
	{
		int index = 1;
		po.setID(rs.getLong(index++));
		po.setContractCustomerID(rs.getLong(index++));
		po.setContractQMGroupID(rs.getLong(index++));
		po.setCustomerID(rs.getLong(index++));
		po.setCustomerNumber(rs.getString(index++));
		po.setCustomerName(rs.getString(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
		return po;
	}

	/** The active contract customers of the contract in no quantity management group yet, each as a new member of the group (id -1). */
	@Override
	public ArrayList<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long qmGroupID) throws ServerArchipelException
	{
		ArrayList<ContractCustomerQM> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date today = Date.valueOf(LocalDate.now());
		try
		{
			// Selects -1 as id and binds the group id into the select list, so each row reads as a
			// new, unsaved member of that group; system user and timestamp come from
			// CONTRACTCUSTOMER. A customer already in any group is left out, not only one in this
			// group, and only contract customers active today are listed.
			stmt = Transaction.getConnection().prepareStatement("select -1, CC.CONTRACTCUSTOMER_ID, ?, CC.CUSTOMER_LINK_ID,"
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID), CC.SYSTEMUSER_ID, CC.TIMESTAMP"
					+ "  from CONTRACTCUSTOMER CC"
					+ " where CC.CONTRACT_ID = ? and CC.STARTDATE <= ? and CC.ENDDATE > ?"
					+ "   and not exists (select 1 from CONTRACTCUSTOMERQMGROUP CCQ where CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID)"
					+ " order by CUSTOMERNUMBER");
			int index = 1;
			// Parameter order: the group id in the select list first, then the contract, then
			// today twice.
			stmt.setLong(index++, qmGroupID);
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, today);
			stmt.setDate(index, today);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractCustomerQM()));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// If the handler returns after an SQLException, the rows read so far are returned.
		return list;
	}

	@Override
	public boolean existCustomersUsingQM(long qmGroupID) throws ServerArchipelException
	{
		// This statement has only the id placeholder, so no dates are bound.
		return exists("select 1 from CONTRACTCUSTOMERQMGROUP where CONTRACTQMGROUP_ID = ?", qmGroupID, false);
	}

	/** True when the customer is on a contract today in a quantity management group. */
	@Override
	public boolean isCustomerInQMG(long customerID) throws ServerArchipelException
	{
		return exists("select 1 from CONTRACTCUSTOMERQMGROUP CCQ join CONTRACTCUSTOMER CC on CC.CONTRACTCUSTOMER_ID = CCQ.CONTRACTCUSTOMER_ID"
				+ " where CC.CUSTOMER_LINK_ID = ? and CC.STARTDATE <= ? and CC.ENDDATE > ?", customerID, true);
	}

	/**
	 * today tells whether the statement has two date placeholders after the id; both get today's
	 * date. After an SQLException the result is false only if the handler returns.
	 */
	private boolean exists(String sql, long id, boolean today) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			if ( today )
			{
				Date date = Date.valueOf(LocalDate.now());
				stmt.setDate(2, date);
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			// Any row means true; the select lists a constant, so the row's content is never read.
			return rs.next();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
