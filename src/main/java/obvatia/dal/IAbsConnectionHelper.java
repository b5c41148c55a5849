/*
 * Declares the contract for a pooled database connection helper: opening labelled or test
 * connections, checking, invalidating and closing them, reporting used, available and maximum pool
 * counts, logging pool state, recycling invalid connections and destroying the pool.
 */
package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface IAbsConnectionHelper
{
	public int getMaxNumberOfConnectionsInPool();

	public int getNumberOfUsedConnections();
	
	public Connection openCon(Properties label) throws SQLException;

	public Connection openTestConnection(boolean forRefreshOnly) throws SQLException;

	public void destroyConnectionPool() throws Exception;

	public boolean isValidConnection(Connection conn) throws SQLException;

	public void invalidateConnection(Connection conn) throws SQLException;

	public void closeConn(Connection con, boolean fAbortQuery) throws SQLException;

	public int getNumberOfAvailableConnections();

	public void displayConnectionPoolInfo() throws SQLException;

	public void recycleInvalidConnections() throws SQLException;

}
