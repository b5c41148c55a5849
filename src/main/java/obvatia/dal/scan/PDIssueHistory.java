/*
 * Persists ISSUEHISTORY rows and serves invoicing. create inserts a row with a new key, and
 * loadInfo and getLinesToInvoice fill IssueHistory objects through read. The three
 * setLinesToInvoiced methods stamp an invoice header ID onto chosen rows through setInvoice.
 * COLUMNS is shared by the insert, the load and the invoicing query, so the bind order in create
 * and the read order in read both depend on it. A link to another object is written as its ID, or
 * as NULL when it is absent or not positive, and read turns 0 or NULL back into a null link. Lines
 * that getLinesToInvoice returns and setLinesToInvoiced then marks with a non-zero header drop out
 * of the next search, which wants an empty INVOICEHEADER_ID.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The issues of garments to customers and wearers (ISSUEHISTORY). A line to be charged has issue
 * status 1; it is charged by the invoice in INVOICEHEADER_ID, and its special size and exchange
 * charges by the invoices in SPECIALSIZEINVOICEHEADER_ID and EXCHANGEINVOICEHEADER_ID.
 */
@Repository
public class PDIssueHistory extends PersistenceDelegate<IssueHistory> implements IPDIssueHistory
{
	/**
	 * Thirty-four columns: create binds them in exactly this order after the key, and read reads
	 * them in this order, so a column added here needs a setter and a getter at the same position
	 * in both. The special size and exchange invoice columns are not listed, so the insert leaves
	 * them unset and no load fills them.
	 */
	private static final String COLUMNS = "UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_LINK_ID, "
			+ "SIZEDEFINITION_LINK_ID, SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, ISSUEGRADE_ID, REQUESTEDGRADE_ID, "
			+ "ORIGINALGRADE_ID, REASONCODE_ID, WORKORDER_ID, STOCKROOM_ID, PROCESSBUSINESSUNIT_ID, FORBUSINESSUNIT_ID, "
			+ "INVOICEDBUSINESSUNIT_ID, ASSIGNDATE, ASSIGNYEAR, ASSIGNWEEK, ASSIGNDAY, INCIRCDATE, INCIRCYEAR, INCIRCWEEK, INCIRCDAY, "
			+ "ISSUESTATUS, QUANTITY, CUSTOMEROWNED, CUSTOMERRELATED, FROMNONUNIQUESTOCK, INVOICEHEADER_ID, WORKSTATIONCODE, "
			+ "SYSTEMUSER_ID, TIMESTAMP";

