/*
 * Reads and writes the rows that link a product, a stockroom and a ledger account type to an
 * account number. The constructor fills the inherited SQL fields. create and store write one
 * record through the private bind, and loadInfo fills a record from the row of its id through
 * read. The lookup and delete methods build a where clause and run it on the connection from
 * Transaction through the private query and delete helpers.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.LedgerAccountPerProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the ledger accounts of products per stockroom and ledger account type (table LEDGERACCOUNTSPERPRODUCT). */
@Repository
public class PDLedgerAccountsPerProduct extends PersistenceDelegate<LedgerAccountPerProduct> implements IPDLedgerAccountsPerProduct
{
	/**
	 * The column order here fixes the indexes read uses: id first, then product, stockroom, type,
	 * account number, user and timestamp. The trailing space lets a where clause be appended
	 * directly.
	 */
	private static final String SELECT = "select LEDGERACCOUNTSPERPRODUCT_ID, PRODUCT_ID, STOCKROOM_ID, LEDGERACCOUNTTYPE, ACCOUNTNUMBER, SYSTEMUSER_ID, TIMESTAMP"
			+ " from LEDGERACCOUNTSPERPRODUCT ";

	public PDLedgerAccountsPerProduct()
	{
		// The insert and the update list the same six columns in the same order with the id last,
		// so one bind serves both. getParams is given the insert's column count, seven.
		CREATE = "insert into LEDGERACCOUNTSPERPRODUCT (PRODUCT_ID, STOCKROOM_ID, LEDGERACCOUNTTYPE, ACCOUNTNUMBER, SYSTEMUSER_ID, TIMESTAMP, LEDGERACCOUNTSPERPRODUCT_ID)"
				+ " values (" + getParams(7) + ")";
		LOAD = SELECT + "where LEDGERACCOUNTSPERPRODUCT_ID = ?";
		STORE = "update LEDGERACCOUNTSPERPRODUCT set PRODUCT_ID = ?, STOCKROOM_ID = ?, LEDGERACCOUNTTYPE = ?, ACCOUNTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where LEDGERACCOUNTSPERPRODUCT_ID = ?";
		REMOVE = "delete from LEDGERACCOUNTSPERPRODUCT where LEDGERACCOUNTSPERPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LEDGERACCOUNTSPERPRODUCT where LEDGERACCOUNTSPERPRODUCT_ID = ? for update";
		TABLENAME = "LEDGERACCOUNTSPERPRODUCT";
		TABLENAME_ID = "LEDGERACCOUNTSPERPRODUCT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, LedgerAccountPerProduct po, long sysUserID) throws Exception
	{
		// The id is assigned before binding because bind puts it in the last parameter, which is
		// the insert's id column.
		po.setID(getTableNextID(Transaction.getConnection(), "LEDGERACCOUNTSPERPRODUCT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LedgerAccountPerProduct po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that touches no row means the id is not stored. The SQLException then carries
		// NO_DATA_FOUND as its vendor code, with an empty reason and state.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, LedgerAccountPerProduct po, long sysUserID) throws SQLException
	{
		// Positions 1 to 6 are the data columns and 7 is the id, matching both statements. The
		// timestamp is the current time, not the record's own, so every write stamps the row anew.
		int i = 1;
		stmt.setLong(i++, po.getProductID());
		stmt.setLong(i++, po.getStockRoomID());
		stmt.setLong(i++, po.getLedgerAccountType());
		stmt.setString(i++, po.getAccountNumber());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LedgerAccountPerProduct po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// Only the first row is read. With no row, the same NO_DATA_FOUND error as in store is
			// raised.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static LedgerAccountPerProduct read(ResultSet rs, LedgerAccountPerProduct po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setProductID(rs.getLong(2));
		po.setStockRoomID(rs.getLong(3));
		po.setLedgerAccountType(rs.getLong(4));
		po.setAccountNumber(rs.getString(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
		return po;
	}

	private ArrayList<LedgerAccountPerProduct> query(String where, long... params) throws ServerArchipelException
	{
		ArrayList<LedgerAccountPerProduct> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows come sorted by stockroom, then type, then id. Each value in params fills the
			// next placeholder of where, so their count and order must match it.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where + " order by STOCKROOM_ID, LEDGERACCOUNTTYPE, LEDGERACCOUNTSPERPRODUCT_ID");
			for ( int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Each row gets a fresh record, so no object is shared between list entries.
			while ( rs.next() )
				result.add(read(rs, new LedgerAccountPerProduct()));
		}
		catch ( SQLException e)
		{
			// SQL errors go to ExceptionHandlerServer.handle instead of leaving as SQLException.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private void delete(String where, long... params) throws ServerArchipelException
	{
		// Binding works by position as in query. The number of rows removed is not checked, so
		// deleting nothing is not an error.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from LEDGERACCOUNTSPERPRODUCT " + where))
		{
			for ( int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/** Removes the product's ledger accounts of the stockroom (all types). */
	@Override
	public void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException
	{
		delete("where PRODUCT_ID = ? and STOCKROOM_ID = ?", prodID, stockID);
	}

	/** Removes the product's ledger account of the stockroom and type. */
	@Override
	public void removeLedgerAccProduct(long accProdID, long accStockID, long accTypeID) throws ServerArchipelException
	{
		delete("where PRODUCT_ID = ? and STOCKROOM_ID = ? and LEDGERACCOUNTTYPE = ?", accProdID, accStockID, accTypeID);
	}

	@Override
	public ArrayList getAllLedgerAccPerProd(long productID) throws ServerArchipelException
	{
		return query("where PRODUCT_ID = ?", productID);
	}

	@Override
	public ArrayList getAllLedgerAccPerProdStock(long productId, long stockId, long accType) throws ServerArchipelException
	{
		return query("where PRODUCT_ID = ? and STOCKROOM_ID = ? and LEDGERACCOUNTTYPE = ?", productId, stockId, accType);
	}

	/** Whether the product has a ledger account of the type (in any stockroom). */
	@Override
	public boolean existLedgerAccPerProd(long productID, long ledAccTypeID) throws ServerArchipelException
	{
		// All matching rows are read just to test that at least one exists.
		return !query("where PRODUCT_ID = ? and LEDGERACCOUNTTYPE = ?", productID, ledAccTypeID).isEmpty();
	}

	/** Whether the product has a ledger account in the stockroom. */
	@Override
	public boolean existLedgerAccPerProdStock(long productID, long stockID) throws ServerArchipelException
	{
		return !query("where PRODUCT_ID = ? and STOCKROOM_ID = ?", productID, stockID).isEmpty();
	}
}
