/*
 * Maps repair lines to their table. create and store share bind, which writes the 26 FIELDS from
 * position 1 and the id at 27, the last insert column and the update's where marker. read fills an
 * object from a row of SELECT, id first, and serves loadInfo and both queries. Invoicing finds
 * open repairs with getLinesToInvoice and links them to an invoice header with setLinesToInvoiced.
 * create and store leave INVOICEHEADER_ID alone because it is not among FIELDS.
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
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.ors.ORSSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The repair history of garments (REPAIRHISTORY); status 1: to be charged; INVOICEHEADER_ID is set
 * once the repair is invoiced. Flags are stored as Y/N.
 */
@Repository
public class PDRepairHistory extends PersistenceDelegate<RepairHistory> implements IPDRepairHistory
{
	/**
	 * The 26 columns in the order bind writes them and read reads them.
	 */
	private static final String FIELDS = "CUSTOMER_ID, QUANTITY, REPAIRTYPE_ID, SEQUENCENUMBER, UNIQUEITEM_ID, AMOUNT, CURRENCY_ID, CUSTOMEROWNED, POOL, PRICEPERMINUTE, "
			+ "REPAIRDATE, SUPPLIER_ID, UNITPRICE, BUSINESSUNIT_ID, DAY, DISTRIBUTIONPOINT_ID, INVOICEDBUSINESSUNIT_ID, PRIMARYID, PRODUCT_ID, WEAREREMPLOYMENT_ID, "
			+ "WEEK, YEAR, STATUS, MINUTES, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select REPAIRHISTORY_ID, " + FIELDS + " from REPAIRHISTORY ";

	public PDRepairHistory()
	{
		// 27 markers: the 26 FIELDS and the id, which is listed last.
		CREATE = "insert into REPAIRHISTORY (" + FIELDS + ", REPAIRHISTORY_ID) values (" + getParams(27) + ")";
		LOAD = SELECT + "where REPAIRHISTORY_ID = ?";
		// Replacing the commas turns "A, B" into "A = ?, B" and the last marker is appended; the
		// id follows as parameter 27.
		STORE = "update REPAIRHISTORY set " + FIELDS.replace(",", " = ?,") + " = ? where REPAIRHISTORY_ID = ?";
		REMOVE = "delete from REPAIRHISTORY where REPAIRHISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REPAIRHISTORY where REPAIRHISTORY_ID = ? for update";
		TABLENAME = "REPAIRHISTORY";
		TABLENAME_ID = "REPAIRHISTORY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, RepairHistory history, long sysUserID) throws Exception
	{
		// The id is put on the object first because bind writes it as the last parameter.
		history.setID(getTableNextID(Transaction.getConnection(), "REPAIRHISTORY"));
		bind(stmt, history, sysUserID);
		stmt.executeUpdate();
		return history.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RepairHistory history, long sysUserID) throws Exception
	{
		bind(stmt, history, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Only a null reference is written as NULL; a present one is written with its id as it is, 0
	 * included.
	 */
	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		if ( po != null )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, RepairHistory h, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, h.getCustomer());
		stmt.setInt(i++, h.getQuantity());
		setID(stmt, i++, h.getRepairType());
		stmt.setShort(i++, h.getSequenceNumber());
		setID(stmt, i++, h.getUniqueItem());
		stmt.setDouble(i++, h.getAmount());
		setID(stmt, i++, h.getCurrency());
		stmt.setString(i++, h.isCustomerOwned() ? "Y" : "N");
		stmt.setString(i++, h.isPool() ? "Y" : "N");
		stmt.setDouble(i++, h.getPricePerMinute());
		stmt.setTimestamp(i++, h.getRepairDate());
		setID(stmt, i++, h.getSupplier());
		stmt.setDouble(i++, h.getUnitPrice());
		setID(stmt, i++, h.getBusinessUnit());
		stmt.setInt(i++, h.getDay());
		setID(stmt, i++, h.getDistributionPoint());
		setID(stmt, i++, h.getInvoicedBusinessUnit());
		stmt.setString(i++, h.getPrimaryID());
		setID(stmt, i++, h.getProduct());
		setID(stmt, i++, h.getWearerEmployment());
		stmt.setInt(i++, h.getWeek());
		stmt.setInt(i++, h.getYear());
		stmt.setInt(i++, h.getStatus());
		stmt.setInt(i++, h.getMinutes());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The id goes last, after the 26 FIELDS, for both the insert and the update.
		stmt.setLong(i, h.getID());
	}

	/** The id in the column, or -1 when it is null. */
	private static long id(ResultSet rs, int i) throws SQLException
	{
		// getLong gives 0 for NULL, so wasNull tells a NULL apart from a stored 0; a stored 0
		// still becomes a reference with id 0.
		long id = rs.getLong(i);
		return rs.wasNull() ? -1 : id;
	}

	private static RepairHistory read(ResultSet rs, RepairHistory h) throws SQLException
	{
		int i = 1;
		// Column 1 is REPAIRHISTORY_ID from SELECT, and the FIELDS follow from column 2.
		h.setID(rs.getLong(i++));
		long id = id(rs, i++);
		h.setCustomer(id < 0 ? null : new Customer(id));
		h.setQuantity(rs.getInt(i++));
		id = id(rs, i++);
		h.setRepairType(id < 0 ? null : new RepairType(id));
		h.setSequenceNumber(rs.getShort(i++));
		id = id(rs, i++);
		h.setUniqueItem(id < 0 ? null : new UniqueItem(id));
		h.setAmount(rs.getDouble(i++));
		id = id(rs, i++);
		h.setCurrency(id < 0 ? null : new Currency(id));
		h.setCustomerOwned("Y".equals(rs.getString(i++)));
		h.setPool("Y".equals(rs.getString(i++)));
		h.setPricePerMinute(rs.getDouble(i++));
		h.setRepairDate(rs.getTimestamp(i++));
		id = id(rs, i++);
		h.setSupplier(id < 0 ? null : new Supplier(id));
		h.setUnitPrice(rs.getDouble(i++));
		id = id(rs, i++);
		h.setBusinessUnit(id < 0 ? null : new BusinessUnit(id));
		h.setDay(rs.getInt(i++));
		id = id(rs, i++);
		h.setDistributionPoint(id < 0 ? null : new DistributionPoint(id));
		id = id(rs, i++);
		h.setInvoicedBusinessUnit(id < 0 ? null : new BusinessUnit(id));
		h.setPrimaryID(rs.getString(i++));
		id = id(rs, i++);
		h.setProduct(id < 0 ? null : new Product(id));
		id = id(rs, i++);
		h.setWearerEmployment(id < 0 ? null : new WearerEmployment(id));
		h.setWeek(rs.getInt(i++));
		h.setYear(rs.getInt(i++));
		h.setStatus(rs.getInt(i++));
		h.setMinutes(rs.getInt(i++));
		h.setSystemUserID(rs.getLong(i++));
		h.setTimestamp(rs.getTimestamp(i));
		return h;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RepairHistory history) throws Exception
	{
		stmt.setLong(1, history.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, history);
		}
	}

