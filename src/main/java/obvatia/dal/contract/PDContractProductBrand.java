/*
 * Stores the links between contract brands and contract products in CONTRACTPRODUCTBRAND, and
 * lists contract products as candidate or chosen links for a brand. Each link gets a new id from
 * getTableNextID on create. create and store share bind, which returns the next free parameter
 * index so the caller can place the key after it. Every read, whether through LOAD or through the
 * list queries built on SELECT_CP, yields the same nine-column shape, so one read method maps them
 * all; the list queries go through query, which binds its arguments in order with setObject.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractProductBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ContractProductBrand (CONTRACTPRODUCTBRAND), the contract products of the brands. */
@Repository
public class PDContractProductBrand extends PersistenceDelegate<ContractProductBrand> implements IPDContractProductBrand
{
	/** a contract product row as a brand link: binds the brand id selected with it */
	private static final String SELECT_CP = "select nvl(CPB.CONTRACTPRODUCTBRAND_ID, -1), ?, CP.CONTRACTPRODUCT_ID, CP.PRODUCT_ID, CP.SIZEDEFINITION_ID, CP.FINISHINGMETHOD_ID,"
			+ " (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID), CPB.SYSTEMUSER_ID, CPB.TIMESTAMP";

	public PDContractProductBrand()
	{
		TABLENAME = "CONTRACTPRODUCTBRAND";
		TABLENAME_ID = "CONTRACTPRODUCTBRAND_ID";
		CREATE = "insert into CONTRACTPRODUCTBRAND (CONTRACTPRODUCTBRAND_ID, CONTRACTBRAND_ID, CONTRACTPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update CONTRACTPRODUCTBRAND set CONTRACTBRAND_ID = ?, CONTRACTPRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTBRAND_ID = ?";
		// Returns the same nine columns in the same order as SELECT_CP, with product data joined
		// from CONTRACTPRODUCT and the product code taken from a scalar subquery.
		LOAD = "select CPB.CONTRACTPRODUCTBRAND_ID, CPB.CONTRACTBRAND_ID, CP.CONTRACTPRODUCT_ID, CP.PRODUCT_ID, CP.SIZEDEFINITION_ID, CP.FINISHINGMETHOD_ID,"
				+ " (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID), CPB.SYSTEMUSER_ID, CPB.TIMESTAMP"
				+ " from CONTRACTPRODUCTBRAND CPB join CONTRACTPRODUCT CP on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID where CPB.CONTRACTPRODUCTBRAND_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTBRAND where CONTRACTPRODUCTBRAND_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBRAND where CONTRACTPRODUCTBRAND_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductBrand po, long sysUserID) throws Exception
	{
		// The new key is taken before the insert and bound as parameter 1, so bind starts at 2 and
		// the id returned is the one written.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTBRAND");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductBrand po, long sysUserID) throws Exception
	{
		// bind fills parameters 1 to 4 and returns 5, which is where the key of the where clause
		// goes.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Sets brand, contract product, user and current time from index onward and returns the index
	 * after the last one set.
	 */
	private static int bind(PreparedStatement stmt, ContractProductBrand po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContractBrandID());
		stmt.setLong(index++, po.getContractProductID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductBrand po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// This delegate steps the result set itself and reports a missing link as
			// NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/**
	 * For rows from SELECT_CP with no link, column 1 is -1, column 2 is the bound brand id, and
	 * the NULL audit columns read as 0 and null; a NULL size or finishing method also reads as 0.
	 */
	private static ContractProductBrand read(ResultSet rs, ContractProductBrand po) throws SQLException
	{
		int index = 1;
		po.setID(rs.getLong(index++));
		po.setContractBrandID(rs.getLong(index++));
		po.setContractProductID(rs.getLong(index++));
		po.setProductID(rs.getLong(index++));
		po.setSizeDefinitionID(rs.getLong(index++));
		po.setFinishingMethodID(rs.getLong(index++));
		po.setProductCode(rs.getString(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
		return po;
	}

	private ArrayList<ContractProductBrand> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<ContractProductBrand> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++ )
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractProductBrand()));
		}
		catch ( SQLException e )
		{
			// If handle returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public ArrayList<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException
	{
		// Takes today's date without a time part; ENDDATE > today leaves out contract products
		// that end today or earlier.
		Date today = Date.valueOf(LocalDate.now());
		// The left join on this brand plus the is-null test keeps only contract products not yet
		// linked to it, so column 1 reads -1 for every row. Arguments are bound in ? order: the
		// brand for SELECT_CP, the brand for the join, then the contract and the date.
		return query(SELECT_CP + " from CONTRACTPRODUCT CP left outer join CONTRACTPRODUCTBRAND CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID and CPB.CONTRACTBRAND_ID = ?"
				+ " where CP.CONTRACT_ID = ? and CP.ENDDATE > ? and CPB.CONTRACTPRODUCTBRAND_ID is null order by CP.CONTRACTPRODUCT_ID", brandID, brandID, contractID, today);
	}

	@Override
	public ArrayList<ContractProductBrand> getSelectedContractProductsForBrand(long brandID) throws ServerArchipelException
	{
		// The first brandID fills the ? in SELECT_CP's select list, and the second fills the where
		// clause.
		return query(SELECT_CP + " from CONTRACTPRODUCTBRAND CPB join CONTRACTPRODUCT CP on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID"
				+ " where CPB.CONTRACTBRAND_ID = ? order by CP.CONTRACTPRODUCT_ID", brandID, brandID);
	}

	@Override
	public boolean isContractProductBrandless(long contractID, long productID, long finishingMethodID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Looks for any brand link of a contract product with this contract, product and
			// finishing method; finding none means brandless.
			stmt = Transaction.getConnection().prepareStatement("select 1 from CONTRACTPRODUCT CP join CONTRACTPRODUCTBRAND CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
					+ " where CP.CONTRACT_ID = ? and CP.PRODUCT_ID = ? and CP.FINISHINGMETHOD_ID = ?");
			stmt.setLong(1, contractID);
			stmt.setLong(2, productID);
			stmt.setLong(3, finishingMethodID);
			rs = stmt.executeQuery();
			return !rs.next();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			// Reached only if handle returns without throwing; the product is then reported as not
			// brandless.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The brand's contract products whose product is not yet in the contract wearer function's standard inventory. */
	@Override
	public List<ContractProductBrand> getContractProductsForAddingWearerFunctionToBrand(long contractWearerFunctionID, long brandID) throws ServerArchipelException
	{
		// Arguments in ? order are the brand for SELECT_CP, the brand for the where clause, then
		// the wearer function for the not-exists subquery, which drops products already in that
		// function's standard inventory.
		return query(SELECT_CP + " from CONTRACTPRODUCTBRAND CPB join CONTRACTPRODUCT CP on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID"
				+ " where CPB.CONTRACTBRAND_ID = ? and not exists (select 1 from CONTRACTSTDINVENTORY CSI where CSI.CONTRACTWEARERFUNCTION_ID = ?"
				+ " and CSI.PRODUCT_ID = CP.PRODUCT_ID) order by CP.CONTRACTPRODUCT_ID", brandID, brandID, contractWearerFunctionID);
	}
}
