/*
 * Maps cleanroom batch customers to CLEANROOMBATCHCUSTOMER rows. The constructor fills the SQL
 * strings that the PersistenceDelegate base runs, and create and store bind the same eight values
 * through bind. loadInfo and the list queries read rows through read. The list queries share
 * SELECT_OPEN_WITH_BATCH, which leaves out closed customers and adds the batch number, and they
 * turn each row into a packing note DTO through readDTO. getUnique looks for an existing row with
 * the same batch, distribution point, delivery day and route, and readRouteAndDate is also used by
 * PDCleanroomBatchCountContent.
 */
package obvatia.dal.ors;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CRBCustomerStatus;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The customers (distribution points) of cleanroom batches (CLEANROOMBATCHCUSTOMER): per batch,
 * distribution point, delivery date and route; status CRBCUSTOMERSTATUS (1: closed).
 */
@Repository
public class PDCleanroomBatchCustomer extends PersistenceDelegate<CleanroomBatchCustomer> implements IPDCleanroomBatchCustomer
{
	/**
	 * read takes these eight columns at indexes 1 to 8 in this order, so a change here must be
	 * matched in read.
	 */
	private static final String COLUMNS = "CC.CLEANROOMBATCHCUSTOMER_ID, CC.CLEANROOMBATCH_ID, CC.DISTRIBUTIONPOINT_LINK_ID, CC.DELIVERYDATE, CC.DELIVERYROUTE_ID, "
			+ "CC.REQUIREDSTERILIZATIONDATE, CC.SYSTEMUSER_ID, CC.TIMESTAMP";
	/**
	 * Adds the batch number as column 9, which readDTO reads. A customer with a null status counts
	 * as open, and the first placeholder takes the closed status value. The where clause ends open
	 * with a trailing space, so callers append conditions that start with "and".
	 */
	private static final String SELECT_OPEN_WITH_BATCH = "select " + COLUMNS + ", CB.CLEANROOMBATCHNUMBER from CLEANROOMBATCHCUSTOMER CC "
			+ "join CLEANROOMBATCH CB on CB.CLEANROOMBATCH_ID = CC.CLEANROOMBATCH_ID where (CC.CRBCUSTOMERSTATUS is null or CC.CRBCUSTOMERSTATUS <> ?) ";

