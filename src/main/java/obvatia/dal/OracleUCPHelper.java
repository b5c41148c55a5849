package obvatia.dal;

import obvatia.util.ABSStringUtils;
import obvatia.util.MessageQueueThread;
import obvatia.util.PropertiesChecked;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.UniversalConnectionPoolStatistics;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;
import oracle.ucp.jdbc.ValidConnection;

/**
 * Wraps one Oracle UCP pool, named "<source>-<DBSID>", and registers it with the process-wide pool
 * manager only if that name is not registered yet.
 */
public class OracleUCPHelper implements IAbsConnectionHelper
{

	private static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss:SSS";

	private MessageQueueThread logFile;
	private UniversalConnectionPoolManager connectionPoolMgr;

	private String connectionPoolName = "";

	PoolDataSource poolDS;

	private int maxNumberOfConnectionsInPool;

	public OracleUCPHelper( MessageQueueThread logFile, String source, PropertiesChecked prop)
			throws SQLException
	{

		String dbName = source + "-" + prop.getProperty("DBSID", "N/A");

		this.logFile = logFile;
		this.connectionPoolName = dbName;

		// init must run first: the growth ceiling below reads the max pool size it sets, e.g. 15
		// sessions gives a ceiling of 30.
		init(prop);
		// upper limit the pool may grow to: twice the configured max pool size
		this.maxNumberOfConnectionsInPool = 2 * getDataSource().getMaxPoolSize();
	}

	public void init(PropertiesChecked prop) throws SQLException
	{

		// Errors inside init are only logged, so the helper can exist with a partly configured
		// data source and no pool manager.
		this.poolDS = PoolDataSourceFactory.getPoolDataSource();

		// The replay data source lets Application Continuity replay in-flight work after a
		// failover; the settings may name another data source class.
		this.poolDS.setConnectionFactoryClassName(
				prop.getProperty("DBConnectionFactoryClassName", "oracle.jdbc.replay.OracleDataSourceImpl"));

		try
		{
			String dbThinURL = prop.getProperty("DBThinURL", "");
			// An explicit thin URL wins; otherwise the URL is built from server, port and SID in
			// the "host:port:sid" form.
			if ( !"".equalsIgnoreCase(dbThinURL))
				poolDS.setURL(dbThinURL);
			else
				poolDS.setURL("jdbc:oracle:thin:@" + prop.getProperty("DBServerName", "N/A") + ":"
						+ prop.getProperty("DBPortNumber", "N/A") + ":" + prop.getProperty("DBSID", "N/A"));

			this.poolDS.setUser(prop.getProperty("DBUser", "scott"));
			this.poolDS.setPassword(prop.getProperty("DBPassword", "tiger"));

			// Set ConnectionPool-specific properties

			// Minimum size that the connection pool can reach
			this.poolDS.setMinPoolSize(Integer.parseInt(prop.getProperty("DBMinNumberofSessions", "5")));

			// Maximum size that the connection pool can grow
			this.poolDS.setMaxPoolSize(Integer.parseInt(prop.getProperty("DBMaxNumberofSessions", "15")));

			// Initial number of connections that are taken up when the
			// connection-cache is initialized
			// This integer should be a value between minPoolSize and maxPoolSize
			// Sets initial size to minPoolSize
			this.poolDS.setInitialPoolSize(this.poolDS.getMinPoolSize());

			// Timeout period for inactive Connections in the available connection
			// list
			this.poolDS.setInactiveConnectionTimeout(Integer.parseInt(prop.getProperty("DBConnPoolTimeOut", "600")));

			// inactive connection will be reclaimed (become available) if it
			// exceedes the timeout period
			// 0 means no limit
			this.poolDS.setAbandonedConnectionTimeout(Integer.parseInt(prop.getProperty("DBAbandonedConnectionTimeout", "0")));
            
			// The number of seconds that a Connection can remain in use before it
			// is abandoned and reclaimed
			// This property is used to recover connections that will never be
			// explicitly closed.
			this.poolDS.setTimeToLiveConnectionTimeout(Integer.parseInt(prop.getProperty("DBTimeToLiveTimeout", "0")));

			// Seconds to wait for a free connection before giving up
			this.poolDS.setConnectionWaitTimeout(Integer.parseInt(prop.getProperty("DBConnectionWaitTimeout", "30")));

			// Sets the cycle time for checking the database availability, in seconds.
			this.poolDS.setPropertyCycle(Integer.parseInt(prop.getProperty("DBPropertyCheckInterval", "120")));

			// Connections start with auto-commit off, so callers must commit or roll back
			// themselves.
			this.poolDS.setConnectionProperty("defaultAutoCommit", "false");

			// for Fast Connection Failover
			setPoolFCF(prop.getProperty("ONSConfigString", "").trim());

			//let's assume it is unique
			this.poolDS.setConnectionPoolName(this.connectionPoolName);
			
			// The labeling callback is registered before the pool is created, so labeled borrows
			// in openCon use it.
			ABSConnectionLabelingCallback callback = new ABSConnectionLabelingCallback();
			this.poolDS.registerConnectionLabelingCallback(callback);

			// Create a connection pool
			this.connectionPoolMgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();

			try
			{
				// A pool already registered under this name is reused as is, and this data
				// source's settings are not applied to it.
				this.connectionPoolMgr.getConnectionPool(connectionPoolName);
			}
			catch ( UniversalConnectionPoolException ex)
			{
				// 45351: the looked up pool does not exist yet
				if ( ex.getErrorCode() != 45351 )
				{
					// Any other lookup error is rethrown into the outer catch, where it is only
					// logged.
					throw ex;
				}
				this.connectionPoolMgr.createConnectionPool((UniversalConnectionPoolAdapter) this.poolDS);
			}
		}
		catch ( Exception e)
		{
			this.logFile.add(e.getMessage());
			this.logFile.add(ABSStringUtils.formatStackTrace(e).toString());
		}
	}

