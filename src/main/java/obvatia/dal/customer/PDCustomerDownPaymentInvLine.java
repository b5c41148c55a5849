/*
 * Stores and queries the invoice-line charges of customer down payments. The constructor sets only
 * an insert and a delete by id. create writes a row under a freshly taken table id, with the
 * current user and the current time. The history query joins each row to its down payment so that
 * criteria can filter on either table, and rebuilds each line with down payment and invoice line
 * objects that hold only their ids.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** The invoice lines down payments were charged on (CUSTOMERDOWNPAYMENTINVLINE), one per down payment and down payments date. */
@Repository
public class PDCustomerDownPaymentInvLine extends PersistenceDelegate<CustomerDownPaymentInvLine> implements IPDCustomerDownPaymentInvLine
{
	/**
	 * The join to CUSTOMERDOWNPAYMENT adds no columns; it is there so criteria can name DP
	 * columns. The statement already ends inside a where clause, so any extra conditions are
	 * appended with " and ".
	 */
	private static final String SELECT = "select L.CUSTOMERDOWNPAYMENTINVLINE_ID, L.CUSTOMERDOWNPAYMENT_ID, L.INVOICELINE_ID, L.DOWNPAYMENTSDATE, L.AMOUNT,"
			+ " L.SYSTEMUSER_ID, L.TIMESTAMP from CUSTOMERDOWNPAYMENTINVLINE L, CUSTOMERDOWNPAYMENT DP where DP.CUSTOMERDOWNPAYMENT_ID = L.CUSTOMERDOWNPAYMENT_ID ";

	public PDCustomerDownPaymentInvLine()
	{
		CREATE = "insert into CUSTOMERDOWNPAYMENTINVLINE (CUSTOMERDOWNPAYMENTINVLINE_ID, CUSTOMERDOWNPAYMENT_ID, INVOICELINE_ID, DOWNPAYMENTSDATE, AMOUNT,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		REMOVE = "delete from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerDownPaymentInvLine po, long sysUserID) throws Exception
	{
		// The new key is taken before binding and returned, so the caller learns the id of the
		// inserted row; the bind order below follows the column list of CREATE.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERDOWNPAYMENTINVLINE");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, po.getCustomerDownPayment().getID());
		stmt.setLong(idx++, po.getInvoiceLine().getID());
		stmt.setDate(idx++, po.getDownPaymentsDate());
		stmt.setDouble(idx++, po.getAmount());
		stmt.setLong(idx++, sysUserID);
		// The time written is the server clock at the moment of binding, not a value carried by
		// po.
		stmt.setTimestamp(idx, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	/** The charged down payment lines matching the criteria (on L. and DP. columns, e.g. DP.CUSTOMER_ID), latest first. */
	@Override
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<CustomerDownPaymentInvLine> lines = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlWhere = getSQLWhere(sc);
			// When getSQLWhere returns null, no condition is appended and no variables are bound.
			// Rows come latest date first, with ties by ascending id: two lines on the same date
			// with ids 9 and 5 come out 5 then 9.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? " and " + sqlWhere : "")
					+ " order by L.DOWNPAYMENTSDATE desc, L.CUSTOMERDOWNPAYMENTINVLINE_ID");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Only the ids of the down payment and the invoice line are read, so those objects
				// carry nothing else.
				CustomerDownPaymentInvLine line = new CustomerDownPaymentInvLine(rs.getLong(1));
				line.setCustomerDownPayment(new CustomerDownPayment(rs.getLong(2)));
				line.setInvoiceLine(new InvoiceLine(rs.getLong(3)));
				line.setDownPaymentsDate(rs.getDate(4));
				line.setAmount(rs.getDouble(5));
				line.setSystemUserID(rs.getLong(6));
				line.setTimestamp(rs.getTimestamp(7));
				lines.add(line);
			}
		}
		catch (SQLException e)
		{
			// Only SQLExceptions go to the handler; the finally block closes the result set and
			// statement in every case.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}
}
