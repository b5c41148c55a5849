package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.OrderPriority;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The priorities of orders (ORDERPRIORITY), in sequence; sequence 1 is the default priority of work orders. */
@Repository
public class PDOrderPriority extends PersistenceDelegate<OrderPriority> implements IPDOrderPriority
{
	/** sequence number of the default priority */
	private static final int DEFAULT_SEQUENCE = 1;

	public PDOrderPriority()
	{
		// Only the update info is loaded; no CREATE or STORE statement is set here.
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from ORDERPRIORITY where ORDERPRIORITY_ID = ?";
		REMOVE = "delete from ORDERPRIORITY where ORDERPRIORITY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ORDERPRIORITY where ORDERPRIORITY_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OrderPriority po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		}
	}

	/**
	 * The default priority (sequence 1) of the kind of order; with activeOnly only when it is
	 * active. Null when there is none. Priorities are kept for work orders only.
	 */
	@Override
	public OrderPriority getDefaultPriority(OrderPriority.OrderType orderType, boolean activeOnly) throws ServerArchipelException
	{
		// A NULL ACTIVE counts as active. Ordering by id puts the lowest id first when several
		// rows have sequence 1.
		long id = GarmentJdbc.queryLong("select ORDERPRIORITY_ID from ORDERPRIORITY where SEQUENCENUMBER = ?" + (activeOnly ? " and nvl(ACTIVE, 'Y') = 'Y'" : "")
				+ " order by ORDERPRIORITY_ID", DEFAULT_SEQUENCE);
		// An id of 0 or below means no default priority.
		return id > 0 ? new OrderPriority(id) : null;
	}

	/** The active priorities in their sequence. */
	@Override
	public List<OrderPriority> getAllOrderPrioritiesForRA() throws ServerArchipelException
	{
		// Rows with a NULL ACTIVE are included.
		return GarmentJdbc.queryList("select ORDERPRIORITY_ID from ORDERPRIORITY where nvl(ACTIVE, 'Y') = 'Y' order by SEQUENCENUMBER",
				rs -> new OrderPriority(rs.getLong(1)));
	}
}
