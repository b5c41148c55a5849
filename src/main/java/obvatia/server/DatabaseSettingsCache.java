package obvatia.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.stereotype.Service;

import obvatia.bl.Main;

/**
 * The settings of the database as a whole (table DATABASESETTINGS, one row), read once on first
 * use and kept for the life of the server. Without a row there is no company short name, the
 * numbers are 0 and the flags false.
 */
@Service
public class DatabaseSettingsCache
{
	/**
	 * Read by the getters only after the synchronized load(), so the settings fields are seen once
	 * loaded is true.
	 */
	private volatile boolean loaded;
	private String companyShortName;
	private int referenceWeek;
	private int referenceYear;
	private boolean databaseSettingsOverAllUniqueGarmentID;
	private boolean useWebServices;

	public String getCompanyShortName()
	{
		load();
		return companyShortName;
	}

	public int getReferenceWeek()
	{
		load();
		return referenceWeek;
	}

	public int getReferenceYear()
	{
		load();
		return referenceYear;
	}

	/** garment ids are unique over the whole database, not per customer */
	public boolean isDatabaseSettingsOverAllUniqueGarmentID()
	{
		load();
		return databaseSettingsOverAllUniqueGarmentID;
	}

	public boolean isUseWebServices()
	{
		load();
		return useWebServices;
	}

	private synchronized void load()
	{
		if ( loaded )
			return;
		try
		{
			Connection con = Main.getConnectionHelper().openCon(null);
			try (Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery("SELECT COMPANYSHORTNAME, REFERENCEWEEK, REFERENCEYEAR, OVERALLUNIQUEGARMENTID, USEWEBSERVICES FROM DATABASESETTINGS"))
			{
				// Only the first row is read; with no row the defaults stay and still count as
				// loaded.
				if ( rs.next() )
				{
					companyShortName = rs.getString(1);
					referenceWeek = rs.getInt(2);
					referenceYear = rs.getInt(3);
					// Only 1 is true; 0, NULL (read as 0) or any other number is false.
					databaseSettingsOverAllUniqueGarmentID = rs.getInt(4) == 1;
					useWebServices = rs.getInt(5) == 1;
				}
			}
			finally
			{
				Main.getConnectionHelper().closeConn(con, false);
			}
		}
		catch ( SQLException e)
		{
			throw new IllegalStateException("Reading the database settings failed: " + e.getMessage(), e);
		}
		// Set only after a successful read, so a failure throws and the next getter call tries
		// again.
		loaded = true;
	}
}
