/*
 * Maps plants to and from the PLANT table. The constructor fills the inherited statement strings.
 * create and store bind the same ten data columns through setFields, placed around the id, and
 * stamp each write with the acting user and the current time. Every read goes through read, which
 * turns a row of SELECT into a Plant. loadInfo reads into a plant it is given, while findOne reads
 * into a new one; the lookups by plant id and by business unit all rest on findOne. Foreign keys
 * of 0 or below are written as NULL, and NULL comes back as a null reference.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the plants (table PLANT). */
@Repository
public class PDPlant extends PersistenceDelegate<Plant> implements IPDPlant
{
	/**
	 * read expects this column order, positions 1 to 11. The trailing space lets a where or join
	 * clause be appended directly.
	 */
	private static final String SELECT = "select P.PLANT_ID, P.CODE, P.NAME, P.ADDRESS_ID, P.COUNTRY_ID, P.LANGUAGE_ID, P.PHONENO, P.FAXNO, P.TIMEZONE, P.SYSTEMUSER_ID, P.TIMESTAMP from PLANT P ";

	public PDPlant()
	{
		// The id takes the first placeholder, so create binds it at 1 and setFields starts at 2.
		CREATE = "insert into PLANT (PLANT_ID, CODE, NAME, ADDRESS_ID, COUNTRY_ID, LANGUAGE_ID, PHONENO, FAXNO, TIMEZONE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		LOAD = SELECT + "where P.PLANT_ID = ?";
		// Here the id is the last parameter, so store binds the data from 1 and puts the id at the
		// index setFields returns.
		STORE = "update PLANT set CODE = ?, NAME = ?, ADDRESS_ID = ?, COUNTRY_ID = ?, LANGUAGE_ID = ?, PHONENO = ?, FAXNO = ?, TIMEZONE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ?";
		REMOVE = "delete from PLANT where PLANT_ID = ?";
		// Locks the plant row for the rest of the transaction while reading who last changed it
		// and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANT where PLANT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Plant plant, long sysUserID) throws Exception
	{
		// The id is taken from the table's next id before the insert, and it is also what create
		// returns.
		long id = getTableNextID(Transaction.getConnection(), "PLANT");
		stmt.setLong(1, id);
		setFields(stmt, 2, plant, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Plant plant, long sysUserID) throws Exception
	{
		int idx = setFields(stmt, 1, plant, sysUserID);
		stmt.setLong(idx, plant.getID());
		// An update that touches no row means the plant is gone. This is raised as an SQLException
		// carrying the NO_DATA_FOUND vendor code.
		if (stmt.executeUpdate() == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds the ten data columns from idx onward and returns the next free index. Starting at 1 it
	 * fills 1 to 10 and returns 11; starting at 2 it fills 2 to 11 and returns 12.
	 */
	private static int setFields(PreparedStatement stmt, int idx, Plant plant, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, plant.getCode());
		stmt.setString(idx++, plant.getName());
		// A missing address, country or language becomes id 0, which setID writes as NULL.
		setID(stmt, idx++, plant.getAddress() == null ? 0 : plant.getAddress().getID());
		setID(stmt, idx++, plant.getCountry() == null ? 0 : plant.getCountry().getID());
		setID(stmt, idx++, plant.getLanguage() == null ? 0 : plant.getLanguage().getID());
		stmt.setString(idx++, plant.getPhoneNo());
		stmt.setString(idx++, plant.getFaxNo());
		stmt.setString(idx++, plant.getTimezone());
		stmt.setLong(idx++, sysUserID);
		// Each write is stamped with the current server time, not with a time taken from the
		// plant.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// Only positive ids count as references; 0 and negative values are stored as NULL.
		if (id > 0)
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Plant plant) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, plant.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, plant);
		}
		finally
		{
			// Only the result set is closed here, because the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, Plant plant) throws SQLException
	{
		plant.setID(rs.getLong(1));
		plant.setCode(rs.getString(2));
		plant.setName(rs.getString(3));
		// getLong gives 0 for a NULL column, so a missing reference comes back as a null object
		// rather than an object with id 0.
		long addressID = rs.getLong(4);
		plant.setAddress(addressID > 0 ? new Address(addressID) : null);
		long countryID = rs.getLong(5);
		plant.setCountry(countryID > 0 ? new Country(countryID) : null);
		long languageID = rs.getLong(6);
		plant.setLanguage(languageID > 0 ? new Language(languageID) : null);
		plant.setPhoneNo(rs.getString(7));
		plant.setFaxNo(rs.getString(8));
		plant.setTimezone(rs.getString(9));
		plant.setSystemUserID(rs.getLong(10));
		plant.setTimestamp(rs.getTimestamp(11));
	}

	/**
	 * Binds the key as the query's only parameter and reads the first row into a new Plant.
	 * Returns null when no row matches.
	 */
	private Plant findOne(String sql, long key) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, key);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				Plant plant = new Plant();
				read(rs, plant);
				return plant;
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public String getPlantCodeForBusinessUnit(long businessUnitID) throws ServerArchipelException
	{
		// The plant is found through the business unit's PLANT_ID. A unit with no plant gives
		// null.
		Plant plant = getNameAndAddressIDByBusinessUnit(businessUnitID);
		return plant == null ? null : plant.getCode();
	}

	@Override
	public long getPlantForBusinessUnit(long businessUnitID) throws ServerArchipelException
	{
		Plant plant = getNameAndAddressIDByBusinessUnit(businessUnitID);
		// 0 stands for no plant.
		return plant == null ? 0 : plant.getID();
	}

	@Override
	public String getPlantCodeByID(long plantID) throws ServerArchipelException
	{
		Plant plant = findOne(SELECT + "where P.PLANT_ID = ?", plantID);
		return plant == null ? null : plant.getCode();
	}

	@Override
	public Language getLanguageFromPlantID(long plantID) throws ServerArchipelException
	{
		Plant plant = findOne(SELECT + "where P.PLANT_ID = ?", plantID);
		return plant == null ? null : plant.getLanguage();
	}

	@Override
	public Plant getNameAndAddressIDByBusinessUnit(long businessUnitID) throws ServerArchipelException
	{
		// Every column of SELECT is read into the plant, not only the name and address.
		return findOne(SELECT + "join BUSINESSUNIT BU on BU.PLANT_ID = P.PLANT_ID where BU.BUSINESSUNIT_ID = ?", businessUnitID);
	}
}
