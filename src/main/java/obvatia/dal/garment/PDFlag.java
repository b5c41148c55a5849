/*
 * Persists flags with their per-language descriptions, held in FLAG_DESC by a
 * DescriptionObjectPDHelper. One bind method fills the seven shared fields for both insert and
 * update, with the caller placing FLAG_ID before or after them. After each create or store, the
 * descriptions are written through the helper, and loadInfo reads them back after the row itself.
 * Loading also counts the AUTOMATICFLAG rows of the flag to set its automatic marker. Flags can be
 * found from an automatic flag ID or listed by code.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.garment.Flag;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of flags (table FLAG), with their descriptions (FLAG_DESC). */
@Repository
public class PDFlag extends PersistenceDelegate<Flag> implements IPDFlag
{
	/**
	 * Reads and writes the flag descriptions, keyed by flag ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDFlag(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into FLAG (FLAG_ID, CODE, FLAGTYPE, TRANSFER, PROHIBITDELIVERY, ASSIGNFLAGCANCELSCAN, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(8) + ")";
		STORE = "update FLAG set CODE = ?, FLAGTYPE = ?, TRANSFER = ?, PROHIBITDELIVERY = ?, ASSIGNFLAGCANCELSCAN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where FLAG_ID = ?";
		// The count subquery is column 8 and is greater than zero when any automatic flag points
		// at this flag.
		LOAD = "select F.CODE, F.FLAGTYPE, F.TRANSFER, F.PROHIBITDELIVERY, F.ASSIGNFLAGCANCELSCAN, F.SYSTEMUSER_ID, F.TIMESTAMP, "
				+ "(select count(*) from AUTOMATICFLAG AF where AF.FLAG_ID = F.FLAG_ID) from FLAG F where F.FLAG_ID = ?";
		REMOVE = "delete from FLAG where FLAG_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FLAG where FLAG_ID = ? for update";
	}

	@PostConstruct
	public void initialize()
	{
		// The helper is pointed at FLAG_DESC only once the bean is constructed, before any
		// description is read or stored.
		pdDescriptionObject.initialize("FLAG_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, Flag po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "FLAG");
		stmt.setLong(1, id);
		// Binding starts at 2 because FLAG_ID is the first insert placeholder.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Flag po, long sysUserID) throws Exception
	{
		// bind fills parameters 1 to 7 and returns 8, which is the FLAG_ID placeholder of the
		// update.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, Flag po, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, po.getCode());
		stmt.setInt(idx++, po.getFlagType());
		stmt.setInt(idx++, po.getTransfer());
		// Booleans are stored as Y or N, and loadInfo treats any value other than Y as false.
		stmt.setString(idx++, po.isProhibitDelivery() ? "Y" : "N");
		stmt.setString(idx++, po.isAssignFlagCancelScan() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Flag po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// The query is run directly rather than through reload, so a missing row is checked
			// here and raised as NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
			po.setFlagType(rs.getInt(2));
			po.setTransfer(rs.getInt(3));
			po.setProhibitDelivery("Y".equals(rs.getString(4)));
			po.setAssignFlagCancelScan("Y".equals(rs.getString(5)));
			po.setSystemUserID(rs.getLong(6));
			po.setTimestamp(rs.getTimestamp(7));
			po.setAutoFlag(rs.getInt(8) > 0);
		}
		// Descriptions are loaded after the result set closes, through a separate query of the
		// helper.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	@Override
	protected void actionsAfterCreatePO(Flag po) throws ServerArchipelException
	{
		super.actionsAfterCreatePO(po);
		// The descriptions are keyed by po.getID(), which create sets on the flag.
		storeDescriptions(po);
	}

	@Override
	protected void actionsAfterStorePO(Flag po) throws ServerArchipelException
	{
		super.actionsAfterStorePO(po);
		storeDescriptions(po);
	}

	private void storeDescriptions(Flag po) throws ServerArchipelException
	{
		try
		{
			pdDescriptionObject.storeDescriptions(po.getID(), getSysUserID(), po.getAllDescriptions());
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public Flag getFlagForAutomaticFlagID(int automaticFlagID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long flagID = -1;
		try
		{
			// The FLAG_ID is not null condition makes an automatic flag without a flag look the
			// same as a missing one.
			stmt = con.prepareStatement("select FLAG_ID from AUTOMATICFLAG where AUTOMATICFLAG_ID = ? and FLAG_ID is not null");
			stmt.setInt(1, automaticFlagID);
			rs = stmt.executeQuery();
			if ( rs.next() )
				flagID = rs.getLong(1);
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// flagID stays -1 when no row is found, and the method then returns null.
		if ( flagID < 0 )
			return null;
		Flag flag = new Flag(flagID);
		loadInfo(flag);
		return flag;
	}

	@Override
	public java.util.List<Flag> getAllFlagsForRA() throws ServerArchipelException
	{
		java.util.List<Flag> flags = new java.util.ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"select F.FLAG_ID, F.CODE, F.FLAGTYPE, F.TRANSFER, F.PROHIBITDELIVERY, F.ASSIGNFLAGCANCELSCAN, F.SYSTEMUSER_ID, F.TIMESTAMP from FLAG F order by F.CODE");
				ResultSet rs = stmt.executeQuery())
		{
			while ( rs.next() )
			{
				// This list sets neither the automatic marker nor the descriptions, unlike
				// loadInfo.
				Flag flag = new Flag(rs.getLong(1));
				flag.setCode(rs.getString(2));
				flag.setFlagType(rs.getInt(3));
				flag.setTransfer(rs.getInt(4));
				flag.setProhibitDelivery("Y".equals(rs.getString(5)));
				flag.setAssignFlagCancelScan("Y".equals(rs.getString(6)));
				flag.setSystemUserID(rs.getLong(7));
				flag.setTimestamp(rs.getTimestamp(8));
				flags.add(flag);
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		return flags;
	}
}
