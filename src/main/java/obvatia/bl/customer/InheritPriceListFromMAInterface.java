package obvatia.bl.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Passes a change of a master account's price list (per customer) on to the customers of the
 * master account that inherit its price lists (CUSTOMER.INHERITMAPRICELIST 'Y'): an added list is
 * added to each, a changed one changed where they hold the old one, a deleted one deleted. Each
 * customer done is reported to the callback object; a cancel stops before the next customer.
 * The work is kept in a transaction of its own, as the manager's call does not commit.
 */
@Component
public class InheritPriceListFromMAInterface
{
	/**
	 * Runs in a new transaction that commits on return, apart from the caller's, so a later
	 * rollback of the caller does not undo it.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void inheritPriceListMA(boolean add, boolean update, boolean delete, CallbackObject callbackObject, PriceListPerCustomer plpcOld,
			PriceListPerCustomer plpc) throws ServerArchipelException
	{
		// On delete plpc is null, so the master account's customer is taken from the old list.
		PriceListPerCustomer ma = plpc != null ? plpc : plpcOld;
		if ( ma == null || ma.getCustomer() == null )
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			List<Long> customerIDs = new ArrayList<Long>();
			// CUSTOMER_ID <> MASTERACCOUNT_ID leaves out the master account itself, whose own list
			// is not changed here.
			stmt = con.prepareStatement("select CUSTOMER_ID from CUSTOMER where MASTERACCOUNT_ID = ? and CUSTOMER_ID <> MASTERACCOUNT_ID and INHERITMAPRICELIST = 'Y'");
			stmt.setLong(1, ma.getCustomer().getID());
			rs = stmt.executeQuery();
			while ( rs.next() )
				customerIDs.add(rs.getLong(1));
			// All IDs are read, and the query closed, before any update, so only one statement is
			// open at a time.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			long sysUserID = ServerSessionMgr.getCurrentSysUserID();
			for ( long customerID : customerIDs )
			{
				// Cancel is checked before each customer. Customers already done are not undone
				// here.
				if ( callbackObject != null && callbackObject.isCancelled() )
					break;
				// Delete is chosen over update when both are set. The add branch runs only when
				// this one does not, e.g. add with no old list.
				if ( (delete || update) && plpcOld != null )
				{
					// Rows match the old list by price type, priority and general price list. nvl
					// turns a missing list into 0, which equals the 0 bound for an old list
					// without one.
					stmt = con.prepareStatement(delete ? "delete from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ? and PRIORITY = ? and nvl(GENERALPRICELIST_ID, 0) = ?"
							: "update PRICELISTPERCUSTOMER set GENERALPRICELIST_ID = ?, PRIORITY = ?, DATEACTIVE = ?, DATEINACTIVE = ?, PRICECOEFFICIENT = ?,"
									+ " PRICEINDEXCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and PRICETYPE = ? and PRIORITY = ? and nvl(GENERALPRICELIST_ID, 0) = ?");
					int idx = 1;
					// For an update the eight new values take parameters 1 to 8, so the key starts
					// at 9; for a delete it starts at 1.
					if ( !delete )
						idx = bindList(stmt, idx, plpc, sysUserID);
					stmt.setLong(idx++, customerID);
					stmt.setInt(idx++, plpcOld.getPriceType());
					stmt.setInt(idx++, plpcOld.getPriority());
					stmt.setLong(idx, plpcOld.getGeneralPriceList() == null ? 0 : plpcOld.getGeneralPriceList().getID());
					stmt.executeUpdate();
					DbUtils.close(stmt);
					stmt = null;
				}
				else if ( add && plpc != null )
				{
					// The column order must follow bindList: its eight values first, then customer
					// and price type.
					stmt = con.prepareStatement("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, GENERALPRICELIST_ID, PRIORITY, DATEACTIVE, DATEINACTIVE,"
							+ " PRICECOEFFICIENT, PRICEINDEXCODE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, PRICETYPE)"
							+ " values (SEQ_PRICELISTPERCUSTOMER.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
					int idx = bindList(stmt, 1, plpc, sysUserID);
					stmt.setLong(idx++, customerID);
					stmt.setInt(idx, plpc.getPriceType());
					stmt.executeUpdate();
					DbUtils.close(stmt);
					stmt = null;
				}
				// Reported even when no statement ran for this customer.
				if ( callbackObject != null )
					callbackObject.addProcessedObject(customerID);
			}
		}
		catch ( Exception e)
		{
			// Every exception, SQL ones included, goes to the server handler; the finally block
			// still closes the statement.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** Binds the list's general price list, priority, dates, coefficient, index code, user and time from idx on; returns the next index. */
	private static int bindList(PreparedStatement stmt, int idx, PriceListPerCustomer plpc, long sysUserID) throws java.sql.SQLException
	{
		// An ID of 0 or less is bound as NULL, so 0 is never stored as a list ID.
		if ( plpc.getGeneralPriceList() == null || plpc.getGeneralPriceList().getID() <= 0 )
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, plpc.getGeneralPriceList().getID());
		stmt.setInt(idx++, plpc.getPriority());
		stmt.setDate(idx++, plpc.getDateActive());
		stmt.setDate(idx++, plpc.getDateInactive());
		stmt.setDouble(idx++, plpc.getPriceCoefficient());
		stmt.setString(idx++, plpc.getPriceIndexCode());
		stmt.setLong(idx++, sysUserID);
		// Each row gets the time at which it was bound, so customers get slightly different
		// timestamps.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}
}
