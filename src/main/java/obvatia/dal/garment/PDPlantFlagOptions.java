/*
 * Persists a plant's per-dialog choices of whether to show or remove a flag, and lists them for a
 * flag. The plant is not a field of the options object: create binds it from the session's current
 * plant, and the per-flag list filters on that same plant. Reads join DIALOGS to fill in the
 * dialog's code and description, through one read method that loadInfo also uses.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PlantFlagOptions;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The options of a flag per dialog that a plant sets (PLANTFLAGOPTIONS): whether the dialog shows it, removes it. */
@Repository
public class PDPlantFlagOptions extends PersistenceDelegate<PlantFlagOptions> implements IPDPlantFlagOptions
{
	/**
	 * Positions used by read. PLANT_ID is not selected, so a loaded object carries no plant.
	 */
	private static final String SELECT = "select PFO.PLANTFLAGOPTIONS_ID, PFO.DIALOG_ID, D.CODE, D.DESCRIPTION, PFO.REMOVE, PFO.SHOW, PFO.SYSTEMUSER_ID, PFO.TIMESTAMP, PFO.FLAG_ID "
			+ "from PLANTFLAGOPTIONS PFO left outer join DIALOGS D on D.DIALOG_ID = PFO.DIALOG_ID ";

	public PDPlantFlagOptions()
	{
		// CREATE has 8 parameters with PLANT_ID eighth, while STORE has 7 with the id seventh.
		// bind fills 1 to 7, so store never changes a row's plant.
		CREATE = "insert into PLANTFLAGOPTIONS (DIALOG_ID, REMOVE, SHOW, SYSTEMUSER_ID, TIMESTAMP, FLAG_ID, PLANTFLAGOPTIONS_ID, PLANT_ID) values (" + getParams(8) + ")";
		LOAD = SELECT + "where PFO.PLANTFLAGOPTIONS_ID = ?";
		STORE = "update PLANTFLAGOPTIONS set DIALOG_ID = ?, REMOVE = ?, SHOW = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, FLAG_ID = ? where PLANTFLAGOPTIONS_ID = ?";
		REMOVE = "delete from PLANTFLAGOPTIONS where PLANTFLAGOPTIONS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTFLAGOPTIONS where PLANTFLAGOPTIONS_ID = ? for update";
		TABLENAME = "PLANTFLAGOPTIONS";
		TABLENAME_ID = "PLANTFLAGOPTIONS_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PlantFlagOptions po, long sysUserID) throws Exception
	{
		// The id is set before bind, which writes it as parameter 7.
		po.setID(getTableNextID(Transaction.getConnection(), "PLANTFLAGOPTIONS"));
		bind(stmt, po, sysUserID);
		// the options are the session's plant's, as getPlantFlagOptionsForFlag reads them
		if ( getSession() != null && getSession().getCurrentPlantID() > 0 )
			stmt.setLong(8, getSession().getCurrentPlantID());
		else
			stmt.setNull(8, Types.NUMERIC);
		// The statement runs only after parameter 8, the plant, has been bound above.
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PlantFlagOptions po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that matches no rows throws an SQLException with vendor code NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PlantFlagOptions fo, long sysUserID) throws SQLException
	{
		// Ids of 0 or less for the dialog or flag become NULL; the remove and show flags are
		// written as Y or N.
		if ( fo.getDialogs() != null && fo.getDialogs().getID() > 0 )
			stmt.setLong(1, fo.getDialogs().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setString(2, fo.isRemove() ? "Y" : "N");
		stmt.setString(3, fo.isShow() ? "Y" : "N");
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		if ( fo.getFlag() != null && fo.getFlag().getID() > 0 )
			stmt.setLong(6, fo.getFlag().getID());
		else
			stmt.setNull(6, Types.NUMERIC);
		stmt.setLong(7, fo.getID());
	}

	private static PlantFlagOptions read(ResultSet rs, PlantFlagOptions fo) throws SQLException
	{
		fo.setID(rs.getLong(1));
		long dialogID = rs.getLong(2);
		Dialogs dialogs = null;
		if ( dialogID > 0 )
		{
			dialogs = new Dialogs(dialogID);
			dialogs.setCode(rs.getString(3));
			dialogs.setDescription(rs.getString(4));
		}
		fo.setDialogs(dialogs);
		// remove is true only for Y, while show is true unless N, so a NULL SHOW counts as shown.
		fo.setRemove("Y".equals(rs.getString(5)));
		fo.setShow(!"N".equals(rs.getString(6)));
		fo.setSystemUserID(rs.getLong(7));
		fo.setTimestamp(rs.getTimestamp(8));
		long flagID = rs.getLong(9);
		fo.setFlag(flagID > 0 ? new Flag(flagID) : null);
		return fo;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantFlagOptions fo) throws Exception
	{
		stmt.setLong(1, fo.getID());
		try (ResultSet rs = reload(stmt, fo))
		{
			read(rs, fo);
		}
	}

	/** The options of the flag set by the session's plant (all plants' without a session plant), with their dialog's code. */
	@Override
	public ArrayList<PlantFlagOptions> getPlantFlagOptionsForFlag(long flagID) throws ServerArchipelException
	{
		// Without a session the plant is -1. The query binds it twice: for plant 4 only rows with
		// PLANT_ID 4 match, and for -1 or 0 the first test is true, so every plant's rows are
		// returned.
		long plantID = getSession() != null ? getSession().getCurrentPlantID() : -1;
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "where PFO.FLAG_ID = ? and (? <= 0 or PFO.PLANT_ID = ?) order by PFO.DIALOG_ID",
				rs -> read(rs, new PlantFlagOptions()), flagID, plantID, plantID));
	}
}
