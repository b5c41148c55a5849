/*
 * Maps per-contract billing comments to and from the CONTRACTBILLINGCOMMENTS table and looks them
 * up by contract, or by contract and type. The constructor builds the SQL texts from a shared
 * column list. create draws a new ID from the table's next-ID lookup, and create and store bind
 * through one method with the ID last. Both lookups first fetch matching IDs, then fill each
 * object through the inherited single-argument loadInfo.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractBillingComments;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

/** The billing comments of a contract by type (CONTRACTBILLINGCOMMENTS): 1 invoice, 2 statement. */
@Repository
public class PDContractBillingComments extends PersistenceDelegate<ContractBillingComments> implements IPDContractBillingComments
{
	/**
	 * Shared by CREATE and LOAD. LOAD selects no ID column, so its row starts with CONTRACT_ID.
	 */
	private static final String COLUMNS = "CONTRACT_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractBillingComments()
	{
		CREATE = "insert into CONTRACTBILLINGCOMMENTS (" + COLUMNS + ", CONTRACTBILLINGCOMMENTS_ID) values (" + getParams(5) + ")";
		LOAD = "select " + COLUMNS + " from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ?";
		STORE = "update CONTRACTBILLINGCOMMENTS set CONTRACT_ID = ?, TYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTBILLINGCOMMENTS_ID = ?";
		REMOVE = "delete from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ? for update";
		TABLENAME = "CONTRACTBILLINGCOMMENTS";
		TABLENAME_ID = "CONTRACTBILLINGCOMMENTS_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractBillingComments po, long sysUserID) throws Exception
	{
		// Needed before bind, which writes the ID as the fifth parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "CONTRACTBILLINGCOMMENTS"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractBillingComments po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero rows updated means the ID is gone, and this is reported with NO_DATA_FOUND as the
		// vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractBillingComments po, long sysUserID) throws SQLException
	{
		int i = 1;
		// A comment may have no contract, which is stored as SQL NULL instead of being
		// dereferenced. The parameter order fits both CREATE and STORE, with the ID last.
		if ( po.getContract() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getContract().getID());
		stmt.setInt(i++, po.getType());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractBillingComments po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			long contractID = rs.getLong(i++);
			// Column 1 here is CONTRACT_ID. getLong returns 0 for NULL, so wasNull separates a
			// missing contract from ID 0 and restores null just as bind stored it.
			po.setContract(rs.wasNull() ? null : new Contract(contractID));
			po.setType(rs.getInt(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** The billing comments of the contract, by type. */
	@Override
	public ArrayList<ContractBillingComments> getContractBillingCommentsForContractID(long contractID) throws ServerArchipelException
	{
		ArrayList<ContractBillingComments> comments = new ArrayList<>();
		// One query fetches the IDs, then each ID is loaded separately. A comment with a null
		// contract never matches CONTRACT_ID = ? and so is never returned.
		for ( Long id : GarmentJdbc.queryList("select CONTRACTBILLINGCOMMENTS_ID from CONTRACTBILLINGCOMMENTS where CONTRACT_ID = ? order by TYPE", rs -> rs.getLong(1), contractID))
		{
			ContractBillingComments comment = new ContractBillingComments(id);
			loadInfo(comment);
			comments.add(comment);
		}
		return comments;
	}

	/** The contract's billing comment of the type; NO_DATA_FOUND when it has none. */
	@Override
	public ContractBillingComments getContractBillingCommentsForIDAndType(long contractID, int type) throws ServerArchipelException
	{
		long id = GarmentJdbc.queryLong("select CONTRACTBILLINGCOMMENTS_ID from CONTRACTBILLINGCOMMENTS where CONTRACT_ID = ? and TYPE = ?", contractID, type);
		// A negative result is taken as no matching row and becomes a NoDataFoundException. For
		// example, contract 42 with no comment of type 2 yields a message naming type 2 and
		// contract 42.
		if ( id < 0 )
			throw new NoDataFoundException("No data found!", "no billing comment of type " + type + " on contract " + contractID);
		ContractBillingComments comment = new ContractBillingComments(id);
		loadInfo(comment);
		return comment;
	}
}
