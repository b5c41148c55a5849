/*
 * Persists the links between a contract purchase order and its contract customers, each with a
 * start and an end date. A row is found by the order's id together with the customer's id: store,
 * loadInfo and the termination update match both, while REMOVE and the lock statement match the
 * order id alone. Two extra updates shorten the end dates when a contract is terminated and move
 * them when it is reactivated. Both go through a private helper that binds its arguments by
 * position.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Persistence delegate for ContractPOCustomer (CONTRACTPOCUSTOMER): the link of a contract
 * purchase order (its id is the link's id) to a contract customer, with the period it holds.
 */
@Repository
public class PDContractPOCustomer extends PersistenceDelegate<ContractPOCustomer> implements IPDContractPOCustomer
{
	/**
	 * The trailing space lets "from" follow directly in LOAD and the list query. read takes the
	 * columns in this order.
	 */
	private static final String COLUMNS = "CPOC.CONTRACTPURCHASEORDER_ID, CPOC.CONTRACTCUSTOMER_ID, CPOC.STARTDATE, CPOC.ENDDATE, CPOC.SYSTEMUSER_ID, CPOC.TIMESTAMP ";

	public PDContractPOCustomer()
	{
		TABLENAME = "CONTRACTPOCUSTOMER";
		// The table has no id column of its own; the order's id serves as the key column.
		TABLENAME_ID = "CONTRACTPURCHASEORDER_ID";
		CREATE = "insert into CONTRACTPOCUSTOMER (CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update CONTRACTPOCUSTOMER set STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?";
		LOAD = "select " + COLUMNS + "from CONTRACTPOCUSTOMER CPOC where CPOC.CONTRACTPURCHASEORDER_ID = ? and CPOC.CONTRACTCUSTOMER_ID = ?";
		REMOVE = "delete from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ? for update";
	}

	/**
	 * A link without a customer binds -1 in the customer's place.
	 */
	private static long contractCustomerID(ContractPOCustomer po)
	{
		return po.getContractCustomer() != null ? po.getContractCustomer().getID() : -1;
	}

	/** The link keeps the order's id: answers 0. */
	@Override
	public long create(PreparedStatement stmt, ContractPOCustomer po, long sysUserID) throws Exception
	{
		int index = 1;
		// No new id is drawn; the object's id, which is the order's id, is inserted. Parameters
		// follow CREATE's column order.
		stmt.setLong(index++, po.getID());
		stmt.setLong(index++, contractCustomerID(po));
		stmt.setDate(index++, po.getStartDateContractPOCustomer());
		stmt.setDate(index++, po.getEndDateContractPOCustomer());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ContractPOCustomer po, long sysUserID) throws Exception
	{
		int index = 1;
		// Only dates, user and timestamp change. The key is bound last, order id then customer id,
		// so store cannot move a link to another customer.
		stmt.setDate(index++, po.getStartDateContractPOCustomer());
		stmt.setDate(index++, po.getEndDateContractPOCustomer());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, po.getID());
		stmt.setLong(index, contractCustomerID(po));
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPOCustomer po) throws Exception
	{
		stmt.setLong(1, po.getID());
		stmt.setLong(2, contractCustomerID(po));
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static ContractPOCustomer read(ResultSet rs, ContractPOCustomer po) throws SQLException
	{
		int index = 1;
		po.setID(rs.getLong(index++));
		// The customer comes back as a ContractCustomer holding only its id.
		po.setContractCustomer(new ContractCustomer(rs.getLong(index++)));
		po.setStartDateContractPOCustomer(rs.getDate(index++));
		po.setEndDateContractPOCustomer(rs.getDate(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
		return po;
	}

	@Override
	public ArrayList<ContractPOCustomer> getContractPOCustomerForContractPurchaseOrderID(long contractPurchaseOrderID) throws ServerArchipelException
	{
		ArrayList<ContractPOCustomer> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Returns every link of one order sorted by customer id, or an empty list when there
			// is none.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + "from CONTRACTPOCUSTOMER CPOC where CPOC.CONTRACTPURCHASEORDER_ID = ?"
					+ " order by CPOC.CONTRACTCUSTOMER_ID");
			stmt.setLong(1, contractPurchaseOrderID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractPOCustomer()));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The link ends on the termination date (not before its start) when it ran past it. */
	@Override
	public void updateContractPOCustomerForTerminatedContract(ContractPOCustomer contractPOCustomer, long terminationDate) throws ServerArchipelException
	{
		Date date = ABSDateUtils.fromLongToDate(terminationDate);
		// Only an end past the termination moves, and never before the start. With start day 10
		// and end day 30: termination on day 20 gives end day 20, termination on day 5 gives end
		// day 10. An end on day 15 with termination on day 20 is left alone. The date is bound
		// three times, for the case and for the filter.
		update("update CONTRACTPOCUSTOMER set ENDDATE = case when STARTDATE > ? then STARTDATE else ? end, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ? and ENDDATE > ?", date, date, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), contractPOCustomer.getID(), contractCustomerID(contractPOCustomer), date);
	}

	/** The links of the contract's orders that ended with its termination run to the contract's new end. */
	@Override
	public void updateContractPOCustomersForReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException
	{
		// The cut-off is the termination date when set, else the contract's end date. Links ending
		// on or after it, including those cut at termination, get the new end. With termination on
		// day 20, a link ending day 20 moves and one ending day 15 stays.
		Date ended = contract.getTerminationDate() != null ? contract.getTerminationDate() : contract.getEndDate();
		// The subquery covers every purchase order of the contract, across all their customers.
		update("update CONTRACTPOCUSTOMER set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ENDDATE >= ? and CONTRACTPURCHASEORDER_ID in"
				+ " (select CPO.CONTRACTPURCHASEORDER_ID from CONTRACTPURCHASEORDER CPO where CPO.CONTRACT_ID = ?)", ABSDateUtils.fromLongToDate(newContractEndDate),
				getSysUserID(), new Timestamp(System.currentTimeMillis()), ended, contract.getID());
	}

	/**
	 * Binds the arguments with setObject at positions 1 to n in the order given, so callers must
	 * list them in placeholder order. SQL errors go to ExceptionHandlerServer.handle, and the
	 * statement is closed either way.
	 */
	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++ )
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
