/*
 * Stores and reads the container lines of packing notes as children of the note through PDPOChild.
 * Each create and store resolves the parent note id, and bind writes it together with the other
 * values in COLUMNS order, while read fills a line back in the same order. loadAll and
 * getPackingNoteContainersForStop list lines through query. The private count and update helpers
 * serve the existence checks, the next sequence number and the removal of a container from a note.
 * Each line read is flagged 'X'.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/** Persistence of the container lines of a packing note (PACKINGNOTECONTAINER), children of the packing note. */
@Repository
public class PDPackingNoteContainer extends PDPOChild<PackingNoteContainer> implements IPDPackingNoteContainer
{
	/**
	 * These are the 25 columns shared by the insert, SELECT, bind and read, with the id first and
	 * the audit columns last.
	 */
	private static final String COLUMNS = "PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, SEQUENCENUMBER, CONTAINER_ID, CONTAINERTYPE_ID, UNIQUECURTAIN_ID, "
			+ "WEIGHINGCATEGORY_ID, WEIGHINGTICKETLINE_ID, GROSSWEIGHT, TAREWEIGHT, SOILPORTION, WEIGHTDECIMALS, AMOUNT, PRICE, TAXGROUPCODE, "
			+ "WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP, DELIVERYSCANTIMESTAMP, CURTAINSCANTIMESTAMP, REFERENCEWEIGHING, SPECIALLENGTH, SPECIALWIDTH, "
			+ "SPECIALQUANTITY, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from PACKINGNOTECONTAINER ";

