/*
 * Maps a contract's payment component to one table row keyed by the contract id, using the
 * statement slots the constructor fills for the base class. create and store share one binder, so
 * the insert and the update list their columns in the same order and take the contract id last. A
 * store that matches no row raises NO_DATA_FOUND.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractComponentPayment;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** The payment component of a contract (CONTRACTCOMPONENTPAYMENT): payment type and payment generation, one row per contract keyed by CONTRACT_ID. */
@Repository
public class PDContractComponentPayment extends PersistenceDelegate<ContractComponentPayment> implements IPDContractComponentPayment
{
	private static final String COLUMNS = "PAYMENTTYPE, GENERATEPAYMENT, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractComponentPayment()
	{
		// The four shared columns come first and CONTRACT_ID fifth, the same order as the update's
		// set list and where clause, so one bind fits both statements; getParams(5) must give as
		// many placeholders as the five values bind sets.
		CREATE = "insert into CONTRACTCOMPONENTPAYMENT (" + COLUMNS + ", CONTRACT_ID) values (" + getParams(5) + ")";
		LOAD = "select " + COLUMNS + " from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ?";
		STORE = "update CONTRACTCOMPONENTPAYMENT set PAYMENTTYPE = ?, GENERATEPAYMENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTPAYMENT where CONTRACT_ID = ? for update";
		TABLENAME = "CONTRACTCOMPONENTPAYMENT";
		TABLENAME_ID = "CONTRACT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentPayment po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		// No id is generated: the row is keyed by the contract, so the contract's own id is
		// returned.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentPayment po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update count of zero means the contract has no payment row, and that is reported as
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractComponentPayment po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setInt(i++, po.getPaymentType());
		stmt.setInt(i++, po.getGeneratePayment());
		stmt.setLong(i++, sysUserID);
		// The timestamp is the server's current time when the values are bound, not a value
		// carried by the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentPayment po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			po.setPaymentType(rs.getInt(i++));
			po.setGeneratePayment(rs.getInt(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}
}