	/**
	 * The not yet invoiced repair of the same customer, item (primary id), out-of-circulation year,
	 * week and day, repair type, unique/non-unique kind and ownership.
	 */
	@Override
	public RepairHistory getRepairHistoryForOutOfCirculation(OutOfCirculationHistory ooc, long repairTypeID, boolean uniqueItem, boolean customerOwned)
			throws ServerArchipelException
	{
		// nvl on both sides lets a null primary id match rows whose PRIMARYID is null. The unique
		// flag is bound twice: 1 keeps rows with a unique item, 0 keeps rows without one. A
		// missing customer is bound as -1, and rows are sorted by id so the oldest comes first.
		return ORSSql.queryFirst(SELECT + "where CUSTOMER_ID = ? and REPAIRTYPE_ID = ? and nvl(PRIMARYID, ' ') = nvl(cast(? as VARCHAR2(255)), ' ') "
				+ "and YEAR = ? and WEEK = ? and DAY = ? and ((? = 1 and UNIQUEITEM_ID is not null) or (? = 0 and UNIQUEITEM_ID is null)) "
				+ "and CUSTOMEROWNED = ? and INVOICEHEADER_ID is null order by REPAIRHISTORY_ID", rs -> read(rs, new RepairHistory()),
				ooc.getCustomer() != null ? ooc.getCustomer().getID() : -1, repairTypeID, ooc.getPrimaryID(), ooc.getOutOfCircYear(),
				ooc.getOutOfCircWeek(), ooc.getOutOfCircDay(), uniqueItem ? 1 : 0, uniqueItem ? 1 : 0, customerOwned ? "Y" : "N");
	}

	/** The customer's repairs to charge (status 1) invoiced by the business unit, repaired up to the date and not invoiced. */
	@Override
	public ArrayList<RepairHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date) throws ServerArchipelException
	{
		// When no invoicing business unit is set, the repairing business unit counts instead;
		// trunc drops the time, so any repair on the date qualifies.
		return ORSSql.query(SELECT + "where CUSTOMER_ID = ? and nvl(INVOICEDBUSINESSUNIT_ID, BUSINESSUNIT_ID) = ? and STATUS = 1 and INVOICEHEADER_ID is null "
				+ "and trunc(REPAIRDATE) <= ? order by REPAIRDATE, REPAIRHISTORY_ID", rs -> read(rs, new RepairHistory()), customer.getID(),
				businessUnit.getID(), date);
	}

	@Override
	public void setLinesToInvoiced(List<RepairHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// A null list does nothing; otherwise each line gets its own update of INVOICEHEADER_ID
		// only.
		if ( lines == null )
			return;
		for ( RepairHistory line : lines )
			ORSSql.update("update REPAIRHISTORY set INVOICEHEADER_ID = ? where REPAIRHISTORY_ID = ?", invoiceHeader.getID(), line.getID());
	}
}
