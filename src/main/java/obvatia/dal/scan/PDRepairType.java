/*
 * Reads and writes repair types in REPAIRTYPE, and keeps their short and long descriptions in
 * REPAIRTYPE_DESC through a shared description helper. The constructor sets the SQL that the
 * PersistenceDelegate base works with. create and store fill their statements through one bind
 * routine. loadInfo reads the row and then the descriptions. The helper has to be initialized for
 * REPAIRTYPE_DESC before any description is stored or loaded.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Activity;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The repair types (REPAIRTYPE, descriptions in REPAIRTYPE_DESC). */
@Repository
public class PDRepairType extends PersistenceDelegate<RepairType> implements IPDRepairType
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDRepairType(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// CREATE and STORE both take REPAIRTYPE_ID as their seventh and last parameter, after the
		// same six data columns, which is what lets bind fill either statement.
		CREATE = "insert into REPAIRTYPE (CODE, ACTIVITY_ID, DEFAULTFOR, DEFAULTTIME, SYSTEMUSER_ID, TIMESTAMP, REPAIRTYPE_ID) values (" + getParams(7) + ")";
		LOAD = "select REPAIRTYPE_ID, CODE, ACTIVITY_ID, DEFAULTFOR, DEFAULTTIME, SYSTEMUSER_ID, TIMESTAMP from REPAIRTYPE where REPAIRTYPE_ID = ?";
		STORE = "update REPAIRTYPE set CODE = ?, ACTIVITY_ID = ?, DEFAULTFOR = ?, DEFAULTTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPAIRTYPE_ID = ?";
		REMOVE = "delete from REPAIRTYPE where REPAIRTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REPAIRTYPE where REPAIRTYPE_ID = ? for update";
		TABLENAME = "REPAIRTYPE";
		TABLENAME_ID = "REPAIRTYPE_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// Runs once the helper has been injected and gives it the description table; the
		// description calls in create, store and loadInfo depend on it.
		pdDescriptionObject.initialize("REPAIRTYPE_DESC");
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// Deletes every description row of the repair type; the REPAIRTYPE row itself is not
		// touched here.
		removeRecords("REPAIRTYPE_DESC", "REPAIRTYPE_ID", id);
	}

	@Override
	public long create(PreparedStatement stmt, RepairType repairType, long sysUserID) throws Exception
	{
		// The ID must be set before bind, because bind writes it as the last parameter and the
		// descriptions are then stored under it.
		repairType.setID(getTableNextID(Transaction.getConnection(), "REPAIRTYPE"));
		bind(stmt, repairType, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(repairType.getID(), sysUserID, repairType.getAllDescriptions(), repairType.getAllLongDescriptions());
		return repairType.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RepairType repairType, long sysUserID) throws Exception
	{
		bind(stmt, repairType, sysUserID);
		// An update that matched no row, meaning there is no REPAIRTYPE row with this ID, is
		// reported as NO_DATA_FOUND, and the descriptions are then not written.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(repairType.getID(), sysUserID, repairType.getAllDescriptions(), repairType.getAllLongDescriptions());
	}

	private static void bind(PreparedStatement stmt, RepairType repairType, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, repairType.getCode());
		// A repair type without an activity is stored with ACTIVITY_ID NULL, and loadInfo maps
		// that NULL back to a null activity.
		if ( repairType.getActivity() != null )
			stmt.setLong(i++, repairType.getActivity().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, repairType.getDefaultFor());
		stmt.setInt(i++, repairType.getDefaultTime());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, repairType.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RepairType repairType) throws Exception
	{
		stmt.setLong(1, repairType.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the REPAIRTYPE_ID that is already known, so reading starts at column 2.
			int i = 2;
			repairType.setCode(rs.getString(i++));
			// getLong gives 0 for NULL, so wasNull, checked right after it, tells a missing
			// activity apart from one with ID 0.
			long activityID = rs.getLong(i++);
			repairType.setActivity(rs.wasNull() ? null : new Activity(activityID));
			repairType.setDefaultFor(rs.getInt(i++));
			repairType.setDefaultTime(rs.getInt(i++));
			repairType.setSystemUserID(rs.getLong(i++));
			repairType.setTimestamp(rs.getTimestamp(i));
		}
		// The helper returns two lists: index 0 holds the short descriptions and index 1 the long
		// ones, in the same order that storeDescriptions takes them.
		ArrayList<ArrayList<DescriptionObject>> descriptions = pdDescriptionObject.loadCodesAndDescriptions(repairType.getID());
		repairType.setAllDescriptions(descriptions.get(0));
		repairType.setAllLongDescriptions(descriptions.get(1));
	}
}
