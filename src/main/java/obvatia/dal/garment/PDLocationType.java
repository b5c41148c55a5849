/*
 * Maps stock room location types to LOCATIONTYPE rows for PersistenceDelegate. The constructor
 * sets the SQL, and create draws a new id. create and store share one bind whose four parameters
 * end with the id. The only business column is the picking flag, stored as 'Y' or 'N'.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.LocationType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The types of stock room locations (LOCATIONTYPE), e.g. whether garments are picked there. */
@Repository
public class PDLocationType extends PersistenceDelegate<LocationType> implements IPDLocationType
{
	public PDLocationType()
	{
		// The id is last here, as in STORE, so bind fills parameters 1 to 4 the same way for both.
		CREATE = "insert into LOCATIONTYPE (PICKINGLOCATION, SYSTEMUSER_ID, TIMESTAMP, LOCATIONTYPE_ID) values (" + getParams(4) + ")";
		LOAD = "select LOCATIONTYPE_ID, PICKINGLOCATION, SYSTEMUSER_ID, TIMESTAMP from LOCATIONTYPE where LOCATIONTYPE_ID = ?";
		STORE = "update LOCATIONTYPE set PICKINGLOCATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOCATIONTYPE_ID = ?";
		REMOVE = "delete from LOCATIONTYPE where LOCATIONTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LOCATIONTYPE where LOCATIONTYPE_ID = ? for update";
		TABLENAME = "LOCATIONTYPE";
		TABLENAME_ID = "LOCATIONTYPE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, LocationType po, long sysUserID) throws Exception
	{
		// The id is set before bind, which writes it into parameter 4.
		po.setID(getTableNextID(Transaction.getConnection(), "LOCATIONTYPE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LocationType po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that matches no row means the type was deleted, and this is reported as
		// no-data-found.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, LocationType po, long sysUserID) throws SQLException
	{
		// loadInfo tests only for "Y", so any other stored value reads back as false.
		stmt.setString(1, po.isPickingLocation() ? "Y" : "N");
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LocationType po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// The columns are read without rs.next(), relying on reload to return the set on its row.
		try (ResultSet rs = reload(stmt, po))
		{
			po.setID(rs.getLong(1));
			po.setPickingLocation("Y".equals(rs.getString(2)));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		}
	}
}
