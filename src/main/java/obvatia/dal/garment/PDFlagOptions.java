/*
 * Persists, per flag and dialog, whether the dialog shows, confirms or removes the flag, and lists
 * a flag's options. The three booleans are stored as Y/N strings. Rows are read through a left
 * join to DIALOGS, so each option object carries its dialog's code and description. One shared
 * read method serves both loadInfo and the per-flag list.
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
import obvatia.bl.garment.FlagOptions;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The options of a flag per dialog (FLAGOPTIONS): whether the dialog shows it, asks to confirm it, removes it. */
@Repository
public class PDFlagOptions extends PersistenceDelegate<FlagOptions> implements IPDFlagOptions
{
	/**
	 * The left outer join keeps options whose dialog is missing; their D columns come back NULL.
	 * read depends on the position of each column.
	 */
	private static final String SELECT = "select FO.FLAGOPTIONS_ID, FO.DIALOG_ID, D.CODE, D.DESCRIPTION, FO.CONFIRM, FO.REMOVE, FO.SHOW, FO.SYSTEMUSER_ID, FO.TIMESTAMP, FO.FLAG_ID "
			+ "from FLAGOPTIONS FO left outer join DIALOGS D on D.DIALOG_ID = FO.DIALOG_ID ";

	public PDFlagOptions()
	{
		// The id is the last of 8 parameters in both CREATE and STORE, so one bind covers both.
		CREATE = "insert into FLAGOPTIONS (DIALOG_ID, CONFIRM, REMOVE, SHOW, SYSTEMUSER_ID, TIMESTAMP, FLAG_ID, FLAGOPTIONS_ID) values (" + getParams(8) + ")";
		LOAD = SELECT + "where FO.FLAGOPTIONS_ID = ?";
		STORE = "update FLAGOPTIONS set DIALOG_ID = ?, CONFIRM = ?, REMOVE = ?, SHOW = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, FLAG_ID = ? where FLAGOPTIONS_ID = ?";
		REMOVE = "delete from FLAGOPTIONS where FLAGOPTIONS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FLAGOPTIONS where FLAGOPTIONS_ID = ? for update";
		TABLENAME = "FLAGOPTIONS";
		TABLENAME_ID = "FLAGOPTIONS_ID";
	}

	@Override
	public long create(PreparedStatement stmt, FlagOptions po, long sysUserID) throws Exception
	{
		// The next table id is assigned before bind, which writes it as parameter 8.
		po.setID(getTableNextID(Transaction.getConnection(), "FLAGOPTIONS"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, FlagOptions po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means the id is gone, and an SQLException with vendor code
		// NO_DATA_FOUND is thrown.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, FlagOptions fo, long sysUserID) throws SQLException
	{
		// A dialog or flag with an id of 0 or less is bound as NULL.
		if ( fo.getDialogs() != null && fo.getDialogs().getID() > 0 )
			stmt.setLong(1, fo.getDialogs().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		// Booleans are written as Y or N, and the timestamp is the current time on each write.
		stmt.setString(2, fo.isConfirm() ? "Y" : "N");
		stmt.setString(3, fo.isRemove() ? "Y" : "N");
		stmt.setString(4, fo.isShow() ? "Y" : "N");
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		if ( fo.getFlag() != null && fo.getFlag().getID() > 0 )
			stmt.setLong(7, fo.getFlag().getID());
		else
			stmt.setNull(7, Types.NUMERIC);
		stmt.setLong(8, fo.getID());
	}

	private static FlagOptions read(ResultSet rs, FlagOptions fo) throws SQLException
	{
		fo.setID(rs.getLong(1));
		long dialogID = rs.getLong(2);
		Dialogs dialogs = null;
		// Code and description are read only when a dialog id is present; otherwise the options
		// have no dialog.
		if ( dialogID > 0 )
		{
			dialogs = new Dialogs(dialogID);
			dialogs.setCode(rs.getString(3));
			dialogs.setDescription(rs.getString(4));
		}
		fo.setDialogs(dialogs);
		// confirm and remove are true only for Y, but show is true unless the value is N, so a
		// NULL SHOW reads as shown.
		fo.setConfirm("Y".equals(rs.getString(5)));
		fo.setRemove("Y".equals(rs.getString(6)));
		fo.setShow(!"N".equals(rs.getString(7)));
		fo.setSystemUserID(rs.getLong(8));
		fo.setTimestamp(rs.getTimestamp(9));
		long flagID = rs.getLong(10);
		fo.setFlag(flagID > 0 ? new Flag(flagID) : null);
		return fo;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FlagOptions fo) throws Exception
	{
		stmt.setLong(1, fo.getID());
		try (ResultSet rs = reload(stmt, fo))
		{
			read(rs, fo);
		}
	}

	/** The options of the flag, with their dialog's code. */
	@Override
	public ArrayList<FlagOptions> getFlagOptionsForFlag(long flagID) throws ServerArchipelException
	{
		// Rows are sorted by dialog id and wrapped in an ArrayList to match the return type.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + "where FO.FLAG_ID = ? order by FO.DIALOG_ID", rs -> read(rs, new FlagOptions()), flagID));
	}
}
