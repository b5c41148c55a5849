/*
 * Creates, stores, loads and deletes form layout rows through the SQL set up in the constructor,
 * and loads a layout's statement settings as its details. create and store share bind, because
 * their SQL lists the parameters in the same order: code, system user, timestamp, id.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.FormLayoutStatement;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the form layouts (table FORMLAYOUT: delivery note, invoice, statement layouts),
 * with the statement settings of a layout (FORMLAYOUTSTATEMENT) as its details.
 */
@Repository
public class PDFormLayout extends PersistenceDelegate<FormLayout>
{
	public PDFormLayout()
	{
		CREATE = "insert into FORMLAYOUT (CODE, SYSTEMUSER_ID, TIMESTAMP, FORMLAYOUT_ID) values (" + getParams(4) + ")";
		LOAD = "select CODE, SYSTEMUSER_ID, TIMESTAMP from FORMLAYOUT where FORMLAYOUT_ID = ?";
		STORE = "update FORMLAYOUT set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FORMLAYOUT_ID = ?";
		REMOVE = "delete from FORMLAYOUT where FORMLAYOUT_ID = ?";
		// Reads the audit fields with "for update", locking the row until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FORMLAYOUT where FORMLAYOUT_ID = ? for update";
		TABLENAME = "FORMLAYOUT";
		TABLENAME_ID = "FORMLAYOUT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, FormLayout layout, long sysUserID) throws Exception
	{
		// The id is taken before bind because bind writes it into parameter 4, the FORMLAYOUT_ID
		// of the insert.
		layout.setID(getTableNextID(Transaction.getConnection(), "FORMLAYOUT"));
		bind(stmt, layout, sysUserID);
		stmt.executeUpdate();
		return layout.getID();
	}

	@Override
	public void store(PreparedStatement stmt, FormLayout layout, long sysUserID) throws Exception
	{
		bind(stmt, layout, sysUserID);
		// No updated row means the layout is gone, which is raised as an SQLException with the
		// NO_DATA_FOUND code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, FormLayout layout, long sysUserID) throws SQLException
	{
		stmt.setString(1, layout.getCode());
		stmt.setLong(2, sysUserID);
		// Every create and store stamps the row with the current time, not with a time kept on the
		// layout.
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, layout.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FormLayout layout) throws Exception
	{
		stmt.setLong(1, layout.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			layout.setCode(rs.getString(1));
			layout.setSystemUserID(rs.getLong(2));
			layout.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The layout's statement settings; none when the layout has no statement row. */
	@Override
	public void loadDetails(FormLayout layout) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select CHARGESTATEMENTHANDLING from FORMLAYOUTSTATEMENT where FORMLAYOUT_ID = ?"))
		{
			stmt.setLong(1, layout.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				// Stays null when the layout has no FORMLAYOUTSTATEMENT row, so the layout ends up
				// with no statement settings rather than keeping earlier ones.
				FormLayoutStatement statement = null;
				if ( rs.next() )
				{
					statement = new FormLayoutStatement(layout.getID());
					// Only "Y" turns charge statement handling on; NULL or any other value reads
					// as false.
					statement.setChargeStatementHandling("Y".equals(rs.getString(1)));
				}
				layout.setFormLayoutStatement(statement);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
