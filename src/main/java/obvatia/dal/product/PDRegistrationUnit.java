/*
 * Maps RegistrationUnit objects to the REGISTRATIONUNIT table, with their short and long
 * descriptions kept through the description helper bound to REGISTRATIONUNIT_DESC. The constructor
 * sets the inherited SQL strings, and create, store and loadInfo bind and run the statement they
 * are given. create and store share one binder because their statements list the columns in the
 * same order, with the id last. Descriptions are written after the row and read after it, so each
 * call handles the row and its descriptions together.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.RegistrationUnit;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The registration units (REGISTRATIONUNIT, descriptions in REGISTRATIONUNIT_DESC): code and number of decimals. */
@Repository
public class PDRegistrationUnit extends PersistenceDelegate<RegistrationUnit> implements IPDRegistrationUnit
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDRegistrationUnit(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// Column order matches STORE, with the id in fifth place, so bind can fill both
		// statements.
		CREATE = "insert into REGISTRATIONUNIT (CODE, DECIMALS, SYSTEMUSER_ID, TIMESTAMP, REGISTRATIONUNIT_ID) values (" + getParams(5) + ")";
		LOAD = "select REGISTRATIONUNIT_ID, CODE, DECIMALS, SYSTEMUSER_ID, TIMESTAMP from REGISTRATIONUNIT where REGISTRATIONUNIT_ID = ?";
		STORE = "update REGISTRATIONUNIT set CODE = ?, DECIMALS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REGISTRATIONUNIT_ID = ?";
		REMOVE = "delete from REGISTRATIONUNIT where REGISTRATIONUNIT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REGISTRATIONUNIT where REGISTRATIONUNIT_ID = ? for update";
		TABLENAME = "REGISTRATIONUNIT";
		TABLENAME_ID = "REGISTRATIONUNIT_ID";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("REGISTRATIONUNIT_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, RegistrationUnit unit, long sysUserID) throws Exception
	{
		// The id must be set before bind, because bind reads it from the unit for the fifth
		// parameter.
		unit.setID(getTableNextID(Transaction.getConnection(), "REGISTRATIONUNIT"));
		bind(stmt, unit, sysUserID);
		stmt.executeUpdate();
		// Descriptions go in only after the row exists, under the new id.
		pdDescriptionObject.storeDescriptions(unit.getID(), sysUserID, unit.getAllDescriptions(), unit.getAllLongDescriptions());
		return unit.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RegistrationUnit unit, long sysUserID) throws Exception
	{
		bind(stmt, unit, sysUserID);
		// An update count of zero means no row has this id; it is reported as a no-data-found
		// SQLException rather than passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(unit.getID(), sysUserID, unit.getAllDescriptions(), unit.getAllLongDescriptions());
	}

	/**
	 * Fills code, decimals, user, the current time and the id in positions 1 to 5. This matches
	 * both the insert column list and the update's set list followed by its where clause.
	 */
	private static void bind(PreparedStatement stmt, RegistrationUnit unit, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, unit.getCode());
		stmt.setInt(i++, unit.getDecimals());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, unit.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RegistrationUnit unit) throws Exception
	{
		stmt.setLong(1, unit.getID());
		// Column 1 of LOAD is the id, already known, so reading starts at column 2.
		try (ResultSet rs = reload(stmt, unit))
		{
			unit.setCode(rs.getString(2));
			unit.setDecimals(rs.getInt(3));
			unit.setSystemUserID(rs.getLong(4));
			unit.setTimestamp(rs.getTimestamp(5));
		}
		// The helper's result holds the short descriptions at index 0 and the long ones at index
		// 1.
		ArrayList<ArrayList<DescriptionObject>> descriptions = pdDescriptionObject.loadCodesAndDescriptions(unit.getID());
		unit.setAllDescriptions(descriptions.get(0));
		unit.setAllLongDescriptions(descriptions.get(1));
	}
}
