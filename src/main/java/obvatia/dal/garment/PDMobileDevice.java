/*
 * Maps drivers' mobile devices to MOBILEDEVICE rows. bind walks an index so that create, with the
 * id first, and store, with the id last, share it. loadInfo reads a row whose select list omits
 * the id. Flags are stored as 'Y' or 'N', and a missing packing workstation is stored as NULL. Two
 * further queries find a device's workstation code for a stop and lock a device row.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The mobile devices of the drivers (MOBILEDEVICE), each of a plant, with the workstation that packs for it. */
@Repository
public class PDMobileDevice extends PersistenceDelegate<MobileDevice> implements IPDMobileDevice
{
	public PDMobileDevice()
	{
		// The id is first in the insert and last in STORE, so bind starts at 2 for create and at 1
		// for store.
		CREATE = "insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, ROUTEASSISTANTVERSION, LOADOFFCYCLECUSTOMERS, INITIALLOADREQUIRED,"
				+ " PACKINGASSISTANTWORKSTATION_ID, LASTLOADSTARTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		// LOAD omits the id, so loadInfo reads the code from column 1 and keeps the id the object
		// already has.
		LOAD = "select CODE, DESCRIPTION, ROUTEASSISTANTVERSION, LOADOFFCYCLECUSTOMERS, INITIALLOADREQUIRED, PACKINGASSISTANTWORKSTATION_ID,"
				+ " LASTLOADSTARTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from MOBILEDEVICE where MOBILEDEVICE_ID = ?";
		STORE = "update MOBILEDEVICE set CODE = ?, DESCRIPTION = ?, ROUTEASSISTANTVERSION = ?, LOADOFFCYCLECUSTOMERS = ?, INITIALLOADREQUIRED = ?,"
				+ " PACKINGASSISTANTWORKSTATION_ID = ?, LASTLOADSTARTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MOBILEDEVICE_ID = ?";
		REMOVE = "delete from MOBILEDEVICE where MOBILEDEVICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MOBILEDEVICE where MOBILEDEVICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, MobileDevice po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "MOBILEDEVICE");
		stmt.setLong(1, id);
		// Binding from 2, the nine values fill parameters 2 to 10.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MobileDevice po, long sysUserID) throws Exception
	{
		// Binding from 1 fills parameters 1 to 9 and returns 10, which is the placeholder for
		// MOBILEDEVICE_ID.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, MobileDevice po, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.getDescription());
		stmt.setString(idx++, po.getRouteAssistantVersion());
		// loadInfo treats only "Y" as true, so these two flags round-trip.
		stmt.setString(idx++, po.isLoadOffCycleCustomers() ? "Y" : "N");
		stmt.setString(idx++, po.isInitialLoadRequired() ? "Y" : "N");
		if (po.getPackingAssistantWorkstation() != null)
			stmt.setLong(idx++, po.getPackingAssistantWorkstation().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		// The last load start is written as the object holds it, while the final TIMESTAMP is
		// always this server's current time.
		stmt.setTimestamp(idx++, po.getLastLoadStartTimestamp());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MobileDevice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			po.setCode(rs.getString(1));
			po.setDescription(rs.getString(2));
			po.setRouteAssistantVersion(rs.getString(3));
			po.setLoadOffCycleCustomers("Y".equals(rs.getString(4)));
			po.setInitialLoadRequired("Y".equals(rs.getString(5)));
			long workstationID = rs.getLong(6);
			// A NULL workstation id reads as 0 through getLong and so becomes null here.
			po.setPackingAssistantWorkstation(workstationID > 0 ? new Workstation(workstationID) : null);
			po.setLastLoadStartTimestamp(rs.getTimestamp(7));
			po.setSystemUserID(rs.getLong(8));
			po.setTimestamp(rs.getTimestamp(9));
		}
	}

	/** The code of the packing workstation of the device with the code in the plant of the stop's route; empty when it has none. */
	@Override
	public String getWorkstationCodeForMobileDevice(long stopID, String mobileDeviceCode) throws ServerArchipelException
	{
		// A device with no plant matches any stop. Otherwise its plant must be the plant of the
		// route control of the stop. Only the first row's code is returned.
		List<String> codes = GarmentJdbc.queryList("select W.CODE from MOBILEDEVICE MD, WORKSTATION W where MD.CODE = ?"
				+ " and W.WORKSTATION_ID = MD.PACKINGASSISTANTWORKSTATION_ID and (MD.PLANT_ID is null or MD.PLANT_ID in (select RC.PLANT_ID"
				+ " from STOP S, ROUTECONTROL RC where S.STOP_ID = ? and RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID))", rs -> rs.getString(1),
				mobileDeviceCode, stopID);
		return codes.isEmpty() ? "" : codes.get(0);
	}

	/** Locks the device's row for the rest of the transaction. */
	@Override
	public void lockMobileDeviceRecord(MobileDevice mobileDevice) throws ServerArchipelException
	{
		// The selected value is discarded. The "for update" row lock is the point, and it is held
		// until the transaction commits or rolls back.
		GarmentJdbc.queryLong("select MOBILEDEVICE_ID from MOBILEDEVICE where MOBILEDEVICE_ID = ? for update", mobileDevice.getID());
	}
}