	public PDIssueHistory()
	{
		// One placeholder for the key plus 34 for COLUMNS, 35 in all; the repeat count must follow
		// the column count.
		CREATE = "insert into ISSUEHISTORY (ISSUEHISTORY_ID, " + COLUMNS + ") values (?" + ", ?".repeat(34) + ")";
		// The key is not selected, so read starts at index 1 for this statement.
		LOAD = "select " + COLUMNS + " from ISSUEHISTORY where ISSUEHISTORY_ID = ?";
		REMOVE = "delete from ISSUEHISTORY where ISSUEHISTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, IssueHistory ih, long sysUserID) throws Exception
	{
		// A new key is taken before anything is bound; it is bound first and returned after the
		// insert.
		long id = getTableNextID("ISSUEHISTORY");
		int idx = 1;
		stmt.setLong(idx++, id);
		// Each link goes through setID, so an absent object, or one without a positive ID, is
		// written as NULL.
		setID(stmt, idx++, ih.getUniqueItem());
		setID(stmt, idx++, ih.getCustomer());
		setID(stmt, idx++, ih.getWearerEmployment());
		setID(stmt, idx++, ih.getDistributionPoint());
		setID(stmt, idx++, ih.getProduct());
		setID(stmt, idx++, ih.getSizeDefinition());
		setID(stmt, idx++, ih.getSubstituteProduct());
		setID(stmt, idx++, ih.getSubstituteSizeDefinition());
		setID(stmt, idx++, ih.getIssueGrade());
		setID(stmt, idx++, ih.getRequestedGrade());
		setID(stmt, idx++, ih.getOriginalGrade());
		setID(stmt, idx++, ih.getReasonCode());
		setID(stmt, idx++, ih.getWorkOrder());
		setID(stmt, idx++, ih.getStockRoom());
		setID(stmt, idx++, ih.getProcessBusinessUnit());
		setID(stmt, idx++, ih.getForBusinessUnit());
		setID(stmt, idx++, ih.getInvoicedBusinessUnit());
		// A line with no assign date is stamped with the current time.
		stmt.setTimestamp(idx++, ih.getAssignDate() != null ? ih.getAssignDate() : new Timestamp(System.currentTimeMillis()));
		stmt.setInt(idx++, ih.getAssignYear());
		stmt.setInt(idx++, ih.getAssignWeek());
		stmt.setInt(idx++, ih.getAssignDay());
		stmt.setDate(idx++, ih.getInCircDate());
		stmt.setInt(idx++, ih.getInCircYear());
		stmt.setInt(idx++, ih.getInCircWeek());
		stmt.setInt(idx++, ih.getInCircDay());
		stmt.setInt(idx++, ih.getIssueStatus());
		stmt.setInt(idx++, ih.getQuantity());
		// Flags are stored as Y or N, and read treats anything but Y as false.
		stmt.setString(idx++, ih.isCustomerOwned() ? "Y" : "N");
		stmt.setString(idx++, ih.isCustomerRelated() ? "Y" : "N");
		stmt.setString(idx++, ih.isFromNonUniqueStock() ? "Y" : "N");
		// Bound with setLong, so an uninvoiced line holds 0 rather than NULL; the invoicing
		// query's nvl(INVOICEHEADER_ID, 0) = 0 matches both.
		stmt.setLong(idx++, ih.getInvoiceHeaderID());
		stmt.setString(idx++, ih.getWorkstationCode());
		stmt.setLong(idx++, sysUserID);
		// The row's TIMESTAMP is always the insert time, never a value taken from the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// IDs of 0 or below count as unset: an object with ID -1 is written as NULL, just as a
		// null object is.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, IssueHistory ih) throws Exception
	{
		stmt.setLong(1, ih.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row raises an SQLException carrying the NO_DATA_FOUND vendor code, before
			// any field of the object is changed.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, 1, ih);
		}
	}

	/**
	 * Reads the 34 COLUMNS starting at idx, so a select that puts other columns first passes the
	 * index of the first one (getLinesToInvoice passes 2, after ISSUEHISTORY_ID). getLong returns
	 * 0 for NULL, so both NULL and 0 become a null link, and each link object is built from its ID
	 * alone.
	 */
	private static void read(ResultSet rs, int idx, IssueHistory ih) throws SQLException
	{
		long id;
		ih.setUniqueItem((id = rs.getLong(idx++)) > 0 ? new UniqueItemPool(id) : null);
		ih.setCustomer((id = rs.getLong(idx++)) > 0 ? new Customer(id) : null);
		ih.setWearerEmployment((id = rs.getLong(idx++)) > 0 ? new WearerEmployment(id) : null);
		ih.setDistributionPoint((id = rs.getLong(idx++)) > 0 ? new DistributionPoint(id) : null);
		ih.setProduct((id = rs.getLong(idx++)) > 0 ? new Product(id) : null);
		ih.setSizeDefinition((id = rs.getLong(idx++)) > 0 ? new SizeDefinition(id) : null);
		ih.setSubstituteProduct((id = rs.getLong(idx++)) > 0 ? new Product(id) : null);
		ih.setSubstituteSizeDefinition((id = rs.getLong(idx++)) > 0 ? new SizeDefinition(id) : null);
		ih.setIssueGrade((id = rs.getLong(idx++)) > 0 ? new QualityGrade(id) : null);
		ih.setRequestedGrade((id = rs.getLong(idx++)) > 0 ? new QualityGrade(id) : null);
		ih.setOriginalGrade((id = rs.getLong(idx++)) > 0 ? new QualityGrade(id) : null);
		ih.setReasonCode((id = rs.getLong(idx++)) > 0 ? new ReasonCode(id) : null);
		ih.setWorkOrder((id = rs.getLong(idx++)) > 0 ? new WorkOrder(id) : null);
		ih.setStockRoom((id = rs.getLong(idx++)) > 0 ? new StockRoom(id) : null);
		ih.setProcessBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
		ih.setForBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
		ih.setInvoicedBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
		ih.setAssignDate(rs.getTimestamp(idx++));
		ih.setAssignYear(rs.getInt(idx++));
		ih.setAssignWeek(rs.getInt(idx++));
		ih.setAssignDay(rs.getInt(idx++));
		ih.setInCircDate(rs.getDate(idx++));
		ih.setInCircYear(rs.getInt(idx++));
		ih.setInCircWeek(rs.getInt(idx++));
		ih.setInCircDay(rs.getInt(idx++));
		ih.setIssueStatus(rs.getInt(idx++));
		ih.setQuantity(rs.getInt(idx++));
		ih.setCustomerOwned("Y".equals(rs.getString(idx++)));
		ih.setCustomerRelated("Y".equals(rs.getString(idx++)));
		ih.setFromNonUniqueStock("Y".equals(rs.getString(idx++)));
		// Returns 0 for NULL, so a loaded line holds 0 when no invoice is set.
		ih.setInvoiceHeaderID(rs.getLong(idx++));
		ih.setWorkstationCode(rs.getString(idx++));
		ih.setSystemUserID(rs.getLong(idx++));
		ih.setTimestamp(rs.getTimestamp(idx++));
	}

	/** The customer's issues to be charged (status 1), invoiced by the business unit, in circulation by the date and not invoiced yet. */
	@Override
	public ArrayList<IssueHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date) throws ServerArchipelException
	{
		ArrayList<IssueHistory> lines = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// ISSUEHISTORY_ID comes ahead of COLUMNS, so each row can build its IssueHistory with
			// its key before read fills the rest from column 2. Rows are ordered by in-circulation
			// date, then by key, so the oldest lines come first and ties keep a stable order.
			stmt = Transaction.getConnection().prepareStatement("select ISSUEHISTORY_ID, " + COLUMNS + " from ISSUEHISTORY"
					+ " where CUSTOMER_LINK_ID = ? and INVOICEDBUSINESSUNIT_ID = ? and ISSUESTATUS = 1 and nvl(INVOICEHEADER_ID, 0) = 0"
					+ " and INCIRCDATE <= ? order by INCIRCDATE, ISSUEHISTORY_ID");
			// customer and businessUnit must not be null, since only their IDs are used. A line
			// that came into circulation exactly on the date is included (<=).
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, businessUnit.getID());
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				IssueHistory ih = new IssueHistory(rs.getLong(1));
				read(rs, 2, ih);
				lines.add(ih);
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
		// Empty when no line matches.
		return lines;
	}

