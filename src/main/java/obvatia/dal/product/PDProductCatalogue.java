/*
 * Keeps a product's catalogue entries as child rows under PRODUCT_ID. A row holds only its own id
 * and audit columns. The parent id comes from the caller: create writes it, and loadAll selects by
 * it. store only refreshes SYSTEMUSER_ID and TIMESTAMP, and loadInfo only opens and closes the row
 * through reload.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductCatalogue;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The catalogues a product is listed in (PRODUCTCATALOGUE), children of the row PRODUCT_ID names: loaded and stored with it. */
@Repository
public class PDProductCatalogue extends PDPOChild<ProductCatalogue>
{
	public PDProductCatalogue()
	{
		super("insert into PRODUCTCATALOGUE (PRODUCTCATALOGUE_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")",
				"update PRODUCTCATALOGUE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCATALOGUE_ID = ?",
				"delete from PRODUCTCATALOGUE where PRODUCTCATALOGUE_ID = ?");
		// Only the id is selected, so loadInfo reads no field from the row.
		LOAD = "select PRODUCTCATALOGUE_ID from PRODUCTCATALOGUE where PRODUCTCATALOGUE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCATALOGUE where PRODUCTCATALOGUE_ID = ? for update";
		TABLENAME = "PRODUCTCATALOGUE";
		TABLENAME_ID = "PRODUCTCATALOGUE_ID";
	}

	/** The child knows no parent of its own; storeAll and loadAll hand it on. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductCatalogue po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCATALOGUE");
		stmt.setLong(1, id);
		// parentID is written as PRODUCT_ID, the product that owns this entry.
		stmt.setLong(2, parentID);
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductCatalogue po, long sysUserID) throws Exception
	{
		// Only the audit columns change. parentID and the fields of po other than its id are not
		// used.
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		stmt.executeUpdate();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductCatalogue po) throws Exception
	{
		stmt.setLong(1, po.getID());
		reload(stmt, po).close();
	}

	@Override
	public ArrayList<ProductCatalogue> loadAll(long parentID) throws ServerArchipelException
	{
		ArrayList<ProductCatalogue> children = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows are returned in id order, each as an id-only ProductCatalogue. An SQLException
			// goes to handle, and the statement is closed in finally.
			stmt = Transaction.getConnection().prepareStatement("select PRODUCTCATALOGUE_ID from PRODUCTCATALOGUE where PRODUCT_ID = ? order by PRODUCTCATALOGUE_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while ( rs.next())
				children.add(new ProductCatalogue(rs.getLong(1)));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return children;
	}
}
