package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;

/**
 * Reference data the server reads on a connection of its own (settings, statuses): written
 * committed when it is not there yet, and the settings added removed again by removeAddedSettings.
 */
public final class BillingFixture
{
	/**
	 * Only the codes a call to setting inserted, so removeAddedSettings leaves settings that were
	 * there before untouched.
	 */
	private static final List<String> addedSettings = new ArrayList<>();

	private BillingFixture()
	{
	}

	/** The system setting with the value, unless the setting has a value already. */
	public static void setting(String code, String value) throws Exception
	{
		// The insert adds a row only when the code is missing; a count above 0 means this call
		// added it, and only then is the code kept for removal.
		if ( executeCommitted("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select '" + code + "', '" + value + "' from DUAL "
				+ "where not exists (select 1 from SYSTEMSETTING where CODE = '" + code + "')") > 0 )
			addedSettings.add(code);
	}

	public static void removeAddedSettings() throws Exception
	{
		for ( String code : addedSettings)
			executeCommitted("delete from SYSTEMSETTING where CODE = '" + code + "'");
		// Cleared so a later call does not delete the same codes again.
		addedSettings.clear();
	}

	public static int executeCommitted(String sql) throws Exception
	{
		// A connection apart from the test transaction: the commit makes the change visible to the
		// server's own connections and outlasts the rollback after each test.
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			int rows = st.executeUpdate(sql);
			con.commit();
			return rows;
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/** The first column of the rows the query selects, read on a connection of its own (what is committed). */
	public static List<Object> queryCommitted(String sql, Object... params) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			List<Object> values = new ArrayList<>();
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					values.add(rs.getObject(1));
			}
			return values;
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}
}
