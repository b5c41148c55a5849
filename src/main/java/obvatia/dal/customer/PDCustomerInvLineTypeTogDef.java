/*
 * Keeps, per customer and invoice line type, the turnover groups its lines are booked on, and
 * splits a line's amount by them. create takes the next id, binds and inserts. store rebinds every
 * field and fails when no row has the id. bind puts the id last, so it fits both the insert's
 * final column and the update's where clause. getCustomerProductTogForInvoiceLine looks up a group
 * for the customer and the line's type. It passes that group, the line's amount, activities and
 * business unit to CustomerTurnoverGroupAmounts.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the turnover groups a customer books its invoice lines of one type on (table CUSTOMERINVLINETYPETOGDEF). */
@Repository
public class PDCustomerInvLineTypeTogDef extends PersistenceDelegate<CustomerInvLineTypeTogDef> implements IPDCustomerInvLineTypeTogDef
{
	public PDCustomerInvLineTypeTogDef()
	{
		CREATE = "insert into CUSTOMERINVLINETYPETOGDEF (CUSTOMER_ID, INVOICELINETYPE_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERINVLINETYPETOGDEF_ID) values ("
				+ getParams(6) + ")";
		STORE = "update CUSTOMERINVLINETYPETOGDEF set CUSTOMER_ID = ?, INVOICELINETYPE_ID = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINVLINETYPETOGDEF_ID = ?";
		REMOVE = "delete from CUSTOMERINVLINETYPETOGDEF where CUSTOMERINVLINETYPETOGDEF_ID = ?";
		TABLENAME = "CUSTOMERINVLINETYPETOGDEF";
		TABLENAME_ID = "CUSTOMERINVLINETYPETOGDEF_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerInvLineTypeTogDef po, long sysUserID) throws Exception
	{
		// The id is taken before bind because bind writes it as the last parameter; create then
		// answers it.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERINVLINETYPETOGDEF"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInvLineTypeTogDef po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means no definition has this id; it is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, CustomerInvLineTypeTogDef po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, po.getCustomer().getID());
		// The line type is held as a number and bound with setLong.
		stmt.setLong(i++, po.getInvoiceLineType());
		stmt.setLong(i++, po.getTurnoverGroup().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	/** The line's amount per processing business unit on the customer's turnover group of the line's type; null when the customer defines none. */
	@Override
	public Map<String, Double> getCustomerProductTogForInvoiceLine(long customerID, InvoiceLine invoiceLine, int decimals) throws ServerArchipelException
	{
		// When several groups are defined for the same customer and type, min picks the lowest id:
		// groups 12 and 40 give 12. -1 is passed as queryLong's second argument.
		long turnoverGroupID = PDQueries.queryLong("select min(TURNOVERGROUP_ID) from CUSTOMERINVLINETYPETOGDEF where CUSTOMER_ID = ? and INVOICELINETYPE_ID = ?", -1,
				customerID, invoiceLine.getInvoiceLineType().getID());
		return CustomerTurnoverGroupAmounts.amountsPerBU(turnoverGroupID, invoiceLine.getAmount(), invoiceLine.getAllInvoiceLineActivities(),
				invoiceLine.getProcessingBusinessUnit() == null ? -1 : invoiceLine.getProcessingBusinessUnit().getID(), decimals);
	}

	@Override
	public void removeCustomerInvLineTypeTogDef(long customerID, long invoiceLineTypeID, long turnoverGroupID) throws ServerArchipelException
	{
		// Only the row matching all three of customer, line type and turnover group is deleted.
		PDQueries.update("delete from CUSTOMERINVLINETYPETOGDEF where CUSTOMER_ID = ? and INVOICELINETYPE_ID = ? and TURNOVERGROUP_ID = ?", customerID, invoiceLineTypeID,
				turnoverGroupID);
	}
}