	@Override
	public void setLinesToInvoiced(List<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Each charge has its own invoice column, so marking the rental charge leaves the special
		// size and exchange columns as they were.
		setInvoice("INVOICEHEADER_ID", lines, invoiceHeader);
	}

	@Override
	public void setLinesToInvoicedForSpecialSizeCharge(List<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		setInvoice("SPECIALSIZEINVOICEHEADER_ID", lines, invoiceHeader);
	}

	@Override
	public void setLinesToInvoicedForExchangeCharge(List<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		setInvoice("EXCHANGEINVOICEHEADER_ID", lines, invoiceHeader);
	}

	private void setInvoice(String column, List<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// With nothing to mark, the method returns before a statement is prepared. A non-empty
		// list needs a non-null invoiceHeader.
		if ( lines == null || lines.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			// The column name goes into the SQL text because it cannot be a parameter; only the
			// three fixed names from the public methods are passed here.
			stmt = Transaction.getConnection().prepareStatement("update ISSUEHISTORY set " + column + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
					+ " where ISSUEHISTORY_ID = ?");
			// One time is taken for the whole batch, so all lines marked together carry the same
			// TIMESTAMP.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for ( IssueHistory ih : lines )
			{
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, now);
				stmt.setLong(4, ih.getID());
				stmt.addBatch();
			}
			// All updates run as one batch. A line ID with no row simply updates nothing.
			stmt.executeBatch();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean hasIssueHistoryForEmployment(long wearerEmploymentID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Any one row is enough; only whether a first row exists is checked.
			stmt = Transaction.getConnection().prepareStatement("select 1 from ISSUEHISTORY where WEAREREMPLOYMENT_ID = ?");
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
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
}
