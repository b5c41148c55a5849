package obvatia.dal;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The persistence delegate of objects stored as the children of a parent: the statements bind
 * the parent id (getParentID), and storeAll writes a parent's children as their db flags say.
 */
public abstract class PDPOChild<T extends PersistentObject> extends PersistenceDelegate<T> implements IPDPOChild<T>
{
	/**
	 * For subclasses that set CREATE, STORE and REMOVE themselves.
	 */
	public PDPOChild()
	{
	}

	public PDPOChild(String create, String store, String remove)
	{
		CREATE = create;
		STORE = store;
		REMOVE = remove;
	}

	/** The id of the child's parent. */
	protected abstract long getParentID(PersistentObject po);

	@Override
	public abstract ArrayList<T> loadAll(long parentID) throws ServerArchipelException;

	/** Binds the CREATE statement for the child of the parent; by default as create without parent. */
	protected long create(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception
	{
		return create(stmt, po, sysUserID);
	}

	/** Binds the STORE statement for the child of the parent; by default as store without parent. */
	protected void store(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception
	{
		store(stmt, po, sysUserID);
	}

	/** Binds the child's id to the REMOVE statement and executes it. */
	protected void remove(PreparedStatement stmt, long parentID, T po) throws SQLException
	{
		// REMOVE binds only the child's id, at parameter 1; parentID is there for subclasses that
		// also delete by parent.
		stmt.setLong(1, po.getID());
		// A delete that hits no row is a failure, so removing a child twice raises NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException(getClass().getSimpleName() + ": no row " + po.getID() + " to remove", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	protected void actionsBeforeCreate(T po) throws ServerArchipelException
	{
	}

	protected void actionsAfterCreate(T po) throws ServerArchipelException
	{
	}

	protected void actionsBeforeStore(T po) throws ServerArchipelException
	{
	}

	protected void actionsAfterStore(T po) throws ServerArchipelException
	{
	}

	protected void actionsBeforeRemove(long parentID, T po) throws ServerArchipelException
	{
	}

	@Override
	protected long createRecord(PreparedStatement stmt, T po, long sysUserID) throws Exception
	{
		// The parent id comes from the child itself, so create(po) needs no parent argument.
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected void storeRecord(PreparedStatement stmt, T po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	public long create(T po) throws ServerArchipelException
	{
		actionsBeforeCreate(po);
		// The PO-level hooks run inside the child hooks, in this order: before, beforePO, insert,
		// afterPO, after.
		long id = super.create(po);
		actionsAfterCreate(po);
		return id;
	}

	@Override
	public void store(T po) throws ServerArchipelException
	{
		actionsBeforeStore(po);
		super.store(po);
		actionsAfterStore(po);
	}

	@Override
	public void remove(T po) throws ServerArchipelException
	{
		// Removal does not go through PersistenceDelegate.remove(id), so the PO-level remove hooks
		// do not run here.
		long parentID = getParentID(po);
		actionsBeforeRemove(parentID, po);
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(REMOVE);
			remove(stmt, parentID, po);
		}
		catch ( Exception e)
		{
			fail(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Removes every child of the parent. */
	public void removeAll(long parentID) throws ServerArchipelException
	{
		// Each child is loaded first and then removed with its own statement.
		for ( T po : loadAll(parentID))
			remove(po);
	}

	/** whether storeAll writes a child's unique-constraint violation to the log */
	private volatile boolean logUniqueConstrainedException = true;

	public void setLogUniqueConstrainedException(boolean logUniqueConstrainedException)
	{
		this.logUniqueConstrainedException = logUniqueConstrainedException;
	}

	@Override
	public void storeAll(long parentID, List<T> children) throws ServerArchipelException
	{
		storeAll(parentID, children, false);
	}

	@Override
	public void storeAll(long parentID, List<T> children, boolean onlyInfo) throws ServerArchipelException
	{
		if ( children == null || children.isEmpty() )
			return;
		// Sorts the caller's list in place. Collections.sort is stable, so children with the same
		// flag keep their order.
		Collections.sort(children, new ChildComparator());
		Connection con = Transaction.getConnection();
		// One user id, read once, is written for all the children.
		long sysUserID = getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtStore = null;
		PreparedStatement stmtRemove = null;
		T po = null;
		try
		{
			for ( Iterator<T> it = children.iterator(); it.hasNext();)
			{
				po = it.next();
				// Children that are not IPOChild count as 'X' and are left as they are.
				switch ( dbFlagOf(po))
				{
					case 'D':
						// With onlyInfo the rows are written without the child hooks.
						if ( !onlyInfo )
							actionsBeforeRemove(parentID, po);
						// Each statement is prepared when first needed and reused for the later
						// children of that kind.
						if ( stmtRemove == null )
							stmtRemove = con.prepareStatement(REMOVE);
						remove(stmtRemove, parentID, po);
						// The removed child leaves the caller's list.
						it.remove();
						break;
					case 'I':
						if ( !onlyInfo )
							actionsBeforeCreate(po);
						if ( stmtCreate == null )
							stmtCreate = con.prepareStatement(CREATE);
						long id = create(stmtCreate, parentID, po, sysUserID);
						// a child whose row takes the parent and the child's own id (a flag of an item) may be
						// stored for several parents, so it stays to be inserted; any other is now its row
						if ( id != po.getID() )
							((IPOChild) po).setDbFlag('X');
						po.setID(id);
						refreshUpdateInfo(po, sysUserID);
						if ( !onlyInfo )
							actionsAfterCreate(po);
						break;
					case 'U':
						if ( LOCK_AND_GET_UPD_INFO != null )
							checkTimestamp(po);
						if ( !onlyInfo )
							actionsBeforeStore(po);
						if ( stmtStore == null )
							stmtStore = con.prepareStatement(STORE);
						store(stmtStore, parentID, po, sysUserID);
						refreshUpdateInfo(po, sysUserID);
						((IPOChild) po).setDbFlag('X');
						if ( !onlyInfo )
							actionsAfterStore(po);
						break;
					default:
						// 'X' and any other flag mean there is nothing to write.
						break;
				}
			}
		}
		catch ( ServerArchipelException e)
		{
			// Rethrown as it is, so it is not wrapped a second time below.
			throw e;
		}
		catch ( Exception e)
		{
			// the error names the child it happened on
			boolean log = logUniqueConstrainedException || !isUniqueViolation(e);
			// po is the child that was being written when the failure came.
			ExceptionHandlerServer.handle(e, "", getErrorMessage(po), true, log);
		}
		finally
		{
			DbUtils.close(stmtCreate, stmtStore, stmtRemove);
		}
	}

	private static boolean isUniqueViolation(Exception e)
	{
		// A unique violation shows either as the handler's duplicate code or as SQLState 23505.
		return e instanceof SQLException && (((SQLException) e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX
				|| "23505".equals(((SQLException) e).getSQLState()));
	}

	private static char dbFlagOf(PersistentObject po)
	{
		return po instanceof IPOChild ? ((IPOChild) po).getDbFlag() : 'X';
	}

	/**
	 * Orders children for storeAll: removed ones first, then updated, then inserted ones, so that
	 * a code or number freed by one child can be taken by another.
	 */
	public static class ChildComparator implements Comparator<PersistentObject>, Serializable
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(PersistentObject a, PersistentObject b)
		{
			return Integer.compare(rank(dbFlagOf(a)), rank(dbFlagOf(b)));
		}

		private static int rank(char dbFlag)
		{
			switch ( dbFlag)
			{
				case 'D':
					return 0;
				case 'U':
					return 1;
				case 'I':
					return 2;
				default:
					// Unknown flags sort last, and storeAll skips them anyway.
					return 3;
			}
		}
	}
}
