package obvatia.dal;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.ResolvableType;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractCompliancyHelper;
import obvatia.bl.garment.Flag;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.cache.ObjectCache;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

/**
 * Base of the persistence delegates: creates, loads, stores and removes the objects of one class
 * through the statements the subclass sets (CREATE, LOAD, STORE, REMOVE, LOCK_AND_GET_UPD_INFO)
 * and binds (create/store/loadInfo with a statement). Store first locks the row and compares its
 * timestamp with the object's (RecordChangedException when another user wrote it since).
 */
public abstract class PersistenceDelegate<T extends PersistentObject> implements IPersistenceDelegate<T>, ApplicationContextAware
{
	protected static final Logger logger = Logger.getLogger(PersistenceDelegate.class);

	/** the persistence delegate of each persistent class, found among the beans on first use */
	private static final Map<Class<?>, PersistenceDelegate<?>> delegateByPO = new ConcurrentHashMap<>();
	/**
	 * Shared by all delegates; the registry is built from whichever context was set last.
	 */
	private static volatile ApplicationContext context;
	/** set once registerDelegates has filled delegateByPO, so no caller reads it half filled */
	private static volatile boolean registered;

	protected String CREATE;
	protected String LOAD;
	protected String STORE;
	protected String REMOVE;
	/** selects SYSTEMUSER_ID, TIMESTAMP of the row with the given id "for update" */
	protected String LOCK_AND_GET_UPD_INFO;
	/** the delegate's table and its key column, where the delegate names them */
	protected String TABLENAME;
	protected String TABLENAME_ID;
	/** the columns LOAD selects, in the order loadInfo and readDataIntoObject read them */
	protected String TABLE_FIELDS;
	/** parts of TABLE_FIELDS that a load without all fields leaves out (getTableFields(false)) */
	protected String[] TABLE_FIELDS_NOTLOADED;

	/** filled by type like every bean field */
	protected AppServerCache appServerCache;
	protected PersistenceDelegateHelper persistenceDelegateHelper;

