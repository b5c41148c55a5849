/*
 * Stores the unique id configurations and finds the one that applies to a package type, a business
 * unit or an id code. create and store share bind. Each lookup goes through find, which appends a
 * clause to SELECT, binds its parameters in order and returns the rows by ascending id; first
 * takes the lowest-id match, or null. Business unit 0 and a NULL business unit stand for each
 * other, because bind writes 0 or less as NULL and read turns NULL back into 0.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.UniqueIdConfigurationDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the unique id configurations (UNIQUEIDCONFIGURATION): per business unit (none: the
 * whole database) and package type the code length, whether codes are primary ids, whether the
 * server generates them, and the range of codes it accepts.
 */
@Repository
public class PDUniqueIdConfiguration extends PersistenceDelegate<UniqueIdConfiguration> implements IPDUniqueIdConfiguration
{
	/**
	 * These are the nine columns in the order bind writes them and read reads them after the id;
	 * CREATE, STORE and SELECT are all built from this string.
	 */
	private static final String COLUMNS = "BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, PRIMARYID, GENERATEIDCODES, FROMIDCODE, TOIDCODE, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * replace puts the UIC. prefix on each column after the first, and the first gets it from the
	 * literal, giving UIC.BUSINESSUNIT_ID, UIC.PACKAGETYPE and so on.
	 */
	private static final String SELECT = "select UIC.UNIQUEIDCONFIGURATION_ID, UIC." + COLUMNS.replace(", ", ", UIC.") + " from UNIQUEIDCONFIGURATION UIC ";
	/** The id code (bound twice) lies in the configuration's range and has its length. */
	private static final String IN_RANGE = "(UIC.LENGTH is null or UIC.LENGTH = 0 or UIC.LENGTH = length(?)) "
			+ "and (UIC.FROMIDCODE is null or UIC.FROMIDCODE <= ?) and (UIC.TOIDCODE is null or UIC.TOIDCODE >= ?) ";

	public PDUniqueIdConfiguration()
	{
		// The ten parameters are the nine columns followed by the id, the order bind uses.
		CREATE = "insert into UNIQUEIDCONFIGURATION (" + COLUMNS + ", UNIQUEIDCONFIGURATION_ID) values (" + getParams(10) + ")";
		LOAD = SELECT + "where UIC.UNIQUEIDCONFIGURATION_ID = ?";
		// Replacing each comma with " = ?," and appending " = ?" gives BUSINESSUNIT_ID = ?,
		// PACKAGETYPE = ?, …, TIMESTAMP = ?, so the id is the tenth parameter, as in CREATE.
		STORE = "update UNIQUEIDCONFIGURATION set " + COLUMNS.replace(",", " = ?,") + " = ? where UNIQUEIDCONFIGURATION_ID = ?";
		REMOVE = "delete from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = ? for update";
		TABLENAME = "UNIQUEIDCONFIGURATION";
		TABLENAME_ID = "UNIQUEIDCONFIGURATION_ID";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueIdConfiguration config, long sysUserID) throws Exception
	{
		// The id is taken before bind, which writes it as parameter 10.
		config.setID(getTableNextID(Transaction.getConnection(), "UNIQUEIDCONFIGURATION"));
		bind(stmt, config, sysUserID);
		stmt.executeUpdate();
		return config.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueIdConfiguration config, long sysUserID) throws Exception
	{
		bind(stmt, config, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, UniqueIdConfiguration c, long sysUserID) throws SQLException
	{
		int i = 1;
		// A business unit id of 0 or below marks a configuration for the whole database and is
		// stored as NULL.
		if ( c.getBusinessUnitID() > 0 )
			stmt.setLong(i++, c.getBusinessUnitID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, c.getPackageType());
		stmt.setInt(i++, c.getLength());
		stmt.setString(i++, c.isPrimaryID() ? "Y" : "N");
		stmt.setString(i++, c.isGenerateIDCodes() ? "Y" : "N");
		stmt.setString(i++, c.getFromIDCode());
		stmt.setString(i++, c.getToIDCode());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, c.getID());
	}

