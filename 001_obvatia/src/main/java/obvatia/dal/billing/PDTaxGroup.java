package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

@Repository
public final class PDTaxGroup extends PersistenceDelegate<TaxGroup> implements IPDTaxGroup
{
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
		long id = getTableNextID(Transaction.getConnection(), "TAXGROUP");
		int index = 1;
		stmt.setLong(index++, id);
		index = bindFields(stmt, taxGroup, sysUserID, index);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TaxGroup taxGroup, long sysUserID) throws Exception
	{
		int index = bindFields(stmt, taxGroup, sysUserID, 1);
		stmt.setLong(index, taxGroup.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private int bindFields(PreparedStatement stmt, TaxGroup taxGroup, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, taxGroup.getCode());
		stmt.setString(index++, taxGroup.getDescription());
		if ( taxGroup.getCountry() != null )
			stmt.setLong(index++, taxGroup.getCountry().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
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
			TaxGroup read = new TaxGroup(rs.getLong(1), rs.getString(2), rs.getString(3), countryOf(rs, 4));
			taxGroup.setCode(read.getCode());
			taxGroup.setDescription(read.getDescription());
			taxGroup.setCountry(read.getCountry());
			taxGroup.setSystemUserID(rs.getLong(5));
			taxGroup.setTimestamp(rs.getTimestamp(6));
		}
	}

	private static Country countryOf(ResultSet rs, int index) throws SQLException
	{
		long countryID = rs.getLong(index);
		return rs.wasNull() ? null : new Country(countryID);
	}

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
			DbUtils.close(rs, stmt);
		}
		return taxGroups;
	}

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
				if ( onlyWithTaxGroup && taxGroup.getID() <= 0 )
					continue;
				stmt.setLong(1, parentID);
				stmt.setLong(2, taxGroup.getCountry().getID());
				bindTaxGroupID(stmt, 3, taxGroup);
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

	private static void bindTaxGroupID(PreparedStatement stmt, int index, TaxGroup taxGroup) throws SQLException
	{
		if ( taxGroup.getID() > 0 )
			stmt.setLong(index, taxGroup.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}
}
