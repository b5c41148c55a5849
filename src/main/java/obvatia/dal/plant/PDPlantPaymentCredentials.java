/*
 * Records which plants have payment credentials in PLANTPAYMENTCREDENTIALS. There is one row per
 * plant, keyed by the plant id, holding only the user who created it and when. The constructor
 * sets statements to create, load and remove the row, but none to update it.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** The electronic payment credentials of a plant (PLANTPAYMENTCREDENTIALS), keyed by the plant id. */
@Repository
public class PDPlantPaymentCredentials extends PersistenceDelegate<PlantPaymentCredentials> implements IPDPlantPaymentCredentials
{
	public PDPlantPaymentCredentials()
	{
		// PLANT_ID comes last, so create binds the user at 1, the time at 2 and the plant at 3.
		CREATE = "insert into PLANTPAYMENTCREDENTIALS (SYSTEMUSER_ID, TIMESTAMP, PLANT_ID) values (" + getParams(3) + ")";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from PLANTPAYMENTCREDENTIALS where PLANT_ID = ?";
		REMOVE = "delete from PLANTPAYMENTCREDENTIALS where PLANT_ID = ?";
		TABLENAME = "PLANTPAYMENTCREDENTIALS";
		TABLENAME_ID = "PLANT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PlantPaymentCredentials po, long sysUserID) throws Exception
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, po.getID());
		stmt.executeUpdate();
		// The plant id is returned, because no id is generated.
		return po.getID();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantPaymentCredentials po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		}
	}
}
