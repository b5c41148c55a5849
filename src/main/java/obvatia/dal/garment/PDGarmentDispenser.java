/*
 * Persists garment dispensers, each optionally placed at a delivery point. The COLUMNS list drives
 * the insert, the load and the update, and one bind method fills insert and update with the ID
 * last. A missing delivery point is written as NULL and loaded back as null.
 * getFirstGarmentDispenserCode picks one dispenser code per customer and interface type.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the garment dispensers (GARMENTDISPENSER), placed at a delivery point of a customer. */
@Repository
public class PDGarmentDispenser extends PersistenceDelegate<GarmentDispenser> implements IPDGarmentDispenser
{
	/**
	 * Listed without the ID, which the SQL adds last for insert and update and first for load.
	 */
	private static final String COLUMNS = "CODE, DESCRIPTION, DELIVERYPOINT_ID, DISPENSERNUMBER, USESECONDARYID, SYSTEMUSER_ID, TIMESTAMP";

	public PDGarmentDispenser()
	{
		CREATE = "insert into GARMENTDISPENSER (" + COLUMNS + ", GARMENTDISPENSER_ID) values (" + getParams(8) + ")";
		LOAD = "select GARMENTDISPENSER_ID, " + COLUMNS + " from GARMENTDISPENSER where GARMENTDISPENSER_ID = ?";
		// replace turns "CODE, DESCRIPTION" into "CODE = ?, DESCRIPTION = ?", and the final " = ?"
		// covers TIMESTAMP, giving seven set parameters and the ID as the eighth.
		STORE = "update GARMENTDISPENSER set " + COLUMNS.replace(",", " = ?,") + " = ? where GARMENTDISPENSER_ID = ?";
		REMOVE = "delete from GARMENTDISPENSER where GARMENTDISPENSER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GARMENTDISPENSER where GARMENTDISPENSER_ID = ? for update";
		TABLENAME = "GARMENTDISPENSER";
		TABLENAME_ID = "GARMENTDISPENSER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, GarmentDispenser po, long sysUserID) throws Exception
	{
		// The ID is set before bind because bind writes it as parameter 8.
		po.setID(getTableNextID(Transaction.getConnection(), "GARMENTDISPENSER"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GarmentDispenser po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, GarmentDispenser gd, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, gd.getCode());
		stmt.setString(i++, gd.getDescription());
		// No delivery point, or one with ID 0 or less, is stored as NULL.
		if ( gd.getDeliveryPoint() != null && gd.getDeliveryPoint().getID() > 0 )
			stmt.setLong(i++, gd.getDeliveryPoint().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, gd.getDispenserNumber());
		stmt.setString(i++, gd.isUseSecondaryID() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Parameter 8 is GARMENTDISPENSER_ID in the insert and the where value in the update.
		stmt.setLong(i, gd.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentDispenser gd) throws Exception
	{
		stmt.setLong(1, gd.getID());
		try (ResultSet rs = reload(stmt, gd))
		{
			int i = 1;
			gd.setID(rs.getLong(i++));
			gd.setCode(rs.getString(i++));
			gd.setDescription(rs.getString(i++));
			long id = rs.getLong(i++);
			// getLong gives 0 for NULL, which maps back to no delivery point.
			gd.setDeliveryPoint(id > 0 ? new DeliveryPoint(id) : null);
			gd.setDispenserNumber(rs.getInt(i++));
			gd.setUseSecondaryID("Y".equals(rs.getString(i++)));
			gd.setSystemUserID(rs.getLong(i++));
			gd.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** The code of the customer's dispenser for the interface type first by sequence number; activeOnly: at an active delivery point only. */
	@Override
	public String getFirstGarmentDispenserCode(long customerID, int interfaceType, boolean activeOnly) throws ServerArchipelException
	{
		// With activeOnly false the ? = 'N' test passes every row; with true, nvl counts a
		// dispenser with no delivery point, or a NULL ACTIVE, as active.
		List<String> codes = GarmentJdbc.queryList("select GD.CODE from GARMENTDISPENSER GD left outer join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID "
				+ "where GD.CUSTOMER_ID = ? and GD.INTERFACE = ? and (? = 'N' or nvl(DP.ACTIVE, 'Y') = 'Y') order by GD.SEQUENCENUMBER, GD.CODE",
				rs -> rs.getString(1), customerID, interfaceType, activeOnly ? "Y" : "N");
		// null when the customer has no dispenser for that interface.
		return codes.isEmpty() ? null : codes.get(0);
	}
}