	public UniversalConnectionPool getConnectionPool() throws UniversalConnectionPoolException
	{
		return getConnectionPool(getDataSource().getConnectionPoolName(), false, false);
	}

	/**
	 * With forStart, returns the pool only when it is stopped or failed; with forStop, only when
	 * starting or running. Returns null when there is no manager, no such pool, or the state does
	 * not match.
	 */
	public UniversalConnectionPool getConnectionPool( String ucpName, boolean forStart, boolean forStop)
			throws UniversalConnectionPoolException
	{
		if ( this.connectionPoolMgr == null )
			return null;

		UniversalConnectionPool ucpUsed = null;
		try
		{
			ucpUsed = this.connectionPoolMgr.getConnectionPool(ucpName);
		}
		catch ( UniversalConnectionPoolException ex)
		{
			return null;
		}

		UniversalConnectionPoolLifeCycleState ucpState = ucpUsed.getLifeCycleState();

		if ( forStart )
		{
			if ( ucpState == UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED
					|| ucpState == UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_FAILED )
				return ucpUsed;
			else
				return null;
		}
		else if ( forStop )
		{
			if ( ucpState == UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING
					|| ucpState == UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING )
				return ucpUsed;
			else
				return null;
		}

		return ucpUsed;

	}

	// Opening a test connection will initialize the datasource
	@Override
	public Connection openTestConnection( boolean forRefreshOnly) throws SQLException
	{
		PoolDataSource ds = getDataSource();
		Connection con = null;
		try
		{
			// The first borrow starts the pool; the connection is handed to the caller, who must
			// close it.
			con = ds.getConnection();
			if ( !forRefreshOnly )
				version(con);
		}
		catch ( SQLException ex)
		{
			// retry without pre-created connections
			ds.setInitialPoolSize(0);
			// A failure here is not caught and goes to the caller.
			con = ds.getConnection();
		}

		return con;
	}

