/*
 * Loads and writes flex field values, with the parent's dialog found through its DIALOGS code.
 * loadAllForMultipleParents reads the rows of many parents in one query and groups them by
 * ENTITY_ID. loadAll and loadFlexFieldsForRouteStops both go through it. storeAll writes each
 * changed characteristic by deleting its row and inserting it again, and leaves the others alone.
 * A written value is marked 'X', so storing the same list again skips it.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.IFlexFieldsAwarePO;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the flex field values of objects (table DIALOGFLEXFIELDS): one row a
 * characteristic of the object (ENTITY_ID) in the dialog whose code is the parent type
 * (DIALOGS.CODE, e.g. "BusinessUnit", "Wearer", "RouteStop").
 */
@Repository
public class PDDialogFlexFields implements IPDDialogFlexFields
{
	/**
	 * Ends with "and " so the caller appends the IN condition; parameter 1 is always the dialog
	 * code.
	 */
	private static final String SELECT = "select DF.ENTITY_ID, DF.CHARACTERISTIC_ID, DF.STRINGVALUE from DIALOGFLEXFIELDS DF "
			+ "join DIALOGS D on D.DIALOG_ID = DF.DIALOG_ID where D.CODE = ? and ";

	@Override
	public Map<Long, List<DialogFlexFields>> loadAllForMultipleParents(List<Long> parentIDs, String parentType) throws ServerArchipelException
	{
		Map<Long, List<DialogFlexFields>> result = new HashMap<>();
		// Returns before querying, so the IN condition never has zero entries.
		if ( parentIDs == null || parentIDs.isEmpty() )
			return result;
		// Parameters are the code first, then one per parent ID. The ordering returns each
		// parent's list in characteristic order.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT
				+ PersistenceDelegate.prepareConditionsForSqlInSplitted("DF.ENTITY_ID", parentIDs.size()) + " order by DF.ENTITY_ID, DF.CHARACTERISTIC_ID"))
		{
			int i = 1;
			stmt.setString(i++, parentType);
			for ( Long parentID : parentIDs)
				stmt.setLong(i++, parentID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next())
					result.computeIfAbsent(rs.getLong(1), id -> new ArrayList<>()).add(read(rs));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	@Override
	public ArrayList<DialogFlexFields> loadAll(long parentID, String parentType) throws ServerArchipelException
	{
		List<DialogFlexFields> flexFields = loadAllForMultipleParents(List.of(parentID), parentType).get(parentID);
		// A parent without flex fields gets an empty list, never null.
		return flexFields != null ? new ArrayList<>(flexFields) : new ArrayList<>();
	}

	/** Route stops that carry flex fields get theirs. */
	@Override
	public void loadFlexFieldsForRouteStops(List<RouteStop> routeStops) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		for ( RouteStop routeStop : routeStops)
			ids.add(routeStop.getID());
		Map<Long, List<DialogFlexFields>> flexFields = loadAllForMultipleParents(ids, "RouteStop");
		for ( RouteStop routeStop : routeStops)
		{
			List<DialogFlexFields> own = flexFields.get(routeStop.getID());
			// Stops that are not IFlexFieldsAwarePO are skipped, and stops without rows keep
			// whatever flex fields they already had.
			if ( own != null && routeStop instanceof IFlexFieldsAwarePO )
				((IFlexFieldsAwarePO) routeStop).setAllDialogFlexFields(new ArrayList<>(own));
		}
	}

	/** 'I' and 'U' write the value of the characteristic, 'D' removes it; the others are left as they are. */
	@Override
	public void storeAll(long parentID, String parentType, List<DialogFlexFields> dialogFlexFields) throws ServerArchipelException
	{
		// Delete then insert, instead of update, so a characteristic with no row yet is written
		// the same way as one that has a row.
		try (PreparedStatement remove = Transaction.getConnection().prepareStatement("delete from DIALOGFLEXFIELDS where ENTITY_ID = ? and CHARACTERISTIC_ID = ? "
				+ "and DIALOG_ID in (select DIALOG_ID from DIALOGS where CODE = ?)");
				PreparedStatement insert = Transaction.getConnection().prepareStatement("insert into DIALOGFLEXFIELDS (DIALOG_ID, ENTITY_ID, CHARACTERISTIC_ID, STRINGVALUE) "
						+ "select min(DIALOG_ID), ?, ?, ? from DIALOGS where CODE = ?"))
		{
			for ( DialogFlexFields flexField : dialogFlexFields)
			{
				char dbFlag = flexField.getDbFlag();
				// Flags other than 'I', 'U' and 'D' are skipped and keep their flag.
				if ( dbFlag != 'I' && dbFlag != 'U' && dbFlag != 'D' )
					continue;
				remove.setLong(1, parentID);
				remove.setLong(2, flexField.getCharacteristicID());
				remove.setString(3, parentType);
				remove.executeUpdate();
				// A 'D' stops after the delete; 'I' and 'U' insert the new value.
				if ( dbFlag != 'D' )
				{
					insert.setLong(1, parentID);
					insert.setLong(2, flexField.getCharacteristicID());
					insert.setString(3, flexField.getStringValue());
					insert.setString(4, parentType);
					insert.executeUpdate();
				}
				// Both written and removed values are marked 'X', so a repeated call skips them.
				flexField.setDbFlag('X');
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Column 1, the entity ID, is not set on the object; the caller uses it only as the map key.
	 */
	private static DialogFlexFields read(ResultSet rs) throws SQLException
	{
		DialogFlexFields flexField = new DialogFlexFields();
		flexField.setCharacteristicID(rs.getLong(2));
		flexField.setStringValue(rs.getString(3));
		return flexField;
	}
}
