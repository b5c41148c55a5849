/*
 * Child delegate for T_PDCHILD rows that sit under a parent id. The constructor hands PDPOChild
 * its insert, update and delete statements. create and store then bind the columns of a prepared
 * statement in the order those statements list them. loadAll reads a parent's children back
 * ordered by id and marks each one 'X'.
 */
package obvatia.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The child delegate of TestChild, written as the program's child delegates are. */
@Repository
public class PDTestChild extends PDPOChild<TestChild>
{
	public PDTestChild()
	{
		super("insert into T_PDCHILD (T_PDCHILD_ID, PARENT_ID, NAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")",
				"update T_PDCHILD set PARENT_ID = ?, NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where T_PDCHILD_ID = ?",
				"delete from T_PDCHILD where T_PDCHILD_ID = ?");
		// The lock query reads a row's last writer and timestamp, and it holds the row lock until
		// the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from T_PDCHILD where T_PDCHILD_ID = ? for update";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// A PersistentObject that is not a TestChild fails here with ClassCastException.
		return ((TestChild) po).getParentID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, TestChild po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "T_PDCHILD");
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		stmt.setString(3, po.getName());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, TestChild po, long sysUserID) throws Exception
	{
		stmt.setLong(1, parentID);
		stmt.setString(2, po.getName());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		// The row id is bound last because it fills the where clause, which is the fifth marker of
		// the update.
		stmt.setLong(5, po.getID());
		stmt.executeUpdate();
	}

	@Override
	public ArrayList<TestChild> loadAll(long parentID) throws ServerArchipelException
	{
		ArrayList<TestChild> children = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"select T_PDCHILD_ID, NAME, SYSTEMUSER_ID, TIMESTAMP from T_PDCHILD where PARENT_ID = ? order by T_PDCHILD_ID"))
		{
			stmt.setLong(1, parentID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
				{
					TestChild child = new TestChild(rs.getLong(1));
					child.setParentID(parentID);
					child.setName(rs.getString(2));
					child.setSystemUserID(rs.getLong(3));
					child.setTimestamp(rs.getTimestamp(4));
					// 'X' marks a loaded child as matching its row, and storeAll leaves the same
					// flag after it writes a child.
					child.setDbFlag('X');
					children.add(child);
				}
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return children;
	}
}