	@Override
	public Connection openCon( Properties label) throws SQLException
	{
		Connection c = null;
		boolean availableConnection = false;

		// retry until a valid connection is obtained
		while ( !availableConnection )
		{
			try
			{
				c = getDataSource().getConnection(label);
				if ( !isValidConnection(c) )
				{
					closeConn(c, false);
				}
				else
					availableConnection = true;
			}
			catch ( SQLException ex)
			{
				// 45064: the pool has reached its maximum size
				if ( (ex.getCause() instanceof UniversalConnectionPoolException)
						&& ((UniversalConnectionPoolException) ex.getCause()).getErrorCode() == 45064 )
				{
					increaseConnectionPoolMaxSize(ex);
				}
				else
				{
					this.logFile.add("\n "
							+ LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_FORMAT)) + ex.getMessage()
							+ ABSStringUtils.getPrintStackTrace(2, -1));
					throw ex;
				}
			}
		}

		return c;
	}

	/**
	 * Grows the max pool size by 5 up to the ceiling; e.g. max 15 and ceiling 30 give 20, 25, 30,
	 * then the original exception is rethrown.
	 */
	private void increaseConnectionPoolMaxSize( SQLException ex) throws SQLException
	{
		this.logFile.add("\n===================================");
		this.logFile.add("\nNumber of available/borrowed connections in pool:  "
				+ getNumberOfAvailableConnections() + "/" + getNumberOfUsedConnections());
		if ( getMaxNumberOfConnectionsInPool() < this.maxNumberOfConnectionsInPool )
		{
			getDataSource().setMaxPoolSize(
					Math.min(getMaxNumberOfConnectionsInPool() + 5, this.maxNumberOfConnectionsInPool));
			this.logFile.add("\n "
					+ LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_FORMAT))
					+ " Connection pool size increased to "
					+ getMaxNumberOfConnectionsInPool());
			ConnectionPoolUtils.showUsedTransactions(this.logFile);
		}
		else
		{
			this.logFile.add("\n "
					+ LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_FORMAT))
					+ " Stop waiting for connection from pool... initiated by "
					+ ABSStringUtils.getPrintStackTrace(2, -1));
			ConnectionPoolUtils.showUsedTransactions(this.logFile);
			throw ex;
		}

	}

	@Override
	public void displayConnectionPoolInfo() throws SQLException
	{
		this.logFile.add("\n==============displayConnectionPoolInfo====================");
		this.logFile.add("\n "
				+ LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_FORMAT))
				+ " - Number of available/borrowed/max_size connections in pool:  "
				+ getNumberOfAvailableConnections() + " / " + getNumberOfUsedConnections() + " / "
				+ getMaxNumberOfConnectionsInPool());
		ConnectionPoolUtils.showUsedTransactions(this.logFile);
	}

	@Override
	public void closeConn( Connection connection, boolean abort) throws SQLException
	{
		try
		{
			// Valid connections go back to the pool normally; invalid ones are marked invalid
			// first so the pool drops them rather than lending them again.
			if ( isValidConnection(connection) )
			{
				if ( abort )
				{
					ConnectionPoolUtils.abortConnection(connection);
				}
				connection.close();
			}
			else
				closeInvalidConnection(connection);

		}
		catch ( Exception e)
		{
			this.logFile.add("...closeConn exception: " + e.getMessage()
					+ ABSStringUtils.getPrintStackTrace(2, -1));
			// Failures are logged and rethrown, so callers still see a close that did not succeed.
			throw e;
		}
		connection = null;
	}

	@Override
	public int getNumberOfUsedConnections()
	{
		try
		{
			UniversalConnectionPoolStatistics stats = getConnectionPoolStats();
			// With no pool found, the statistics count as zero instead of failing.
			if ( stats == null )
				return 0;

			return stats.getBorrowedConnectionsCount();
		}
		catch ( UniversalConnectionPoolException e)
		{
			this.logFile.add("\n " + e.getErrorCode() + " - " + e.getMessage()
					+ ABSStringUtils.getPrintStackTrace(2, -1));
			return 0;
		}

	}

	public UniversalConnectionPoolStatistics getConnectionPoolStats()
			throws UniversalConnectionPoolException
	{
		UniversalConnectionPool pool = getConnectionPool();
		return pool == null ? null : pool.getStatistics();
	}

	/* Current maximum size of the connection pool.
	 * @see obvatia.dal.IAbsConnectionHelper#getMaxNumberOfConnectionsInPool() */
	@Override
	public int getMaxNumberOfConnectionsInPool()
	{
		return getDataSource().getMaxPoolSize();
	}

	@Override
	public int getNumberOfAvailableConnections()
	{

		try
		{
			UniversalConnectionPoolStatistics stats = getConnectionPoolStats();
			if ( stats == null )
				return 0;

			return stats.getAvailableConnectionsCount();
		}
		catch ( UniversalConnectionPoolException e)
		{
			this.logFile.add("\n " + e.getErrorCode() + " - " + e.getMessage()
					+ ABSStringUtils.getPrintStackTrace(2, -1));
			return 0;
		}

	}

	/* Logs some database information and the connection pool settings
	 * @SQLException If something fails the test connection */
	private void version( Connection pconnection) throws SQLException
	{
		DatabaseMetaData dmd = pconnection.getMetaData();

		this.logFile.add("------------------------------------------------");
		this.logFile.add("Values of Oracle Connection Pool: ");
		this.logFile.add("Cache name:                 [" + connectionPoolName + "]");
		this.logFile.add("DriverVersion:              [" + dmd.getDriverVersion() + "]");
		this.logFile.add("DriverMajorVersion:         [" + dmd.getDriverMajorVersion() + "]");
		this.logFile.add("DriverMinorVersion:         [" + dmd.getDriverMinorVersion() + "]");
		this.logFile.add("DriverName:                 [" + dmd.getDriverName() + "]");
		this.logFile.add("URL:                        [" + dmd.getURL() + "]");
		this.logFile.add("UserName:                   [" + dmd.getUserName() + "]");

		this.logFile.add("MinLimit:                   [" + getDataSource().getMinPoolSize() + "]");
		this.logFile.add("MaxLimit:                   [" + getDataSource().getMaxPoolSize() + "]");
		this.logFile.add("InitialLimit:               [" + getDataSource().getInitialPoolSize() + "]");
		this.logFile.add("InactivityTimeout:          ["
				+ getDataSource().getInactiveConnectionTimeout() + "]");
		this.logFile.add("MaxStatementsLimit:         [" + getDataSource().getMaxStatements()
				+ "]");
		this.logFile.add("PropertyCheckInterval:      [" + getDataSource().getPropertyCycle() + "]");
		this.logFile.add("AbandonedConnectionTimeout: ["
				+ getDataSource().getAbandonedConnectionTimeout() + "]");
		this.logFile.add("TimeToLiveTimeout:          ["
				+ getDataSource().getTimeToLiveConnectionTimeout() + "]");
		this.logFile.add("ConnectionWaitTimeout:      ["
				+ getDataSource().getConnectionWaitTimeout() + "]");

		this.logFile.add("------------------------------------------------");

		this.logFile.add(dmd.getDatabaseProductName());
		this.logFile.add(dmd.getDatabaseProductVersion());

	}

	public PoolDataSource getDataSource()
	{
		return this.poolDS;
	}

	@Override
	public void destroyConnectionPool() throws UniversalConnectionPoolException
	{
		String ucpName = getDataSource().getConnectionPoolName();
		UniversalConnectionPool ucpUsed = null;
		ucpUsed = getConnectionPool(ucpName, false, false);
		if ( ucpUsed == null )
			return;
		if ( this.connectionPoolMgr == null )
			return;

		this.connectionPoolMgr.destroyConnectionPool(ucpName);

	}

	@Override
	public boolean isValidConnection( Connection conn) throws SQLException
	{
		if ( conn instanceof ValidConnection )
		{
			// UCP connections are checked by the pool itself; others by a JDBC isValid call that
			// waits up to the connection wait timeout in seconds.
			return ((ValidConnection) conn).isValid();
		}
		else
		{
			return conn.isValid(getDataSource().getConnectionWaitTimeout());
		}
	}

	@Override
	public void invalidateConnection( Connection conn) throws SQLException
	{

		// Non-UCP connections are left unchanged.
		if ( conn instanceof ValidConnection )
		{
			((ValidConnection) conn).setInvalid();
		}

	}

	/* Enables Fast Connection Failover when an ONS configuration is given;
	 * with "auto" no explicit ONS configuration is set. */
	private void setPoolFCF( String onsConfigString) throws SQLException
	{

		// An empty string leaves Fast Connection Failover off.
		if ( !onsConfigString.isEmpty() )
		{
			this.poolDS.setFastConnectionFailoverEnabled(true);

			if ( !"auto".equals(onsConfigString) )
			{
				this.poolDS.setONSConfiguration(onsConfigString);
			}

		}
	}

	private void closeInvalidConnection( Connection conn) throws SQLException
	{
		try
		{
			// Mark the connection as invalid and close it
			invalidateConnection(conn);
			conn.close();
		}
		catch ( SQLException e)
		{
			this.logFile.add("\n "
					+ LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_FORMAT))
					+ " ... CloseInvalidConnection error " + e.getErrorCode() + " -  "
					+ e.getMessage());
			try
			{
				// A second close is tried so the connection is not left borrowed; its failure is
				// only logged and the first error is rethrown.
				conn.close();
			}
			catch ( SQLException ex)
			{
				this.logFile.add("\n ... " + ex.getErrorCode() + " -  " + ex.getMessage());
			}
			throw e;
		}
		finally
		{
			// Runs on both paths so the pool replaces the invalidated connection.
			recycleInvalidConnections();
		}
	}

	/* Allow Oracle to determine which connections it can attempt to recover. Any connection it
	 * closes is immediately replaced by the pool with a new one. */
	@Override
	public void recycleInvalidConnections() throws SQLException
	{
		try
		{
			// Throws NullPointerException when no pool is registered under the data source's name.
			getConnectionPool().recycle();
		}
		catch ( UniversalConnectionPoolException e)
		{
			// 45257 is only logged as an Application Continuity error
			if ( e.getCause() instanceof UniversalConnectionPoolException
					&& ((UniversalConnectionPoolException) e.getCause()).getErrorCode() == 45257 )
			{
				this.logFile.add("\n "
						+ LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_FORMAT))
						+ " ... ApplicationContinuity error  -  " + e.getMessage());
			}
			else
				throw new SQLException(e);
		}

	}

}
