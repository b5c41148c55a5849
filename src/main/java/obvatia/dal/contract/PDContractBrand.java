/*
 * Maps contract brands to and from CONTRACTBRAND rows, as a child persistence delegate whose
 * parent is the contract. The constructor hands the insert, update and delete SQL to the base
 * class and sets the load and lock SQL. create, store and loadInfo then fill the prepared
 * statements they are given. One bind routine serves both insert and update because it takes the
 * first parameter index as an argument. One read routine maps a SELECT row for both loadInfo and
 * loadAll, so the column order of SELECT, the insert and the update must match them.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractBrand (CONTRACTBRAND), the brands of a contract. */
@Repository
public class PDContractBrand extends PDPOChild<ContractBrand> implements IPDContractBrand
{
	/**
	 * Ends in a space so a where clause can be appended directly; read depends on this column
	 * order.
	 */
	private static final String SELECT = "select CONTRACTBRAND_ID, CONTRACT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CONTRACTBRAND ";

	public PDContractBrand()
	{
		super("insert into CONTRACTBRAND (CONTRACTBRAND_ID, CONTRACT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update CONTRACTBRAND set CONTRACT_ID = ?, CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTBRAND_ID = ?",
				"delete from CONTRACTBRAND where CONTRACTBRAND_ID = ?");
		TABLENAME = "CONTRACTBRAND";
		TABLENAME_ID = "CONTRACTBRAND_ID";
		LOAD = SELECT + "where CONTRACTBRAND_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTBRAND where CONTRACTBRAND_ID = ? for update";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// A brand's parent key is its contract id.
		return ((ContractBrand) po).getContractID();
	}

	@Override
	public long create(PreparedStatement stmt, ContractBrand po, long sysUserID) throws Exception
	{
		// The insert lists the id first, so the id is bound at 1 and bind starts at 2; the new id
		// is returned and is not set on the object here.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTBRAND");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractBrand po, long sysUserID) throws Exception
	{
		// The update lists the id last: bind from 1 fills indexes 1 to 5 and returns 6, which is
		// the slot for the where clause.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		// No updated row means the brand row is gone, which is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, ContractBrand po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContractID());
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setLong(index++, sysUserID);
		// Every insert or update stamps the current time, not the timestamp held by the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractBrand po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An id with no row is raised as NO_DATA_FOUND rather than leaving the object half
			// filled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static ContractBrand read(ResultSet rs, ContractBrand po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setContractID(rs.getLong(2));
		po.setCode(rs.getString(3));
		po.setDescription(rs.getString(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	@Override
	public ArrayList<ContractBrand> loadAll(long contractID) throws ServerArchipelException
	{
		ArrayList<ContractBrand> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Brands of the contract in code order; the list is empty when the contract has none.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where CONTRACT_ID = ? order by CODE");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractBrand()));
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
}
