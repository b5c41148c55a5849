package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The customers exchanged with the CRM (table CUSTOMERINTERFACE): rows the CRM wrote (by record
 * number) take the customer numbers given to them, and the customers are exported as rows to be
 * processed ('N' new, 'C' changed).
 */
@Repository
public class PDCustomerInterface extends PersistenceDelegate<CustomerInterface> implements IPDCustomerInterface
{
	/**
	 * The column order is what read() relies on, since it reads by position. The trailing space
	 * lets a "where" clause be appended directly.
	 */
	private static final String SELECT = "select CUSTOMERINTERFACE_ID, RECNUM, INSERTSTATUS, ABSDELTOCUSTOMERNR, ABSBILLTOCUSTOMERNR, PLANTNUMBER, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERFACE ";

	public PDCustomerInterface()
	{
		LOAD = SELECT + "where CUSTOMERINTERFACE_ID = ?";
		TABLENAME = "CUSTOMERINTERFACE";
		TABLENAME_ID = "CUSTOMERINTERFACE_ID";
	}

	private static void read(ResultSet rs, CustomerInterface po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setRecNum(rs.getLong(2));
		po.setInsertStatus(rs.getInt(3));
		po.setAbsDelToCustNr(rs.getString(4));
		po.setAbsBillToCustNr(rs.getLong(5));
		po.setPlantNumber(rs.getString(6));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInterface po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An unknown id raises NO_DATA_FOUND, so the object is never left half-filled with
			// stale values.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** Loads the row of the object's record number. */
	@Override
	public void loadInfoOnRecNum(CustomerInterface customerInterface) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows are found by RECNUM, not by the object's id. If several rows share the record
			// number, only the first one returned is read.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where RECNUM = ?");
			stmt.setLong(1, customerInterface.getRecNum());
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException so it goes through the same handler as
			// database failures.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, customerInterface);
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** Stores the customer numbers, plant and insert status on the row of the object's record number. */
	@Override
	public void storeOnUniqueIndex(CustomerInterface customerInterface) throws ServerArchipelException
	{
		// One timestamp serves both the row and the object, so the two agree after the update.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Rows are matched on RECNUM; the object's id is not used. An update of zero rows means no
		// row has this record number, and that is reported as NO_DATA_FOUND.
		if ( PDQueries.update("update CUSTOMERINTERFACE set INSERTSTATUS = ?, ABSDELTOCUSTOMERNR = ?, ABSBILLTOCUSTOMERNR = ?, PLANTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where RECNUM = ?", customerInterface.getInsertStatus(), customerInterface.getAbsDelToCustNr(), customerInterface.getAbsBillToCustNr(),
				customerInterface.getPlantNumber(), getSysUserID(), now, customerInterface.getRecNum()) == 0 )
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		// The object takes the same user and time that were written to the row.
		customerInterface.setSystemUserID(getSysUserID());
		customerInterface.setTimestamp(now);
	}

	/** Writes the customer as a row for the CRM, marked with the processed flag ('N' new, 'C' changed); the log file, when given, tells of it. */
	@Override
	public void exportCustomerInterface(Plant plant, Customer customer, ScheduledProcessLogFile logFile, String processed) throws ServerArchipelException
	{
		long id = PDQueries.queryLong("select SEQ_CUSTOMERINTERFACE.nextval from dual", -1);
		// RECNUM and INSERTSTATUS are left out of this insert. A missing debtor, plant or market
		// segment is written as NULL.
		PDQueries.update("insert into CUSTOMERINTERFACE (CUSTOMERINTERFACE_ID, ABSDELTOCUSTOMERNR, ABSBILLTOCUSTOMERNR, PLANTNUMBER, NAME, MARKETSEGMENTCODE, PROCESSED, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, customer.getNumber(),
				customer.getDebtor() == null ? null : customer.getDebtor().getNumber(), plant == null ? null : plant.getCode(), customer.getName(),
				customer.getMarketSegment() == null ? null : customer.getMarketSegment().getCode(), processed, getSysUserID(), new Timestamp(System.currentTimeMillis()));
		if ( logFile != null )
			logFile.addMessageLine("Customer " + customer.getNumber() + " exported to the CRM interface (" + processed + ")");
	}

	/** The rows of the customer take the bill-to customer's number; answers the number of rows changed. */
	@Override
	public int updateBillCust(long customerNumber, long billToCustomerNumber) throws ServerArchipelException
	{
		// Every row with this delivery customer number changes. The answer is 0 when the customer
		// has no row.
		return PDQueries.update("update CUSTOMERINTERFACE set ABSBILLTOCUSTOMERNR = ? where ABSDELTOCUSTOMERNR = ?", billToCustomerNumber, customerNumber);
	}

	/** The rows of the customer take the plant's code. */
	@Override
	public void updatePlantForCustomer(String plantCode, long customerNumber) throws ServerArchipelException
	{
		// The count of changed rows is not checked, so a customer without rows goes unnoticed.
		PDQueries.update("update CUSTOMERINTERFACE set PLANTNUMBER = ? where ABSDELTOCUSTOMERNR = ?", plantCode, customerNumber);
	}
}
