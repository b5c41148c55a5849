/*
 * Maps phase-out records to PHASEOUTWEARERINVENTORY rows. Each row is keyed by the id of the
 * wearer inventory being phased out, so create draws no new id. COLUMNS feeds all three statement
 * strings. bind writes the two references, or NULL when they are missing or unsaved. loadInfo
 * turns NULL back into null objects. deleteAfterUndoConversion clears the rows for one customer
 * and product in a single statement.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The wearer inventories a product conversion phases out (PHASEOUTWEARERINVENTORY, keyed by the
 * phase-out wearer inventory's id) with the inventory that phases in and the conversion size used.
 */
@Repository
public class PDPhaseOutWearerInventory extends PersistenceDelegate<PhaseOutWearerInventory> implements IPDPhaseOutWearerInventory
{
	/**
	 * These columns are shared by CREATE, LOAD and STORE and do not include the key. The
	 * statements and bind must keep this order.
	 */
	private static final String COLUMNS = "PHASEINWEARERINVENTORY_ID, PRODUCTCONVERSIONSIZE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDPhaseOutWearerInventory()
	{
		// The insert takes five parameters: the four COLUMNS followed by the key, which is the
		// same order STORE uses.
		CREATE = "insert into PHASEOUTWEARERINVENTORY (" + COLUMNS + ", PHASEOUTWEARERINVENTORY_ID) values (" + getParams(5) + ")";
		LOAD = "select PHASEOUTWEARERINVENTORY_ID, " + COLUMNS + " from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = ?";
		// The replace turns "A, B, C, D" into "A = ?, B = ?, C = ?, D", and the appended " = ?"
		// completes D. This gives four set clauses followed by the key.
		STORE = "update PHASEOUTWEARERINVENTORY set " + COLUMNS.replace(",", " = ?,") + " = ? where PHASEOUTWEARERINVENTORY_ID = ?";
		REMOVE = "delete from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = ?";
		TABLENAME = "PHASEOUTWEARERINVENTORY";
		TABLENAME_ID = "PHASEOUTWEARERINVENTORY_ID";
	}

	/** The row takes the id of the phase-out wearer inventory; 0 keeps it. */
	@Override
	public long create(PreparedStatement stmt, PhaseOutWearerInventory po, long sysUserID) throws Exception
	{
		// No id is drawn from getTableNextID. bind writes po.getID(), the phase-out inventory's
		// own id, as the key.
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, PhaseOutWearerInventory po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PhaseOutWearerInventory po, long sysUserID) throws SQLException
	{
		// A reference that is null or has an id of 0 or below, that is, one not yet saved, is
		// stored as NULL.
		if ( po.getPhaseInWearerInventory() != null && po.getPhaseInWearerInventory().getID() > 0 )
			stmt.setLong(1, po.getPhaseInWearerInventory().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		if ( po.getProductConversionSize() != null && po.getProductConversionSize().getID() > 0 )
			stmt.setLong(2, po.getProductConversionSize().getID());
		else
			stmt.setNull(2, Types.NUMERIC);
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PhaseOutWearerInventory po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			long id;
			po.setID(rs.getLong(1));
			// The id local is reused for both references. A NULL column reads as 0 and gives a
			// null object.
			po.setPhaseInWearerInventory((id = rs.getLong(2)) > 0 ? new WearerInventory(id) : null);
			po.setProductConversionSize((id = rs.getLong(3)) > 0 ? new ProductConversionSize(id) : null);
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		}
	}

	/** Deletes the phase-out rows of the customer's wearer inventories of the product. */
	@Override
	public void deleteAfterUndoConversion(long customerID, long productID) throws ServerArchipelException
	{
		// The subquery walks wearer inventory, employment and wearer to reach the customer, and
		// matches keys by WEARERINVENTORY_ID.
		GarmentJdbc.update("delete from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID in (select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI "
				+ "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID "
				+ "where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ?)", customerID, productID);
	}
}
