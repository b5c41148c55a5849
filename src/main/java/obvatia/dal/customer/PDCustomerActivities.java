package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Persistence of the activities of customers (CUSTOMERACTIVITIES, alias CA in the queries that use
 * the filter below): a row per customer, activity and processing business unit, which is its key.
 */
@Repository
public class PDCustomerActivities extends PDPOChild<CustomerActivities> implements IPDCustomerActivities
{
	/**
	 * The column order matches read's indices: the three key columns first, then the other seven.
	 */
	private static final String SELECT = "select CA.CUSTOMER_ID, CA.ACTIVITY_ID, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, "
			+ "CA.INVOICEBUSINESSUNIT_ID, CA.INVOICEFREQUENCY_ID, CA.CUTOFFDATE, CA.FINALINVOICECREATED, CA.SYSTEMUSER_ID, CA.TIMESTAMP "
			+ "from CUSTOMERACTIVITIES CA ";
	/**
	 * The row key. Its order (customer, activity, processing unit) is the order bindKey binds.
	 */
	private static final String KEY = "CUSTOMER_ID = ? and ACTIVITY_ID = ? and PROCESSBUSINESSUNIT_ID = ?";
	/** the activity of a product: join on CA.ACTIVITY_ID, one parameter (the product id) */
	private static final String PRODUCT_ACTIVITY = "CA.ACTIVITY_ID = (select PG.ACTIVITY_ID from PRODUCT P join PRODUCTGROUP PG "
			+ "on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID where P.PRODUCT_ID = ?)";

	public PDCustomerActivities()
	{
		// Non-key columns come first and key columns last, in the same order as STORE's set list
		// and where clause. One bind thus serves both: parameters 1 to 7 are the columns and 8 to
		// 10 the key.
		CREATE = "insert into CUSTOMERACTIVITIES (INTERNALPROCESSINGBU_ID, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, CUTOFFDATE, "
				+ "FINALINVOICECREATED, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID) values (" + getParams(10) + ")";
		// Prefixes every key column with the alias, giving "where CA.CUSTOMER_ID = ? and
		// CA.ACTIVITY_ID = ? and CA.PROCESSBUSINESSUNIT_ID = ?".
		LOAD = SELECT + "where CA." + KEY.replace(" and ", " and CA.");
		STORE = "update CUSTOMERACTIVITIES set INTERNALPROCESSINGBU_ID = ?, INVOICEBUSINESSUNIT_ID = ?, INVOICEFREQUENCY_ID = ?, CUTOFFDATE = ?, "
				+ "FINALINVOICECREATED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + KEY;
		// Key only, so remove binds from parameter 1.
		REMOVE = "delete from CUSTOMERACTIVITIES where " + KEY;
		TABLENAME = "CUSTOMERACTIVITIES";
	}

