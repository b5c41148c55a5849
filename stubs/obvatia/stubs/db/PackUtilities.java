package obvatia.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Stand-in for the database package PACK_UTILITIES, whose procedures the server calls; each is an
 * H2 alias (schema PACK_UTILITIES in obvatia-schema.sql) onto a method here.
 */
public final class PackUtilities
{
	private PackUtilities()
	{
	}

	/**
	 * PACK_UTILITIES.InsertReasonCodeDialogs: links the reason code to every dialog that offers
	 * reasons of one of its types (garment, linen, pack, residential: the Y/N arguments), selectable,
	 * unless it is linked to that dialog already.
	 */
	public static void insertReasonCodeDialogs(Connection con, long reasonCodeID, String garment, String linen, String pack,
			String residential, long sysUserID) throws SQLException
	{
		try (PreparedStatement stmt = con.prepareStatement(
				"insert into REASONCODEDIALOGS (REASONCODE_ID, DIALOG_ID, SELECTABLE, SYSTEMUSER_ID, TIMESTAMP) "
						+ "select ?, D.DIALOG_ID, 'Y', ?, ? from DIALOGS D "
						+ "where ((D.GARMENTREASON = 'Y' and ? = 'Y') or (D.LINENREASON = 'Y' and ? = 'Y') "
						+ "or (D.PACKREASON = 'Y' and ? = 'Y') or (D.RESIDENTIALREASON = 'Y' and ? = 'Y')) "
						+ "and not exists (select 1 from REASONCODEDIALOGS RCD where RCD.REASONCODE_ID = ? and RCD.DIALOG_ID = D.DIALOG_ID)"))
		{
			int idx = 1;
			stmt.setLong(idx++, reasonCodeID);
			stmt.setLong(idx++, sysUserID);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setString(idx++, garment);
			stmt.setString(idx++, linen);
			stmt.setString(idx++, pack);
			stmt.setString(idx++, residential);
			stmt.setLong(idx++, reasonCodeID);
			stmt.executeUpdate();
		}
	}

	/**
	 * PACK_UTILITIES.CreateNoteSequence: the business unit's numbering sequence NAME_BUCODE (e.g.
	 * SEQ_INVOICE_AB) from min to max, made anew; it goes on after the highest number in that
	 * range that the unit's documents already carry (table.numberColumn of the rows whose
	 * buColumn is the unit, filter being further " and a.X = ..." conditions), else starts at min.
	 */
	public static void createNoteSequence(Connection con, String sequenceName, String unused, String table, String numberColumn, String buCode,
			long minValue, long maxValue, String buColumn, String filter) throws SQLException
	{
		for ( String name : new String[] { sequenceName, buCode, table, numberColumn, buColumn } )
			if ( name == null || !name.matches("\\w+") )
				throw new SQLException("Not a name: " + name);
		if ( filter != null && !filter.isBlank() && !filter.matches("(?i)\\s*and\\s+a\\.\\w+\\s*=\\s*\\d+\\s*") )
			throw new SQLException("Not a filter: " + filter);
		long start = minValue;
		try (PreparedStatement stmt = con.prepareStatement("select max(a." + numberColumn + ") from " + table + " a where a." + buColumn
				+ " in (select BUSINESSUNIT_ID from BUSINESSUNIT where CODE = ?) and a." + numberColumn + " between ? and ?" + (filter == null ? "" : filter)))
		{
			stmt.setString(1, buCode);
			stmt.setLong(2, minValue);
			stmt.setLong(3, maxValue);
			try (ResultSet rs = stmt.executeQuery())
			{
				if ( rs.next() && rs.getObject(1) != null )
					start = rs.getLong(1) + 1;
			}
		}
		String name = sequenceName + "_" + buCode;
		try (Statement stmt = con.createStatement())
		{
			stmt.execute("drop sequence if exists " + name);
			stmt.execute("create sequence " + name + " start with " + start + " minvalue " + minValue + " maxvalue " + maxValue);
		}
	}
}