	public PDPackingNoteContainer()
	{
		// The base class takes the insert, update and delete statements. The insert has 25
		// placeholders, and the last placeholder of the update is the id.
		super("insert into PACKINGNOTECONTAINER (" + COLUMNS + ") values (" + getParams(25) + ")",
				"update PACKINGNOTECONTAINER set PACKINGNOTE_ID = ?, SEQUENCENUMBER = ?, CONTAINER_ID = ?, CONTAINERTYPE_ID = ?, UNIQUECURTAIN_ID = ?, "
						+ "WEIGHINGCATEGORY_ID = ?, WEIGHINGTICKETLINE_ID = ?, GROSSWEIGHT = ?, TAREWEIGHT = ?, SOILPORTION = ?, WEIGHTDECIMALS = ?, AMOUNT = ?, "
						+ "PRICE = ?, TAXGROUPCODE = ?, WEIGHINGSEQUENCENR = ?, WEIGHINGTIMESTAMP = ?, DELIVERYSCANTIMESTAMP = ?, CURTAINSCANTIMESTAMP = ?, "
						+ "REFERENCEWEIGHING = ?, SPECIALLENGTH = ?, SPECIALWIDTH = ?, SPECIALQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where PACKINGNOTECONTAINER_ID = ?",
				"delete from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ?");
		LOAD = SELECT + "where PACKINGNOTECONTAINER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ? for update";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// The parent is the note id that the line itself carries.
		return ((PackingNoteContainer) po).getPackingNoteID();
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteContainer po, long sysUserID) throws Exception
	{
		// The public create and store call the overloads that take a parent, passing the line's
		// own note id.
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteContainer po, long sysUserID) throws Exception
	{
		// The id goes to placeholder 1, and bind fills 2 to 25.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTECONTAINER");
		stmt.setLong(1, id);
		bind(stmt, 2, parentID, po, sysUserID);
		stmt.executeUpdate();
		// After the insert the line takes the parent id it was written with, so it matches the
		// stored row even when the caller passed a different parent.
		po.setPackingNoteID(parentID);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteContainer po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteContainer po, long sysUserID) throws Exception
	{
		// bind fills 1 to 24 and returns 25, the id placeholder of the where clause. An update
		// that changes no row raises NO_DATA_FOUND.
		int idx = bind(stmt, 1, parentID, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, long parentID, PackingNoteContainer po, long sysUserID) throws SQLException
	{
		// This order must follow COLUMNS after the id exactly, because the placeholders are
		// positional and one value out of place shifts every later column.
		stmt.setLong(idx++, parentID);
		stmt.setShort(idx++, po.getSequenceNumber());
		// References that are unset, or whose id is 0 or below, are written as SQL NULL.
		setID(stmt, idx++, po.getContainer());
		setID(stmt, idx++, po.getContainerType());
		setID(stmt, idx++, po.getUniqueCurtain());
		setID(stmt, idx++, po.getWeighingCategory());
		setID(stmt, idx++, po.getWeighingTicketLine());
		stmt.setDouble(idx++, po.getGrossWeight());
		stmt.setDouble(idx++, po.getTareWeight());
		stmt.setDouble(idx++, po.getSoilPortion());
		stmt.setInt(idx++, po.getWeightDecimals());
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDouble(idx++, po.getPrice());
		stmt.setString(idx++, po.getTaxGroupCode());
		stmt.setString(idx++, po.getWeighingSequencenr());
		stmt.setTimestamp(idx++, po.getWeighingTimestamp());
		stmt.setTimestamp(idx++, po.getDeliveryScanTimestamp());
		stmt.setTimestamp(idx++, po.getCutainScanTimestamp());
		// The flag is stored as 'Y' or 'N'. read turns only 'Y' back into true, so a NULL or any
		// other value reads as false.
		stmt.setString(idx++, po.isReferenceWeighing() ? "Y" : "N");
		stmt.setInt(idx++, po.getSpecialLength());
		stmt.setInt(idx++, po.getSpecialWidth());
		stmt.setInt(idx++, po.getSpecialQuantity());
		stmt.setLong(idx++, sysUserID);
		// The last-change time is always the current time, not the value the object holds.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteContainer po) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The statement belongs to the caller. Only the id is bound, and only the result set
			// is closed here.
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<PackingNoteContainer> loadAll(long packingNoteID) throws ServerArchipelException
	{
		// Lines come in sequence order, with ties broken by id.
		return query(SELECT + "where PACKINGNOTE_ID = ? order by SEQUENCENUMBER, PACKINGNOTECONTAINER_ID", packingNoteID);
	}

	private ArrayList<PackingNoteContainer> query(String sql, long... params) throws ServerArchipelException
	{
		ArrayList<PackingNoteContainer> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Every parameter is bound as a long.
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PackingNoteContainer pnc = new PackingNoteContainer(rs.getLong(1));
				read(rs, pnc);
				result.add(pnc);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static void read(ResultSet rs, PackingNoteContainer pnc) throws SQLException
	{
		// Column 1, the id, was used by the caller to build the object.
		int idx = 2;
		pnc.setPackingNoteID(rs.getLong(idx++));
		pnc.setSequenceNumber(rs.getShort(idx++));
		long id = rs.getLong(idx++);
		// Each reference with an id of 0 or below becomes null. This includes a NULL column, which
		// getLong reads as 0.
		pnc.setContainer(id > 0 ? new Container(id) : null);
		id = rs.getLong(idx++);
		pnc.setContainerType(id > 0 ? new ContainerType(id) : null);
		id = rs.getLong(idx++);
		pnc.setUniqueCurtain(id > 0 ? new UniqueCurtain(id) : null);
		id = rs.getLong(idx++);
		pnc.setWeighingCategory(id > 0 ? new WeighingCategory(id) : null);
		id = rs.getLong(idx++);
		pnc.setWeighingTicketLine(id > 0 ? new WeighingTicketLine(id) : null);
		pnc.setGrossWeight(rs.getDouble(idx++));
		pnc.setTareWeight(rs.getDouble(idx++));
		pnc.setSoilPortion(rs.getDouble(idx++));
		pnc.setWeightDecimals(rs.getInt(idx++));
		pnc.setAmount(rs.getDouble(idx++));
		pnc.setPrice(rs.getDouble(idx++));
		pnc.setTaxGroupCode(rs.getString(idx++));
		pnc.setWeighingSequencenr(rs.getString(idx++));
		pnc.setWeighingTimestamp(rs.getTimestamp(idx++));
		pnc.setDeliveryScanTimestamp(rs.getTimestamp(idx++));
		pnc.setCutainScanTimestamp(rs.getTimestamp(idx++));
		pnc.setReferenceWeighing("Y".equals(rs.getString(idx++)));
		pnc.setSpecialLength(rs.getInt(idx++));
		pnc.setSpecialWidth(rs.getInt(idx++));
		pnc.setSpecialQuantity(rs.getInt(idx++));
		pnc.setSystemUserID(rs.getLong(idx++));
		pnc.setTimestamp(rs.getTimestamp(idx));
		// Each line read is flagged 'X', as PDPackingNoteLine does with its loaded lines.
		pnc.setDbFlag('X');
	}

	@Override
	public void disconnectContainerFromDN(long packingNoteID, long containerID) throws ServerArchipelException
	{
		// Removes every line of the note for that container, not only the first.
		update("delete from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and CONTAINER_ID = ?", packingNoteID, containerID);
	}

	@Override
	public boolean existsPackingNoteContainerForPN(long packingNoteID, long containerID) throws ServerArchipelException
	{
		return count("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and CONTAINER_ID = ?", packingNoteID, containerID) > 0;
	}

	@Override
	public short getNextAvailableSequenceNrForPackingNote(long packingNoteID) throws ServerArchipelException
	{
		return (short) (count("select nvl(max(SEQUENCENUMBER), 0) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", packingNoteID) + 1);
	}

	@Override
	public PackingNoteContainer getPackingNoteContainerFromPN(long packingNoteID) throws ServerArchipelException
	{
		ArrayList<PackingNoteContainer> list = loadAll(packingNoteID);
		// Returns the note's first line by sequence number, or null when the note has none.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public boolean isCurtainAlreadyScannedOnPackingNote(long packingNoteID, long uniqueCurtainID) throws ServerArchipelException
	{
		return count("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and UNIQUECURTAIN_ID = ?", packingNoteID, uniqueCurtainID) > 0;
	}

	/** The container lines of the stop's packing notes, not cancelled (status PN 40). */
	@Override
	public ArrayList getPackingNoteContainersForStop(long stopID) throws ServerArchipelException
	{
		// The id of the cancelled status is looked up by its code in the PN group for the session
		// locale, and that status is then excluded.
		long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		// replace puts the PNC. prefix on every column so the two tables can be joined without
		// ambiguous names. The rows keep the layout of COLUMNS, so query and read work unchanged.
		return query("select PNC." + COLUMNS.replace(", ", ", PNC.") + " from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN "
				+ "where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and PN.STOP_ID = ? and PN.STATUS_ID <> ? order by PN.PACKINGNOTE_ID, PNC.SEQUENCENUMBER",
				stopID, statusCancelled);
	}

	private long count(String sql, long... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			// A query that returns no row counts as 0.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// This line is reached only when handle returns instead of throwing, and the caller
			// then sees 0.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void update(String sql, long... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			// The number of changed rows is not passed on.
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
