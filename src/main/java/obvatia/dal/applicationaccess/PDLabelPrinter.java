/*
 * Reads and writes LABELPRINTER rows, which hold only an id and the audit user and time, and finds
 * which printer a workstation uses for a label layout. create and store share bind, so the insert
 * and the update take the same three parameters in the same order, with the id last.
 * getConfiguredLabelPrinter reads the workstation mapping first and then fills the printer through
 * the inherited loadInfo.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the label printers (LABELPRINTER); the printer of a label layout on a workstation is in WORKSTATIONLABELPRINTER. */
@Repository
public class PDLabelPrinter extends PersistenceDelegate<LabelPrinter> implements IPDLabelPrinter
{
	public PDLabelPrinter()
	{
		// The column order here and in STORE must stay user, timestamp, id, because bind fills
		// positions 1 to 3 in that order for both statements.
		CREATE = "insert into LABELPRINTER (SYSTEMUSER_ID, TIMESTAMP, LABELPRINTER_ID) values (" + getParams(3) + ")";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from LABELPRINTER where LABELPRINTER_ID = ?";
		STORE = "update LABELPRINTER set SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELPRINTER_ID = ?";
		REMOVE = "delete from LABELPRINTER where LABELPRINTER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LABELPRINTER where LABELPRINTER_ID = ? for update";
		TABLENAME = "LABELPRINTER";
		TABLENAME_ID = "LABELPRINTER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, LabelPrinter printer, long sysUserID) throws Exception
	{
		// The id is taken before binding because bind writes it into the third parameter; the same
		// id is then returned.
		printer.setID(getTableNextID(Transaction.getConnection(), "LABELPRINTER"));
		bind(stmt, printer, sysUserID);
		stmt.executeUpdate();
		return printer.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LabelPrinter printer, long sysUserID) throws Exception
	{
		bind(stmt, printer, sysUserID);
		// Zero updated rows means no row has this id, and that is reported as NO_DATA_FOUND
		// instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, LabelPrinter printer, long sysUserID) throws SQLException
	{
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, printer.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelPrinter printer) throws Exception
	{
		stmt.setLong(1, printer.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An unknown id raises NO_DATA_FOUND; otherwise only the user and timestamp are
			// filled, since the id is the input.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			printer.setSystemUserID(rs.getLong(1));
			printer.setTimestamp(rs.getTimestamp(2));
		}
	}

	@Override
	public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workstationID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long printerID = 0;
		try
		{
			// Rows without a printer are skipped, and only the first row is read, so when several
			// rows match, the lowest WORKSTATIONLABELPRINTER_ID wins.
			stmt = Transaction.getConnection().prepareStatement("select LABELPRINTER_ID from WORKSTATIONLABELPRINTER where LABELLAYOUT_ID = ? and WORKSTATION_ID = ? "
					+ "and LABELPRINTER_ID is not null order by WORKSTATIONLABELPRINTER_ID");
			stmt.setLong(1, labelLayoutID);
			stmt.setLong(2, workstationID);
			rs = stmt.executeQuery();
			if ( rs.next() )
				printerID = rs.getLong(1);
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// No mapping row, or a stored id of 0 or below, gives null rather than a printer.
		if ( printerID <= 0 )
			return null;
		LabelPrinter printer = new LabelPrinter(printerID);
		// The inherited single-argument loadInfo fills the new printer before it is returned.
		loadInfo(printer);
		return printer;
	}
}
