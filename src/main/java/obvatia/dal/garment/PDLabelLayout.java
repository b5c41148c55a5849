/*
 * Maps label layouts to and from LABELLAYOUT rows through the statement hooks of
 * PersistenceDelegate: the constructor fills the SQL strings, and create, store and loadInfo bind
 * or read the row's columns. bind and read share one column order, and both the insert and the
 * update take the id as their fifth parameter. loadInfoMultiple fetches many layouts in one query
 * and merges them into the caller's map. getDefaultLabelLayout picks a single layout by its type.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.LabelLayout;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the label layouts (LABELLAYOUT; LAYOUTTYPE 1 code label, 2 name label). */
@Repository
public class PDLabelLayout extends PersistenceDelegate<LabelLayout> implements IPDLabelLayout
{
	/**
	 * read depends on this column order: id 1, code 2, description 3, user 4, timestamp 5.
	 */
	private static final String SELECT = "select LABELLAYOUT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from LABELLAYOUT ";

	public PDLabelLayout()
	{
		// The id comes last in both the insert and the update, so one bind call serves both
		// statements.
		CREATE = "insert into LABELLAYOUT (CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, LABELLAYOUT_ID) values (" + getParams(5) + ")";
		LOAD = SELECT + "where LABELLAYOUT_ID = ?";
		STORE = "update LABELLAYOUT set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELLAYOUT_ID = ?";
		REMOVE = "delete from LABELLAYOUT where LABELLAYOUT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LABELLAYOUT where LABELLAYOUT_ID = ? for update";
		TABLENAME = "LABELLAYOUT";
		TABLENAME_ID = "LABELLAYOUT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, LabelLayout po, long sysUserID) throws Exception
	{
		// The new id must be set on the object before binding, because bind writes po.getID() into
		// parameter 5.
		po.setID(getTableNextID(Transaction.getConnection(), "LABELLAYOUT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LabelLayout po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that matches no row means the layout is gone, and this is reported as a
		// no-data-found SQLException.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, LabelLayout po, long sysUserID) throws SQLException
	{
		stmt.setString(1, po.getCode());
		stmt.setString(2, po.getDescription());
		stmt.setLong(3, sysUserID);
		// The row gets the current time of this server, not the timestamp held by the object.
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
	}

	private static LabelLayout read(ResultSet rs, LabelLayout po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelLayout po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// read is called without rs.next(), so it relies on reload returning a result set already
		// on the row.
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	/** Fills each value of the map (a new label layout when null) with the stored layout of its key. */
	@Override
	public void loadInfoMultiple(Map<Long, LabelLayout> labelLayouts) throws ServerArchipelException
	{
		if ( labelLayouts == null || labelLayouts.isEmpty() )
			return;
		List<Long> ids = new ArrayList<>(labelLayouts.keySet());
		for ( LabelLayout stored : GarmentJdbc.queryList(SELECT + "where " + prepareConditionsForSqlInSplitted("LABELLAYOUT_ID", ids.size()),
				rs -> read(rs, new LabelLayout()), ids.toArray()))
		{
			// A key mapped to null gets the freshly read layout, while an existing layout is
			// updated in place, so references the caller holds see the stored values. Keys with no
			// stored row keep their value unchanged.
			LabelLayout layout = labelLayouts.get(stored.getID());
			if ( layout == null )
				labelLayouts.put(stored.getID(), stored);
			else
			{
				layout.setCode(stored.getCode());
				layout.setDescription(stored.getDescription());
				layout.setSystemUserID(stored.getSystemUserID());
				layout.setTimestamp(stored.getTimestamp());
			}
		}
	}

	@Override
	public LabelLayout getDefaultLabelLayout(int layoutType) throws ServerArchipelException
	{
		List<LabelLayout> layouts = GarmentJdbc.queryList(SELECT + "where LAYOUTTYPE = ? and DEFAULTLAYOUT = 'Y' order by LABELLAYOUT_ID",
				rs -> read(rs, new LabelLayout()), layoutType);
		// When several defaults share a type, the lowest id wins. When there is none, the method
		// returns null.
		return layouts.isEmpty() ? null : layouts.get(0);
	}
}
