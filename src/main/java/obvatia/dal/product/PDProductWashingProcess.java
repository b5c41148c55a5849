/*
 * Stores the washing processes of a product in PRODUCTWASHINGPROCESS, each row with its own drawn
 * id and the product id as its parent. The objects carry only their id, so getParentID gives -1
 * and the product id reaches create through its parentID argument; loadAll finds the children by
 * PRODUCT_ID. Update and delete address a row by its own id alone.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The washing processes allowed for a product (PRODUCTWASHINGPROCESS), children of the row PRODUCT_ID names: loaded and stored with it. */
@Repository
public class PDProductWashingProcess extends PDPOChild<ProductWashingProcess>
{
	public PDProductWashingProcess()
	{
		// getParams(4) gives the values list for the four inserted columns.
		super("insert into PRODUCTWASHINGPROCESS (PRODUCTWASHINGPROCESS_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")",
				"update PRODUCTWASHINGPROCESS set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTWASHINGPROCESS_ID = ?",
				"delete from PRODUCTWASHINGPROCESS where PRODUCTWASHINGPROCESS_ID = ?");
		// LOAD reads back only the id, as the row holds nothing else for the object.
		LOAD = "select PRODUCTWASHINGPROCESS_ID from PRODUCTWASHINGPROCESS where PRODUCTWASHINGPROCESS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTWASHINGPROCESS where PRODUCTWASHINGPROCESS_ID = ? for update";
		TABLENAME = "PRODUCTWASHINGPROCESS";
		TABLENAME_ID = "PRODUCTWASHINGPROCESS_ID";
	}

	/** The child knows no parent of its own; storeAll and loadAll hand it on. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductWashingProcess po, long sysUserID) throws Exception
	{
		// The id is drawn for the table and returned; it is not set on po, and any id the object
		// already carries is not used here.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTWASHINGPROCESS");
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductWashingProcess po, long sysUserID) throws Exception
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		// Only user and timestamp change, so a store just records who touched the row and when.
		stmt.executeUpdate();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductWashingProcess po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// The result of reload is closed at once; nothing is read from it, as the object holds no
		// fields beyond its id.
		reload(stmt, po).close();
	}

	@Override
	public ArrayList<ProductWashingProcess> loadAll(long parentID) throws ServerArchipelException
	{
		ArrayList<ProductWashingProcess> children = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Children come in id order, each created with its id only.
			stmt = Transaction.getConnection().prepareStatement("select PRODUCTWASHINGPROCESS_ID from PRODUCTWASHINGPROCESS where PRODUCT_ID = ? order by PRODUCTWASHINGPROCESS_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while ( rs.next())
				children.add(new ProductWashingProcess(rs.getLong(1)));
		}
		catch ( SQLException e)
		{
			// The failure goes to the handler; if it returns without throwing, the children read
			// so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return children;
	}
}
