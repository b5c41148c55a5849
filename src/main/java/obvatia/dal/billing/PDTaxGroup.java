/*
 * Persists tax groups (TAXGROUP) through the PersistenceDelegate statements set in the
 * constructor; create, store and loadInfo bind and read their parameters in exactly that column
 * order. Most lookups go through queryTaxGroups, which binds values positionally and maps each row
 * with readTaxGroup in the TAXGROUP_COLUMNS order. These lookups find tax groups by country, by
 * code, by invoice line type or subtype, and by product. Rows linking a parent to one tax group
 * per country are loaded, inserted, or updated and then inserted through caller-supplied SQL. Tax
 * groups are also mapped to turnover groups, and state tax suppression is reported per state.
 * Queries this class prepares itself run on Transaction's connection and pass SQL errors to the
 * server exception handler.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.dto.billing.DTOSuppressStateTaxForTaxGroup;
import obvatia.exceptions.ServerArchipelException;

@Repository
public final class PDTaxGroup extends PersistenceDelegate<TaxGroup> implements IPDTaxGroup
{
	/**
	 * CREATE takes the ID first and then the bindFields order, while STORE takes the bindFields
	 * order and then the ID last, so one binder serves both statements.
	 */
	public PDTaxGroup()
	{
		CREATE = "insert into TAXGROUP (TAXGROUP_ID, CODE, DESCRIPTION, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update TAXGROUP set CODE = ?, DESCRIPTION = ?, COUNTRY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TAXGROUP_ID = ?";
		LOAD = "select TAXGROUP_ID, CODE, DESCRIPTION, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP from TAXGROUP where TAXGROUP_ID = ?";
		REMOVE = "delete from TAXGROUP where TAXGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TAXGROUP where TAXGROUP_ID = ? for update";
	}

	/** The column of a tax group property, for selections on it. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		// Both "ID" and "id" map to the key column; any other name throws IllegalArgumentException
		// rather than returning null.
		if ( "code".equals(propertyName) )
			return "TAXGROUP.CODE";
		else if ( "description".equals(propertyName) )
			return "TAXGROUP.DESCRIPTION";
		else if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "TAXGROUP.TAXGROUP_ID";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		return getDBColumnByPropertyName(property);
	}

	@Override
	public long create(PreparedStatement stmt, TaxGroup taxGroup, long sysUserID) throws Exception
	{
		// The new key comes from the TAXGROUP next-ID helper and is only returned; the passed
		// TaxGroup's ID is not set here.
		long id = getTableNextID(Transaction.getConnection(), "TAXGROUP");
		int index = 1;
		stmt.setLong(index++, id);
		// bindFields fills parameters 2 to 6 after the ID at 1.
		index = bindFields(stmt, taxGroup, sysUserID, index);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TaxGroup taxGroup, long sysUserID) throws Exception
	{
		int index = bindFields(stmt, taxGroup, sysUserID, 1);
		stmt.setLong(index, taxGroup.getID());
		// Zero updated rows means no row has that ID, which is reported with the NO_DATA_FOUND
		// code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds code, description, country, user and time starting at index and returns the next free
	 * index; started at 1, it fills 1 to 5 and returns 6, where store binds the ID.
	 */
	private int bindFields(PreparedStatement stmt, TaxGroup taxGroup, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, taxGroup.getCode());
		stmt.setString(index++, taxGroup.getDescription());
		// A group without a country writes NULL to COUNTRY_ID.
		if ( taxGroup.getCountry() != null )
			stmt.setLong(index++, taxGroup.getCountry().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the server clock at binding, not the object's own
		// timestamp.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TaxGroup taxGroup) throws Exception
	{
		stmt.setLong(1, taxGroup.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The row is read into a temporary group and then copied field by field, so the
			// caller's object itself is filled.
			TaxGroup read = new TaxGroup(rs.getLong(1), rs.getString(2), rs.getString(3), countryOf(rs, 4));
			taxGroup.setCode(read.getCode());
			taxGroup.setDescription(read.getDescription());
			taxGroup.setCountry(read.getCountry());
			taxGroup.setSystemUserID(rs.getLong(5));
			taxGroup.setTimestamp(rs.getTimestamp(6));
		}
	}

	/**
	 * getLong gives 0 for SQL NULL, so wasNull is what separates a missing country (returned as
	 * null) from one with ID 0.
	 */
	private static Country countryOf(ResultSet rs, int index) throws SQLException
	{
		long countryID = rs.getLong(index);
		return rs.wasNull() ? null : new Country(countryID);
	}

	/**
	 * The caller's SQL takes the parent ID as its only parameter and must return, by position,
	 * country ID (2), country code (3), tax group ID (4), code (5), description (6), user ID (8)
	 * and timestamp (9); columns 1 and 7 are not read.
	 */
	@Override
	public ArrayList<TaxGroup> loadRelatedTaxGroups(String sqlStatement, long parentID) throws ServerArchipelException
	{
		ArrayList<TaxGroup> taxGroups = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				Country country = new Country(rs.getLong(2));
				country.setCode(rs.getString(3));
				long taxGroupID = rs.getLong(4);
				// A NULL tax group ID yields a placeholder group with ID -1 and no code, which
				// still carries the row's country.
				TaxGroup taxGroup = rs.wasNull() ? new TaxGroup(-1, null, null, country)
						: new TaxGroup(taxGroupID, rs.getString(5), rs.getString(6), country);
				taxGroup.setSystemUserID(rs.getLong(8));
				taxGroup.setTimestamp(rs.getTimestamp(9));
				taxGroups.add(taxGroup);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the result set and statement whether or not the loop failed.
			DbUtils.close(rs, stmt);
		}
		return taxGroups;
	}

	/**
	 * insertStatement's parameters are, in order: parent ID, country ID, tax group ID or NULL,
	 * user, and time. Every group needs a country; a null one fails inside the try and goes to the
	 * handler.
	 */
	@Override
	public void updateRelatedTaxGroups(String insertStatement, long parentID, List<TaxGroup> taxGroups, boolean onlyWithTaxGroup) throws ServerArchipelException
	{
		if ( taxGroups == null )
			return;
		PreparedStatement stmt = null;
		try
		{
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(insertStatement);
			for ( TaxGroup taxGroup : taxGroups)
			{
				// With onlyWithTaxGroup, groups without a positive ID (such as -1 placeholders)
				// are skipped, so no row with a NULL group is inserted.
				if ( onlyWithTaxGroup && taxGroup.getID() <= 0 )
					continue;
				stmt.setLong(1, parentID);
				stmt.setLong(2, taxGroup.getCountry().getID());
				bindTaxGroupID(stmt, 3, taxGroup);
				// The user comes from the delegate's own getSysUserID, not from a parameter.
				stmt.setLong(4, getSysUserID());
				stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * updateStatement's parameters are, in order: tax group ID or NULL, user, time, parent ID, and
	 * country ID. Groups whose update hits no row are inserted afterwards. For example, with
	 * groups for countries A and B where only A has a row, A is updated and B is inserted.
	 */
	@Override
	public void updateORCreateRelatedTaxGroups(String updateStatement, String insertStatement, long parentID, List<TaxGroup> taxGroups) throws ServerArchipelException
	{
		if ( taxGroups == null )
			return;
		PreparedStatement update = null;
		try
		{
			update = Transaction.getConnection().prepareStatement(updateStatement);
			List<TaxGroup> missing = new ArrayList<>();
			for ( TaxGroup taxGroup : taxGroups)
			{
				bindTaxGroupID(update, 1, taxGroup);
				update.setLong(2, getSysUserID());
				update.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				update.setLong(4, parentID);
				update.setLong(5, taxGroup.getCountry().getID());
				if ( update.executeUpdate() == 0 )
					missing.add(taxGroup);
			}
			// Passing false inserts placeholder groups too, with a NULL group, so every country of
			// the list ends up with a row.
			updateRelatedTaxGroups(insertStatement, parentID, missing, false);
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(update);
		}
	}

	/**
	 * IDs of 0 or below, such as the -1 placeholder from loadRelatedTaxGroups, are written as
	 * NULL.
	 */
	private static void bindTaxGroupID(PreparedStatement stmt, int index, TaxGroup taxGroup) throws SQLException
	{
		if ( taxGroup.getID() > 0 )
			stmt.setLong(index, taxGroup.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	/**
	 * readTaxGroup expects these columns in this order: ID, code, description, country, user,
	 * timestamp.
	 */
	private static final String TAXGROUP_COLUMNS = "TG.TAXGROUP_ID, TG.CODE, TG.DESCRIPTION, TG.COUNTRY_ID, TG.SYSTEMUSER_ID, TG.TIMESTAMP";

	@Override
	public List<TaxGroup> loadTaxGroupsForCountry(long countryID) throws ServerArchipelException
	{
		return queryTaxGroups("select " + TAXGROUP_COLUMNS + " from TAXGROUP TG where TG.COUNTRY_ID = ? order by TG.CODE", countryID);
	}

	/** The code of the tax group set for the invoice line type's subtype in the country; null when none. */
	@Override
	public String getTaxGroupCodeByInvoiceLineSubtype(long countryID, long invoiceLineTypeID, long invoiceLineSubType) throws ServerArchipelException
	{
		// Only the first matching row is used; without an order by, which row comes first is up to
		// the database.
		List<TaxGroup> found = queryTaxGroups("select " + TAXGROUP_COLUMNS + " from INVOICELINESUBTYPETAXGROUP ISTG join TAXGROUP TG on TG.TAXGROUP_ID = ISTG.TAXGROUP_ID"
				+ " where ISTG.COUNTRY_ID = ? and ISTG.INVOICELINETYPE_ID = ? and ISTG.SUBTYPE = ?", countryID, invoiceLineTypeID, invoiceLineSubType);
		return found.isEmpty() ? null : found.get(0).getCode();
	}

	/** The code of the tax group set for the invoice line type in the country; null when none. */
	@Override
	public String getTaxGroupCodeByInvoiceLineType(long invoiceLineTypeID, long countryID) throws ServerArchipelException
	{
		List<TaxGroup> found = queryTaxGroups("select " + TAXGROUP_COLUMNS + " from INVOICELINETYPETAXGROUP ILTG join TAXGROUP TG on TG.TAXGROUP_ID = ILTG.TAXGROUP_ID"
				+ " where ILTG.INVOICELINETYPE_ID = ? and ILTG.COUNTRY_ID = ?", invoiceLineTypeID, countryID);
		return found.isEmpty() ? null : found.get(0).getCode();
	}

	@Override
	public TaxGroup getTaxGroupForCode(String code, long countryID) throws ServerArchipelException
	{
		// Both the code and the country must match.
		List<TaxGroup> found = queryTaxGroups("select " + TAXGROUP_COLUMNS + " from TAXGROUP TG where TG.CODE = ? and TG.COUNTRY_ID = ?", code, countryID);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The tax group of an automatic replacement line: the product's tax group in the country,
	 * else the invoice line type's; null when neither is set.
	 */
	@Override
	public TaxGroup getRelatedTaxGroupForAutoReplacementInvoiceLineType(long customerID, long productID, long countryID, long invoiceLineTypeID)
			throws ServerArchipelException
	{
		// The product's tax group in the country is tried first; only when it has none is the
		// invoice line type's group for the country tried.
		List<TaxGroup> found = queryTaxGroups("select " + TAXGROUP_COLUMNS + " from PRODUCTTAX PT join TAXGROUP TG on TG.TAXGROUP_ID = PT.TAXGROUP_ID"
				+ " where PT.PRODUCT_ID = ? and PT.COUNTRY_ID = ?", productID, countryID);
		if ( found.isEmpty() )
			found = queryTaxGroups("select " + TAXGROUP_COLUMNS + " from INVOICELINETYPETAXGROUP ILTG join TAXGROUP TG on TG.TAXGROUP_ID = ILTG.TAXGROUP_ID"
					+ " where ILTG.INVOICELINETYPE_ID = ? and ILTG.COUNTRY_ID = ?", invoiceLineTypeID, countryID);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The turnover group linked to the tax group with the code among the taxes; with anyCountry,
	 * to any tax group with the code when none of the taxes has it. Null when there is none.
	 */
	@Override
	public TurnoverGroup getTurnoverForTax(List<TaxGroup> taxes, String code, boolean anyCountry) throws ServerArchipelException
	{
		// A null code returns null without any query.
		if ( code == null )
			return null;
		String sql = "select TOG.TURNOVERGROUP_ID, TOG.CODE from TAXGROUPTURNOVERGROUP TGT join TURNOVERGROUP TOG on TOG.TURNOVERGROUP_ID = TGT.TURNOVERGROUP_ID"
				+ " where TGT.TAXGROUP_ID = ?";
		// Only taxes whose code equals the given code are checked, in list order. The first one
		// with a linked turnover group wins, and ones without a link are passed over.
		if ( taxes != null )
			for ( TaxGroup tax : taxes)
				if ( code.equals(tax.getCode()) )
				{
					TurnoverGroup found = queryTurnoverGroup(sql, tax.getID());
					if ( found != null )
						return found;
				}
		// Without anyCountry, a code that none of the taxes links to a turnover group gives null.
		if ( !anyCountry )
			return null;
		// The fallback searches tax groups of every country with the code; the order by makes the
		// link of the lowest TAXGROUP_ID win.
		return queryTurnoverGroup("select TOG.TURNOVERGROUP_ID, TOG.CODE from TAXGROUPTURNOVERGROUP TGT join TURNOVERGROUP TOG on TOG.TURNOVERGROUP_ID = TGT.TURNOVERGROUP_ID"
				+ " join TAXGROUP TG on TG.TAXGROUP_ID = TGT.TAXGROUP_ID where TG.CODE = ? order by TG.TAXGROUP_ID", code);
	}

	/** The tax groups set per invoice line subtype in the country, keyed "type*subtype" (type: the invoice line type's TYPE). */
	@Override
	public HashMap<String, TaxGroup> getTaxGroupPerInvoiceLineSubType(long countryID) throws ServerArchipelException
	{
		HashMap<String, TaxGroup> result = new HashMap<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select ILT.TYPE, ISTG.SUBTYPE, " + TAXGROUP_COLUMNS + " from INVOICELINESUBTYPETAXGROUP ISTG"
					+ " join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = ISTG.INVOICELINETYPE_ID join TAXGROUP TG on TG.TAXGROUP_ID = ISTG.TAXGROUP_ID"
					+ " where ISTG.COUNTRY_ID = ?");
			stmt.setLong(1, countryID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.put(rs.getInt(1) + "*" + rs.getLong(2), readTaxGroup(rs, 3));
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Per tax group of the country, whether the state tax is suppressed in the state. */
	@Override
	public List<DTOSuppressStateTaxForTaxGroup> getSuppressStateTaxPerTaxGroupForCountryAndState(long countryID, long stateID) throws ServerArchipelException
	{
		List<DTOSuppressStateTaxForTaxGroup> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select TG.CODE, SST.SUPPRESSSTATETAX from TAXGROUP TG"
					+ " left join TAXGROUPSTATESUPPRESS SST on SST.TAXGROUP_ID = TG.TAXGROUP_ID and SST.STATES_ID = ? where TG.COUNTRY_ID = ?");
			stmt.setLong(1, stateID);
			stmt.setLong(2, countryID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(new DTOSuppressStateTaxForTaxGroup(rs.getString(1), "Y".equals(rs.getString(2))));
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Values are bound with setObject in the order given, so their Java types (boxed Long, String)
	 * decide the SQL types.
	 */
	private List<TaxGroup> queryTaxGroups(String sql, Object... params) throws ServerArchipelException
	{
		List<TaxGroup> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(readTaxGroup(rs, 1));
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** A tax group from the TAXGROUP_COLUMNS starting at index. */
	private static TaxGroup readTaxGroup(ResultSet rs, int index) throws SQLException
	{
		// The column at index + 3 is COUNTRY_ID, which countryOf turns into null when it is NULL.
		TaxGroup taxGroup = new TaxGroup(rs.getLong(index), rs.getString(index + 1), rs.getString(index + 2), countryOf(rs, index + 3));
		taxGroup.setSystemUserID(rs.getLong(index + 4));
		taxGroup.setTimestamp(rs.getTimestamp(index + 5));
		return taxGroup;
	}

	/**
	 * Reads only the first row and returns null when there is none; a handled error also returns
	 * null.
	 */
	private TurnoverGroup queryTurnoverGroup(String sql, Object param) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setObject(1, param);
			rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			TurnoverGroup turnoverGroup = new TurnoverGroup(rs.getLong(1));
			turnoverGroup.setCode(rs.getString(2));
			return turnoverGroup;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
