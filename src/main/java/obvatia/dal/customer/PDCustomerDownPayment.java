/*
 * Stores and queries customers' down payments. The constructor gives the insert, update and delete
 * to PDPOChild, and create and store share bindFields from different start positions. Every read
 * goes through query or loadInfo and read, which map NULL cost centers and payment terms to null
 * objects. The parent is the customer linked on the object. The finder methods answer invoicing
 * and validation questions by filtering on dates, cost center and payment terms in SQL.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the down payments of a customer (CUSTOMERDOWNPAYMENT), children of the customer. */
@Repository
public class PDCustomerDownPayment extends PDPOChild<CustomerDownPayment> implements IPDCustomerDownPayment
{
	/**
	 * read takes these columns by position; column 1, the id, is read by query and not by read.
	 */
	private static final String SELECT = "select CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, AMOUNT, STARTDATE, ENDDATE, DESCRIPTION, COSTCENTER_ID, PAYMENTTERMS_ID,"
			+ " SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENT ";

	public PDCustomerDownPayment()
	{
		// The insert takes the id first and then the other nine values in bindFields' order, while
		// the update ends with the id. bindFields therefore starts at position 2 for the insert
		// and at 1 for the update.
		super("insert into CUSTOMERDOWNPAYMENT (CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, AMOUNT, STARTDATE, ENDDATE, DESCRIPTION, COSTCENTER_ID, PAYMENTTERMS_ID,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")",
				"update CUSTOMERDOWNPAYMENT set CUSTOMER_ID = ?, AMOUNT = ?, STARTDATE = ?, ENDDATE = ?, DESCRIPTION = ?, COSTCENTER_ID = ?, PAYMENTTERMS_ID = ?,"
						+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERDOWNPAYMENT_ID = ?",
				"delete from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID = ?");
		LOAD = SELECT + "where CUSTOMERDOWNPAYMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENT where CUSTOMERDOWNPAYMENT_ID = ? for update";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		Customer customer = ((CustomerDownPayment) po).getCustomer();
		// Without a linked customer the parent is -1.
		return customer != null ? customer.getID() : -1;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerDownPayment po, long sysUserID) throws Exception
	{
		return create(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerDownPayment po, long sysUserID) throws Exception
	{
		// The new id is bound and returned to the caller; po's own id is not changed here.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERDOWNPAYMENT");
		stmt.setLong(1, id);
		bindFields(stmt, 2, parentID, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerDownPayment po, long sysUserID) throws Exception
	{
		store(stmt, getParentID(po), po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerDownPayment po, long sysUserID) throws Exception
	{
		// bindFields returns the next free position, 10 here, which is where the id goes.
		int idx = bindFields(stmt, 1, parentID, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static int bindFields(PreparedStatement stmt, int idx, long parentID, CustomerDownPayment po, long sysUserID) throws SQLException
	{
		stmt.setLong(idx++, parentID);
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDate(idx++, po.getStartDate());
		stmt.setDate(idx++, po.getEndDate());
		stmt.setString(idx++, po.getDescription());
		setID(stmt, idx++, po.getCostCenter());
		setID(stmt, idx++, po.getPaymentTerms());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing cost center or payment terms is written as SQL NULL.
		if (po == null)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerDownPayment po) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, po);
		}
		finally
		{
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<CustomerDownPayment> loadAll(long customerID) throws ServerArchipelException
	{
		return query(SELECT + "where CUSTOMER_ID = ? order by STARTDATE, CUSTOMERDOWNPAYMENT_ID", customerID);
	}

	@Override
	public ArrayList<CustomerDownPayment> getDownPaymentsToInvoice(long customerID, Date downPaymentsDate) throws ServerArchipelException
	{
		// "DP" aliases the table named at the end of SELECT. A down payment is due when it has
		// started by the date, has no end or ends on or after it, and has no invoice line for that
		// same date. Invoicing twice for one date therefore skips those already billed. The date
		// fills the last three placeholders.
		return query(SELECT + "DP where CUSTOMER_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?)"
				+ " and not exists (select 1 from CUSTOMERDOWNPAYMENTINVLINE L where L.CUSTOMERDOWNPAYMENT_ID = DP.CUSTOMERDOWNPAYMENT_ID"
				+ " and L.DOWNPAYMENTSDATE = ?) order by STARTDATE, CUSTOMERDOWNPAYMENT_ID", customerID, downPaymentsDate, downPaymentsDate, downPaymentsDate);
	}

	/** Whether another down payment of the customer for the cost center (or without one, for none) runs in part of the period. */
	@Override
	public boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long costCenterID, Date startDate, Date endDate)
			throws ServerArchipelException
	{
		// Cost center ids of zero or less become -1, which coalesce also gives rows without a cost
		// center, so those compare only with each other. Both ends are inclusive, and a null
		// endDate leaves the period open ended; the cast types that parameter for the null test.
		// Example: days 10 to 20 against another down payment running days 20 to 30 gives 30 >= 10
		// and 20 <= 20, so they overlap.
		return !query(SELECT + "where CUSTOMERDOWNPAYMENT_ID <> ? and CUSTOMER_ID = ? and coalesce(COSTCENTER_ID, -1) = ?"
				+ " and (ENDDATE is null or ENDDATE >= ?) and (cast(? as date) is null or STARTDATE <= ?)", customerDownPaymentID, customerID,
				costCenterID > 0 ? costCenterID : -1, startDate, endDate, endDate).isEmpty();
	}

	/** Whether another down payment of the customer has other payment terms. */
	@Override
	public boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException
	{
		// Terms ids of zero or less become -1, so rows without terms match a request without
		// terms; any other difference counts, including NULL terms against a real id.
		return !query(SELECT + "where CUSTOMERDOWNPAYMENT_ID <> ? and CUSTOMER_ID = ? and coalesce(PAYMENTTERMS_ID, -1) <> ?", customerDownPaymentID,
				customerID, paymentTermsID > 0 ? paymentTermsID : -1).isEmpty();
	}

	private ArrayList<CustomerDownPayment> query(String sql, Object... values) throws ServerArchipelException
	{
		ArrayList<CustomerDownPayment> downPayments = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerDownPayment downPayment = new CustomerDownPayment(rs.getLong(1));
				read(rs, downPayment);
				downPayments.add(downPayment);
			}
		}
		catch (SQLException e)
		{
			// If handle returns instead of throwing, the down payments read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return downPayments;
	}

	private static void read(ResultSet rs, CustomerDownPayment downPayment) throws SQLException
	{
		downPayment.setCustomer(new Customer(rs.getLong(2)));
		downPayment.setAmount(rs.getDouble(3));
		downPayment.setStartDate(rs.getDate(4));
		downPayment.setEndDate(rs.getDate(5));
		downPayment.setDescription(rs.getString(6));
		// getLong returns 0 for NULL, so wasNull decides between no object and an id.
		long costCenterID = rs.getLong(7);
		downPayment.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
		long paymentTermsID = rs.getLong(8);
		downPayment.setPaymentTerms(rs.wasNull() ? null : new PaymentTerms(paymentTermsID));
		downPayment.setSystemUserID(rs.getLong(9));
		downPayment.setTimestamp(rs.getTimestamp(10));
		downPayment.setDbFlag('X');
	}
}