	/** pairs of visible column indexes {a, b}: b shows the column a shows (a list ordered by b is ordered by a) */
	protected int[][] duplicateColumnsByRowNum = {};
	/** entries of visible column indexes and, last, the column selected when any of them is visible */
	protected Object[][] additionalColumnsByRowNum = {};

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		// Every bean of a context calls this with the same context, and that keeps the registry. A
		// new context empties it, so the delegates are looked up again among its beans.
		if ( context != applicationContext )
		{
			context = applicationContext;
			registered = false;
			delegateByPO.clear();
		}
	}

	/** set while a generic call runs whose failure the caller expects and handles without log */
	private static final ThreadLocal<Boolean> quiet = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/** Throws the error as the ServerArchipelException for it, logged unless a quiet call runs. */
	static void fail(Exception e) throws ServerArchipelException
	{
		// The quiet flag is kept per thread, so only a runLogging call on this same thread
		// silences the log.
		ExceptionHandlerServer.handle(e, "", "", true, !quiet.get());
	}

	// ---------------------------------------------------------------- override points

	/** Binds the CREATE statement for the object, executes it and returns the object's id. */
	public long create(PreparedStatement stmt, T po, long sysUserID) throws Exception
	{
		// The defaults throw, so a delegate missing a binding fails at its first write or load
		// instead of doing nothing.
		throw new SQLException("No CREATE binding in " + getClass().getName());
	}

	/** Binds the STORE statement for the object and executes it. */
	public void store(PreparedStatement stmt, T po, long sysUserID) throws Exception
	{
		throw new SQLException("No STORE binding in " + getClass().getName());
	}

	/** Binds the LOAD statement for the object, executes it and fills the object. */
	public void loadInfo(PreparedStatement stmt, T po) throws Exception
	{
		throw new SQLException("No LOAD binding in " + getClass().getName());
	}

	/** Loads what belongs to the object beyond its own row; nothing by default. */
	@Override
	public void loadDetails(T po) throws ServerArchipelException
	{
	}

	protected void actionsBeforeCreatePO(T po) throws ServerArchipelException
	{
	}

	protected void actionsAfterCreatePO(T po) throws ServerArchipelException
	{
	}

	protected void actionsBeforeStorePO(T po) throws ServerArchipelException
	{
	}

	protected void actionsAfterStorePO(T po) throws ServerArchipelException
	{
	}

	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
	}

	protected void actionsAfterRemovePO(long id) throws ServerArchipelException
	{
	}

	/** The binding that createInfo runs; PDPOChild binds through the parent id. */
	protected long createRecord(PreparedStatement stmt, T po, long sysUserID) throws Exception
	{
		// The default binding takes no parent into account.
		return create(stmt, po, sysUserID);
	}

	/** The binding that storeInfo runs; PDPOChild binds through the parent id. */
	protected void storeRecord(PreparedStatement stmt, T po, long sysUserID) throws Exception
	{
		store(stmt, po, sysUserID);
	}

	// ---------------------------------------------------------------- create, load, store, remove

	@Override
	public long create(T po) throws ServerArchipelException
	{
		// A before hook that fails stops the insert, and the after hook then does not run.
		actionsBeforeCreatePO(po);
		long id = createInfo(po);
		actionsAfterCreatePO(po);
		return id;
	}

	@Override
	public long createInfo(T po) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			long sysUserID = getSysUserID();
			stmt = Transaction.getConnection().prepareStatement(CREATE);
			long id = createRecord(stmt, po, sysUserID);
			// a delegate whose rows take the caller's id (a 1:1 child) answers 0: the object keeps its id
			if ( id > 0 )
				po.setID(id);
			else
				id = po.getID();
			// Reads back the stored user and timestamp, so a store later in the same flow passes
			// checkTimestamp.
			refreshUpdateInfo(po, sysUserID);
			return id;
		}
		catch ( Exception e)
		{
			fail(e);
			// Reached only if fail returns without throwing.
			return po.getID();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public void load(T po) throws ServerArchipelException
	{
		loadInfo(po);
		loadDetails(po);
	}

	/**
	 * Loads the object's own row; while the transaction caches objects of its class, from the cache
	 * when it holds it. A delegate that binds no LOAD statement but loads its objects in load(po)
	 * loads them so.
	 */
	@Override
	public void loadInfo(T po) throws ServerArchipelException
	{
		// A delegate that has its own load(po) but no statement binding is loaded by that load and
		// never through LOAD.
		if ( !overrides("loadInfo", PreparedStatement.class, PersistentObject.class) && overrides("load", PersistentObject.class) )
		{
			load(po);
			return;
		}
		ObjectCache cache = objectCache(po.getClass());
		// On a cache hit the cached values are copied into po and no statement runs.
		if ( cache != null && cache.copyValues(po, po.getID()) )
			return;
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(LOAD);
			loadInfo(stmt, po);
		}
		catch ( Exception e)
		{
			fail(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		// The object is added only after its row was read, so later loads of that id in the
		// transaction come from the cache.
		if ( cache != null )
			cache.addToCache(po);
	}

	/** whether this delegate's class declares its own form of the method */
	private boolean overrides(String name, Class<?>... parameterTypes)
	{
		try
		{
			// getMethod finds public methods, inherited ones too, by their erased parameter types.
			// An override that takes the subclass's T gets a bridge method with the erased types,
			// declared in the subclass, so it counts as an override.
			return getClass().getMethod(name, parameterTypes).getDeclaringClass() != PersistenceDelegate.class;
		}
		catch ( NoSuchMethodException e)
		{
			return false;
		}
	}

	/** The transaction's object cache when it caches objects of the class now, else null. */
	private static ObjectCache objectCache(Class<?> poClass)
	{
		if ( !Transaction.isCaching() )
			return null;
		CacheManager cacheManager = Transaction.getCurrent().getCacheManager();
		return cacheManager.isCaching(poClass) ? cacheManager.getCache(CacheManager.OBJECTS) : null;
	}

	/**
	 * Runs the load statement again when its first run found no row, and answers its result set
	 * on the first row; NO_DATA_FOUND when there is still none.
	 */
	protected ResultSet reload(PreparedStatement stmt, T po) throws SQLException
	{
		ResultSet rs = stmt.executeQuery();
		if ( !rs.next() )
		{
			rs.close();
			throw new SQLException(po.getClass().getSimpleName() + " " + po.getID() + " not found", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return rs;
	}

	@Override
	public void store(T po) throws ServerArchipelException
	{
		actionsBeforeStorePO(po);
		storeInfo(po);
		actionsAfterStorePO(po);
	}

	@Override
	public void storeInfo(T po) throws ServerArchipelException
	{
		// The check locks the row before the write. Another writer then waits until this
		// transaction ends, and a stale object fails before anything is written.
		if ( LOCK_AND_GET_UPD_INFO != null )
			checkTimestamp(po);
		PreparedStatement stmt = null;
		try
		{
			long sysUserID = getSysUserID();
			stmt = Transaction.getConnection().prepareStatement(STORE);
			storeRecord(stmt, po, sysUserID);
			refreshUpdateInfo(po, sysUserID);
			// The cached copy is dropped, so the next load in the transaction reads the written
			// row.
			ObjectCache cache = objectCache(po.getClass());
			if ( cache != null )
				cache.removeFromCache(po);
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

	/** A step whose failure is thrown to the caller. */
	@FunctionalInterface
	protected interface PDStep<R>
	{
		R run() throws ServerArchipelException;
	}

	/** Runs the step; without logError its failure is thrown without being written to the log. */
	protected static <R> R runLogging(boolean logError, PDStep<R> step) throws ServerArchipelException
	{
		// An outer quiet call stays quiet even when an inner step asks to log. The finally block
		// restores the previous state even when the step throws.
		boolean wasQuiet = quiet.get();
		quiet.set(wasQuiet || !logError);
		try
		{
			return step.run();
		}
		finally
		{
			quiet.set(wasQuiet);
		}
	}

	@Override
	public long create(T po, boolean logError) throws ServerArchipelException
	{
		return runLogging(logError, () -> create(po));
	}

	@Override
	public void load(T po, boolean logError) throws ServerArchipelException
	{
		runLogging(logError, () -> { load(po); return null; });
	}

	@Override
	public void loadInfo(T po, boolean logError) throws ServerArchipelException
	{
		runLogging(logError, () -> { loadInfo(po); return null; });
	}

	@Override
	public void store(T po, boolean logError) throws ServerArchipelException
	{
		runLogging(logError, () -> { store(po); return null; });
	}

	@Override
	public void store(T po, boolean withActions, boolean logError) throws ServerArchipelException
	{
		runLogging(logError, () -> {
			if ( withActions )
				store(po);
			else
				storeInfo(po);
			return null;
		});
	}

	@Override
	public void remove(long id, boolean logError) throws ServerArchipelException
	{
		runLogging(logError, () -> { remove(id); return null; });
	}

	@Override
	public void remove(long id) throws ServerArchipelException
	{
		actionsBeforeRemovePO(id);
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(REMOVE);
			stmt.setLong(1, id);
			// A delete that hits no row is a failure, so removing an id twice raises
			// NO_DATA_FOUND.
			if ( stmt.executeUpdate() == 0 )
				throw new SQLException(getClass().getSimpleName() + ": no row " + id + " to remove", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// A new instance that carries only the id stands in the cache for the removed object.
			ObjectCache cache = objectCache(poClass());
			if ( cache != null )
				cache.removeFromCache(newInstance(id, poClass()));
		}
		catch ( Exception e)
		{
			fail(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		// The after hook runs only once the statement is closed.
		actionsAfterRemovePO(id);
	}

	// ---------------------------------------------------------------- record-changed check

	@Override
	public POUpdateInfo lockAndGetUpdateInfo(T po) throws ServerArchipelException
	{
		return lockAndGetUpdateInfo(po, null);
	}

	@Override
	public POUpdateInfo lockAndGetUpdateInfo(T po, String waitForLock) throws ServerArchipelException
	{
		if ( LOCK_AND_GET_UPD_INFO == null )
			throw new ServerArchipelException("LOCK_AND_GET_UPD_INFO not specified in " + getClass().getName(), null);
		// waitForLock is appended as it is; e.g. "nowait" gives "... for update nowait".
		String sql = waitForLock == null || waitForLock.isEmpty() ? LOCK_AND_GET_UPD_INFO : LOCK_AND_GET_UPD_INFO + " " + waitForLock;
		return readUpdateInfo(sql, po.getID());
	}

	@Override
	public void checkTimestamp(T po) throws ServerArchipelException
	{
		checkTimestamp(po, null);
	}

	@Override
	public void checkTimestamp(T po, String waitForLock) throws ServerArchipelException
	{
		POUpdateInfo stored = lockAndGetUpdateInfo(po, waitForLock);
		if ( stored == null )
			return;
		// An object without a timestamp always counts as changed.
		if ( po.getTimestamp() == null || !po.getTimestamp().equals(stored.getTimestamp()) )
			throw new RecordChangedException(stored);
	}

	/** Who wrote the row last and when, read without locking it. */
	@Override
	public POUpdateInfo getPOUpdateInfo(long id) throws ServerArchipelException
	{
		if ( LOCK_AND_GET_UPD_INFO == null )
			throw new ServerArchipelException("LOCK_AND_GET_UPD_INFO not specified in " + getClass().getName(), null);
		// Strips "for update" and anything after it, in any case and across lines. E.g. "select
		// ... where ID = ? for update nowait" becomes "select ... where ID = ?".
		return readUpdateInfo(LOCK_AND_GET_UPD_INFO.replaceAll("(?is)\\s+for\\s+update\\b.*$", ""), id);
	}

	/** Who wrote the row tableName_id = id of the table last and when. */
	public static POUpdateInfo getPOUpdateInfo(String tableName, long id) throws ServerArchipelException
	{
		// The key column is named after the table; e.g. table ITEM has the key ITEM_ID.
		return getPOUpdateInfo(tableName, tableName + "_ID", id);
	}

	/** Who wrote the row idColumn = id of the table last and when. */
	public static POUpdateInfo getPOUpdateInfo(String tableName, String idColumn, long id) throws ServerArchipelException
	{
		return readUpdateInfo("select SYSTEMUSER_ID, TIMESTAMP from " + tableName + " where " + idColumn + " = ?", id);
	}

	private static POUpdateInfo readUpdateInfo(String sql, long id) throws ServerArchipelException
	{
		try
		{
			POUpdateInfo info = queryUpdateInfo(sql, id);
			if ( info == null )
				throw new SQLException("No row " + id + " for: " + sql, "", ExceptionHandlerServer.NO_DATA_FOUND);
			return info;
		}
		catch ( SQLException e)
		{
			fail(e);
			return null;
		}
	}

	/** The user and timestamp the statement selects for the id; null when it selects no row. */
	private static POUpdateInfo queryUpdateInfo(String sql, long id) throws SQLException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			stmt.setLong(1, id);
			try (ResultSet rs = stmt.executeQuery())
			{
				// Column 1 is the user id and column 2 the timestamp.
				return rs.next() ? new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2)) : null;
			}
		}
	}

	/**
	 * After a write the object takes over the stored user and timestamp, so that storing it again
	 * in the same flow passes the record-changed check (a row its lock statement does not find by
	 * the object's id leaves the object's timestamp as it is).
	 */
	void refreshUpdateInfo(T po, long sysUserID) throws SQLException
	{
		// The user id is set even when the delegate has no lock statement.
		po.setSystemUserID(sysUserID);
		if ( LOCK_AND_GET_UPD_INFO == null )
			return;
		POUpdateInfo info = queryUpdateInfo(LOCK_AND_GET_UPD_INFO, po.getID());
		if ( info != null )
			po.updateSystemUserAndTimestampFromPOUpdateInfo(info);
	}

	// ---------------------------------------------------------------- statement helpers

	/** n comma separated parameter marks, for the values list of an insert. */
	public static String getParams(int n)
	{
		StringBuilder sb = new StringBuilder();
		// E.g. 3 gives "?, ?, ?" and 0 gives "".
		for ( int i = 0; i < n; i++)
			sb.append(i == 0 ? "?" : ", ?");
		return sb.toString();
	}

	/** n parameter marks in parentheses, for an "in" list. */
	public static String addMarksInSQLStatement(int n)
	{
		// E.g. 2 gives "(?, ?)".
		return "(" + getParams(n) + ")";
	}

	/** The next id of the table, from its sequence SEQ_table. */
	protected long getTableNextID(Connection con, String tableName) throws SQLException
	{
		// E.g. table ITEM takes its ids from the sequence SEQ_ITEM.
		return getSequenceNextVal(con, "SEQ_" + tableName);
	}

	/** The next id of the table (its SEQ_ sequence), on the transaction's connection. */
	protected long getTableNextID(String tableName) throws SQLException
	{
		return getTableNextID(Transaction.getConnection(), tableName);
	}

	/** The next value of the named sequence. */
	protected long getSequenceNextVal(Connection con, String sequenceName) throws SQLException
	{
		// The sequence name goes into the SQL text as it is, so it must be a plain sequence name.
		try (PreparedStatement stmt = con.prepareStatement("select " + sequenceName + ".nextval from dual");
				ResultSet rs = stmt.executeQuery())
		{
			// A nextval selected from dual always yields exactly one row.
			rs.next();
			return rs.getLong(1);
		}
	}

	/** The next value of the named sequence, on the thread's transaction. */
	public long getSequenceNextVal(String sequenceName) throws ServerArchipelException
	{
		try
		{
			return getSequenceNextVal(Transaction.getConnection(), sequenceName);
		}
		catch ( SQLException e)
		{
			fail(e);
			return 0;
		}
	}

	/** The next value of the named sequence as text, on the thread's transaction. */
	public String getSequenceNextNumber(String sequenceName) throws SQLException
	{
		return String.valueOf(getSequenceNextVal(Transaction.getConnection(), sequenceName));
	}

	/** The text of a character stream (a CLOB column), null for none. */
	protected String getStrFromReader(Reader reader) throws SQLException
	{
		if ( reader == null )
			return null;
		StringBuilder sb = new StringBuilder();
		// Reads blocks of 4096 characters until the end of the stream.
		char[] buffer = new char[4096];
		try
		{
			for ( int n; (n = reader.read(buffer)) != -1;)
				sb.append(buffer, 0, n);
		}
		catch ( IOException e)
		{
			throw new SQLException("Reading a character stream failed: " + e.getMessage(), e);
		}
		return sb.toString();
	}

	/** The text of a character stream (a CLOB column), null for none. */
	protected String saveReader(Reader reader) throws SQLException
	{
		return getStrFromReader(reader);
	}

	/**
	 * "column in (...)" over the values of the list (its first size ones), split into lists of
	 * at most 1000 (Oracle's limit) joined by "or"; "1 = 0" for none. The values are written
	 * into the text: numbers as they are, texts quoted, persistent objects by id.
	 */
	public static String prepareConditionsForSqlInSplitted(String column, List<?> values, int size)
	{
		List<String> literals = new ArrayList<>();
		// Only the first size values are used; a size larger than the list simply takes them all.
		for ( int i = 0; i < size && i < values.size(); i++)
			literals.add(toLiteral(values.get(i)));
		// E.g. 2500 values give three lists of 1000, 1000 and 500. "1 = 0" matches no row.
		return splitted(column, " in ", " or ", literals, MAX_IN_LIST, "1 = 0");
	}

	/** "column in (?, ...)" with count parameter marks, split as prepareConditionsForSqlInSplitted. */
	public static String prepareConditionsForSqlInSplitted(String column, int count)
	{
		return splitted(column, " in ", " or ", marks(count), MAX_IN_LIST, "1 = 0");
	}

	/** "column not in (?, ...)" with count parameter marks, split into lists of at most chunkSize joined by "and". */
	public static String prepareConditionsForSqlNotInSplitted(String column, int count, int chunkSize)
	{
		// "1 = 1" matches every row. chunkSize must be positive, or the splitting loop never moves
		// on.
		return splitted(column, " not in ", " and ", marks(count), chunkSize, "1 = 1");
	}

	/** "column in (...)" over the values written into the text, split as prepareConditionsForSqlInSplitted. */
	public static String prepareConditionsForOptimizedSqlIn(String column, Collection<?> values)
	{
		List<String> literals = new ArrayList<>();
		for ( Object value : values)
			literals.add(toLiteral(value));
		return splitted(column, " in ", " or ", literals, MAX_IN_LIST, "1 = 0");
	}

	/**
	 * "(column in (...))" over the values, with parameter marks when useBindVariables (the caller
	 * binds the values in list order) or else the values written into the text; null for none.
	 */
	public static String getEquivalentINStatement(String column, List<?> values, boolean useBindVariables)
	{
		if ( values == null || values.isEmpty() )
			return null;
		List<String> items = useBindVariables ? marks(values.size()) : literals(values);
		// The null for "none" is never used here, because an empty list has already returned
		// above.
		return splitted(column, " in ", " or ", items, MAX_IN_LIST, null);
	}

	/** "(column = ... or column = ...)" over the values, bound or written as getEquivalentINStatement; null for none. */
	public static String getEquivalentORStatement(String column, List<?> values, boolean useBindVariables)
	{
		if ( values == null || values.isEmpty() )
			return null;
		List<String> items = useBindVariables ? marks(values.size()) : literals(values);
		StringBuilder sb = new StringBuilder("(");
		for ( int i = 0; i < items.size(); i++)
			sb.append(i == 0 ? "" : " or ").append(column).append(" = ").append(items.get(i));
		return sb.append(")").toString();
	}

	private static final int MAX_IN_LIST = 1000;

	private static String splitted(String column, String operator, String joiner, List<String> items, int chunkSize, String whenEmpty)
	{
		if ( items.isEmpty() )
			return whenEmpty;
		StringBuilder sb = new StringBuilder("(");
		// E.g. column ID, items a, b and c, and a chunk size of 2 give "(ID in (a, b) or ID in
		// (c))".
		for ( int start = 0; start < items.size(); start += chunkSize)
		{
			if ( start > 0 )
				sb.append(joiner);
			sb.append(column).append(operator).append("(")
					.append(String.join(", ", items.subList(start, Math.min(start + chunkSize, items.size())))).append(")");
		}
		return sb.append(")").toString();
	}

	private static List<String> marks(int count)
	{
		return new ArrayList<>(Collections.nCopies(count, "?"));
	}

	private static List<String> literals(Collection<?> values)
	{
		List<String> literals = new ArrayList<>();
		for ( Object value : values)
			literals.add(toLiteral(value));
		return literals;
	}

	private static String toLiteral(Object value)
	{
		if ( value == null )
			return "null";
		// Objects become their ids. A null becomes the text null, which in an in list matches no
		// row.
		if ( value instanceof PersistentObject )
			return String.valueOf(((PersistentObject) value).getID());
		if ( value instanceof Number )
			return value.toString();
		// Quotes inside the text are doubled; e.g. it's becomes 'it''s'.
		return "'" + value.toString().replace("'", "''") + "'";
	}

	// ---------------------------------------------------------------- reading rows

	/** TABLE_FIELDS; without loadAll the parts TABLE_FIELDS_NOTLOADED names are left out. */
	protected String getTableFields(boolean loadAll)
	{
		if ( loadAll || TABLE_FIELDS_NOTLOADED == null )
			return TABLE_FIELDS;
		String fields = TABLE_FIELDS;
		// Plain text removal: each part must match TABLE_FIELDS exactly, comma included. E.g. "A,
		// B, C" without ", C" becomes "A, B".
		for ( String notLoaded : TABLE_FIELDS_NOTLOADED)
			if ( notLoaded != null )
				fields = fields.replace(notLoaded, "");
		return fields;
	}

	/** The table fields of the delegate of the class, as its getTableFields(loadAll) gives them. */
	protected String getGenericTableFields(boolean loadAll, Class<? extends PersistentObject> poClass)
	{
		return pdFor(poClass).getTableFields(loadAll);
	}

	/** All table fields (getTableFields(true)), each plain column qualified by the table alias. */
	protected String getTableFields(String alias)
	{
		String fields = getTableFields(true);
		List<String> qualified = new ArrayList<>();
		int depth = 0;
		int start = 0;
		// Splits at commas outside parentheses; the position after the end counts as a comma, so
		// the last field is taken too. Only single words get the alias: with alias t, "ID, NAME,
		// nvl(X, 0) AMT" gives "t.ID, t.NAME, nvl(X, 0) AMT".
		for ( int i = 0; i <= fields.length(); i++)
		{
			char c = i < fields.length() ? fields.charAt(i) : ',';
			if ( c == '(' )
				depth++;
			else if ( c == ')' )
				depth--;
			else if ( c == ',' && depth == 0 )
			{
				String field = fields.substring(start, i).trim();
				if ( !field.isEmpty() )
					qualified.add(field.matches("\\w+") ? alias + "." + field : field);
				start = i + 1;
			}
		}
		return String.join(", ", qualified);
	}

	/** All table fields of the delegate of the class, each plain column qualified by the table alias. */
	protected String getGenericTableFields(String alias, Class<? extends PersistentObject> poClass)
	{
		return pdFor(poClass).getTableFields(alias);
	}

	/**
	 * Fills the object from the row's columns from idx on, in the order of getTableFields;
	 * returns the index after the last column read. Delegates that read rows override it.
	 */
	public int readDataIntoObject(ResultSet rs, T po, int idx) throws SQLException
	{
		throw new SQLException(getClass().getName() + " reads no rows into objects");
	}

	/** As readDataIntoObject(rs, po, idx); loadAll tells whether the row holds the fields TABLE_FIELDS_NOTLOADED names. */
	public int readDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll) throws SQLException
	{
		return readDataIntoObject(rs, po, idx);
	}

	/** Fills the object from the row through the delegate of the class. */
	@SuppressWarnings("unchecked")
	protected <X extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, PersistentObject po, int idx, Class<X> poClass) throws SQLException
	{
		PersistenceDelegate<X> pd = pdFor(poClass);
		// po must be of poClass; the cast is not checked.
		return pd.readDataIntoObject(rs, (X) po, idx);
	}

	/** The object as error messages name it. */
	protected String getErrorMessage(PersistentObject po)
	{
		return po.getClass().getSimpleName() + " " + po.getID();
	}

	// ---------------------------------------------------------------- descriptions per language

	/** Sub-select of the description of the row col of the table in the language bound to its one parameter. */
	public static String getCFsDescriptionSubSelect(String idColumn, String table)
	{
		return descriptionSubSelect("DESCRIPTION", idColumn, table, "?");
	}

	/** Sub-select of the description of the row col of the table in the language with the given id. */
	public static String getCFsDescriptionSubSelect(String idColumn, String table, String languageID)
	{
		return descriptionSubSelect("DESCRIPTION", idColumn, table, languageID);
	}

	/** Sub-select of the long description of the row col of the table in the language with the given id. */
	public static String getCFsLongDescriptionSubSelect(String idColumn, String table, String languageID)
	{
		return descriptionSubSelect("LONGDESCRIPTION", idColumn, table, languageID);
	}

	/**
	 * For a web user: the description in the user's language (first parameter), or where it has
	 * none in the plant's language (second parameter).
	 */
	public static String getCFsDescriptionSubSelectForWeb(String idColumn, String table)
	{
		// Takes two parameters: the user's language first, then the plant's.
		return "nvl(" + descriptionSubSelect("DESCRIPTION", idColumn, table, "?") + ", " + descriptionSubSelect("DESCRIPTION", idColumn, table, "?") + ")";
	}

	/** As getCFsDescriptionSubSelectForWeb, for the long description. */
	public static String getCFsLongDescriptionSubSelectForWeb(String idColumn, String table)
	{
		return "nvl(" + descriptionSubSelect("LONGDESCRIPTION", idColumn, table, "?") + ", " + descriptionSubSelect("LONGDESCRIPTION", idColumn, table, "?") + ")";
	}

	/**
	 * Joins the description table of the table to the row col, in the language bound to its one
	 * parameter; the select list reads TABLE_DESC.DESCRIPTION.
	 */
	public static String getCFsDescription(String idColumn, String table)
	{
		String desc = table + "_DESC";
		// E.g. table ITEM and column c.ID give " left outer join ITEM_DESC on ITEM_DESC.ITEM_ID =
		// c.ID and ITEM_DESC.LANGUAGE_ID = ? ". The outer join keeps rows that have no
		// description.
		return " left outer join " + desc + " on " + desc + "." + table + "_ID = " + idColumn + " and " + desc + ".LANGUAGE_ID = ? ";
	}

	private static String descriptionSubSelect(String column, String idColumn, String table, String language)
	{
		String desc = table + "_DESC";
		// Used as a select-list sub-select, it must find at most one row per row and language.
		return "(select " + desc + "." + column + " from " + desc + " where " + desc + "." + table + "_ID = " + idColumn + " and " + desc
				+ ".LANGUAGE_ID = " + language + ")";
	}

	// ---------------------------------------------------------------- selection criteria

	/** The column of the object's property for a where clause; null when the property names the column itself. */
	public String getDBColumnByProperty(String property)
	{
		return null;
	}

	/** The column shown at the index of a result list, for ordering; null when the delegate names none. */
	public String getDBColumnNameByIndex(int index)
	{
		return null;
	}

	/**
	 * The conditions of the criteria as SQL joined by AND, without a leading AND but with a
	 * leading space (callers append it to "AND" or " AND "), each on the column
	 * getDBColumnByProperty names for its property; null without conditions. The values are
	 * bound by doBindVariables in the same order.
	 */
	public String getSQLWhere(SelectionCriteria sc)
	{
		if ( sc == null )
			return null;
		String where = sc.getWhereClause(this::getDBColumnByProperty);
		if ( where == null )
			return null;
		// Removes " AND" but keeps the space; e.g. " AND A = ?" becomes " A = ?".
		return where.startsWith(" AND ") ? where.substring(" AND".length()) : where;
	}

	/** Binds the values of getSQLWhere's conditions from the first parameter on. */
	public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException
	{
		doBindVariables(1, stmt, sc);
	}

	/** Binds the values of getSQLWhere's conditions from the parameter startBindingFrom on. */
	public void doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException
	{
		if ( sc != null )
			sc.bindVariables(stmt, startBindingFrom);
	}

	/** The value to bind for the criteria's condition at the index (a boolean as Y/N, a date as a timestamp). */
	public Object getBinding(int index, SelectionCriteria sc)
	{
		Object value = sc.getValue(index);
		if ( value instanceof Boolean )
			return ((Boolean) value).booleanValue() ? "Y" : "N";
		if ( value instanceof Character )
			return value.toString();
		// java.sql.Date and Timestamp pass as they are; other dates become Timestamps and keep
		// their time of day.
		if ( value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp) )
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		return value;
	}

	// ---------------------------------------------------------------- lists paged by the client

	/** Whether the criteria ask for the number of rows instead of the rows (begin row 0). */
	public static boolean isCountSelect(SelectionCriteria sc)
	{
		return sc != null && sc.getBeginRow() == 0;
	}

	/** Binds the begin row of the criteria to the row offset, the last parameter of a statement of prepareDynamicSql. */
	public void doBindRowLoadVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException
	{
		if ( sc == null || isCountSelect(sc) )
			return;
		// The begin row counts from 1 and the offset from 0, so begin row 21 skips 20 rows. The
		// offset never goes below 0.
		stmt.setInt(stmt.getParameterMetaData().getParameterCount(), Math.max(sc.getBeginRow() - 1, 0));
	}

	/** For each column index below count whether the criteria show it. */
	public boolean[] getVisibleColumns(SelectionCriteria sc, int count)
	{
		boolean[] visible = new boolean[count];
		// Indexes outside 0 to count - 1 are ignored.
		for ( int index : PersistenceDelegateHelper.visibleIndexes(sc))
			if ( index >= 0 && index < count )
				visible[index] = true;
		return visible;
	}

	/** The column indexes the criteria show, ascending and separated by commas; "" for none. */
	public String getVisibleColumns(SelectionCriteria sc)
	{
		StringBuilder sb = new StringBuilder();
		for ( int index : PersistenceDelegateHelper.visibleIndexes(sc))
			sb.append(sb.length() == 0 ? "" : ",").append(index);
		return sb.toString();
	}

	/** Whether a comma separated list of column indexes holds the index. */
	public boolean isVisibleCol(String visibleColumns, int index)
	{
		// The added commas keep index 1 from matching 11; e.g. "11,21" does not hold 1, since
		// ",11,21," has no ",1,".
		return visibleColumns != null && ("," + visibleColumns + ",").contains("," + index + ",");
	}

	/** For each of the delegate's additional columns whether the criteria's visible columns need it. */
	public boolean[] getVisibleAdditionalColumns(SelectionCriteria sc)
	{
		// Without an injected helper, a new one serves this call.
		PersistenceDelegateHelper helper = persistenceDelegateHelper != null ? persistenceDelegateHelper : new PersistenceDelegateHelper();
		return helper.visibleAdditionalColumns(sc, this);
	}

	/** Sets the duplicate columns for the statements that follow. */
	protected void setDuplicateColumnsByRowNumOverride(int[][] duplicateColumnsByRowNum)
	{
		this.duplicateColumnsByRowNum = duplicateColumnsByRowNum;
	}

	/** The SQL of the relational operator of a condition. */	/** The SQL of the relational operator of a condition. */
	public static String getRelationalOperator(int relOperator)
	{
		return SelectionCriteria.getSQLOperator(relOperator);
	}

	/** The length codes are left-padded to with zeros so that numeric codes compare as numbers ("9" before "10"). */
	protected int getCodeLength()
	{
		return 20;
	}

	/** The code value left-padded with zeros to getCodeLength(), to compare with a padded code column; null stays null. */
	protected Object lpadForCode(String fieldName, String value)
	{
		if (value == null)
			return null;
		String trimmed = value.trim();
		StringBuilder padded = new StringBuilder();
		// E.g. with length 20, "9" becomes nineteen zeros followed by 9; a value of that length or
		// longer stays as it is.
		for (int i = trimmed.length(); i < getCodeLength(); i++)
			padded.append('0');
		return padded.append(trimmed).toString();
	}

	/**
	 * " AND " a condition comparing the code column as a number with a value: both are padded to
	 * length with zeros. It holds two parameter marks, both bound with the value.
	 */
	protected String prepareConditionForStringAsNumber(String column, int length, String relOperator)
	{
		// "OR ? IS NULL" makes a null value match every row.
		return " AND (LPAD(TRIM(" + column + "), " + length + ", '0') " + relOperator + " LPAD(TRIM(?), " + length + ", '0') OR ? IS NULL) ";
	}

	/** The relational operator of a condition as messages show what a value should be. */
	public static String getMsgShouldBe(int relOperator)
	{
		return getRelationalOperator(relOperator);
	}

	/** One condition on the column with a parameter mark for its value. */
	public String getOneWhereClause(String fieldName, String propertyName, int relOperator)
	{
		return getOneWhereClause(fieldName, propertyName, relOperator, null, false);
	}

	/** One condition on the column: with buildValue the value is written into the text, else a parameter mark stands for it. */
	public String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value, boolean buildValue)
	{
		switch ( relOperator)
		{
			case SelectionCriteria.IS_NULL:
			case SelectionCriteria.IS_NOT_NULL:
				return fieldName + " " + getRelationalOperator(relOperator);
			default:
				return fieldName + " " + getRelationalOperator(relOperator) + " " + (buildValue ? toLiteral(value) : "?");
		}
	}

	/** Whether the value read matches the value a condition wants, under the condition's relational operator. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean realValueMatchWantedValue(int relOperator, Object wantedValue, Object realValue)
	{
		switch ( relOperator)
		{
			case SelectionCriteria.IS_NULL:
				return realValue == null;
			case SelectionCriteria.IS_NOT_NULL:
				return realValue != null;
			case SelectionCriteria.IN:
				if ( wantedValue instanceof Collection )
				{
					for ( Object wanted : (Collection<?>) wantedValue)
						if ( compareValues(wanted, realValue) == 0 )
							return true;
					return false;
				}
				return compareValues(wantedValue, realValue) == 0;
			case SelectionCriteria.LIKE:
				if ( wantedValue == null || realValue == null )
					return false;
				// Pattern.quote makes the text literal; each % and _ closes the quote for .* or .
				// and reopens it. E.g. "AB%" matches "ABC". The whole value must match, and case
				// counts.
				String regex = java.util.regex.Pattern.quote(wantedValue.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
				return realValue.toString().matches(regex);
			default:
				if ( wantedValue == null || realValue == null )
					return relOperator == SelectionCriteria.NOT_EQUAL ? wantedValue != realValue : wantedValue == realValue && relOperator == SelectionCriteria.EQUAL;
				// The real value comes first, so GREATER means the real value is greater than the
				// wanted one.
				int c = compareValues(realValue, wantedValue);
				switch ( relOperator)
				{
					case SelectionCriteria.EQUAL:
						return c == 0;
					case SelectionCriteria.NOT_EQUAL:
						return c != 0;
					case SelectionCriteria.GREATER:
						return c > 0;
					case SelectionCriteria.GREATER_OR_EQUAL:
						return c >= 0;
					case SelectionCriteria.LESS_OR_EQUAL:
						return c <= 0;
					case SelectionCriteria.LESS:
						return c < 0;
					default:
						throw new IllegalArgumentException("Unknown relational operator " + relOperator);
				}
		}
	}

	/** Orders two values of a condition: numbers by value, dates by time, booleans as Y/N, the rest as text. */
	private static int compareValues(Object a, Object b)
	{
		if ( a == null || b == null )
			return a == b ? 0 : (a == null ? -1 : 1);
		if ( a instanceof Number && b instanceof Number )
			return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
		if ( a instanceof java.util.Date && b instanceof java.util.Date )
			return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
		// Values of mixed types compare as text.
		return asText(a).compareTo(asText(b));
	}

	private static String asText(Object value)
	{
		if ( value instanceof Boolean )
			return ((Boolean) value).booleanValue() ? "Y" : "N";
		return value.toString();
	}

	/**
	 * The objects matching the criteria. Delegates with their own query override it; this one
	 * selects the ids of the rows of the delegate's table (TABLENAME, TABLENAME_ID, else the
	 * table and key of its REMOVE statement) and loads each through loadInfo.
	 */
	public ArrayList<T> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String[] tableAndKey = tableAndKey();
		String where = getSQLWhere(sc);
		ArrayList<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + tableAndKey[1] + " from " + tableAndKey[0]
					+ (where != null ? " where " + where : "") + " order by " + tableAndKey[1]);
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next())
				ids.add(rs.getLong(1));
		}
		catch ( Exception e)
		{
			fail(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList<T> result = new ArrayList<>(ids.size());
		for ( long id : ids)
		{
			// One load per row, each served from the cache when the transaction caches the class.
			T po = newInstance(id, poClass());
			loadInfo(po);
			result.add(po);
		}
		return result;
	}

	/** The objects matching the criteria as a list that may be filled lazily; by default getCollection. */
	public List<T> dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc);
	}

	/** The objects matching the criteria as a search field lists them; by default getCollection. */
	public List<T> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc);
	}

	/** The objects of the class matching the criteria (all with null), through the class's delegate. */
	protected <X extends PersistentObject> ArrayList<X> genericGetAll(SelectionCriteria sc, Class<X> poClass) throws ServerArchipelException
	{
		PersistenceDelegate<X> pd = pdFor(poClass);
		return pd.getCollection(sc);
	}

	/**
	 * The id of the stored row that is the object by its unique key, -1 when there is none.
	 * Delegates of tables with a unique key besides the id override it; here the id is the key.
	 */
	public long getUnique(T po) throws ServerArchipelException
	{
		// Negative ids are not looked up.
		if ( po.getID() < 0 )
			return -1;
		String[] tableAndKey = tableAndKey();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + tableAndKey[1] + " from " + tableAndKey[0] + " where " + tableAndKey[1] + " = ?");
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch ( SQLException e)
		{
			fail(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Matches only "delete from T where K = ?", in any case; a REMOVE with more conditions does
	 * not match.
	 */
	private static final java.util.regex.Pattern REMOVE_BY_KEY = java.util.regex.Pattern.compile("(?is)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*");

	/** The delegate's table and key column: TABLENAME and TABLENAME_ID, else those its REMOVE statement deletes by. */
	private String[] tableAndKey() throws ServerArchipelException
	{
		if ( TABLENAME != null && TABLENAME_ID != null )
			return new String[] { TABLENAME, TABLENAME_ID };
		java.util.regex.Matcher m = REMOVE == null ? null : REMOVE_BY_KEY.matcher(REMOVE);
		if ( m == null || !m.matches() )
			throw new ServerArchipelException("No table of " + getClass().getName() + " to select from", null);
		return new String[] { m.group(1), m.group(2) };
	}

	/** The persistent class the delegate serves. */
	@SuppressWarnings("unchecked")
	private Class<T> poClass()
	{
		// The target class is used rather than a Spring proxy's, so that the generic argument T
		// can be read.
		return (Class<T>) ResolvableType.forClass(AopUtils.getTargetClass(this)).as(PersistenceDelegate.class).resolveGeneric(0);
	}

	// ---------------------------------------------------------------- single values

	/** The first column of the first row the query selects; null when it selects none. */
	public Object selectOneColumnGeneric(String sql) throws ServerArchipelException
	{
		return selectOneColumnGeneric(Transaction.getConnection(), sql, null);
	}

	/** As selectOneColumnGeneric(sql), the criteria's conditions (on the columns they name) added with AND. */
	public Object selectOneColumnGeneric(String sql, SelectionCriteria sc) throws ServerArchipelException
	{
		return selectOneColumnGeneric(Transaction.getConnection(), sql, sc);
	}

	/** As selectOneColumnGeneric(sql, sc), on the given connection. */
	public Object selectOneColumnGeneric(Connection con, String sql, SelectionCriteria sc) throws ServerArchipelException
	{
		// the callers name the columns themselves in the criteria
		String where = sc == null ? null : sc.getWhereClause(null);
		where = where == null ? null : where.substring(" AND ".length());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// sql must end in a where clause, because the criteria's conditions are appended with
			// AND. getWhereClause's result must begin with " AND ", whose five characters are cut
			// off above.
			stmt = con.prepareStatement(where != null ? sql + " AND " + where : sql);
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
		catch ( SQLException e)
		{
			fail(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The sum of the column over the rows of the tables (a from list) that match the criteria; 0 for none. */
	protected double getSumAmount(String column, String tables, SelectionCriteria sc) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select sum(" + column + ") from " + tables + (where != null ? " where " + where : ""));
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// A sum over no rows is SQL null, which getDouble reads as 0.
			return rs.next() ? rs.getDouble(1) : 0;
		}
		catch ( SQLException e)
		{
			fail(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Whether the period from start to end (null: open) of the row id overlaps no other row of
	 * the delegate's table (TABLENAME) whose columns hold the given values; the period columns
	 * are DATEACTIVE and DATEINACTIVE (null: open), both days included.
	 */
	public boolean checkLifeSpan(long id, java.util.Date start, java.util.Date end, List<String> additionalWhereFields, List<?> additionalWhereValues)
			throws ServerArchipelException
	{
		String[] tableAndKey = tableAndKey();
		// Another row overlaps when it starts on or before end and ends on or after start; e.g.
		// days 1 to 10 overlap a row active from day 10 on. A null start or end drops that bound.
		// The marks are bound below in the order they are appended.
		StringBuilder sql = new StringBuilder("select count(*) from ").append(tableAndKey[0]).append(" where ").append(tableAndKey[1]).append(" <> ?");
		if ( additionalWhereFields != null )
			for ( String field : additionalWhereFields)
				sql.append(" and ").append(field).append(" = ?");
		if ( end != null )
			sql.append(" and DATEACTIVE <= ?");
		if ( start != null )
			sql.append(" and (DATEINACTIVE is null or DATEINACTIVE >= ?)");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			int index = 1;
			stmt.setLong(index++, id);
			if ( additionalWhereValues != null )
				for ( Object value : additionalWhereValues)
					stmt.setObject(index++, value);
			if ( end != null )
				stmt.setDate(index++, new java.sql.Date(end.getTime()));
			if ( start != null )
				stmt.setDate(index++, new java.sql.Date(start.getTime()));
			rs = stmt.executeQuery();
			rs.next();
			return rs.getLong(1) == 0;
		}
		catch ( SQLException e)
		{
			fail(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	// ---------------------------------------------------------------- contract compliancy

	/** the customer's table and the contract's table of each compliancy entity (ContractCompliancyHelper.Entity) */
	private static final Map<Integer, String[]> COMPLIANCY_TABLES = Map.of(
			ContractCompliancyHelper.Entity.EMBLEMTEMPLATE, new String[] { "EMBLEMTEMPLATE", "CONTRACTEMBTEMP" },
			ContractCompliancyHelper.Entity.EMBLEMTEMPLATEPRICE, new String[] { "EMBLEMTEMPLATEPRICE", "CONTRACTEMBTEMPPRICE" },
			ContractCompliancyHelper.Entity.EMBLEMTEMPLATELINE, new String[] { "EMBLEMTEMPLATELINE", "CONTRACTEMBTEMPLINE" },
			ContractCompliancyHelper.Entity.EMBLEMTEMPLATELINEPRICE, new String[] { "EMBLEMTEMPLATELINEPRICE", "CONTRACTEMBTEMPLINEPRICE" },
			ContractCompliancyHelper.Entity.EMBROIDERYCOLOR, new String[] { "EMBROIDERYCOLOR", "CONTRACTEMBROIDERYCOLOR" });

	/**
	 * The columns the customer's table and the contract's table of the entity both have (in the
	 * customer table's order), without SYSTEMUSER_ID and TIMESTAMP: the values a compliancy check
	 * compares.
	 */
	protected List<String> generateCommonContractColumns(int entity) throws ServerArchipelException
	{
		String[] tables = COMPLIANCY_TABLES.get(entity);
		if ( tables == null )
			throw new ServerArchipelException("No compliancy entity " + entity, null);
		try
		{
			List<String> customerColumns = columnsOf(tables[0]);
			List<String> contractColumns = columnsOf(tables[1]);
			List<String> common = new ArrayList<>();
			for ( String column : customerColumns)
				if ( contractColumns.contains(column) && !"SYSTEMUSER_ID".equals(column) && !"TIMESTAMP".equals(column) )
					common.add(column);
			return common;
		}
		catch ( SQLException e)
		{
			fail(e);
			return null;
		}
	}

	/** The column names of the table in the connection's schema, in their order. */
	private static List<String> columnsOf(String table) throws SQLException
	{
		Connection con = Transaction.getConnection();
		List<String> columns = new ArrayList<>();
		// table is a name pattern, so an '_' in it matches any single character.
		try (ResultSet rs = con.getMetaData().getColumns(con.getCatalog(), con.getSchema(), table, null))
		{
			while ( rs.next())
				columns.add(rs.getString("COLUMN_NAME").toUpperCase());
		}
		return columns;
	}

	/**
	 * For each column the values of the rows that "select columns " + fromWhere gives for the id
	 * (its one parameter), in row order, each as ContractCompliancyHelper.castColumnValue gives it.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Map<String, List> mapColumnToValueList(List<String> columns, String fromWhere, long id) throws ServerArchipelException
	{
		// Insertion order keeps the order of the columns. Every column has a list, which stays
		// empty when no row matches.
		Map<String, List> values = new java.util.LinkedHashMap<>();
		for ( String column : columns)
			values.put(column, new ArrayList<Object>());
		if ( columns.isEmpty() )
			return values;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + String.join(", ", columns) + " " + fromWhere);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while ( rs.next())
				for ( int i = 0; i < columns.size(); i++)
					values.get(columns.get(i)).add(ContractCompliancyHelper.castColumnValue(columns.get(i), rs.getObject(i + 1)));
		}
		catch ( SQLException e)
		{
			fail(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return values;
	}

	// ---------------------------------------------------------------- single column updates

	/** Sets one column of the row table_ID = id; NO_DATA_FOUND when there is no such row. */
	public void updateColumn(String table, String column, long id, Object value) throws ServerArchipelException
	{
		// Keyed by table_ID. An update that hits no row fails with NO_DATA_FOUND, unlike the
		// keyColumn form below.
		if ( updateColumns(table, table + "_ID", id, column, value, null) == 0 )
			fail(new SQLException("No " + table + " row " + id, "", ExceptionHandlerServer.NO_DATA_FOUND));
	}

	/** As updateColumn(table, column, id, value), the value bound as the java.sql.Types sqlType. */
	public void updateColumn(String table, String column, long id, Object value, int sqlType) throws ServerArchipelException
	{
		if ( updateColumns(table, table + "_ID", id, column, value, sqlType) == 0 )
			fail(new SQLException("No " + table + " row " + id, "", ExceptionHandlerServer.NO_DATA_FOUND));
	}

	/** Sets one column of the rows keyColumn = key, the value bound as the java.sql.Types sqlType. */
	public void updateColumn(String table, String keyColumn, long key, String column, Object value, int sqlType) throws ServerArchipelException
	{
		updateColumns(table, keyColumn, key, column, value, sqlType);
	}

	/** Adds the amount to a number column (null counting as 0) of the rows keyColumn = key. */
	public void updateByAddingToColumn(String table, String keyColumn, long key, String column, long amount) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(
					"update " + table + " set " + column + " = nvl(" + column + ", 0) + ? where " + keyColumn + " = ?");
			stmt.setLong(1, amount);
			stmt.setLong(2, key);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			fail(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Deletes the rows of the table whose columns hold the values (column i = value i). */
	public void removeRecords(String table, List<String> columns, List<?> values) throws ServerArchipelException
	{
		StringBuilder sql = new StringBuilder("delete from ").append(table);
		// Without columns there is no where clause, and every row of the table is deleted. The
		// values are bound in the columns' order, so both lists must have the same length.
		for ( int i = 0; i < columns.size(); i++)
			sql.append(i == 0 ? " where " : " and ").append(columns.get(i)).append(" = ?");
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			for ( int i = 0; i < values.size(); i++)
				stmt.setObject(i + 1, values.get(i));
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			fail(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Deletes the rows keyColumn = key of the table. */
	public void removeRecords(String table, String keyColumn, long key) throws ServerArchipelException
	{
		removeRecords(table, Collections.singletonList(keyColumn), Collections.singletonList(key));
	}

	private int updateColumns(String table, String keyColumn, long key, String column, Object value, Integer sqlType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("update " + table + " set " + column + " = ? where " + keyColumn + " = ?");
			if ( sqlType == null )
			{
				// A null without a type is bound as Types.NULL.
				if ( value == null )
					stmt.setNull(1, Types.NULL);
				else
					stmt.setObject(1, value);
			}
			else if ( value == null )
				stmt.setNull(1, sqlType);
			else
				stmt.setObject(1, value, sqlType);
			stmt.setLong(2, key);
			return stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			fail(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	// ---------------------------------------------------------------- generic access to other classes

	/**
	 * The persistence delegate bean of the persistent class (or of its nearest superclass that has
	 * one), as the type the caller takes it as (its IPD interface, IPersistenceDelegate<X>, ...).
	 */
	@SuppressWarnings("unchecked")
	public static <D extends IPersistenceDelegateBasic> D getPersistenceDelegateByPO(Class<? extends PersistentObject> poClass)
	{
		// Delegates are registered on first use. Without a context nothing is registered, and the
		// lookup below fails.
		if ( !registered )
			registerDelegates();
		// Walks up the superclasses, so a class without its own delegate uses the nearest
		// superclass's.
		for ( Class<?> c = poClass; c != null && c != Object.class; c = c.getSuperclass())
		{
			PersistenceDelegate<?> pd = delegateByPO.get(c);
			if ( pd != null )
				return (D) pd;
		}
		throw new IllegalStateException("No persistence delegate for " + poClass.getName());
	}

	private static <X extends PersistentObject> PersistenceDelegate<X> pdFor(Class<? extends PersistentObject> poClass)
	{
		return getPersistenceDelegateByPO(poClass);
	}

	private static synchronized void registerDelegates()
	{
		// Checked again under the lock, so only one thread fills the map.
		if ( registered || context == null )
			return;
		for ( IPersistenceDelegateBasic bean : context.getBeansOfType(IPersistenceDelegateBasic.class).values())
		{
			// Beans that only carry the marker interface are skipped.
			if ( !(bean instanceof PersistenceDelegate) )
				continue;
			// The target class is used, so a proxied bean still shows its generic argument.
			Class<?> pdClass = AopUtils.getTargetClass(bean);
			Class<?> poClass = ResolvableType.forClass(pdClass).as(PersistenceDelegate.class).resolveGeneric(0);
			if ( poClass == null )
				continue;
			// with two delegates for one class, the one named PD<class> serves it
			PersistenceDelegate<?> known = delegateByPO.get(poClass);
			if ( known == null || pdClass.getSimpleName().equals("PD" + poClass.getSimpleName()) )
				delegateByPO.put(poClass, (PersistenceDelegate<?>) bean);
		}
		registered = true;
	}

	@SuppressWarnings("unchecked")
	private static <X extends PersistentObject> PersistenceDelegate<X> pdOf(X po)
	{
		return pdFor(po.getClass());
	}

	private static <X extends PersistentObject> X newInstance(long id, Class<X> poClass) throws ServerArchipelException
	{
		try
		{
			// Needs a public constructor that takes the id as a long.
			Constructor<X> constructor = poClass.getConstructor(long.class);
			return constructor.newInstance(id);
		}
		catch ( ReflectiveOperationException e)
		{
			throw new ServerArchipelException(poClass.getName() + " has no public constructor taking its id", e.toString());
		}
	}

	protected long genericCreate(PersistentObject po) throws ServerArchipelException
	{
		return pdOf(po).create(po);
	}

	/** As genericCreate(po); without logError a failure is thrown without being written to the log. */
	/** Creates the object through the delegate of the given class. */
	@SuppressWarnings("unchecked")
	protected <X extends PersistentObject> long genericCreate(PersistentObject po, Class<X> poClass) throws ServerArchipelException
	{
		PersistenceDelegate<X> pd = pdFor(poClass);
		return pd.create((X) po);
	}

	protected long genericCreate(PersistentObject po, boolean logError) throws ServerArchipelException
	{
		// Handles the quiet flag the same way runLogging does.
		boolean wasQuiet = quiet.get();
		quiet.set(wasQuiet || !logError);
		try
		{
			return genericCreate(po);
		}
		finally
		{
			quiet.set(wasQuiet);
		}
	}

	protected void genericStore(PersistentObject po) throws ServerArchipelException
	{
		pdOf(po).store(po);
	}

	/** Stores the object through the delegate of the given class. */
	@SuppressWarnings("unchecked")
	protected <X extends PersistentObject> void genericStore(PersistentObject po, Class<X> poClass) throws ServerArchipelException
	{
		PersistenceDelegate<X> pd = pdFor(poClass);
		pd.store((X) po);
	}

	protected void genericStoreInfo(PersistentObject po) throws ServerArchipelException
	{
		pdOf(po).storeInfo(po);
	}

	protected void genericLoad(PersistentObject po) throws ServerArchipelException
	{
		pdOf(po).load(po);
	}

	/** As genericLoad(po); without logError a failure is thrown without being written to the log. */
	protected void genericLoad(PersistentObject po, boolean logError) throws ServerArchipelException
	{
		boolean wasQuiet = quiet.get();
		quiet.set(wasQuiet || !logError);
		try
		{
			genericLoad(po);
		}
		finally
		{
			quiet.set(wasQuiet);
		}
	}

	/** A new object of the class with the id, loaded with its details. */
	protected <X extends PersistentObject> X genericLoad(long id, Class<X> poClass) throws ServerArchipelException
	{
		X po = newInstance(id, poClass);
		PersistenceDelegate<X> pd = pdFor(poClass);
		pd.load(po);
		return po;
	}

	/** Loads the object through the delegate of the given class. */
	@SuppressWarnings("unchecked")
	protected <X extends PersistentObject> void genericLoad(PersistentObject po, Class<X> poClass) throws ServerArchipelException
	{
		PersistenceDelegate<X> pd = pdFor(poClass);
		pd.load((X) po);
	}

	/** As genericLoad(po, poClass); without logError a failure is thrown without being written to the log. */
	protected <X extends PersistentObject> void genericLoad(PersistentObject po, boolean logError, Class<X> poClass) throws ServerArchipelException
	{
		boolean wasQuiet = quiet.get();
		quiet.set(wasQuiet || !logError);
		try
		{
			genericLoad(po, poClass);
		}
		finally
		{
			quiet.set(wasQuiet);
		}
	}

	protected void genericLoadInfo(PersistentObject po) throws ServerArchipelException
	{
		pdOf(po).loadInfo(po);
	}

	/** As genericLoadInfo(po); without logError a failure is thrown without being written to the log. */
	protected void genericLoadInfo(PersistentObject po, boolean logError) throws ServerArchipelException
	{
		boolean wasQuiet = quiet.get();
		quiet.set(wasQuiet || !logError);
		try
		{
			genericLoadInfo(po);
		}
		finally
		{
			quiet.set(wasQuiet);
		}
	}

	/** Loads the object's own row through the delegate of the given class. */
	@SuppressWarnings("unchecked")
	protected <X extends PersistentObject> void genericLoadInfo(PersistentObject po, Class<X> poClass) throws ServerArchipelException
	{
		PersistenceDelegate<X> pd = pdFor(poClass);
		pd.loadInfo((X) po);
	}

	/** As genericLoadInfo(po, poClass); without logError a failure is thrown without being written to the log. */
	protected <X extends PersistentObject> void genericLoadInfo(PersistentObject po, boolean logError, Class<X> poClass) throws ServerArchipelException
	{
		runLogging(logError, () -> { genericLoadInfo(po, poClass); return null; });
	}

	/** A new object of the class with the id, its own row loaded. */
	protected <X extends PersistentObject> X genericLoadInfo(long id, Class<X> poClass) throws ServerArchipelException
	{
		X po = newInstance(id, poClass);
		PersistenceDelegate<X> pd = pdFor(poClass);
		pd.loadInfo(po);
		return po;
	}

	protected void genericLoadDetails(PersistentObject po) throws ServerArchipelException
	{
		pdOf(po).loadDetails(po);
	}

	protected <X extends PersistentObject> void genericRemove(long id, Class<X> poClass) throws ServerArchipelException
	{
		pdFor(poClass).remove(id);
	}

	/** The children of the parent, loaded by the child delegate of the class. */
	protected <X extends PersistentObject> ArrayList<X> genericLoadAll(long parentID, Class<X> poClass) throws ServerArchipelException
	{
		PDPOChild<X> pd = childPD(poClass);
		return pd.loadAll(parentID);
	}

	/** Removes every child of the parent through the child delegate of the class. */
	protected <X extends PersistentObject> void genericRemoveAll(long parentID, Class<X> poClass) throws ServerArchipelException
	{
		childPD(poClass).removeAll(parentID);
	}

	/** Creates, stores or removes each child of the parent as its db flag says. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void genericStoreAll(long parentID, Collection<? extends PersistentObject> children) throws ServerArchipelException
	{
		if ( children == null || children.isEmpty() )
			return;
		// The class of the first child picks the delegate for all the children.
		storeChildren(childPD(children.iterator().next().getClass()), parentID, children);
	}

	/** Creates, stores or removes each child of the parent as its db flag says, through the child delegate of the class. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected <X extends PersistentObject> void genericStoreAll(long parentID, Collection<? extends PersistentObject> children, Class<X> poClass) throws ServerArchipelException
	{
		if ( children == null || children.isEmpty() )
			return;
		storeChildren(childPD(poClass), parentID, children);
	}

	/** Stores the children through the child delegate; the removed ones leave the collection. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void storeChildren(PDPOChild pd, long parentID, Collection<? extends PersistentObject> children) throws ServerArchipelException
	{
		// A list is stored directly and loses its removed children in place. Any other collection
		// is stored through a sorted copy; retainAll then drops from the collection the children
		// removed from the copy, leaving its order as it was.
		if ( children instanceof List )
		{
			pd.storeAll(parentID, (List) children, false);
			return;
		}
		List list = new ArrayList(children);
		pd.storeAll(parentID, list, false);
		children.retainAll(list);
	}

	/** Removes the child from its parent through its child delegate. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void genericRemoveChild(PersistentObject po) throws ServerArchipelException
	{
		PDPOChild pd = childPD(po.getClass());
		pd.remove(po);
	}

	private static <X extends PersistentObject> PDPOChild<X> childPD(Class<? extends PersistentObject> poClass)
	{
		PersistenceDelegate<X> pd = pdFor(poClass);
		if ( !(pd instanceof PDPOChild) )
			throw new IllegalStateException(pd.getClass().getName() + " does not store " + poClass.getName() + " as children");
		return (PDPOChild<X>) pd;
	}

	// ---------------------------------------------------------------- session

	/** The session the current call runs in. */
	protected Session getSession()
	{
		return ServerSessionMgr.getCurrentSession();
	}

	/** The flag linked to the automatic flag of the type; null (logged) when none can be read. */
	public Flag getAutoFlag(int type)
	{
		try
		{
			return appServerCache.getAutoFlag(type);
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return null;
		}
	}

	/** The id of the user of the current session, written with every row. */
	protected long getSysUserID()
	{
		return ServerSessionMgr.getCurrentSysUserID();
	}

	/** the session variables of each session (of each thread where none runs): per delegate class and name */
	private static final Map<Object, Map<String, Object>> sessionVariables = Collections.synchronizedMap(new java.util.WeakHashMap<>());

	private Map<String, Object> sessionVariables()
	{
		Session session = getSession();
		// Without a session the thread owns the values, and they are shared by every call on that
		// thread.
		Object owner = session != null ? session : Thread.currentThread();
		return sessionVariables.computeIfAbsent(owner, o -> new ConcurrentHashMap<>());
	}

	private String sessionKey(String name)
	{
		// The delegate class prefixes the name, so delegates keep separate values.
		return AopUtils.getTargetClass(this).getName() + "." + name;
	}

	/** Keeps a value of the delegate for the current session (null removes it). */
	protected void setSessionVariable(String name, Object value)
	{
		// A null removes the entry, since ConcurrentHashMap accepts no null values.
		if ( value == null )
			sessionVariables().remove(sessionKey(name));
		else
			sessionVariables().put(sessionKey(name), value);
	}

	/** The delegate's value of the current session; null when none is kept. */
	protected Object getSessionVariable(String name)
	{
		return sessionVariables().get(sessionKey(name));
	}

	/** The delegate's value of the current session; defaultValue when none is kept. */
	@SuppressWarnings("unchecked")
	protected <V> V getSessionVariable(String name, V defaultValue)
	{
		Object value = getSessionVariable(name);
		return value != null ? (V) value : defaultValue;
	}

	protected long getSessionVariableLongType(String name, long defaultValue)
	{
		Object value = getSessionVariable(name);
		// Any number type is converted; any other value gives the default.
		return value instanceof Number ? ((Number) value).longValue() : defaultValue;
	}

	protected int getSessionVariableIntegerType(String name, int defaultValue)
	{
		Object value = getSessionVariable(name);
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	protected boolean getSessionVariableBooleanType(String name, Boolean defaultValue)
	{
		Object value = getSessionVariable(name);
		// A null default counts as false.
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue != null && defaultValue.booleanValue();
	}

	/** The server messages in the language of the current session. */
	protected ABSResourceBundle getResourceBundle()
	{
		return getResourceBundle(ABSResourceBundle.SERVER_MESSAGES);
	}

	/** The named message bundle in the language of the current session. */
	protected ABSResourceBundle getResourceBundle(String name)
	{
		Session session = getSession();
		return ABSResourceBundle.getBundle(name, session != null ? session.getLocale() : null);
	}
}
