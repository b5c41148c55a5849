package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the distribution (consumption) points of the departments (table DISTRIBUTIONPOINT).
 * CUSTOMER_ID is kept as the customer of the point's department.
 */
@Repository
public class PDDistributionPoint extends PersistenceDelegate<DistributionPoint> implements IPDDistributionPoint
{
	/**
	 * The column order must stay in step with read().
	 */
	private static final String SELECT = "select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.DEPARTMENT_ID, DP.CUSTOMER_ID, DP.DELIVERYPOINT_ID, "
			+ "DP.COSTCENTER_ID, DP.DRIVERINSTRUCTION, DP.PROOFOFVISITBARCODE, DP.REMARKONDELIVERYNOTE, DP.REMARKONPACKINGNOTE, DP.ACTIVE, DP.SYSTEMUSER_ID, DP.TIMESTAMP "
			+ "from DISTRIBUTIONPOINT DP ";
	/** the order that makes a point the first one: department number, then point number */
	private static final String FIRST_ORDER = " order by DE.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER, DP.DISTRIBUTIONPOINT_ID";

	private IPDDepartment pdDepartment;
	private IPDDeliveryPoint pdDeliveryPoint;

	public PDDistributionPoint()
	{
		// CUSTOMER_ID is taken from the department in the same statement, so parameter 4 is the
		// department id again. That gives 14 parameters, with the id last, which is the same
		// layout as STORE.
		CREATE = "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, COSTCENTER_ID, DRIVERINSTRUCTION, "
				+ "PROOFOFVISITBARCODE, REMARKONDELIVERYNOTE, REMARKONPACKINGNOTE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, DISTRIBUTIONPOINT_ID) values (?, ?, ?, "
				+ "(select DE.CUSTOMER_ID from DEPARTMENT DE where DE.DEPARTMENT_ID = ?), " + getParams(10) + ")";
		LOAD = SELECT + "where DP.DISTRIBUTIONPOINT_ID = ?";
		STORE = "update DISTRIBUTIONPOINT set DISTRIBUTIONPOINTNUMBER = ?, DESCRIPTION = ?, DEPARTMENT_ID = ?, "
				+ "CUSTOMER_ID = (select DE.CUSTOMER_ID from DEPARTMENT DE where DE.DEPARTMENT_ID = ?), DELIVERYPOINT_ID = ?, COSTCENTER_ID = ?, "
				+ "DRIVERINSTRUCTION = ?, PROOFOFVISITBARCODE = ?, REMARKONDELIVERYNOTE = ?, REMARKONPACKINGNOTE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where DISTRIBUTIONPOINT_ID = ?";
		REMOVE = "delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ? for update";
		TABLENAME = "DISTRIBUTIONPOINT";
		TABLENAME_ID = "DISTRIBUTIONPOINT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, DistributionPoint dp, long sysUserID) throws Exception
	{
		// The id is taken before bind() because bind() writes it into the last parameter.
		dp.setID(getTableNextID(Transaction.getConnection(), "DISTRIBUTIONPOINT"));
		bind(stmt, dp, sysUserID);
		stmt.executeUpdate();
		return dp.getID();
	}

	@Override
	public void store(PreparedStatement stmt, DistributionPoint dp, long sysUserID) throws Exception
	{
		bind(stmt, dp, sysUserID);
		// An update that touches no row means the point no longer exists.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, DistributionPoint dp, long sysUserID) throws SQLException
	{
		int i = 1;
		// The department id is bound twice: once as DEPARTMENT_ID and once for the subquery that
		// sets CUSTOMER_ID. Null makes both NULL.
		Long departmentID = dp.getDepartment() == null ? null : dp.getDepartment().getID();
		stmt.setLong(i++, dp.getDistributionPointNumber());
		stmt.setString(i++, dp.getDescription());
		stmt.setObject(i++, departmentID);
		stmt.setObject(i++, departmentID);
		stmt.setObject(i++, dp.getDeliveryPoint() == null ? null : dp.getDeliveryPoint().getID());
		stmt.setObject(i++, dp.getCostCenter() == null ? null : dp.getCostCenter().getID());
		stmt.setString(i++, dp.getDriverInstruction());
		stmt.setString(i++, dp.getProofOfVisitBarcode());
		stmt.setString(i++, dp.getRemarkOnDeliveryNote());
		stmt.setString(i++, dp.getRemarkOnPackingNote());
		stmt.setString(i++, dp.isActive() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, dp.getID());
	}

	private static DistributionPoint read(ResultSet rs, DistributionPoint dp) throws SQLException
	{
		int i = 1;
		dp.setID(rs.getLong(i++));
		dp.setDistributionPointNumber(rs.getLong(i++));
		dp.setDescription(rs.getString(i++));
		long departmentID = rs.getLong(i++);
		long customerID = rs.getLong(i++);
		// An existing department object with the same id is kept, so data already loaded on it
		// survives a reload. Only a new object gets the customer from this row.
		if ( departmentID == 0 )
			dp.setDepartment(null);
		else if ( dp.getDepartment() == null || dp.getDepartment().getID() != departmentID )
		{
			Department department = new Department(departmentID);
			if ( customerID != 0 )
				department.setCustomer(new Customer(customerID));
			dp.setDepartment(department);
		}
		long deliveryPointID = rs.getLong(i++);
		if ( deliveryPointID == 0 )
			dp.setDeliveryPoint(null);
		else if ( dp.getDeliveryPoint() == null || dp.getDeliveryPoint().getID() != deliveryPointID )
			dp.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		long costCenterID = rs.getLong(i++);
		// The cost center is always replaced by a bare object.
		dp.setCostCenter(costCenterID == 0 ? null : new CostCenter(costCenterID));
		dp.setDriverInstruction(rs.getString(i++));
		dp.setProofOfVisitBarcode(rs.getString(i++));
		dp.setRemarkOnDeliveryNote(rs.getString(i++));
		dp.setRemarkOnPackingNote(rs.getString(i++));
		dp.setActive("Y".equals(rs.getString(i++)));
		dp.setSystemUserID(rs.getLong(i++));
		dp.setTimestamp(rs.getTimestamp(i));
		return dp;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DistributionPoint dp) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, dp.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, dp);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The points the query (SELECT + rest) finds with the parameters bound in order. */
	private ArrayList<DistributionPoint> query(String rest, Object... params) throws ServerArchipelException
	{
		ArrayList<DistributionPoint> points = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + rest);
			// Parameters are bound by position, in the order passed.
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				points.add(read(rs, new DistributionPoint()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return points;
	}

	/** The first number the query finds for the parameters; 0 when none. */
	private long queryLong(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if ( rs.next() )
				return rs.getLong(1);
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	private static DistributionPoint first(List<DistributionPoint> points)
	{
		// The queries fetch every matching row, and this takes the first in FIRST_ORDER.
		return points.isEmpty() ? null : points.get(0);
	}

	/** The active points of the stop's customer at the stop's delivery point, for the stop of the route control. */
	@Override
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForRouteControl(long routeControlID, long stopID) throws ServerArchipelException
	{
		// The parameter order, stop then route control, follows the placeholders. A delivery point
		// set on the stop takes precedence over the route stop's.
		return query("join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID join STOP S on S.STOP_ID = ? and S.ROUTECONTROL_ID = ? "
				+ "join ROUTESTOP RS on RS.ROUTESTOP_ID = S.ROUTESTOP_ID where DE.CUSTOMER_ID = RS.CUSTOMER_ID "
				+ "and DP.DELIVERYPOINT_ID = coalesce(S.DELIVERYPOINT_ID, RS.DELIVERYPOINT_ID) and DP.ACTIVE = 'Y'" + FIRST_ORDER, stopID, routeControlID);
	}

	/**
	 * The customer's active points of active departments with the department id and the point id in
	 * the given ranges (a maximum of 0 or less leaves the range open); the department and point
	 * numbers are passed for the caller's log only.
	 */
	@Override
	public ArrayList<DistributionPoint> getAllActiveDistrbutionPointsForSelection(long customerID, long minDepID, long maxDepID, long minDepCode, long maxDepCode,
			long minDipID, long maxDipID, long minDipCode, long maxDipCode) throws ServerArchipelException
	{
		// Each maximum is bound twice, once for the "<= 0" test and once for the bound itself. For
		// example, minDepID 0 and maxDepID 0 accept every department.
		return query("join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID where DE.CUSTOMER_ID = ? and DE.ACTIVE = 'Y' and DP.ACTIVE = 'Y' "
				+ "and DE.DEPARTMENT_ID >= ? and (? <= 0 or DE.DEPARTMENT_ID <= ?) and DP.DISTRIBUTIONPOINT_ID >= ? and (? <= 0 or DP.DISTRIBUTIONPOINT_ID <= ?)"
				+ FIRST_ORDER, customerID, minDepID, maxDepID, maxDepID, minDipID, maxDipID, maxDipID);
	}

	/** The customer of the point's department; 0 when unknown. */
	@Override
	public long getCustomerOfDistributionPoint(long distributionPointID) throws ServerArchipelException
	{
		return queryLong("select DE.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "where DP.DISTRIBUTIONPOINT_ID = ?", distributionPointID);
	}

	/** The delivery point of the point; 0 when it has none. */
	@Override
	public long getDeliveryPointForDistributionPoint(long distributionPointID) throws ServerArchipelException
	{
		return queryLong("select DP.DELIVERYPOINT_ID from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = ?", distributionPointID);
	}

	/** The point (id only) of the unique item with the primary or secondary id; null when none. */
	@Override
	public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException
	{
		// The ordering puts an item matched by its primary id ahead of one matched only by its
		// secondary id. A result of 0 from queryLong also means no row was found.
		long id = queryLong("select UI.DISTRIBUTIONPOINT_ID from UNIQUEITEM UI where (UI.PRIMARYID = ? or UI.SECONDARYID = ?) and UI.DISTRIBUTIONPOINT_ID is not null "
				+ "order by case when UI.PRIMARYID = ? then 0 else 1 end", idCode, idCode, idCode);
		return id == 0 ? null : new DistributionPoint(id);
	}

	/** As getFirstDistributionPointOfDepartment(departmentID, true). */
	@Override
	public long getFirstDistributionPointOfDepartment(long departmentID) throws ServerArchipelException
	{
		return getFirstDistributionPointOfDepartment(departmentID, true);
	}

	/** The department's point with the lowest number (only active ones when onlyActive); ExhaustedResultSetException when none. */
	@Override
	public long getFirstDistributionPointOfDepartment(long departmentID, boolean onlyActive) throws ServerArchipelException
	{
		// onlyActive is passed as 1 or 0 so that one statement serves both cases. Here 0 can only
		// mean no row, because queryLong also returns 0 then.
		long id = queryLong("select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP where DP.DEPARTMENT_ID = ? and (? = 0 or DP.ACTIVE = 'Y') "
				+ "order by DP.DISTRIBUTIONPOINTNUMBER, DP.DISTRIBUTIONPOINT_ID", departmentID, onlyActive ? 1 : 0);
		if ( id == 0 )
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		return id;
	}

	/** The number of active points of the customer's departments. */
	@Override
	public int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException
	{
		// The count is narrowed to int.
		return (int) queryLong("select count(*) from DISTRIBUTIONPOINT DP join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "where DE.CUSTOMER_ID = ? and DP.ACTIVE = 'Y'", customerID);
	}

	/** Loads the point's department (found from the point's row when the point has none). */
	@Override
	public void loadDepartmentInfo(DistributionPoint distributionPoint) throws ServerArchipelException
	{
		// With no department on the object, the id is taken from the point's row. A NULL id there
		// leaves the point without a department and loads nothing.
		if ( distributionPoint.getDepartment() == null )
		{
			long departmentID = queryLong("select DP.DEPARTMENT_ID from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = ?", distributionPoint.getID());
			if ( departmentID == 0 )
				return;
			distributionPoint.setDepartment(new Department(departmentID));
		}
		pdDepartment.loadInfo(distributionPoint.getDepartment());
	}

	/** Loads the point with its department and its delivery point. */
	@Override
	public void loadRelatedInfo(DistributionPoint distributionPoint) throws ServerArchipelException
	{
		// loadInfo sets the department and delivery point from the row before they are loaded.
		loadInfo(distributionPoint);
		if ( distributionPoint.getDepartment() != null )
			pdDepartment.loadInfo(distributionPoint.getDepartment());
		if ( distributionPoint.getDeliveryPoint() != null )
			pdDeliveryPoint.loadInfo(distributionPoint.getDeliveryPoint());
	}

	/** The customer's first active point; null when it has none. */
	@Override
	public DistributionPoint getFirstActiveDistrbutionPoints(long customerID) throws ServerArchipelException
	{
		// Delivery point 0 means any delivery point.
		return getFirstDistributionPointOfCustomer(customerID, true, 0);
	}

	/** The customer's first point, active or not; null when it has none. */
	@Override
	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID) throws ServerArchipelException
	{
		return getFirstDistributionPointOfCustomer(customerID, false, 0);
	}

	/** The customer's first point (only active ones when onlyActive) at the delivery point (any when 0); null when none. */
	@Override
	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean onlyActive, long deliveryPointID) throws ServerArchipelException
	{
		// The flag and the delivery point are each bound to match their placeholders; the delivery
		// point appears twice.
		return first(query("join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID where DE.CUSTOMER_ID = ? and (? = 0 or DP.ACTIVE = 'Y') "
				+ "and (? = 0 or DP.DELIVERYPOINT_ID = ?)" + FIRST_ORDER, customerID, onlyActive ? 1 : 0, deliveryPointID, deliveryPointID));
	}

	/**
	 * The customer's first point (only active ones when onlyActive) that has a product of the type of
	 * merchandise (any when 0); with loadInfo its department loaded too; null when none.
	 */
	@Override
	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean onlyActive, int typeOfMerchandise, boolean loadInfo) throws ServerArchipelException
	{
		// typeOfMerchandise is bound twice: once for the 0 test and once in the exists clause.
		DistributionPoint dp = first(query("join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID where DE.CUSTOMER_ID = ? and (? = 0 or DP.ACTIVE = 'Y') "
				+ "and (? = 0 or exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PD join PRODUCT P on P.PRODUCT_ID = PD.PRODUCT_ID "
				+ "where PD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and P.TYPEOFMERCHANDISE = ?))" + FIRST_ORDER,
				customerID, onlyActive ? 1 : 0, typeOfMerchandise, typeOfMerchandise));
		// The department is loaded only when asked for and when the point has one.
		if ( dp != null && loadInfo && dp.getDepartment() != null )
			pdDepartment.loadInfo(dp.getDepartment());
		return dp;
	}

	/**
	 * The products of the active points of the customers visited by the route controls (ids joined
	 * by commas), one ProductListPerDistributionPoint (ids and count sequence) each. The route date
	 * and the device do not narrow the list.
	 */
	@Override
	public List getAllConsumptionPointProductsForRA(String routeControlIDs, Date minRouteDate, MobileDevice mobileDevice) throws ServerArchipelException
	{
		List<ProductListPerDistributionPoint> products = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		// Blank entries are skipped and spaces are trimmed, so "12, 15,,7" gives 12, 15 and 7. A
		// non-numeric entry throws NumberFormatException.
		if ( routeControlIDs != null )
			for ( String id : routeControlIDs.split(","))
				if ( !id.trim().isEmpty() )
					ids.add(Long.valueOf(id.trim()));
		// No ids gives an empty list and runs no statement.
		if ( ids.isEmpty() )
			return products;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select PD.PRODUCTLISTPERDISTRIBPOINT_ID, PD.DISTRIBUTIONPOINT_ID, PD.PRODUCT_ID, PD.SIZEDEFINITION_ID, "
					+ "PD.FINISHINGMETHOD_ID, PD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PD "
					+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PD.DISTRIBUTIONPOINT_ID join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID "
					+ "where DP.ACTIVE = 'Y' and DE.CUSTOMER_ID in (select RS.CUSTOMER_ID from STOP S join ROUTESTOP RS on RS.ROUTESTOP_ID = S.ROUTESTOP_ID where "
					+ getEquivalentINStatement("S.ROUTECONTROL_ID", ids, true) + ") order by PD.DISTRIBUTIONPOINT_ID, PD.COUNTSEQUENCE");
			// One parameter is bound per route control id, in list order, to fill the IN clause.
			int i = 1;
			for ( Long id : ids)
				stmt.setLong(i++, id);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(rs.getLong(1));
				plpd.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
				plpd.setProduct(new Product(rs.getLong(3)));
				// A NULL size definition or finishing method comes back as an object with id 0,
				// not as null.
				plpd.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
				plpd.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				plpd.setCountSequence(rs.getShort(6));
				products.add(plpd);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return products;
	}

	/** All points (active or not) of the customers' departments. */
	@Override
	public List<DistributionPoint> getAllDistributionPointsForCustomer(List<Long> customerIDs) throws ServerArchipelException
	{
		// No ids gives an empty list and runs no statement.
		if ( customerIDs == null || customerIDs.isEmpty() )
			return new ArrayList<>();
		// The ids are passed in list order, one per placeholder of the IN clause.
		return query("join DEPARTMENT DE on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID where " + getEquivalentINStatement("DE.CUSTOMER_ID", customerIDs, true)
				+ FIRST_ORDER, customerIDs.toArray());
	}
}
