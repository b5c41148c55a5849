/*
 * Stores one gateway source key per plant in PLANTCREDITCARDEBC, with the row keyed by the plant's
 * own id rather than a generated one. create and store stamp the acting user and the time, and
 * loadInfo reads back only the key. createOrUpdatePlantCreditCardEBC first checks whether the
 * plant's row exists, then calls the inherited storeInfo or createInfo.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The credit card gateway settings of a plant (PLANTCREDITCARDEBC), keyed by the plant id. */
@Repository
public class PDPlantCreditCardEBC extends PersistenceDelegate<PlantCreditCardEBC> implements IPDPlantCreditCardEBC
{
	public PDPlantCreditCardEBC()
	{
		CREATE = "insert into PLANTCREDITCARDEBC (PLANT_ID, SOURCEKEY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update PLANTCREDITCARDEBC set SOURCEKEY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ?";
		LOAD = "select SOURCEKEY from PLANTCREDITCARDEBC where PLANT_ID = ?";
		REMOVE = "delete from PLANTCREDITCARDEBC where PLANT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PlantCreditCardEBC po, long sysUserID) throws Exception
	{
		stmt.setLong(1, po.getID());
		stmt.setString(2, po.getSourceKey());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// No id is generated, so create returns 0. The row's key is the plant id already on the
		// object.
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, PlantCreditCardEBC po, long sysUserID) throws Exception
	{
		stmt.setString(1, po.getSourceKey());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, po.getID());
		// If no row is updated, the plant has no settings row. This is raised with the
		// NO_DATA_FOUND code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantCreditCardEBC po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSourceKey(rs.getString(1));
		}
	}

	@Override
	public void createOrUpdatePlantCreditCardEBC(PlantCreditCardEBC plantCreditCardEBC) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select 1 from PLANTCREDITCARDEBC where PLANT_ID = ?");
			stmt.setLong(1, plantCreditCardEBC.getID());
			rs = stmt.executeQuery();
			// Only the presence of a row is checked: any row at all means the settings exist.
			exists = rs.next();
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// If the check fails, nothing is written.
			return;
		}
		finally
		{
			// The check's statement and result set are closed before the write starts.
			DbUtils.close(rs, stmt);
		}
		if ( exists )
			storeInfo(plantCreditCardEBC);
		else
			createInfo(plantCreditCardEBC);
	}
}