	private static UniqueIdConfiguration read(ResultSet rs, UniqueIdConfiguration c) throws SQLException
	{
		int i = 1;
		c.setID(rs.getLong(i++));
		// A NULL business unit reads as 0 through getLong, and bind writes 0 back as NULL.
		c.setBusinessUnitID(rs.getLong(i++));
		c.setPackageType(rs.getInt(i++));
		c.setLength(rs.getInt(i++));
		// Any value other than 'Y', NULL included, reads as false.
		c.setPrimaryID("Y".equals(rs.getString(i++)));
		c.setGenerateIDCodes("Y".equals(rs.getString(i++)));
		c.setFromIDCode(rs.getString(i++));
		c.setToIDCode(rs.getString(i++));
		c.setSystemUserID(rs.getLong(i++));
		c.setTimestamp(rs.getTimestamp(i));
		return c;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueIdConfiguration config) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, config.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, config);
		}
		finally
		{
			// Only the result set is closed here, because the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/** The configurations the query finds, its parameters bound in order. */
	private List<UniqueIdConfiguration> find(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueIdConfiguration> list = new ArrayList<>();
		try
		{
			// where must begin with a join or a where clause, because it follows the table alias
			// directly.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where + " order by UIC.UNIQUEIDCONFIGURATION_ID");
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new UniqueIdConfiguration()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private UniqueIdConfiguration first(String where, Object... params) throws ServerArchipelException
	{
		List<UniqueIdConfiguration> list = find(where, params);
		// The query orders by id, so the lowest-id match is taken.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public UniqueIdConfiguration getGenerateConfiguration(int packageType) throws ServerArchipelException
	{
		// This uses the session's current business unit, which must be set.
		return getGenerateConfigurationBU(packageType, getSession().getCurrentBusinessUnit().getID());
	}

	@Override
	public UniqueIdConfiguration getGenerateConfigurationBU(int packageType, long businessUnitID) throws ServerArchipelException
	{
		// BUSINESSUNIT_ID = ? never matches a NULL column, so database-wide configurations are
		// found only by getGenerateConfigurationForDatabase.
		return first("where UIC.GENERATEIDCODES = 'Y' and UIC.PACKAGETYPE = ? and UIC.BUSINESSUNIT_ID = ?", packageType, businessUnitID);
	}

	@Override
	public UniqueIdConfiguration getGenerateConfigurationForDatabase(int packageType) throws ServerArchipelException
	{
		return first("where UIC.GENERATEIDCODES = 'Y' and UIC.PACKAGETYPE = ? and UIC.BUSINESSUNIT_ID is null", packageType);
	}

	@Override
	public UniqueIdConfiguration getMatchedConfigurationForIDCode(long businessUnitID, int packageType, String idCode) throws ServerArchipelException
	{
		// idCode is bound three times, for the length, lower-bound and upper-bound checks of
		// IN_RANGE. For example, code "1500" matches LENGTH 4, FROMIDCODE "1000" and TOIDCODE
		// "1999". A NULL bound, or a LENGTH of NULL or 0, leaves that check open.
		return first("where UIC.BUSINESSUNIT_ID = ? and UIC.PACKAGETYPE = ? and " + IN_RANGE, businessUnitID, packageType, idCode, idCode, idCode);
	}

	@Override
	public boolean hasMatchingNonGenerateIDCodeRangeConfiguration(String idCode, boolean primaryID) throws ServerArchipelException
	{
		// Only configurations that do not generate codes are searched, across every business unit
		// and package type; a NULL GENERATEIDCODES counts as not generating.
		return first("where (UIC.GENERATEIDCODES is null or UIC.GENERATEIDCODES = 'N') and UIC.PRIMARYID = ? and " + IN_RANGE,
				primaryID ? "Y" : "N", idCode, idCode, idCode) != null;
	}

	/** On an external purchase order, the codes of unique item lines are primary ids, the others secondary. */
	@Override
	public boolean hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(String idCode, boolean uniqueItemPOL) throws ServerArchipelException
	{
		// Unique item lines therefore check primary-id ranges, and other lines secondary-id
		// ranges.
		return hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, uniqueItemPOL);
	}

	@Override
	public List<UniqueIdConfigurationDTO> getConfigurationsForPlantAndPackType(int packageType) throws ServerArchipelException
	{
		List<UniqueIdConfigurationDTO> dtos = new ArrayList<>();
		// The inner join drops configurations with a NULL business unit, so only those of business
		// units in the session's current plant are returned.
		for ( UniqueIdConfiguration c : find("join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = UIC.BUSINESSUNIT_ID where BU.PLANT_ID = ? and UIC.PACKAGETYPE = ?",
				getSession().getCurrentPlantID(), packageType))
		{
			// The DTO gets every field except the audit user and timestamp.
			UniqueIdConfigurationDTO dto = new UniqueIdConfigurationDTO();
			dto.setId(c.getID());
			dto.setBusinessUnitID(c.getBusinessUnitID());
			dto.setPackageType(c.getPackageType());
			dto.setLength(c.getLength());
			dto.setPrimaryID(c.isPrimaryID());
			dto.setGenerateIDCodes(c.isGenerateIDCodes());
			dto.setFromIDCode(c.getFromIDCode());
			dto.setToIDCode(c.getToIDCode());
			dtos.add(dto);
		}
		return dtos;
	}
}