	/**
	 * The condition on CUSTOMERACTIVITIES CA that lets the current business unit see the activities
	 * it processes internally for another business unit (internal calculation): the activity's
	 * internal processing business unit is the session's. Without a session business unit no
	 * activity qualifies.
	 */
	public static String getInternalCalcFilterForAllowedSql()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		BusinessUnit businessUnit = session != null ? session.getCurrentBusinessUnit() : null;
		long businessUnitID = businessUnit != null ? businessUnit.getID() : -1;
		// The id is built into the text rather than bound, so the filter can be pasted into other
		// queries as is.
		return "CA.INTERNALPROCESSINGBU_ID = " + businessUnitID;
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		Customer customer = ((CustomerActivities) po).getCustomer();
		// 0 without a customer. It is bound as the customer key column.
		return customer != null ? customer.getID() : 0;
	}

	/** Rows are keyed by customer, activity and processing business unit: the object keeps its id (0 answered). */
	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerActivities ca, long sysUserID) throws Exception
	{
		bind(stmt, parentID, ca, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerActivities ca, long sysUserID) throws Exception
	{
		bind(stmt, parentID, ca, sysUserID);
		// No row updated means no row with this key.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, CustomerActivities ca) throws SQLException
	{
		// Removing a key that has no row fails with NO_DATA_FOUND rather than doing nothing.
		bindKey(stmt, 1, parentID, ca);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, long parentID, CustomerActivities ca, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, ca.getInternalProcessingBU());
		setID(stmt, i++, ca.getInvoiceBusinessUnit());
		setID(stmt, i++, ca.getInvoiceFrequency());
		stmt.setDate(i++, ca.getCutOffDate());
		stmt.setString(i++, ca.isFinalInvoiceCreated() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The key follows the seven columns, at parameters 8 to 10.
		bindKey(stmt, i, parentID, ca);
	}

	private static void bindKey(PreparedStatement stmt, int i, long customerID, CustomerActivities ca) throws SQLException
	{
		stmt.setLong(i++, customerID);
		// A missing activity or processing unit is bound as 0, not as SQL null, so no key column
		// is ever null.
		stmt.setLong(i++, ca.getActivity() != null ? ca.getActivity().getID() : 0);
		stmt.setLong(i, ca.getProcessBusinessUnit() != null ? ca.getProcessBusinessUnit().getID() : 0);
	}

	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A missing object or an id of 0 or less is written as SQL null. getLong reads that back
		// as 0, which read maps to null, so an empty reference stays empty.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, java.sql.Types.NUMERIC);
	}

	private static CustomerActivities read(ResultSet rs, CustomerActivities ca) throws SQLException
	{
		int i = 1;
		// Customer and activity are always set, by id only. The business units and the invoice
		// frequency are set only for positive ids.
		ca.setCustomer(new Customer(rs.getLong(i++)));
		ca.setActivity(new Activity(rs.getLong(i++)));
		ca.setProcessBusinessUnit(businessUnit(rs.getLong(i++)));
		ca.setInternalProcessingBU(businessUnit(rs.getLong(i++)));
		ca.setInvoiceBusinessUnit(businessUnit(rs.getLong(i++)));
		long invoiceFrequencyID = rs.getLong(i++);
		ca.setInvoiceFrequency(invoiceFrequencyID > 0 ? new InvoiceFrequency(invoiceFrequencyID) : null);
		ca.setCutOffDate(rs.getDate(i++));
		ca.setFinalInvoiceCreated("Y".equals(rs.getString(i++)));
		ca.setSystemUserID(rs.getLong(i++));
		ca.setTimestamp(rs.getTimestamp(i));
		ca.setDbFlag('X');
		return ca;
	}

	private static BusinessUnit businessUnit(long id)
	{
		return id > 0 ? new BusinessUnit(id) : null;
	}

	/** Loads the row of the object's customer, activity and processing business unit. */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerActivities ca) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The customer comes from the object, so an object without a customer looks up
			// customer 0.
			bindKey(stmt, 1, getParentID(ca), ca);
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, ca);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<CustomerActivities> loadAll(long customerID) throws ServerArchipelException
	{
		// Ordered so that a customer's activities come grouped by activity, then by processing
		// unit.
		return activities("where CA.CUSTOMER_ID = ? order by CA.ACTIVITY_ID, CA.PROCESSBUSINESSUNIT_ID", customerID);
	}

	// ---------------------------------------------------------------- queries

	/** The first id the query answers (a null one as 0); 0 when it answers no row. */
	private static long queryID(String sql, Object... params) throws ServerArchipelException
	{
		return PDQueries.queryLong(sql, 0, params);
	}

	private static ArrayList<CustomerActivities> activities(String where, Object... params) throws ServerArchipelException
	{
		return PDQueries.query(SELECT + where, rs -> read(rs, new CustomerActivities()), params);
	}

	/** The business units of the ids the query answers, each with its info loaded. */
	private ArrayList<BusinessUnit> businessUnits(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<BusinessUnit> result = new ArrayList<>();
		// Each id is loaded by its own call, so there is one load per business unit.
		for ( Long id : PDQueries.query(sql, rs -> rs.getLong(1), params))
			result.add(genericLoadInfo(id, BusinessUnit.class));
		return result;
	}

	private long currentBusinessUnitID()
	{
		Session session = getSession();
		// 0 with no session or business unit. The static filter above uses -1 instead.
		return session != null && session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getID() : 0;
	}

	/** The distinct processing business units of the customer's activities. */
	@Override
	public List<BusinessUnit> getAllProcessingBUForCustomer(long customerID) throws ServerArchipelException
	{
		return businessUnits("select distinct CA.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ? "
				+ "order by CA.PROCESSBUSINESSUNIT_ID", customerID);
	}

	/** The activities of the customer of the unique item's distribution point for the activity of its product. */
	@Override
	public List<CustomerActivities> getCustomerActivitiesForUniqueCurtain(String primaryID) throws ServerArchipelException
	{
		// Joins from the activity's customer through its distribution points to the unique item
		// and its product's group. Only the activity that group belongs to is kept.
		return activities("join DISTRIBUTIONPOINT DP on DP.CUSTOMER_ID = CA.CUSTOMER_ID "
				+ "join UNIQUEITEM UI on UI.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
				+ "join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
				+ "where UI.PRIMARYID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID order by CA.PROCESSBUSINESSUNIT_ID", primaryID);
	}

	/**
	 * The activities the business unit invoices whose cut-off date is still before the invoice
	 * period close date (or not set); null when there is none.
	 */
	@Override
	public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(long businessUnitID, Date invoicePeriodCloseDate) throws ServerArchipelException
	{
		// A null cut-off date counts as not yet invoiced.
		ArrayList<CustomerActivities> result = activities("where CA.INVOICEBUSINESSUNIT_ID = ? and (CA.CUTOFFDATE is null or CA.CUTOFFDATE < ?) "
				+ "order by CA.CUSTOMER_ID, CA.ACTIVITY_ID", businessUnitID, invoicePeriodCloseDate);
		return result.isEmpty() ? null : result;
	}

	/** The customer's activities, each with its cut-off date and invoicing business unit. */
	@Override
	public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException
	{
		return loadAll(customerID);
	}

	/** The cut-off date of the customer's activity of the product (the earliest when several units process it); null when none. */
	@Override
	public Date getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException
	{
		// An aggregate without group by always answers one row, so the list is not empty. A null
		// minimum comes back as a null date.
		ArrayList<Date> dates = PDQueries.query("select min(CA.CUTOFFDATE) from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ? and " + PRODUCT_ACTIVITY,
				rs -> rs.getDate(1), customerID, productID);
		return dates.isEmpty() ? null : dates.get(0);
	}

	/** The customer's invoicing business unit (the lowest id when several); 0 when none. */
	@Override
	public long getInvoiceBUForCustomer(long customerID) throws ServerArchipelException
	{
		// min answers SQL null when nothing matches, and queryID maps that to 0.
		return queryID("select min(CA.INVOICEBUSINESSUNIT_ID) from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ?", customerID);
	}

	/** The earliest cut-off date (yyyymmdd) of the activities the current business unit invoices; 0 when none. */
	@Override
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException
	{
		ArrayList<Date> dates = PDQueries.query("select min(CA.CUTOFFDATE) from CUSTOMERACTIVITIES CA where CA.INVOICEBUSINESSUNIT_ID = ?",
				rs -> rs.getDate(1), currentBusinessUnitID());
		return dates.isEmpty() ? 0 : ABSDateUtils.fromDateToLong(dates.get(0));
	}

	/** The plant of the business unit that processes the customer; 0 when none. */
	@Override
	public long getPlantIDForProcessingBUForCustomer(long customerID) throws ServerArchipelException
	{
		// Restricts to the customer's lowest processing unit id, then takes its plant. min turns
		// that unit's several rows into one.
		return queryID("select min(BU.PLANT_ID) from CUSTOMERACTIVITIES CA join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID "
				+ "where CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID = (select min(CA2.PROCESSBUSINESSUNIT_ID) from CUSTOMERACTIVITIES CA2 "
				+ "where CA2.CUSTOMER_ID = CA.CUSTOMER_ID)", customerID);
	}

	/** The plant of the business unit that processes the activity of the product list line's product for its customer; 0 when none. */
	@Override
	public long getPlantIDForProcessingBUForPLPC(long plpcID) throws ServerArchipelException
	{
		// Ordered by processing unit, so queryID, which takes the first row, picks the lowest one.
		return queryID("select BU.PLANT_ID from PRODUCTLISTPERCUSTOMER PLPC join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID "
				+ "join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
				+ "join CUSTOMERACTIVITIES CA on CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and CA.ACTIVITY_ID = PG.ACTIVITY_ID "
				+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID "
				+ "where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? order by CA.PROCESSBUSINESSUNIT_ID", plpcID);
	}

	/** The business unit that processes the customer's (pay-when-billed) products: the customer's processing unit; 0 when none. */
	@Override
	public long getProcessBUForPWBProduct(long customerID) throws ServerArchipelException
	{
		// Not restricted to any product. It is the customer's lowest processing unit id.
		return queryID("select min(CA.PROCESSBUSINESSUNIT_ID) from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ?", customerID);
	}

	/** The business unit that processes the product's activity for the customer; 0 when none. */
	@Override
	public long getProcessBUForProduct(long customerID, long productID) throws ServerArchipelException
	{
		return queryID("select min(CA.PROCESSBUSINESSUNIT_ID) from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ? and " + PRODUCT_ACTIVITY,
				customerID, productID);
	}

	/** The business unit that processes the customer (the lowest id when several), its info loaded when asked; null when none. */
	@Override
	public BusinessUnit getProcessingBUForCustomer(long customerID, boolean loadInfo) throws ServerArchipelException
	{
		// The same lowest processing unit as getProcessBUForPWBProduct.
		long id = getProcessBUForPWBProduct(customerID);
		if ( id <= 0 )
			return null;
		return loadInfo ? genericLoadInfo(id, BusinessUnit.class) : new BusinessUnit(id);
	}

	/** Sets the cut-off date of every activity the business unit invoices. */
	@Override
	public void updateCutOffDateForCustomerActivities(Date cutOffDate, long businessUnitID) throws ServerArchipelException
	{
		// Also stamps the current user and time on every updated row, as a store would.
		PDQueries.update("update CUSTOMERACTIVITIES set CUTOFFDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEBUSINESSUNIT_ID = ?",
				cutOffDate, getSysUserID(), new Timestamp(System.currentTimeMillis()), businessUnitID);
	}

	/**
	 * The plant department the current business unit processes the product's activity of the
	 * customer in, as internal processing unit; null when none is set.
	 */
	@Override
	public PlantDepartment getCustProductPlantDepartForInternal(long productID, long customerID) throws ServerArchipelException
	{
		// The table is aliased CA so that PRODUCT_ACTIVITY, which names CA.ACTIVITY_ID, fits. The
		// parameters follow the placeholders: customer, current business unit (0 without a
		// session), product.
		long id = queryID("select CA.PLANTDEPARTMENT_ID from PLANTDEPTPERCUSTACT CA where CA.CUSTOMER_ID = ? and CA.INTERNALPROCESSINGBU_ID = ? and "
				+ PRODUCT_ACTIVITY + " and CA.PLANTDEPARTMENT_ID is not null order by CA.PROCESSBUSINESSUNIT_ID", customerID, currentBusinessUnitID(), productID);
		return id > 0 ? new PlantDepartment(id) : null;
	}

	/**
	 * The internal processing business unit (first) and the invoicing business unit (second) of the
	 * customer's activity of the product processed by the business unit; null when there is none.
	 */
	@Override
	public ArrayList<BusinessUnit> getInternalAndInvBUForProduct(long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException
	{
		CustomerActivities ca = activityForProduct(customerID, productID, processBusinessUnitID);
		if ( ca == null )
			return null;
		ArrayList<BusinessUnit> result = new ArrayList<>();
		// Either element can be null when the activity has no such unit set.
		result.add(ca.getInternalProcessingBU());
		result.add(ca.getInvoiceBusinessUnit());
		return result;
	}

	private CustomerActivities activityForProduct(long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException
	{
		// Customer, processing unit and the product's single activity make up the full key, so at
		// most one row matches. The parameters follow the placeholders, with the product last.
		ArrayList<CustomerActivities> list = activities("where CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID = ? and " + PRODUCT_ACTIVITY,
				customerID, processBusinessUnitID, productID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The internal processing business unit of the customer's activity of the product processed by the business unit; null when none. */
	@Override
	public BusinessUnit getInternalBUForProduct(long customerID, long productID, long businessUnitID) throws ServerArchipelException
	{
		CustomerActivities ca = activityForProduct(customerID, productID, businessUnitID);
		return ca != null ? ca.getInternalProcessingBU() : null;
	}

	/** The invoicing business unit of the customer's activity of the product processed by the business unit; 0 when none. */
	@Override
	public long getInvoiceBUForCustProduct(long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException
	{
		CustomerActivities ca = activityForProduct(customerID, productID, processBusinessUnitID);
		return ca != null && ca.getInvoiceBusinessUnit() != null ? ca.getInvoiceBusinessUnit().getID() : 0;
	}

	/** The business unit that processes the product's activity for the customer, its info loaded; null when none. */
	@Override
	public BusinessUnit getProcessBUInfoForCustomerAndProduct(long customerID, long productID) throws ServerArchipelException
	{
		long id = getProcessBUForProduct(customerID, productID);
		return id > 0 ? genericLoadInfo(id, BusinessUnit.class) : null;
	}

	/** The invoicing business unit of the customer's activity (the lowest id when several); 0 when none. */
	@Override
	public long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException
	{
		return queryID("select min(CA.INVOICEBUSINESSUNIT_ID) from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = ?",
				customerID, activityID);
	}

	/** The processing business units of the plant whose activities the business unit processes internally, each with its info loaded. */
	@Override
	public List<BusinessUnit> getProcessingBUForInternalCalcAndPlant(long businessUnitID, long plantID) throws ServerArchipelException
	{
		// One entry per processing unit, in ascending id order.
		return businessUnits("select distinct CA.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA "
				+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID "
				+ "where CA.INTERNALPROCESSINGBU_ID = ? and BU.PLANT_ID = ? order by CA.PROCESSBUSINESSUNIT_ID", businessUnitID, plantID);
	}
}
