/*
 * Maps DeliveryScan objects to DELIVERYSCAN rows and runs the scan queries and bulk updates of
 * delivery processing. Single-row create, store and loadInfo share bind and read, which handle the
 * 22 columns in the order of COLUMNS; the list queries reuse read after the id column. Three
 * private helpers, select, update and exists, bind positional values with setObject on the current
 * transaction's connection and pass SQL errors to ExceptionHandlerServer. One where clause, built
 * by notProcessedWhere together with its values, filters the not processed scans for both the
 * grouped summary and the full scan list.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The out scans of garments for delivery (DELIVERYSCAN). A scan is processed once a packing note
 * (delivery note) holds it (PACKINGNOTE_ID set); a scan out-scanned without delivery
 * (OUTSCANNODELIVERY not 0) makes no delivery note.
 */
@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan
{
	private static final String COLUMNS = "UNIQUEITEM_LINK_ID, PACKINGNOTE_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
			+ "DELIVERYPOINT_LINK_ID, WEAREREMPLOYMENT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, ROUTECONTROL_ID, "
			+ "STOP_ID, PLANNEDDELIVERYDATE, SCANTIMESTAMP, SCANSTATION, OUTSCANNODELIVERY, CHARGEWASHING, NUMBEROFDISPATCHCARDS, "
			+ "CLEANROOMBATCHNUMBER, CLEANROOMBATCHCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * Puts DELIVERYSCAN_ID at column 1, so rows of select are read from column 2 on.
	 */
	private static final String SELECT = "select DELIVERYSCAN_ID, " + COLUMNS + " from DELIVERYSCAN ";

	public PDDeliveryScan()
	{
		// COLUMNS holds 22 columns and the id goes in front, so 23 placeholders are needed: one
		// "?" plus ", ?" repeated 22 times.
		CREATE = "insert into DELIVERYSCAN (DELIVERYSCAN_ID, " + COLUMNS + ") values (?" + ", ?".repeat(22) + ")";
		STORE = "update DELIVERYSCAN set UNIQUEITEM_LINK_ID = ?, PACKINGNOTE_ID = ?, BUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, "
				+ "DISTRIBUTIONPOINT_LINK_ID = ?, DELIVERYPOINT_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, PRODUCT_LINK_ID = ?, "
				+ "SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, PLANNEDDELIVERYDATE = ?, SCANTIMESTAMP = ?, "
				+ "SCANSTATION = ?, OUTSCANNODELIVERY = ?, CHARGEWASHING = ?, NUMBEROFDISPATCHCARDS = ?, CLEANROOMBATCHNUMBER = ?, "
				+ "CLEANROOMBATCHCUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYSCAN_ID = ?";
		LOAD = "select " + COLUMNS + " from DELIVERYSCAN where DELIVERYSCAN_ID = ?";
		REMOVE = "delete from DELIVERYSCAN where DELIVERYSCAN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryScan ds, long sysUserID) throws Exception
	{
		// The new key is bound as parameter 1; bind then writes the 22 values from index 2.
		long id = getTableNextID("DELIVERYSCAN");
		stmt.setLong(1, id);
		bind(stmt, 2, ds, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryScan ds, long sysUserID) throws Exception
	{
		// bind fills parameters 1 to 22 and returns 23, the index of the where clause.
		int idx = bind(stmt, 1, ds, sysUserID);
		stmt.setLong(idx, ds.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, DeliveryScan ds, long sysUserID) throws SQLException
	{
		// setID writes NULL for a missing object or a non-positive id, so ids of 0 or -1 are
		// stored as NULL.
		setID(stmt, idx++, ds.getUniqueItemLink());
		setID(stmt, idx++, ds.getPackingNote());
		setID(stmt, idx++, ds.getBusinessUnit());
		setID(stmt, idx++, ds.getCustomerLink());
		setID(stmt, idx++, ds.getDistributionPointLink());
		setID(stmt, idx++, ds.getDeliveryPoint());
		setID(stmt, idx++, ds.getWearerEmploymentLink());
		setID(stmt, idx++, ds.getProductLink());
		setID(stmt, idx++, ds.getSizeDefinitionLink());
		setID(stmt, idx++, ds.getFinishingMethod());
		setID(stmt, idx++, ds.getRouteControl());
		setID(stmt, idx++, ds.getStop());
		stmt.setDate(idx++, ds.getPlannedDeliveryDate());
		// A scan without its own time is stamped with now; TIMESTAMP below always gets now.
		stmt.setTimestamp(idx++, ds.getScanTimeStamp() != null ? ds.getScanTimeStamp() : new Timestamp(System.currentTimeMillis()));
		stmt.setString(idx++, ds.getScanStation());
		stmt.setInt(idx++, ds.getOutscanNoDelivery());
		stmt.setString(idx++, ds.isChargeWashing() ? "Y" : "N");
		stmt.setInt(idx++, ds.getNumberOfDispatchCards());
		stmt.setString(idx++, ds.getCleanroomBatchNumber());
		// The cleanroom batch customer is a plain number and is written even when it is 0.
		stmt.setLong(idx++, ds.getCleanroomBatchCustomerID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryScan ds) throws Exception
	{
		stmt.setLong(1, ds.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD selects no id column, so read starts at column 1.
			read(rs, 1, ds);
		}
	}

	private static void read(ResultSet rs, int idx, DeliveryScan ds) throws SQLException
	{
		long id;
		// getLong gives 0 for NULL, so every id column that is not positive becomes a null
		// reference, the reverse of setID.
		ds.setUniqueItemLink((id = rs.getLong(idx++)) > 0 ? new UniqueItemLink(id) : null);
		ds.setPackingNote((id = rs.getLong(idx++)) > 0 ? new PackingNote(id) : null);
		ds.setBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
		ds.setCustomerLink((id = rs.getLong(idx++)) > 0 ? new CustomerLink(id) : null);
		ds.setDistributionPointLink((id = rs.getLong(idx++)) > 0 ? new DistributionPointLink(id) : null);
		ds.setDeliveryPoint((id = rs.getLong(idx++)) > 0 ? new DeliveryPoint(id) : null);
		ds.setWearerEmploymentLink((id = rs.getLong(idx++)) > 0 ? new WearerEmploymentLink(id) : null);
		ds.setProductLink((id = rs.getLong(idx++)) > 0 ? new ProductLink(id) : null);
		ds.setSizeDefinitionLink((id = rs.getLong(idx++)) > 0 ? new SizeDefinitionLink(id) : null);
		ds.setFinishingMethod((id = rs.getLong(idx++)) > 0 ? new FinishingMethod(id) : null);
		ds.setRouteControl((id = rs.getLong(idx++)) > 0 ? new RouteControl(id) : null);
		ds.setStop((id = rs.getLong(idx++)) > 0 ? new Stop(id) : null);
		ds.setPlannedDeliveryDate(rs.getDate(idx++));
		ds.setScanTimeStamp(rs.getTimestamp(idx++));
		ds.setScanStation(rs.getString(idx++));
		ds.setOutscanNoDelivery(rs.getInt(idx++));
		ds.setChargeWashing("Y".equals(rs.getString(idx++)));
		ds.setNumberOfDispatchCards(rs.getInt(idx++));
		ds.setCleanroomBatchNumber(rs.getString(idx++));
		ds.setCleanroomBatchCustomerID(rs.getLong(idx++));
		ds.setSystemUserID(rs.getLong(idx++));
		ds.setTimestamp(rs.getTimestamp(idx++));
	}

	private ArrayList<DeliveryScan> select(String where, Object... values) throws ServerArchipelException
	{
		ArrayList<DeliveryScan> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// where is appended as is, so it must begin with "where" and may carry an order by;
			// values fill its placeholders in order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			for ( int i = 0; i < values.length; i++ )
				stmt.setObject(i + 1, values[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				DeliveryScan ds = new DeliveryScan(rs.getLong(1));
				read(rs, 2, ds);
				result.add(ds);
			}
		}
		catch ( SQLException e )
		{
			// If the handler returns, the rows read before the failure are still returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private int update(String sql, Object... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < values.length; i++ )
				stmt.setObject(i + 1, values[i]);
			// Returns the number of changed rows, or 0 when the handler returns after a failure.
			return stmt.executeUpdate();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private boolean exists(String where, Object... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select 1 from DELIVERYSCAN " + where);
			for ( int i = 0; i < values.length; i++ )
				stmt.setObject(i + 1, values[i]);
			rs = stmt.executeQuery();
			// True as soon as one row matches; the rows are not counted.
			return rs.next();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateRouteControlOnlyForStops(List<Stop> stops) throws ServerArchipelException
	{
		for ( Stop stop : stops )
		{
			// Stops without a route control are skipped and their scans keep their route control;
			// the scans of a stop get the new one whether processed or not.
			if ( stop.getRouteControl() != null )
				update("update DELIVERYSCAN set ROUTECONTROL_ID = ? where STOP_ID = ?", stop.getRouteControl().getID(), stop.getID());
		}
	}

	/**
	 * The not processed scans (no packing note, delivered) per customer, department, distribution
	 * point, delivery point and route control, with their dispatch cards. The criteria:
	 * BDN_PROCESSING_BUSINESSUNIT_ID (the scanning business unit), BDN_ROUTE_CONTROL_ID, BDN_DATE
	 * (the planned delivery date; with BDN_INCLUDE_FUTURE that date or later),
	 * SCHEDULED_PROCESS_GENERATE_GARMENT_DN true (only scans of a route control, of the plant
	 * SCHEDULED_PROCESS_GENERATE_GARMENT_DN_PLANT_ID when positive). mode is not used: all callers
	 * ask mode 0.
	 */
	@Override
	public List<DTODeliveryScan> getAllNotProcessedDeliveryScans(int mode, SelectionCriteria sc) throws ServerArchipelException
	{
		List<Object> values = new ArrayList<>();
		String where = notProcessedWhere(sc, values);
		// The delivery point falls back to the distribution point's, and null dispatch cards count
		// as 0. For example, two scans of one customer and distribution point, with no delivery
		// point and the same route control, holding 2 and null cards give one row with 2 cards.
		String sql = "select DS.CUSTOMER_LINK_ID, DIP.DEPARTMENT_ID, DS.DISTRIBUTIONPOINT_LINK_ID, nvl(DS.DELIVERYPOINT_LINK_ID, DIP.DELIVERYPOINT_ID), "
				+ "DS.ROUTECONTROL_ID, RC.DRIVINGDATE, sum(nvl(DS.NUMBEROFDISPATCHCARDS, 0)) from DELIVERYSCAN DS "
				+ "left outer join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID "
				+ "left outer join ROUTECONTROL RC on RC.ROUTECONTROL_ID = DS.ROUTECONTROL_ID" + where
				+ " group by DS.CUSTOMER_LINK_ID, DIP.DEPARTMENT_ID, DS.DISTRIBUTIONPOINT_LINK_ID, nvl(DS.DELIVERYPOINT_LINK_ID, DIP.DELIVERYPOINT_ID), "
				+ "DS.ROUTECONTROL_ID, RC.DRIVINGDATE"
				+ " order by DS.CUSTOMER_LINK_ID, DS.DISTRIBUTIONPOINT_LINK_ID";
		List<DTODeliveryScan> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// values holds the criteria in the order in which notProcessedWhere appended their
			// placeholders.
			for ( int i = 0; i < values.size(); i++ )
				stmt.setObject(i + 1, values.get(i));
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				DTODeliveryScan dto = new DTODeliveryScan();
				long id;
				dto.setCustomer((id = rs.getLong(1)) > 0 ? new CustomerLink(id) : null);
				dto.setDepartment((id = rs.getLong(2)) > 0 ? new DepartmentLink(id) : null);
				dto.setDistributionPoint((id = rs.getLong(3)) > 0 ? new DistributionPointLink(id) : null);
				// a scan without a delivery point of its own, nor one on its distribution point, is of none (-1)
				dto.setDeliveryPoint(new DeliveryPoint((id = rs.getLong(4)) > 0 ? id : -1L));
				// A route control is set only for a positive id; its driving date comes from the
				// joined ROUTECONTROL row.
				if ( (id = rs.getLong(5)) > 0 )
				{
					RouteControl rc = new RouteControl(id);
					rc.setDrivingDate(rs.getDate(6));
					dto.setRouteControl(rc);
				}
				dto.setNumberDispatchCards(rs.getInt(7));
				result.add(dto);
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The where clause of the not processed scans (DS) for the criteria of getAllNotProcessedDeliveryScans, its values added to values. */
	private static String notProcessedWhere(SelectionCriteria sc, List<Object> values)
	{
		// Starts with a space because callers append it straight after a join condition; the base
		// filter keeps scans with no packing note and OUTSCANNODELIVERY null or 0.
		StringBuilder where = new StringBuilder(" where DS.PACKINGNOTE_ID is null and nvl(DS.OUTSCANNODELIVERY, 0) = 0");
		// Each condition appends its placeholder and adds its value at once, so the order of
		// values matches the order of "?" in the text.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("BDN_PROCESSING_BUSINESSUNIT_ID");
		if ( co != null )
		{
			where.append(" and DS.BUSINESSUNIT_ID = ?");
			values.add(co.value);
		}
		co = sc.getConditionForField("BDN_ROUTE_CONTROL_ID");
		if ( co != null )
		{
			where.append(" and DS.ROUTECONTROL_ID = ?");
			values.add(co.value);
		}
		// the scheduled generation takes the scans of route controls of its plant
		co = sc.getConditionForField("SCHEDULED_PROCESS_GENERATE_GARMENT_DN");
		if ( co != null && Boolean.TRUE.equals(co.value) )
		{
			where.append(" and DS.ROUTECONTROL_ID is not null");
			co = sc.getConditionForField("SCHEDULED_PROCESS_GENERATE_GARMENT_DN_PLANT_ID");
			// This is read only when the scheduled flag is true, and its value must be a Number; 0
			// or less adds no plant filter, only the route control requirement.
			if ( co != null && ((Number) co.value).longValue() > 0 )
			{
				where.append(" and DS.ROUTECONTROL_ID in (select RC2.ROUTECONTROL_ID from ROUTECONTROL RC2 where RC2.PLANT_ID = ?)");
				values.add(co.value);
			}
		}
		co = sc.getConditionForField("BDN_DATE");
		if ( co != null )
		{
			SelectionCriteria.ConditionObject future = sc.getConditionForField("BDN_INCLUDE_FUTURE");
			where.append(future != null && Boolean.TRUE.equals(future.value) ? " and DS.PLANNEDDELIVERYDATE >= ?" : " and DS.PLANNEDDELIVERYDATE = ?");
			values.add(co.value);
		}
		return where.toString();
	}

	/**
	 * The not processed scans themselves for the criteria of getAllNotProcessedDeliveryScans, each
	 * distribution point with its department (and the department's customer), each scan with the
	 * delivery point of its distribution point when it has none of its own.
	 */
	@Override
	public ArrayList<DeliveryScan> getNotProcessedDeliveryScans(SelectionCriteria sc) throws ServerArchipelException
	{
		List<Object> values = new ArrayList<>();
		String where = notProcessedWhere(sc, values);
		ArrayList<DeliveryScan> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Each column gets the DS prefix, the first through the literal and the rest by
			// replacing every ", " in COLUMNS, so all 22 come from the scan table and not from the
			// joins.
			stmt = Transaction.getConnection().prepareStatement("select DS.DELIVERYSCAN_ID, DS." + COLUMNS.replace(", ", ", DS.")
					+ ", DIP.DEPARTMENT_ID, DE.CUSTOMER_ID, DIP.DELIVERYPOINT_ID from DELIVERYSCAN DS "
					+ "left outer join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID "
					+ "left outer join DEPARTMENT DE on DE.DEPARTMENT_ID = DIP.DEPARTMENT_ID" + where + " order by DS.DELIVERYSCAN_ID");
			for ( int i = 0; i < values.size(); i++ )
				stmt.setObject(i + 1, values.get(i));
			rs = stmt.executeQuery();
			// The id and 22 scan columns fill 1 to 23, so the joined department, customer and
			// delivery point sit at 24, 25 and 26.
			int extra = 24;
			while ( rs.next() )
			{
				DeliveryScan ds = new DeliveryScan(rs.getLong(1));
				read(rs, 2, ds);
				long id;
				// The department, with its customer or null, is attached only to a scan that has a
				// distribution point and a positive department id.
				if ( ds.getDistributionPointLink() != null && (id = rs.getLong(extra)) > 0 )
				{
					DepartmentLink dl = new DepartmentLink(id);
					dl.setCustomerLink((id = rs.getLong(extra + 1)) > 0 ? new CustomerLink(id) : null);
					ds.getDistributionPointLink().setDepartmentLink(dl);
				}
				// A scan's own delivery point wins; the distribution point's only fills an empty
				// one.
				if ( ds.getDeliveryPoint() == null && (id = rs.getLong(extra + 2)) > 0 )
					ds.setDeliveryPoint(new DeliveryPoint(id));
				result.add(ds);
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void updateDS_Outscannodelivery(long businessUnitID, long uniqueItemID, Timestamp scanTimeStamp, int outscanNoDelivery)
			throws ServerArchipelException
	{
		// Matches the exact scan timestamp, so only scans of the item at that instant in that
		// business unit change, whether processed or not.
		update("update DELIVERYSCAN set OUTSCANNODELIVERY = ? where BUSINESSUNIT_ID = ? and UNIQUEITEM_LINK_ID = ? and SCANTIMESTAMP = ?",
				outscanNoDelivery, businessUnitID, uniqueItemID, scanTimeStamp);
	}

	/** The item's scans on the packing note; without a packing note (not positive) its not processed scans. */
	@Override
	public void deleteAllDeliveryScansConectedToUniqueItem(long uniqueItemID, long packingNoteID) throws ServerArchipelException
	{
		if ( packingNoteID > 0 )
			update("delete from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and PACKINGNOTE_ID = ?", uniqueItemID, packingNoteID);
		else
			update("delete from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and PACKINGNOTE_ID is null", uniqueItemID);
	}

	@Override
	public DeliveryScan getDeliveryScanForPackingNoteAndUniqueItem(long packingNoteID, long uniqueItemID) throws ServerArchipelException
	{
		// When several scans match, they are ordered by id and the lowest is returned; null when
		// none matches.
		ArrayList<DeliveryScan> scans = select("where PACKINGNOTE_ID = ? and UNIQUEITEM_LINK_ID = ? order by DELIVERYSCAN_ID", packingNoteID,
				uniqueItemID);
		return scans.isEmpty() ? null : scans.get(0);
	}

	@Override
	public boolean existsWearerEmploymentForDeliveryScan(long uniqueItemID, long packingNoteID) throws ServerArchipelException
	{
		// True when any scan of the item on the packing note has a wearer employment.
		return exists("where UNIQUEITEM_LINK_ID = ? and PACKINGNOTE_ID = ? and WEAREREMPLOYMENT_LINK_ID is not null", uniqueItemID, packingNoteID);
	}

	/** Keeps the first scan of the item on the packing note, removes the others. */
	@Override
	public void deleteDeliveryscanDuplicates(long packingNoteID, long uniqueItemID) throws ServerArchipelException
	{
		// The subquery repeats the packing note and item, so both are bound twice. For ids 5, 8
		// and 9 the minimum is 5, so 8 and 9 are deleted; a single scan is kept.
		update("delete from DELIVERYSCAN where PACKINGNOTE_ID = ? and UNIQUEITEM_LINK_ID = ? and DELIVERYSCAN_ID > "
				+ "(select min(D2.DELIVERYSCAN_ID) from DELIVERYSCAN D2 where D2.PACKINGNOTE_ID = ? and D2.UNIQUEITEM_LINK_ID = ?)",
				packingNoteID, uniqueItemID, packingNoteID, uniqueItemID);
	}

	/** The scans of the cancelled packing note (of the item, when positive) are not processed again. */
	@Override
	public int restoreAllForCancelPackingNote(long packingNoteID, long uniqueItemID) throws ServerArchipelException
	{
		// Returns how many scans were released from the packing note.
		if ( uniqueItemID > 0 )
			return update("update DELIVERYSCAN set PACKINGNOTE_ID = null where PACKINGNOTE_ID = ? and UNIQUEITEM_LINK_ID = ?", packingNoteID,
					uniqueItemID);
		return update("update DELIVERYSCAN set PACKINGNOTE_ID = null where PACKINGNOTE_ID = ?", packingNoteID);
	}

	@Override
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long cleanroomBatchNumber, long distributionPointID,
			long cleanroomBatchCustomerID) throws ServerArchipelException
	{
		// The batch number is compared as its decimal text, 42 as "42". The customer id is bound
		// twice: 0 or less passes "? <= 0" and takes every batch customer, while a positive one
		// takes only its own.
		return select("where CLEANROOMBATCHNUMBER = ? and DISTRIBUTIONPOINT_LINK_ID = ? and (? <= 0 or CLEANROOMBATCHCUSTOMER_ID = ?)"
				+ " order by DELIVERYSCAN_ID", String.valueOf(cleanroomBatchNumber), distributionPointID, cleanroomBatchCustomerID,
				cleanroomBatchCustomerID);
	}

	/** As above, only the processed (on a packing note) or only the not processed scans. */
	@Override
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long cleanroomBatchNumber, long distributionPointID,
			long cleanroomBatchCustomerID, boolean processed) throws ServerArchipelException
	{
		return select("where CLEANROOMBATCHNUMBER = ? and DISTRIBUTIONPOINT_LINK_ID = ? and (? <= 0 or CLEANROOMBATCHCUSTOMER_ID = ?)"
				+ (processed ? " and PACKINGNOTE_ID is not null" : " and PACKINGNOTE_ID is null") + " order by DELIVERYSCAN_ID",
				String.valueOf(cleanroomBatchNumber), distributionPointID, cleanroomBatchCustomerID, cleanroomBatchCustomerID);
	}

	@Override
	public boolean existsDeliveryScanforProduct(long productID, long sizeDefinitionID, long finishingMethodID, long packingNoteID)
			throws ServerArchipelException
	{
		// nvl turns a missing finishing method into -1, so a finishingMethodID of -1 finds scans
		// without one and any other value must match exactly; the packing note is bound first,
		// unlike the parameter order.
		return exists("where PACKINGNOTE_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? and nvl(FINISHINGMETHOD_ID, -1) = ?",
				packingNoteID, productID, sizeDefinitionID, finishingMethodID);
	}

	/** The not processed scans of the cancelled stop lose it (destStopID -1), or go to the stop and route control they were moved to. */
	@Override
	public void updateDeliveryScansForCancelOrMoveStop(long stopID, long destStopID) throws ServerArchipelException
	{
		// Any non-positive destination clears stop and route control; only scans without a packing
		// note change.
		if ( destStopID <= 0 )
			update("update DELIVERYSCAN set STOP_ID = null, ROUTECONTROL_ID = null where STOP_ID = ? and PACKINGNOTE_ID is null", stopID);
		else
			update("update DELIVERYSCAN set STOP_ID = ?, ROUTECONTROL_ID = (select S.ROUTECONTROL_ID from STOP S where S.STOP_ID = ?) "
					+ "where STOP_ID = ? and PACKINGNOTE_ID is null", destStopID, destStopID, stopID);
	}

	@Override
	public void updateDeliveryScansForCancelOrMoveStop(List stopIDs, long destStopID) throws ServerArchipelException
	{
		// Elements may be Stop objects or Numbers holding stop ids, and each one gets its own
		// update with the same destination.
		for ( Object stopID : stopIDs )
			updateDeliveryScansForCancelOrMoveStop(stopID instanceof Stop ? ((Stop) stopID).getID() : ((Number) stopID).longValue(), destStopID);
	}

	@Override
	public void deleteDeliveryScanForBatch(long uniqueItemID, String cleanroomBatchNumber) throws ServerArchipelException
	{
		// Only not processed scans of the item in that batch are deleted.
		update("delete from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and CLEANROOMBATCHNUMBER = ? and PACKINGNOTE_ID is null", uniqueItemID,
				cleanroomBatchNumber);
	}

	/**
	 * The pieces of the wearer employment's product, size and finishing method (-1: any) delivered
	 * on the delivery notes to the customer. The scans do not tell replacements apart, so
	 * withoutReplacements changes nothing.
	 */
	@Override
	public int getRealDeliveredQty(long wearerEmploymentID, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			boolean withoutReplacements, List<PackingNote> deliveryNotes) throws ServerArchipelException
	{
		// Returning before the SQL is built keeps the IN list from ever being empty.
		if ( deliveryNotes == null || deliveryNotes.isEmpty() )
			return 0;
		List<Object> values = new ArrayList<>();
		values.add(wearerEmploymentID);
		values.add(customerID);
		values.add(productID);
		values.add(sizeDefinitionID);
		values.add(finishingMethodID);
		// Bound twice, for "? <= 0" and for the equality: any non-positive value, not only -1,
		// counts every finishing method, including scans with none.
		values.add(finishingMethodID);
		// The note ids follow in list order, one for each placeholder of the IN list.
		for ( PackingNote pn : deliveryNotes )
			values.add(pn.getID());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select count(*) from DELIVERYSCAN where WEAREREMPLOYMENT_LINK_ID = ? "
					+ "and CUSTOMER_LINK_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? and (? <= 0 or FINISHINGMETHOD_ID = ?) "
					+ "and PACKINGNOTE_ID in " + addMarksInSQLStatement(deliveryNotes.size()));
			for ( int i = 0; i < values.size(); i++ )
				stmt.setObject(i + 1, values.get(i));
			rs = stmt.executeQuery();
			// Each matching scan counts as one piece; for example, three scans on the notes give
			// 3.
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The customer's scans on the delivery notes that charge washing, per wearer employment (then product and size). */
	@Override
	public ArrayList getDeliveryScansPerWearerToInvoice(List<PackingNote> deliveryNotes, long languageID, Customer customer)
			throws ServerArchipelException
	{
		// With no notes nothing is queried; otherwise customer must not be null.
		if ( deliveryNotes == null || deliveryNotes.isEmpty() )
			return new ArrayList<DeliveryScan>();
		Object[] values = new Object[deliveryNotes.size() + 1];
		// The customer id takes the first placeholder and the note ids take the rest, in list
		// order.
		values[0] = customer.getID();
		for ( int i = 0; i < deliveryNotes.size(); i++ )
			values[i + 1] = deliveryNotes.get(i).getID();
		return select("where CUSTOMER_LINK_ID = ? and CHARGEWASHING = 'Y' and PACKINGNOTE_ID in " + addMarksInSQLStatement(deliveryNotes.size())
				+ " order by WEAREREMPLOYMENT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, DELIVERYSCAN_ID", values);
	}
}
