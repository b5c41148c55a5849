/*
 * Maps counted cleanroom batch contents to CLEANROOMBATCHCOUNTCONTENT rows and answers lookups on
 * them. The constructor fills the SQL strings that the PersistenceDelegate base runs. create and
 * store both fill their statement through bind, because CREATE and STORE list the same thirteen
 * columns in the same order with the row id last. loadInfo reads the LOAD row back in that order
 * and turns null foreign keys into null references through id. The other queries go through
 * ORSSql, and getRouteAndDateForUniqueItem reuses the row reader of PDCleanroomBatchCustomer.
 */
package obvatia.dal.ors;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The counted (non-unique) quantities per batch customer of cleanroom batches (CLEANROOMBATCHCOUNTCONTENT). */
@Repository
public class PDCleanroomBatchCountContent extends PersistenceDelegate<CleanroomBatchCountContent> implements IPDCleanroomBatchCountContent
{
	/**
	 * These thirteen columns are shared by CREATE and LOAD, and bind and loadInfo walk them in
	 * exactly this order, so a column added, removed or moved here must be matched in both methods
	 * and in STORE.
	 */
	private static final String FIELDS = "CLEANROOMBATCHCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CUSTOMERCONTAINER, QUANTITY, PRODUCTWEIGHT, "
			+ "DELIVERYVARIATIONS_ID, ENTRYWORKSTATION_ID, SOILCOUNT_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDCleanroomBatchCountContent()
	{
		// Fourteen placeholders: the thirteen of FIELDS, then the row id, which bind always sets
		// last.
		CREATE = "insert into CLEANROOMBATCHCOUNTCONTENT (" + FIELDS + ", CLEANROOMBATCHCOUNTCONTENT_ID) values (" + getParams(14) + ")";
		LOAD = "select CLEANROOMBATCHCOUNTCONTENT_ID, " + FIELDS + " from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		STORE = "update CLEANROOMBATCHCOUNTCONTENT set CLEANROOMBATCHCUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, "
				+ "CUSTOMERCONTAINER = ?, QUANTITY = ?, PRODUCTWEIGHT = ?, DELIVERYVARIATIONS_ID = ?, ENTRYWORKSTATION_ID = ?, SOILCOUNT_ID = ?, "
				+ "REQUIREDSTERILIZATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ? for update";
		TABLENAME = "CLEANROOMBATCHCOUNTCONTENT";
		TABLENAME_ID = "CLEANROOMBATCHCOUNTCONTENT_ID";
	}

