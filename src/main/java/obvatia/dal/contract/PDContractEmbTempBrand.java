/*
 * Maps CONTRACTEMBTEMPBRAND rows, each linking a contract brand to an emblem template, to
 * ContractEmbTempBrand objects and back, using the SQL set in the constructor. create and store
 * fill their parameters through the shared bind helper. loadInfo and the available-templates query
 * build objects through read, whose column order matches both select lists. Loaded objects also
 * carry the template's code and description, taken from a join with CONTRACTEMBTEMP.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractEmbTempBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractEmbTempBrand (CONTRACTEMBTEMPBRAND), the emblem templates of the brands of a contract. */
@Repository
public class PDContractEmbTempBrand extends PersistenceDelegate<ContractEmbTempBrand> implements IPDContractEmbTempBrand
{
	public PDContractEmbTempBrand()
	{
		TABLENAME = "CONTRACTEMBTEMPBRAND";
		TABLENAME_ID = "CONTRACTEMBTEMPBRAND_ID";
		// CREATE puts the link id first, so create binds it at 1 and the rest from 2. STORE puts
		// the id last, so store binds it after bind's four values.
		CREATE = "insert into CONTRACTEMBTEMPBRAND (CONTRACTEMBTEMPBRAND_ID, CONTRACTBRAND_ID, CONTRACTEMBTEMP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update CONTRACTEMBTEMPBRAND set CONTRACTBRAND_ID = ?, CONTRACTEMBTEMP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTEMBTEMPBRAND_ID = ?";
		// This is an inner join, so a link whose template row is missing yields no row, and
		// loadInfo then reports NO_DATA_FOUND.
		LOAD = "select B.CONTRACTEMBTEMPBRAND_ID, B.CONTRACTBRAND_ID, X.CONTRACTEMBTEMP_ID, X.CODE, X.DESCRIPTION, B.SYSTEMUSER_ID, B.TIMESTAMP"
				+ " from CONTRACTEMBTEMPBRAND B join CONTRACTEMBTEMP X on X.CONTRACTEMBTEMP_ID = B.CONTRACTEMBTEMP_ID where B.CONTRACTEMBTEMPBRAND_ID = ?";
		REMOVE = "delete from CONTRACTEMBTEMPBRAND where CONTRACTEMBTEMPBRAND_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPBRAND where CONTRACTEMBTEMPBRAND_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractEmbTempBrand po, long sysUserID) throws Exception
	{
		// A fresh id is taken from getTableNextID on the transaction's connection and returned to
		// the caller. It is not written into po.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTEMBTEMPBRAND");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractEmbTempBrand po, long sysUserID) throws Exception
	{
		// bind returns the next free index, which is 5 when it starts at 1, so the id fills the
		// where clause's placeholder.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		// An update that touches no row means no link has this id. The failure is raised as an
		// SQLException carrying NO_DATA_FOUND as its vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds brand id, template id, user and the current time from index onward and returns the
	 * index after the last one: 6 from 2, or 5 from 1.
	 */
	private static int bind(PreparedStatement stmt, ContractEmbTempBrand po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContractBrandID());
		stmt.setLong(index++, po.getContractEmbTempID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractEmbTempBrand po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/**
	 * Reads by position: id, brand, template, code, description, user, timestamp. The select lists
	 * in LOAD and getAvailableContractEmblemTemplatesForBrand must keep this order.
	 */
	private static ContractEmbTempBrand read(ResultSet rs, ContractEmbTempBrand po) throws SQLException
	{
		int index = 1;
		po.setID(rs.getLong(index++));
		po.setContractBrandID(rs.getLong(index++));
		po.setContractEmbTempID(rs.getLong(index++));
		po.setCode(rs.getString(index++));
		po.setDescription(rs.getString(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
		return po;
	}

	/** The emblem templates of the contract not yet in the brand, each as a new link to the brand (id -1). */
	@Override
	public ArrayList<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID) throws ServerArchipelException
	{
		ArrayList<ContractEmbTempBrand> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The constant -1 stands in the id column and the bound brand id in the brand column,
			// so read yields unsaved links. SYSTEMUSER_ID and TIMESTAMP come from the template
			// row.
			stmt = Transaction.getConnection().prepareStatement("select -1, ?, X.CONTRACTEMBTEMP_ID, X.CODE, X.DESCRIPTION, X.SYSTEMUSER_ID, X.TIMESTAMP from CONTRACTEMBTEMP X"
					+ " where X.CONTRACT_ID = ? and not exists (select 1 from CONTRACTEMBTEMPBRAND B where B.CONTRACTEMBTEMP_ID = X.CONTRACTEMBTEMP_ID and B.CONTRACTBRAND_ID = ?)"
					+ " order by X.CODE");
			// Parameter 1 is the brand for the selected column, 2 is the contract, and 3 is the
			// brand again for the not-exists filter.
			stmt.setLong(1, brandID);
			stmt.setLong(2, contractID);
			stmt.setLong(3, brandID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractEmbTempBrand()));
		}
		catch ( SQLException e )
		{
			// If handle returns instead of throwing, the method returns the rows read before the
			// error.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// The result set and statement are closed on every path; the connection is not closed
			// here.
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
