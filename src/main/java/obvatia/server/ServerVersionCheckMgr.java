package obvatia.server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

import obvatia.bl.Main;

/**
 * The version of this server (the implementation version of its jar; a build not packed as a
 * jar is a development build) and of the database it runs on.
 */
@Service
public class ServerVersionCheckMgr
{
	public static final String DEVELOPMENT_BUILD = "development build";

	public String getServerVersion()
	{
		// getImplementationVersion reads the jar manifest's Implementation-Version and gives null
		// when the classes are not loaded from a jar with that entry.
		String version = Main.class.getPackage().getImplementationVersion();
		return version != null ? version : DEVELOPMENT_BUILD;
	}

	/** The server's version, and with withDatabase the database's product name and version after it. */
	public String getServerVersion(boolean withServer, boolean withDatabase)
	{
		StringBuilder sb = new StringBuilder();
		if (withServer)
			sb.append(getServerVersion());
		if (withDatabase)
		{
			try
			{
				Connection con = Main.getConnectionHelper().openCon(null);
				try
				{
					DatabaseMetaData meta = con.getMetaData();
					// The " / " goes in only when the server's version came first, so a
					// database-only call starts with the product name.
					sb.append(sb.length() > 0 ? " / " : "").append(meta.getDatabaseProductName()).append(' ').append(meta.getDatabaseProductVersion());
				}
				finally
				{
					Main.getConnectionHelper().closeConn(con, false);
				}
			}
			catch (Exception e)
			{
				// Any failure to reach the database still gives a string, so the version can be
				// shown without a working connection.
				sb.append(sb.length() > 0 ? " / " : "").append("database version unknown");
			}
		}
		return sb.toString();
	}

	/** whether the database's version is at least major.minor */
	public boolean isOracleVersionGreaterOrEqualWith(int major, int minor)
	{
		try
		{
			Connection con = Main.getConnectionHelper().openCon(null);
			try
			{
				DatabaseMetaData meta = con.getMetaData();
				int dbMajor = meta.getDatabaseMajorVersion();
				// With major 12 and minor 2, a 19.x and a 12.2 database pass and a 12.1 one does
				// not; the minor version is read only when the majors are equal.
				return dbMajor > major || (dbMajor == major && meta.getDatabaseMinorVersion() >= minor);
			}
			finally
			{
				Main.getConnectionHelper().closeConn(con, false);
			}
		}
		catch ( SQLException e)
		{
			throw new IllegalStateException("Reading the database version failed: " + e.getMessage(), e);
		}
	}
}