	/**
	 * Only the batch customer property maps to a column, given either as CLEANROOMBATCHCUSTOMER in
	 * any case or as cleanroomBatchCustomer; every other property gets null.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		if ( "CLEANROOMBATCHCUSTOMER".equalsIgnoreCase(property) || "cleanroomBatchCustomer".equals(property) )
			return "CLEANROOMBATCHCUSTOMER_ID";
		return null;
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchCountContent content, long sysUserID) throws Exception
	{
		// The id is set on the object before bind, because bind writes content.getID() into the
		// last placeholder; the object keeps the new id even when executeUpdate then fails.
		content.setID(getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCOUNTCONTENT"));
		bind(stmt, content, sysUserID);
		stmt.executeUpdate();
		return content.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchCountContent content, long sysUserID) throws Exception
	{
		bind(stmt, content, sysUserID);
		// No updated row means the id no longer exists, which is reported as a NO_DATA_FOUND
		// SQLException.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the referenced object's id, or SQL NULL when there is no reference, so optional links
	 * are stored as null columns.
	 */
	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		if ( po != null )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, CleanroomBatchCountContent content, long sysUserID) throws SQLException
	{
		// Placeholders 1 to 13 follow FIELDS, and the timestamp is always the current time rather
		// than the object's. Placeholder 14 holds the id, which is the last insert value in CREATE
		// and the where key in STORE.
		int i = 1;
		setID(stmt, i++, content.getCleanroomBatchCustomer());
		setID(stmt, i++, content.getProductLink());
		setID(stmt, i++, content.getSizeDefinitionLink());
		setID(stmt, i++, content.getFinishingMethod());
		stmt.setString(i++, content.getCustomerContainer());
		stmt.setInt(i++, content.getQuantity());
		stmt.setDouble(i++, content.getProductWeight());
		setID(stmt, i++, content.getDeliveryVariations());
		setID(stmt, i++, content.getEntryWorkstation());
		setID(stmt, i++, content.getSoilCount());
		stmt.setDate(i++, content.getRequiredSterilizationDate());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, content.getID());
	}

	/** The id in the column, or -1 when it is null. */
	private static long id(ResultSet rs, int i) throws SQLException
	{
		// wasNull must be checked right after getLong, because getLong returns 0 for a null
		// column; -1 then stands for null, and the id < 0 checks in loadInfo turn it into a null
		// reference.
		long id = rs.getLong(i);
		return rs.wasNull() ? -1 : id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchCountContent content) throws Exception
	{
		stmt.setLong(1, content.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id the query was keyed by, so reading starts at column 2, the first
			// column of FIELDS.
			int i = 2;
			long id = id(rs, i++);
			content.setCleanroomBatchCustomer(id < 0 ? null : new CleanroomBatchCustomer(id));
			id = id(rs, i++);
			content.setProductLink(id < 0 ? null : new ProductLink(id));
			id = id(rs, i++);
			content.setSizeDefinitionLink(id < 0 ? null : new SizeDefinitionLink(id));
			id = id(rs, i++);
			content.setFinishingMethod(id < 0 ? null : new FinishingMethod(id));
			content.setCustomerContainer(rs.getString(i++));
			content.setQuantity(rs.getInt(i++));
			content.setProductWeight(rs.getDouble(i++));
			id = id(rs, i++);
			content.setDeliveryVariations(id < 0 ? null : new DeliveryVariations(id));
			id = id(rs, i++);
			content.setEntryWorkstation(id < 0 ? null : new Workstation(id));
			id = id(rs, i++);
			content.setSoilCount(id < 0 ? null : new SoilCount(id));
			content.setRequiredSterilizationDate(rs.getDate(i++));
			content.setSystemUserID(rs.getLong(i++));
			content.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** The row of the same batch customer, product, size, finishing method and customer container; -1 when none. */
	@Override
	public long getUnique(CleanroomBatchCountContent content) throws ServerArchipelException
	{
		// A null link column and the idOf value -1 meet through nvl(..., -1), and a null container
		// meets a null parameter through nvl(..., ' '); the cast gives the container parameter a
		// type even when it is null. Example: a content with no finishing method and no container
		// binds -1 and null, and matches a row whose FINISHINGMETHOD_ID and CUSTOMERCONTAINER are
		// both null. Ordering by id makes the lowest id win when several rows match.
		Long id = ORSSql.queryFirst("select CLEANROOMBATCHCOUNTCONTENT_ID from CLEANROOMBATCHCOUNTCONTENT where nvl(CLEANROOMBATCHCUSTOMER_ID, -1) = ? "
				+ "and nvl(PRODUCT_ID, -1) = ? and nvl(SIZEDEFINITION_ID, -1) = ? and nvl(FINISHINGMETHOD_ID, -1) = ? "
				+ "and nvl(CUSTOMERCONTAINER, ' ') = nvl(cast(? as VARCHAR2(255)), ' ') order by CLEANROOMBATCHCOUNTCONTENT_ID", rs -> rs.getLong(1),
				idOf(content.getCleanroomBatchCustomer()), idOf(content.getProductLink()), idOf(content.getSizeDefinitionLink()),
				idOf(content.getFinishingMethod()), content.getCustomerContainer());
		// A null result means no row matched, and it becomes -1.
		return id != null ? id : -1;
	}

	/**
	 * Returns -1 for a missing reference, the same sentinel that the nvl defaults in getUnique
	 * use.
	 */
	private static long idOf(PersistentObject po)
	{
		return po != null ? po.getID() : -1;
	}

	@Override
	public boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException
	{
		// True when at least one count row still points to the batch customer.
		return ORSSql.queryLong("select count(*) from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCUSTOMER_ID = ?", cleanroomBatchCustomerID) > 0;
	}

	/** The batch customer of the batch whose counts hold the unique item's product (first by delivery date). */
	@Override
	public Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException
	{
		// A subquery finds the unique item's product. The batch customers of the batch that hold a
		// count of that product are ordered by delivery date and then id, so the earliest one is
		// read, and its date and route come back as a one-entry map.
		return ORSSql.queryFirst("select CC.DELIVERYDATE, CC.DELIVERYROUTE_ID from CLEANROOMBATCHCOUNTCONTENT CNT "
				+ "join CLEANROOMBATCHCUSTOMER CC on CC.CLEANROOMBATCHCUSTOMER_ID = CNT.CLEANROOMBATCHCUSTOMER_ID "
				+ "where CC.CLEANROOMBATCH_ID = ? and CNT.PRODUCT_ID = (select UI.PRODUCT_ID from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?) "
				+ "order by CC.DELIVERYDATE, CC.CLEANROOMBATCHCUSTOMER_ID", PDCleanroomBatchCustomer::readRouteAndDate, cleanroomBatchID, uniqueItem.getID());
	}
}
