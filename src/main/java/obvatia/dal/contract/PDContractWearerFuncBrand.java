/*
 * Persists the links between a contract brand and a contract wearer function in
 * CONTRACTWEARERFUNCBRAND. Each link has its own id, taken from the table's next id on create.
 * Inserts and updates share one binder for the brand, function, user and time. All reads share one
 * reader whose column layout is fixed by LOAD. getAvailableContractWearerFunctionsForBrand reuses
 * that layout to offer the contract's unlinked functions as unsaved links.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractWearerFuncBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractWearerFuncBrand (CONTRACTWEARERFUNCBRAND), the wearer functions of the brands of a contract. */
@Repository
public class PDContractWearerFuncBrand extends PersistenceDelegate<ContractWearerFuncBrand> implements IPDContractWearerFuncBrand
{
	public PDContractWearerFuncBrand()
	{
		TABLENAME = "CONTRACTWEARERFUNCBRAND";
		TABLENAME_ID = "CONTRACTWEARERFUNCBRAND_ID";
		CREATE = "insert into CONTRACTWEARERFUNCBRAND (CONTRACTWEARERFUNCBRAND_ID, CONTRACTBRAND_ID, CONTRACTWEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update CONTRACTWEARERFUNCBRAND set CONTRACTBRAND_ID = ?, CONTRACTWEARERFUNCTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTWEARERFUNCBRAND_ID = ?";
		// The join supplies the function's code and description. The select order (id, brand,
		// function, code, description, user, time) is what read expects by position.
		LOAD = "select B.CONTRACTWEARERFUNCBRAND_ID, B.CONTRACTBRAND_ID, X.CONTRACTWEARERFUNCTION_ID, X.CODE, X.DESCRIPTION, B.SYSTEMUSER_ID, B.TIMESTAMP"
				+ " from CONTRACTWEARERFUNCBRAND B join CONTRACTWEARERFUNCTION X on X.CONTRACTWEARERFUNCTION_ID = B.CONTRACTWEARERFUNCTION_ID where B.CONTRACTWEARERFUNCBRAND_ID = ?";
		REMOVE = "delete from CONTRACTWEARERFUNCBRAND where CONTRACTWEARERFUNCBRAND_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTWEARERFUNCBRAND where CONTRACTWEARERFUNCBRAND_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractWearerFuncBrand po, long sysUserID) throws Exception
	{
		// The new id is obtained before the insert so it can be bound first and returned to the
		// caller.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTWEARERFUNCBRAND");
		stmt.setLong(1, id);
		// bind starts at 2 because placeholder 1 holds the new id.
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractWearerFuncBrand po, long sysUserID) throws Exception
	{
		// bind fills placeholders 1 to 4 and returns 5, the WHERE placeholder for the id.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		// No updated row means the link no longer exists, and this is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Sets brand, function, user and the current time from index onward. It returns the index
	 * after the last one set, so callers can bind what follows; for example, a start of 2 returns
	 * 6.
	 */
	private static int bind(PreparedStatement stmt, ContractWearerFuncBrand po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContractBrandID());
		stmt.setLong(index++, po.getContractWearerFunctionID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractWearerFuncBrand po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is raised as NO_DATA_FOUND instead of leaving the object unchanged.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/**
	 * Reads by position in LOAD's column order. Any query passed in must select the same seven
	 * columns in that order.
	 */
	private static ContractWearerFuncBrand read(ResultSet rs, ContractWearerFuncBrand po) throws SQLException
	{
		int index = 1;
		po.setID(rs.getLong(index++));
		po.setContractBrandID(rs.getLong(index++));
		po.setContractWearerFunctionID(rs.getLong(index++));
		po.setCode(rs.getString(index++));
		po.setDescription(rs.getString(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
		return po;
	}

	/** The wearer functions of the contract not yet in the brand, each as a new link to the brand (id -1). */
	@Override
	public ArrayList<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID) throws ServerArchipelException
	{
		ArrayList<ContractWearerFuncBrand> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Selecting -1 and the brand parameter as the first two columns makes each row fit
			// read's layout as an unsaved link to this brand. The user and timestamp come from the
			// function row. NOT EXISTS drops functions already linked to the brand.
			stmt = Transaction.getConnection().prepareStatement("select -1, ?, X.CONTRACTWEARERFUNCTION_ID, X.CODE, X.DESCRIPTION, X.SYSTEMUSER_ID, X.TIMESTAMP from CONTRACTWEARERFUNCTION X"
					+ " where X.CONTRACT_ID = ? and not exists (select 1 from CONTRACTWEARERFUNCBRAND B where B.CONTRACTWEARERFUNCTION_ID = X.CONTRACTWEARERFUNCTION_ID and B.CONTRACTBRAND_ID = ?)"
					+ " order by X.CODE");
			// brandID is bound twice: once as the selected brand column and once in the NOT EXISTS
			// subquery.
			stmt.setLong(1, brandID);
			stmt.setLong(2, contractID);
			stmt.setLong(3, brandID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractWearerFuncBrand()));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the result set and statement whether or not the query failed.
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
