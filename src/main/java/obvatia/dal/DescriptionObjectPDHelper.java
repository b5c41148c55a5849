package obvatia.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;

/**
 * Loads and stores the descriptions per language of one table's objects, kept in the table
 * X_DESC (X_ID, LANGUAGE_ID, DESCRIPTION, LONGDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP). Each
 * delegate gets its own helper and names the table with initialize.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DescriptionObjectPDHelper
{
	private static final String DESC_SUFFIX = "_DESC";

	/**
	 * initialize must run before any instance method; until then the SQL holds "null" as table and
	 * column.
	 */
	private String table;
	private String parentColumn;

	/** Names the description table, e.g. "PRODUCT_DESC" (the parent column is then PRODUCT_ID). */
	public void initialize(String descriptionTable)
	{
		this.table = descriptionTable;
		this.parentColumn = parentColumnOf(descriptionTable);
	}

	private static String parentColumnOf(String descriptionTable)
	{
		String upper = descriptionTable.toUpperCase();
		// The suffix is matched case-insensitively but cut from the original text, so
		// "product_desc" gives "product_ID". A name without it gets "_ID" appended directly.
		String base = upper.endsWith(DESC_SUFFIX) ? descriptionTable.substring(0, descriptionTable.length() - DESC_SUFFIX.length()) : descriptionTable;
		return base + "_ID";
	}

	/** The descriptions of the object, one per language. */
	public ArrayList<DescriptionObject> loadDescriptions(long parentID) throws SQLException
	{
		// Index 0 is the short descriptions; the long list is always empty here.
		return load(parentID, false).get(0);
	}

	/** Two lists: the descriptions of the object and its long descriptions, one per language each. */
	public ArrayList<ArrayList<DescriptionObject>> loadCodesAndDescriptions(long parentID) throws SQLException
	{
		return load(parentID, true);
	}

	private ArrayList<ArrayList<DescriptionObject>> load(long parentID, boolean withLong) throws SQLException
	{
		ArrayList<DescriptionObject> descriptions = new ArrayList<>();
		ArrayList<DescriptionObject> longDescriptions = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select LANGUAGE_ID, DESCRIPTION" + (withLong ? ", LONGDESCRIPTION" : "")
					+ " from " + table + " where " + parentColumn + " = ? order by LANGUAGE_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while ( rs.next())
			{
				long languageID = rs.getLong(1);
				String description = rs.getString(2);
				// A null text is left out, so the two lists can differ in length and do not pair
				// up by index.
				if ( description != null )
					descriptions.add(new DescriptionObject('X', new Language(languageID), description));
				if ( withLong )
				{
					String longDescription = rs.getString(3);
					if ( longDescription != null )
						longDescriptions.add(new DescriptionObject('X', new Language(languageID), longDescription));
				}
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList<ArrayList<DescriptionObject>> result = new ArrayList<>();
		result.add(descriptions);
		result.add(longDescriptions);
		return result;
	}

	/** The description of the object in the language; null when there is none. */
	public String getDescription(long parentID, long languageID) throws SQLException
	{
		return getDescription(table, parentColumn, parentID, languageID);
	}

	/** The description in the language of the object of the table (e.g. "PRODUCT") with the id; null when there is none. */
	public static String getDescription(String table, long id, long languageID) throws SQLException
	{
		// Both names come from the base table: "PRODUCT" gives PRODUCT_DESC and PRODUCT_ID.
		return getDescription(table + DESC_SUFFIX, table + "_ID", id, languageID);
	}

	private static String getDescription(String descriptionTable, String parentColumn, long parentID, long languageID) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(
					"select DESCRIPTION from " + descriptionTable + " where " + parentColumn + " = ? and LANGUAGE_ID = ?");
			stmt.setLong(1, parentID);
			stmt.setLong(2, languageID);
			rs = stmt.executeQuery();
			// Null both when no row exists and when the row's description is null.
			return rs.next() ? rs.getString(1) : null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Writes the descriptions of the object as their db flags say: 'I' and 'U' set the language's
	 * description, 'D' removes it. The list is left as it is, so one list can be written to several
	 * description tables (as PDProduct does for the product and its link), and written again.
	 */
	public void storeDescriptions(long parentID, long sysUserID, List<DescriptionObject> descriptions) throws SQLException
	{
		store(parentID, sysUserID, descriptions, "DESCRIPTION", true);
	}

	/** As storeDescriptions(parentID, sysUserID, descriptions), then the long descriptions the same way. */
	public void storeDescriptions(long parentID, long sysUserID, List<DescriptionObject> descriptions, List<DescriptionObject> longDescriptions)
			throws SQLException
	{
		// Short descriptions go first. A 'D' there deletes the whole row, long text included, and
		// a later long 'I' or 'U' for that language inserts a new row.
		store(parentID, sysUserID, descriptions, "DESCRIPTION", true);
		store(parentID, sysUserID, longDescriptions, "LONGDESCRIPTION", false);
	}

	/** removeRow: a 'D' removes the language's row; otherwise it only clears the column. */
	private void store(long parentID, long sysUserID, List<DescriptionObject> descriptions, String column, boolean removeRow) throws SQLException
	{
		// A null list writes nothing; descriptions without a language are skipped below.
		if ( descriptions == null )
			return;
		Connection con = Transaction.getConnection();
		for ( DescriptionObject d : descriptions)
		{
			if ( d.getLanguage() == null )
				continue;
			long languageID = d.getLanguage().getID();
			switch ( d.getDbFlag())
			{
				case 'I':
				case 'U':
					// 'I' and 'U' are handled alike: update first and insert only when no row
					// matched, so an 'I' for an existing language overwrites it. The insert sets
					// only this column, leaving the other text to the database default.
					if ( update(con, parentID, languageID, column, d.getDescription(), sysUserID) == 0 )
						insert(con, parentID, languageID, column, d.getDescription(), sysUserID);
					break;
				case 'D':
					if ( removeRow )
						delete(con, parentID, languageID);
					else
						update(con, parentID, languageID, column, null, sysUserID);
					break;
				default:
					// Other flags, for unchanged entries, write nothing.
					break;
			}
			}
	}

	private int update(Connection con, long parentID, long languageID, String column, String text, long sysUserID) throws SQLException
	{
		try (PreparedStatement stmt = con.prepareStatement("update " + table + " set " + column + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
				+ parentColumn + " = ? and LANGUAGE_ID = ?"))
		{
			stmt.setString(1, text);
			stmt.setLong(2, sysUserID);
			// Takes the server clock at each statement, so rows written in one call can carry
			// slightly different times.
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, parentID);
			stmt.setLong(5, languageID);
			// The number of rows updated; zero means the language has no row yet.
			return stmt.executeUpdate();
		}
	}

	private void insert(Connection con, long parentID, long languageID, String column, String text, long sysUserID) throws SQLException
	{
		try (PreparedStatement stmt = con.prepareStatement("insert into " + table + " (" + parentColumn + ", LANGUAGE_ID, " + column
				+ ", SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)"))
		{
			stmt.setLong(1, parentID);
			stmt.setLong(2, languageID);
			stmt.setString(3, text);
			stmt.setLong(4, sysUserID);
			stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}
	}

	private void delete(Connection con, long parentID, long languageID) throws SQLException
	{
		try (PreparedStatement stmt = con.prepareStatement("delete from " + table + " where " + parentColumn + " = ? and LANGUAGE_ID = ?"))
		{
			stmt.setLong(1, parentID);
			stmt.setLong(2, languageID);
			stmt.executeUpdate();
		}
	}
}
