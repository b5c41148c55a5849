/*
 * Maps contract types, each a code and a description, to CONTRACTTYPE rows, with the insert,
 * update, load, delete and lock SQL handed to PersistenceDelegate by the constructor. create and
 * store share bind, and loadInfo reads LOAD's columns in their listed order.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence delegate for ContractType (CONTRACTTYPE). */
@Repository
public class PDContractType extends PersistenceDelegate<ContractType> implements IPDContractType
{
	public PDContractType()
	{
		TABLENAME = "CONTRACTTYPE";
		TABLENAME_ID = "CONTRACTTYPE_ID";
		CREATE = "insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update CONTRACTTYPE set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTTYPE_ID = ?";
		LOAD = "select CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CONTRACTTYPE where CONTRACTTYPE_ID = ?";
		REMOVE = "delete from CONTRACTTYPE where CONTRACTTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTTYPE where CONTRACTTYPE_ID = ? for update";
	}

	/**
	 * Names are qualified with the table name. Unknown properties throw IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		if ( "code".equals(property) )
			return "CONTRACTTYPE.CODE";
		if ( "description".equals(property) )
			return "CONTRACTTYPE.DESCRIPTION";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public long create(PreparedStatement stmt, ContractType po, long sysUserID) throws Exception
	{
		// The id is fetched before the insert and bound first. bind fills parameters 2 to 5.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTTYPE");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractType po, long sysUserID) throws Exception
	{
		// bind returns 5, the where-clause placeholder. An update count of 0 throws NO_DATA_FOUND.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Writes four values from index on and returns the next index, with the user and timestamp
	 * from the caller and the clock.
	 */
	private static int bind(PreparedStatement stmt, ContractType po, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractType po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Positions follow LOAD's column list, which leaves out the id.
			int index = 1;
			po.setCode(rs.getString(index++));
			po.setDescription(rs.getString(index++));
			po.setSystemUserID(rs.getLong(index++));
			po.setTimestamp(rs.getTimestamp(index));
		}
	}
}
