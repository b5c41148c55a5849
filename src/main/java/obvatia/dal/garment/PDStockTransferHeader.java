/*
 * Maps a stock transfer object to one row of STOCKTRANSFERHEADER and back, using SQL text that the
 * constructor puts into fields inherited from PersistenceDelegate. For create, the row first gets
 * a new id from the table's id helper, and then the shared bind fills every parameter. For store,
 * bind fills the update statement in the same order. The order of COLUMNS sets the parameter order
 * of the insert and the update and also the column order of the select, so bind and loadInfo must
 * both follow it exactly. Linked objects are written as their ids and are read back as objects
 * that carry only the id.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * Persistence of the stock transfers (STOCKTRANSFERHEADER) from a source stock room to a target
 * stock room, with the internal purchase order and the work order that delivers the stock.
 */
@Repository
public class PDStockTransferHeader extends PersistenceDelegate<StockTransferHeader> implements IPDStockTransferHeader
{
	/**
	 * Sixteen columns. The table id is not in this list; each statement adds it at its own place,
	 * which makes seventeen parameters in all.
	 */
	private static final String COLUMNS = "ACCEPTED, DATECREATED, INTERNALPURCHASEORDERHEADER_ID, STOCKDELIVERYWORKORDER_ID, TRANSFERTYPE, CREATIONUSER_ID, "
			+ "DATEACCEPTED, DATECANCELLED, DATEDELIVERED, DATEREJECTED, SOURCEBUSINESSUNIT_ID, SOURCESTOCKROOM_ID, TARGETBUSINESSUNIT_ID, TARGETSTOCKROOM_ID, "
			+ "SYSTEMUSER_ID, TIMESTAMP";

	public PDStockTransferHeader()
	{
		CREATE = "insert into STOCKTRANSFERHEADER (" + COLUMNS + ", STOCKTRANSFERHEADER_ID) values (" + getParams(17) + ")";
		LOAD = "select STOCKTRANSFERHEADER_ID, " + COLUMNS + " from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?";
		// Replacing each comma with " = ?," turns "ACCEPTED, DATECREATED" into "ACCEPTED = ?,
		// DATECREATED" and the trailing " = ?" closes the last column. The update therefore has
		// the sixteen columns at positions 1 to 16 and the id at 17, the same positions as the
		// insert, so one bind serves both.
		STORE = "update STOCKTRANSFERHEADER set " + COLUMNS.replace(",", " = ?,") + " = ? where STOCKTRANSFERHEADER_ID = ?";
		REMOVE = "delete from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?";
		// The "for update" select locks the row while it reads the user and time of the last
		// write.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ? for update";
		TABLENAME = "STOCKTRANSFERHEADER";
		TABLENAME_ID = "STOCKTRANSFERHEADER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransferHeader po, long sysUserID) throws Exception
	{
		// The id must be set before bind, because bind writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "STOCKTRANSFERHEADER"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockTransferHeader po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update count of zero means no row has this id; it is raised as an SQLException whose
		// vendor code is NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Fills parameters 1 to 16 in COLUMNS order and puts the id at 17. Adding a column means
	 * changing COLUMNS, this method, loadInfo and the count given to getParams.
	 */
	private static void bind(PreparedStatement stmt, StockTransferHeader h, long sysUserID) throws SQLException
	{
		int i = 1;
		// Booleans are stored as "Y" or "N".
		stmt.setString(i++, h.isAccepted() ? "Y" : "N");
		stmt.setDate(i++, h.getDateCreated());
		setID(stmt, i++, h.getInternalPurchaseOrderHeader());
		setID(stmt, i++, h.getStockDeliveryWorkOrder());
		stmt.setLong(i++, h.getTransferType());
		setID(stmt, i++, h.getCreationUser());
		stmt.setDate(i++, h.getDateAccepted());
		stmt.setDate(i++, h.getDateCancelled());
		stmt.setDate(i++, h.getDateDelivered());
		stmt.setDate(i++, h.getDateRejected());
		setID(stmt, i++, h.getSourceBusinessUnit());
		setID(stmt, i++, h.getSourceStockroom());
		setID(stmt, i++, h.getTargetBusinessUnit());
		setID(stmt, i++, h.getTargetStockroom());
		// The user comes from the caller's argument, not from the object, and the timestamp is the
		// current time on every write.
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, h.getID());
	}

	/**
	 * A null object, or one whose id is 0 or negative (an unsaved object, for example), is written
	 * as SQL NULL instead of an id.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransferHeader h) throws Exception
	{
		stmt.setLong(1, h.getID());
		// The select returns the id first and then COLUMNS, so index 1 is the id. The result set
		// is closed when the block ends.
		try (ResultSet rs = reload(stmt, h))
		{
			int i = 1;
			long id;
			h.setID(rs.getLong(i++));
			h.setAccepted("Y".equals(rs.getString(i++)));
			h.setDateCreated(rs.getDate(i++));
			// getLong returns 0 for NULL, so a missing link fails the "> 0" test and the setter
			// gets null.
			h.setInternalPurchaseOrderHeader((id = rs.getLong(i++)) > 0 ? new PurchaseOrderHeader(id) : null);
			h.setStockDeliveryWorkOrder((id = rs.getLong(i++)) > 0 ? new WorkOrder(id) : null);
			h.setTransferType(rs.getLong(i++));
			h.setCreationUser((id = rs.getLong(i++)) > 0 ? new SysUserProfile(id) : null);
			h.setDateAccepted(rs.getDate(i++));
			h.setDateCancelled(rs.getDate(i++));
			h.setDateDelivered(rs.getDate(i++));
			h.setDateRejected(rs.getDate(i++));
			h.setSourceBusinessUnit((id = rs.getLong(i++)) > 0 ? new BusinessUnit(id) : null);
			h.setSourceStockroom((id = rs.getLong(i++)) > 0 ? new StockRoom(id) : null);
			h.setTargetBusinessUnit((id = rs.getLong(i++)) > 0 ? new BusinessUnit(id) : null);
			h.setTargetStockroom((id = rs.getLong(i++)) > 0 ? new StockRoom(id) : null);
			h.setSystemUserID(rs.getLong(i++));
			h.setTimestamp(rs.getTimestamp(i));
		}
	}
}
