package obvatia.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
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
}
