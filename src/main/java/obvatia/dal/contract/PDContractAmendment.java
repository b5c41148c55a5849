/*
 * Maps contract amendments to and from the CONTRACTAMENDMENT table for the inherited persistence
 * flow. The constructor supplies the SQL texts. create and store bind the same six parameters
 * through one binder. loadInfo copies a loaded row back into the object. A new amendment gets its
 * ID from the table's next-ID lookup on the current transaction's connection before the insert
 * runs.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAmendment;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The amendments of the contracts with their period (CONTRACTAMENDMENT). */
@Repository
public class PDContractAmendment extends PersistenceDelegate<ContractAmendment> implements IPDContractAmendment
{
	public PDContractAmendment()
	{
		CREATE = "insert into CONTRACTAMENDMENT (CONTRACT_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, CONTRACTAMENDMENT_ID) values (" + getParams(6) + ")";
		LOAD = "select CONTRACTAMENDMENT_ID, CONTRACT_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?";
		STORE = "update CONTRACTAMENDMENT set CONTRACT_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTAMENDMENT_ID = ?";
		REMOVE = "delete from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ? for update";
		TABLENAME = "CONTRACTAMENDMENT";
		TABLENAME_ID = "CONTRACTAMENDMENT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractAmendment amendment, long sysUserID) throws Exception
	{
		// The ID must be set before bind, which writes it as the last parameter of the insert.
		amendment.setID(getTableNextID(Transaction.getConnection(), "CONTRACTAMENDMENT"));
		bind(stmt, amendment, sysUserID);
		stmt.executeUpdate();
		return amendment.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractAmendment amendment, long sysUserID) throws Exception
	{
		bind(stmt, amendment, sysUserID);
		// Zero updated rows means no row with this ID exists, and this is reported with
		// NO_DATA_FOUND as the SQLException's vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractAmendment amendment, long sysUserID) throws SQLException
	{
		// The order matches both CREATE and STORE, whose ID is the last placeholder, so one binder
		// serves insert and update. The contract must be set, since its ID is read without a null
		// check. The timestamp is always the current time, not the object's own.
		int i = 1;
		stmt.setLong(i++, amendment.getContract().getID());
		stmt.setDate(i++, amendment.getStartDate());
		stmt.setDate(i++, amendment.getEndDate());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, amendment.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractAmendment amendment) throws Exception
	{
		stmt.setLong(1, amendment.getID());
		try (ResultSet rs = reload(stmt, amendment))
		{
			// Column 1 is the ID already known. The contract is rebuilt from its ID alone.
			amendment.setContract(new Contract(rs.getLong(2)));
			amendment.setStartDate(rs.getDate(3));
			amendment.setEndDate(rs.getDate(4));
			amendment.setSystemUserID(rs.getLong(5));
			amendment.setTimestamp(rs.getTimestamp(6));
		}
	}
}