	public PDCleanroomBatchCustomer()
	{
		// Holds the same seven values as STORE in the same order with the id last, so bind serves
		// both statements.
		CREATE = "insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCH_ID, DISTRIBUTIONPOINT_LINK_ID, DELIVERYDATE, DELIVERYROUTE_ID, REQUIREDSTERILIZATIONDATE, "
				+ "SYSTEMUSER_ID, TIMESTAMP, CLEANROOMBATCHCUSTOMER_ID) values (" + getParams(8) + ")";
		LOAD = "select " + COLUMNS + " from CLEANROOMBATCHCUSTOMER CC where CC.CLEANROOMBATCHCUSTOMER_ID = ?";
		STORE = "update CLEANROOMBATCHCUSTOMER set CLEANROOMBATCH_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, DELIVERYDATE = ?, DELIVERYROUTE_ID = ?, "
				+ "REQUIREDSTERILIZATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHCUSTOMER_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = ? for update";
		TABLENAME = "CLEANROOMBATCHCUSTOMER";
		TABLENAME_ID = "CLEANROOMBATCHCUSTOMER_ID";
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// The batch property matches as CLEANROOMBATCH in any case or as cleanroomBatch, while
		// distributionPoint matches only in exactly that spelling; anything else gets null.
		if ( "CLEANROOMBATCH".equalsIgnoreCase(property) || "cleanroomBatch".equals(property) )
			return "CLEANROOMBATCH_ID";
		if ( "distributionPoint".equals(property) )
			return "DISTRIBUTIONPOINT_LINK_ID";
		return null;
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchCustomer customer, long sysUserID) throws Exception
	{
		// The new id is set on the customer before bind, which binds it as the last insert value.
		customer.setID(getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCUSTOMER"));
		bind(stmt, customer, sysUserID);
		stmt.executeUpdate();
		return customer.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchCustomer customer, long sysUserID) throws Exception
	{
		bind(stmt, customer, sysUserID);
		// No updated row means the id no longer exists, which is reported as a NO_DATA_FOUND
		// SQLException.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * The null check is on the referenced object, not on the id: when the object is null, the
	 * column gets SQL NULL and the id argument is ignored.
	 */
	private static void setID(PreparedStatement stmt, int i, Object po, long id) throws SQLException
	{
		if ( po != null )
			stmt.setLong(i, id);
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, CleanroomBatchCustomer customer, long sysUserID) throws SQLException
	{
		int i = 1;
		// The 0 passed for a missing reference is never bound, because setID then writes SQL NULL.
		setID(stmt, i++, customer.getCleanroomBatch(), customer.getCleanroomBatch() != null ? customer.getCleanroomBatch().getID() : 0);
		setID(stmt, i++, customer.getDistributionPoint(), customer.getDistributionPoint() != null ? customer.getDistributionPoint().getID() : 0);
		stmt.setDate(i++, customer.getDeliveryDate());
		setID(stmt, i++, customer.getDeliveryRoute(), customer.getDeliveryRoute() != null ? customer.getDeliveryRoute().getID() : 0);
		stmt.setDate(i++, customer.getRequiredSterilizationDate());
		stmt.setLong(i++, sysUserID);
		// The timestamp is always the current time. Placeholder 8 holds the id, which is the
		// insert's last value or the update's where key.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, customer.getID());
	}

	private static CleanroomBatchCustomer read(ResultSet rs, CleanroomBatchCustomer customer) throws SQLException
	{
		// Reads the eight COLUMNS of the current row into the given customer and returns it. Each
		// wasNull follows its getLong at once, because getLong returns 0 for a null column, and
		// turns a null foreign key into a null reference.
		int i = 1;
		customer.setID(rs.getLong(i++));
		long batchID = rs.getLong(i++);
		customer.setCleanroomBatch(rs.wasNull() ? null : new CleanroomBatch(batchID));
		long distributionPointID = rs.getLong(i++);
		customer.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		customer.setDeliveryDate(rs.getDate(i++));
		long routeID = rs.getLong(i++);
		customer.setDeliveryRoute(rs.wasNull() ? null : new Route(routeID));
		customer.setRequiredSterilizationDate(rs.getDate(i++));
		customer.setSystemUserID(rs.getLong(i++));
		customer.setTimestamp(rs.getTimestamp(i));
		return customer;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchCustomer customer) throws Exception
	{
		stmt.setLong(1, customer.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, customer);
		}
	}

	/** The row of the same batch, distribution point, delivery date and route; -1 when none. */
	@Override
	public long getUnique(CleanroomBatchCustomer customer) throws ServerArchipelException
	{
		// -1 stands for a missing reference, and the nvl defaults below let it match a null
		// column.
		long batchID = customer.getCleanroomBatch() != null ? customer.getCleanroomBatch().getID() : -1;
		long distributionPointID = customer.getDistributionPoint() != null ? customer.getDistributionPoint().getID() : -1;
		long routeID = customer.getDeliveryRoute() != null ? customer.getDeliveryRoute().getID() : -1;
		// Delivery dates are compared by day through trunc. A null date on either side becomes the
		// same fixed date, so two missing dates match, and the cast gives the date parameter a
		// type even when it is null. Example: a customer with no route and no delivery date binds
		// -1 and null, and matches a row of the same batch and distribution point whose route and
		// date are both null. The lowest matching id wins.
		Long id = ORSSql.queryFirst("select CLEANROOMBATCHCUSTOMER_ID from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCH_ID = ? and nvl(DISTRIBUTIONPOINT_LINK_ID, -1) = ? "
				+ "and nvl(trunc(DELIVERYDATE), DATE '1900-01-01') = nvl(cast(? as DATE), DATE '1900-01-01') and nvl(DELIVERYROUTE_ID, -1) = ? "
				+ "order by CLEANROOMBATCHCUSTOMER_ID", rs -> rs.getLong(1), batchID, distributionPointID, customer.getDeliveryDate(), routeID);
		return id != null ? id : -1;
	}

	private static DTOPackingNoteForCleanroomBatch readDTO(ResultSet rs) throws SQLException
	{
		// Reads columns 1 to 8 into a new customer. Column 9 is the batch number from
		// SELECT_OPEN_WITH_BATCH, and it is set only when a batch was read.
		CleanroomBatchCustomer customer = read(rs, new CleanroomBatchCustomer());
		if ( customer.getCleanroomBatch() != null )
			customer.getCleanroomBatch().setCleanRoomBatchNumber(rs.getLong(9));
		DTOPackingNoteForCleanroomBatch dto = new DTOPackingNoteForCleanroomBatch();
		dto.setCleanroomBatchCustomer(customer);
		dto.setDeliveryDate(customer.getDeliveryDate());
		dto.setRouteForDeliveryDate(customer.getDeliveryRoute());
		// The distribution point link is built from the distribution point's id, or stays null
		// when there is no distribution point.
		dto.setDistributionPointLink(customer.getDistributionPoint() != null ? new DistributionPointLink(customer.getDistributionPoint().getID()) : null);
		return dto;
	}

	/** The batch customers not yet closed. */
	@Override
	public List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException
	{
		// Rows come ordered by delivery date, then route, then id.
		return ORSSql.query(SELECT_OPEN_WITH_BATCH + "and CC.CLEANROOMBATCH_ID = ? order by CC.DELIVERYDATE, CC.DELIVERYROUTE_ID, CC.CLEANROOMBATCHCUSTOMER_ID",
				PDCleanroomBatchCustomer::readDTO, CRBCustomerStatus.CLOSED.get(), cleanroomBatchID);
	}

	/** The batch customers not yet closed of the distribution point for the delivery date. */
	@Override
	public List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatchList(long distributionPointID, Date deliveryDate)
			throws ServerArchipelException
	{
		// Delivery dates are matched by day through trunc, and results are ordered by batch, then
		// route, then id.
		return ORSSql.query(SELECT_OPEN_WITH_BATCH + "and CC.DISTRIBUTIONPOINT_LINK_ID = ? and trunc(CC.DELIVERYDATE) = ? "
				+ "order by CC.CLEANROOMBATCH_ID, CC.DELIVERYROUTE_ID, CC.CLEANROOMBATCHCUSTOMER_ID", PDCleanroomBatchCustomer::readDTO,
				CRBCustomerStatus.CLOSED.get(), distributionPointID, deliveryDate);
	}

	/** The batch customer of the batch for the unique item's distribution point (first by delivery date). */
	@Override
	public Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException
	{
		// A subquery finds the unique item's distribution point. Among the matching customers of
		// the batch, the one with the earliest delivery date is read, with the lowest id breaking
		// ties.
		return ORSSql.queryFirst("select CC.DELIVERYDATE, CC.DELIVERYROUTE_ID from CLEANROOMBATCHCUSTOMER CC where CC.CLEANROOMBATCH_ID = ? "
				+ "and CC.DISTRIBUTIONPOINT_LINK_ID = (select UI.DISTRIBUTIONPOINT_ID from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?) "
				+ "order by CC.DELIVERYDATE, CC.CLEANROOMBATCHCUSTOMER_ID", PDCleanroomBatchCustomer::readRouteAndDate, cleanroomBatchID, uniqueItem.getID());
	}

	/** Delivery date (column 1) with its route id (column 2) as a one-entry map. */
	static Map<Date, Long> readRouteAndDate(ResultSet rs) throws SQLException
	{
		// wasNull refers to column 2, so a null route is stored as a null map value under the
		// date.
		Map<Date, Long> result = new HashMap<>();
		Date date = rs.getDate(1);
		long routeID = rs.getLong(2);
		result.put(date, rs.wasNull() ? null : routeID);
		return result;
	}
}
