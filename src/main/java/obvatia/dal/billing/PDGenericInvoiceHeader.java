package obvatia.dal.billing;

import java.sql.Date;
import java.util.Map;
import java.util.Hashtable;
import java.text.NumberFormat;
import java.math.BigDecimal;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.InternalImage;
import obvatia.bl.billing.DTOInvoiceWithSignature;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.customer.Language;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.bl.billing.TaxAuthoritiesDTO;
import obvatia.bl.billing.States;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * What invoices and statements (both INVOICEHEADER rows, told apart by DOCUMENTTYPE) share: their
 * number sequence and document type, the row itself and the reads and updates of
 * IPDGenericInvoiceHeader that work on the header row and its extra info row.
 */
public abstract class PDGenericInvoiceHeader extends PersistenceDelegate<InvoiceHeader> implements IPDGenericInvoiceHeader
{
	/** Prefix of the number sequences of the documents (the business unit's code is appended). */
	protected final String numberSequencePrefix;
	/** DOCUMENTTYPE of the documents: 1 invoice, 2 statement. */
	protected final int documentType;

	/** The header columns that readHeader reads, in its order. */
	protected static final String HEADER_COLUMNS = "IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.DOCUMENTTYPE, IH.INVOICETYPE, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE,"
			+ " IH.DELTOCUSTOMER_LINK_ID, (select HC.CUSTOMERNUMBER from CUSTOMER HC where HC.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID),"
			+ " (select HC.NAME from CUSTOMER HC where HC.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID), IH.BILLTOCUSTOMER_LINK_ID,"
			+ " (select HC.CUSTOMERNUMBER from CUSTOMER HC where HC.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID),"
			+ " (select HC.NAME from CUSTOMER HC where HC.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID), IH.INVOICEBUSINESSUNIT_ID, IH.STATUS_ID, IH.CURRENCY_ID, IH.ROUTECONTROL_ID, IH.STOP_ID,"
			+ " IH.PARENTINVOICEHEADER_ID, IH.CREDITED, IH.CREDITEDINVOICEHEADER_ID, IH.PAYTHISAMOUNT, IH.PREBILLAMOUNT, IH.TOTALAMOUNTEXCLVAT,"
			+ " IH.TOTALMINUSADJUSTMENT, IH.TOTALPLUSADJUSTMENT, IH.CASHCOLLECTED, IH.EMAILADDRESS, IH.EMAILSTATUS, IH.INVOICECOMMENTS, IH.INTERNALREMARK,"
			+ " IH.SPLITUPCODE, IH.SHOWONWEB, IH.SYSTEMUSER_ID, IH.TIMESTAMP, IH.INVOICEFREQUENCY_ID, IH.REALCOLLECTIONTYPE, IH.ROUTE_ID";

	/**
	 * The written columns, in the order bindRow binds them. CREATE and STORE are both built from
	 * this list, so a column added here needs its value in bindRow at the same position.
	 */
	private static final String ROW_COLUMNS = "INVOICENUMBER, DOCUMENTTYPE, INVOICETYPE, INVOICEDATE, STARTDATE, ENDDATE, DELTOCUSTOMER_LINK_ID,"
			+ " BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, STATUS_ID, CURRENCY_ID, ROUTECONTROL_ID, STOP_ID, PARENTINVOICEHEADER_ID, CREDITED,"
			+ " CREDITEDINVOICEHEADER_ID, PAYTHISAMOUNT, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, TOTALMINUSADJUSTMENT, TOTALPLUSADJUSTMENT, CASHCOLLECTED,"
			+ " EMAILADDRESS, EMAILSTATUS, INVOICECOMMENTS, INTERNALREMARK, SPLITUPCODE, SHOWONWEB, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCY_ID";

	/** The delivered-to and bill-to customers' numbers and names, read by the numbers' selections and the payment exports, taken from the customers written. */
	private static final String CUSTOMER_NUMBERS = "DELTOCUSTOMERNUMBER = (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = ?),"
			+ " BILLTOCUSTOMERNUMBER = (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = ?),"
			+ " DELTOCUSTOMERNAME = (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = ?), BILLTOCUSTOMERNAME = (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = ?)";

	/**
	 * Sets the base class's SQL for INVOICEHEADER. Subclasses pass their sequence prefix and the
	 * DOCUMENTTYPE they stand for, which the selections below put into their SQL as a literal.
	 */
	protected PDGenericInvoiceHeader(String numberSequencePrefix, int documentType)
	{
		this.numberSequencePrefix = numberSequencePrefix;
		this.documentType = documentType;
		TABLENAME = "INVOICEHEADER";
		TABLENAME_ID = "INVOICEHEADER_ID";
		// Stripping "IH." also unqualifies the outer references of the customer subselects
		// (IH.DELTOCUSTOMER_LINK_ID becomes DELTOCUSTOMER_LINK_ID), so the list reads from an
		// unaliased INVOICEHEADER. "HC." is left untouched.
		TABLE_FIELDS = HEADER_COLUMNS.replace("IH.", "");
		// The values list holds 33 plain placeholders (the id, the 31 ROW_COLUMNS and
		// CREATIONTIMESTAMP) and then one inside each of the four customer subselects, 37 in all.
		// create binds them in exactly this order, so a column added to ROW_COLUMNS needs the
		// repeat count and bindRow changed with it.
		CREATE = "insert into INVOICEHEADER (INVOICEHEADER_ID, " + ROW_COLUMNS + ", CREATIONTIMESTAMP, DELTOCUSTOMERNUMBER, BILLTOCUSTOMERNUMBER, DELTOCUSTOMERNAME,"
				+ " BILLTOCUSTOMERNAME) values (?" + ", ?".repeat(31) + ", ?, (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = ?),"
				+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = ?), (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = ?),"
				+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = ?))";
		// Every comma of ROW_COLUMNS becomes " = ?," and the last column gets its " = ?" appended,
		// which gives 31 column placeholders, then the four of CUSTOMER_NUMBERS and the id last:
		// 36, the order store binds them in. The rewriting assumes the list has no comma other
		// than the separators.
		STORE = "update INVOICEHEADER set " + ROW_COLUMNS.replace(",", " = ?,") + " = ?, " + CUSTOMER_NUMBERS + " where INVOICEHEADER_ID = ?";
		// with the invoice's client (INVOICEHEADERCLIENT), when it is a client's invoice
		LOAD = "select " + HEADER_COLUMNS + ", IHC.CLIENT_LINK_ID, IHC.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER from INVOICEHEADER IH"
				+ " left outer join INVOICEHEADERCLIENT IHC on IHC.INVOICEHEADER_ID = IH.INVOICEHEADER_ID where IH.INVOICEHEADER_ID = ?";
		REMOVE = "delete from INVOICEHEADER where INVOICEHEADER_ID = ?";
		// The row lock lasts until the transaction ends. SYSTEMUSER_ID and TIMESTAMP are the
		// columns bindRow and updateStatus overwrite on every write.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADER where INVOICEHEADER_ID = ? for update";
	}

	// ---------------------------------------------------------------- the row

	@Override
	public long create(PreparedStatement stmt, InvoiceHeader header, long sysUserID) throws Exception
	{
		// The id is taken before any binding because it is parameter 1 and also the return value;
		// the row columns follow from parameter 2.
		long id = getTableNextID(Transaction.getConnection(), "INVOICEHEADER");
		stmt.setLong(1, id);
		// bindRow fills parameters 2 to 32 and returns 33, the CREATIONTIMESTAMP slot.
		int index = bindRow(stmt, header, sysUserID, 2);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// The four subselects copy the customers' numbers and names into the row, in the column
		// order delivered-to number, bill-to number, delivered-to name, bill-to name. A missing
		// customer binds null, so its subselect finds no row and the copied column is stored null.
		setID(stmt, index++, header.getCustomer());
		setID(stmt, index++, header.getBillToCustomer());
		setID(stmt, index++, header.getCustomer());
		setID(stmt, index, header.getBillToCustomer());
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceHeader header, long sysUserID) throws Exception
	{
		// Here bindRow fills parameters 1 to 31 and returns 32. The customer parameters of
		// CUSTOMER_NUMBERS take 32 to 35, so the copied numbers and names follow every change of
		// customer, and the id is 36.
		int index = bindRow(stmt, header, sysUserID, 1);
		setID(stmt, index++, header.getCustomer());
		setID(stmt, index++, header.getBillToCustomer());
		setID(stmt, index++, header.getCustomer());
		setID(stmt, index++, header.getBillToCustomer());
		stmt.setLong(index, header.getID());
		// No row changed means the id is not in INVOICEHEADER. The failure carries NO_DATA_FOUND
		// as its vendor code instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the 31 ROW_COLUMNS from the given index and returns the index after the last one;
	 * create starts at 2, store at 1. The frequency id is written as it is, 0 included, where
	 * setID would have turned 0 into null.
	 */
	private int bindRow(PreparedStatement stmt, InvoiceHeader ih, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, ih.getInvoiceNumber());
		// A header without its own document type (0 or less) is written with the delegate's type,
		// so a new header built without one still lands as an invoice or a statement.
		stmt.setInt(index++, ih.getDocumentType() > 0 ? ih.getDocumentType() : documentType);
		stmt.setInt(index++, ih.getInvoiceType());
		stmt.setDate(index++, ih.getInvoiceDate());
		stmt.setDate(index++, ih.getStartDate());
		stmt.setDate(index++, ih.getEndDate());
		setID(stmt, index++, ih.getCustomer());
		setID(stmt, index++, ih.getBillToCustomer());
		setID(stmt, index++, ih.getInvoiceBusinessUnit());
		setID(stmt, index++, ih.getStatus());
		setID(stmt, index++, ih.getCurrency());
		setID(stmt, index++, ih.getRouteControl());
		setID(stmt, index++, ih.getStop());
		// The parent id gets its own check instead of setID because it is a plain number.
		// readHeader turns a null parent into -999, which this writes back as null.
		if ( ih.getParentInvoiceHeaderID() > 0 )
			stmt.setLong(index++, ih.getParentInvoiceHeaderID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, ih.getCredited());
		setID(stmt, index++, ih.getCreditedInvoiceHeader());
		stmt.setDouble(index++, ih.getPayThisAmount());
		stmt.setDouble(index++, ih.getPreBilledAmount());
		stmt.setDouble(index++, ih.getTotalAmountExclVAT());
		stmt.setDouble(index++, ih.getTotalMinusAdjustment());
		stmt.setDouble(index++, ih.getTotalPlusAdjustment());
		stmt.setDouble(index++, ih.getCashCollected());
		stmt.setString(index++, ih.getEmailAddress());
		stmt.setInt(index++, ih.getEmailStatus());
		stmt.setString(index++, ih.getInvoiceComments());
		stmt.setString(index++, ih.getInternalRemark());
		stmt.setString(index++, ih.getSplitUpCode());
		stmt.setInt(index++, ih.getShowOnWeb());
		// Every write stamps the given system user and the current time, whatever the header
		// holds.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// the run's invoice frequency; 0 is the direct invoices' own
		if ( ih.getInvoiceFrequency() != null )
			stmt.setLong(index++, ih.getInvoiceFrequency().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		return index;
	}

	/**
	 * An object that is missing or not stored yet (id 0 or less) binds SQL NULL, so an unsaved
	 * reference is never written as id 0.
	 */
	private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(index, po.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceHeader header) throws Exception
	{
		stmt.setLong(1, header.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// readHeader consumes the 38 HEADER_COLUMNS and so returns 39. LOAD's four
			// INVOICEHEADERCLIENT columns start there: client id, client number, name, room
			// number.
			int idx = readHeader(rs, header, 1);
			// The left outer join gives a null client id for an invoice without a client. wasNull,
			// checked right after the getLong, tells that apart from a real id and leaves the
			// header's client unset.
			long clientID = rs.getLong(idx);
			if ( !rs.wasNull() )
			{
				header.setInvoiceHeaderClient(new obvatia.bl.billing.InvoiceHeaderClient(header.getID()));
				header.getInvoiceHeaderClient().setClient(new obvatia.bl.pwb.Client(clientID));
				header.getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(idx + 1));
				header.getInvoiceHeaderClient().getClient().setName(rs.getString(idx + 2));
				header.getInvoiceHeaderClient().setRoomNumber(rs.getString(idx + 3));
			}
		}
		// the amounts are rounded to the currency's decimals
		if ( header.getCurrency() != null )
		{
			// Runs after the header's result set is closed. When the currency row is missing, the
			// currency keeps only its id.
			try (PreparedStatement currency = Transaction.getConnection().prepareStatement("select CODE, DECIMALS, INVOICEAMOUNTDECIMALS from CURRENCY where CURRENCY_ID = ?"))
			{
				currency.setLong(1, header.getCurrency().getID());
				try (ResultSet rs = currency.executeQuery())
				{
					if ( rs.next() )
					{
						header.getCurrency().setCode(rs.getString(1));
						header.getCurrency().setDecimals(rs.getInt(2));
						header.getCurrency().setInvoiceAmountDecimals(rs.getInt(3));
					}
				}
			}
		}
	}

	/** Fills the header from the HEADER_COLUMNS starting at idx; returns the index after them. */
	protected int readHeader(ResultSet rs, InvoiceHeader ih, int idx) throws SQLException
	{
		// Reads strictly in HEADER_COLUMNS order and moves idx one per column, except for each
		// customer's number and name, which are read at idx and idx + 1 and then skipped with idx
		// += 2.
		ih.setID(rs.getLong(idx++));
		ih.setInvoiceNumber(rs.getLong(idx++));
		ih.setDocumentType(rs.getInt(idx++));
		ih.setInvoiceType(rs.getInt(idx++));
		ih.setInvoiceDate(rs.getDate(idx++));
		ih.setStartDate(rs.getDate(idx++));
		ih.setEndDate(rs.getDate(idx++));
		// wasNull always refers to the last getLong, so it has to be evaluated in the ternary
		// before the number and name are read; reading those first would make wasNull describe the
		// name column instead of the customer id.
		long id = rs.getLong(idx++);
		// the customers with their numbers and names, which the exports and prints read
		ih.setCustomer(rs.wasNull() ? null : new Customer(id, rs.getLong(idx), rs.getString(idx + 1)));
		idx += 2;
		id = rs.getLong(idx++);
		ih.setBillToCustomer(rs.wasNull() ? null : new Customer(id, rs.getLong(idx), rs.getString(idx + 1)));
		// the debtor is the customer billed
		ih.setDebtor(ih.getBillToCustomer() == null ? null : new obvatia.bl.customer.Debtor(id));
		// The debtor shares the bill-to customer's id, still held in id, and the number and name
		// just read.
		if ( ih.getDebtor() != null )
		{
			ih.getDebtor().setNumber(rs.getLong(idx));
			ih.getDebtor().setName(rs.getString(idx + 1));
		}
		idx += 2;
		id = rs.getLong(idx++);
		ih.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(idx++);
		ih.setStatus(rs.wasNull() ? null : new Status(id));
		id = rs.getLong(idx++);
		ih.setCurrency(rs.wasNull() ? null : new Currency(id));
		id = rs.getLong(idx++);
		ih.setRouteControl(rs.wasNull() ? null : new RouteControl(id));
		id = rs.getLong(idx++);
		ih.setStop(rs.wasNull() ? null : new Stop(id));
		id = rs.getLong(idx++);
		// -999: no parent
		ih.setParentInvoiceHeaderID(rs.wasNull() ? -999 : id);
		ih.setCredited(rs.getInt(idx++));
		id = rs.getLong(idx++);
		ih.setCreditedInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(id));
		ih.setPayThisAmount(rs.getDouble(idx++));
		ih.setPreBilledAmount(rs.getDouble(idx++));
		ih.setTotalAmountExclVAT(rs.getDouble(idx++));
		ih.setTotalMinusAdjustment(rs.getDouble(idx++));
		ih.setTotalPlusAdjustment(rs.getDouble(idx++));
		ih.setCashCollected(rs.getDouble(idx++));
		ih.setEmailAddress(rs.getString(idx++));
		ih.setEmailStatus(rs.getInt(idx++));
		ih.setInvoiceComments(rs.getString(idx++));
		ih.setInternalRemark(rs.getString(idx++));
		ih.setSplitUpCode(rs.getString(idx++));
		ih.setShowOnWeb(rs.getInt(idx++));
		ih.setSystemUserID(rs.getLong(idx++));
		ih.setTimestamp(rs.getTimestamp(idx++));
		id = rs.getLong(idx++);
		ih.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(id));
		ih.setRealCollectionType(rs.getInt(idx++));
		// the route stop of the invoice: its route, none when the invoice has no route
		id = rs.getLong(idx++);
		// A route stop object is always set, even when ROUTE_ID is null, so getRouteStop() needs
		// no null check; only its route is null then.
		ih.setRouteStop(new obvatia.bl.delivery.RouteStop());
		ih.getRouteStop().setRoute(rs.wasNull() ? null : new obvatia.bl.delivery.Route(id));
		return idx;
	}

	// ---------------------------------------------------------------- helpers

	/** The number of rows of a scrollable result set; the cursor is put back before the first row. */
	protected int getRowCount(ResultSet rs) throws SQLException
	{
		// The result set must be scrollable, since last() and beforeFirst() throw on a
		// forward-only one. An empty set returns 0 at once.
		if ( !rs.last() )
			return 0;
		int count = rs.getRow();
		// Puts the cursor back so the caller can still walk the rows with next() from the first
		// one.
		rs.beforeFirst();
		return count;
	}

	/** Runs the update with the parameters; returns the rows changed. */
	protected int executeUpdate(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Failures go to ExceptionHandlerServer.handle. When it returns instead of throwing,
			// the result is 0, the same as an update that matched no row, and the
			// update-then-insert callers below read that as a missing row.
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The first column of the first row; null when there is none. */
	protected Object queryValue(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			// Only the first row is read. No row gives null, the same as a SQL NULL in the first
			// column, and null also follows a failure the handler does not rethrow.
			return rs.next() ? rs.getObject(1) : null;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The first column of every row. */
	protected ArrayList<Object> queryColumn(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<Object> values = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			// Rows read before a failure stay in the returned list when the handler does not
			// rethrow.
			while ( rs.next() )
				values.add(rs.getObject(1));
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return values;
	}

	/** The headers that "select HEADER_COLUMNS from INVOICEHEADER IH " + fromWhere selects. */
	protected ArrayList<InvoiceHeader> queryHeaders(String fromWhere, Object... params) throws ServerArchipelException
	{
		ArrayList<InvoiceHeader> headers = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// fromWhere is appended right after the IH alias, so it may start with joins or with
			// "where". Its placeholders are bound from params in order, and every row is read by
			// readHeader from column 1.
			stmt = Transaction.getConnection().prepareStatement("select " + HEADER_COLUMNS + " from INVOICEHEADER IH " + fromWhere);
			bind(stmt, params);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceHeader ih = new InvoiceHeader();
				readHeader(rs, ih, 1);
				headers.add(ih);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return headers;
	}

	private static void bind(PreparedStatement stmt, Object... params) throws SQLException
	{
		for ( int i = 0; i < params.length; i++)
		{
			// A null has no Java type to infer a column type from, so it goes through setNull with
			// Types.NULL. Positions are 1-based and follow the order of params.
			if ( params[i] == null )
				stmt.setNull(i + 1, Types.NULL);
			else
				stmt.setObject(i + 1, params[i]);
		}
	}

	private static long toLong(Object value, long ifNull)
	{
		// ifNull stands for a SQL NULL and for no row at all: max() over no rows and a missing row
		// both give it, for example -1 for "none" or 0 for a count. A non-numeric value fails the
		// Number cast.
		return value != null ? ((Number) value).longValue() : ifNull;
	}

	/** The ids of the list, whose entries are ids or persistent objects. */
	private static List<Long> idsOf(List<?> entries)
	{
		List<Long> ids = new ArrayList<>();
		// A null list gives no ids. Entries are either PersistentObjects, which give their id, or
		// numbers of any Number type, such as the values queryColumn returns.
		if ( entries != null )
			for ( Object entry : entries)
				ids.add(entry instanceof PersistentObject ? ((PersistentObject) entry).getID() : ((Number) entry).longValue());
		return ids;
	}

	/** "column in (...)" over the ids as parameters; "1 = 0" for none. */
	private static String inIDs(String column, List<Long> ids)
	{
		// Only the placeholders go into the SQL text. Every caller passes the same ids, in the
		// same order, as the statement's parameters.
		return prepareConditionsForSqlInSplitted(column, ids.size());
	}


	// ---------------------------------------------------------------- numbers and status

	/** The next number of the business unit's sequence (prefix + business unit code) becomes the header's number. */
	@Override
	public void getInvoiceNumber(InvoiceHeader header, BusinessUnit businessUnit) throws ServerArchipelException
	{
		// The sequence name is the prefix followed by the business unit's code; prefix "INV" with
		// code "01" draws from "INV01".
		header.setInvoiceNumber(getSequenceNextVal(numberSequencePrefix + businessUnitCode(businessUnit)));
	}

	private String businessUnitCode(BusinessUnit businessUnit) throws ServerArchipelException
	{
		// The code is read from BUSINESSUNIT only when the business unit object carries none.
		String code = businessUnit.getCode();
		if ( code == null )
			code = (String) queryValue("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?", businessUnit.getID());
		return code;
	}

	@Override
	public void updateInvoiceNumber(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		executeUpdate("update INVOICEHEADER set INVOICENUMBER = ? where INVOICEHEADER_ID = ?", invoiceHeader.getInvoiceNumber(), invoiceHeader.getID());
	}

	/** With a sequence prefix the header first takes the next number of that sequence of its invoice business unit (prefix + unit code). */
	@Override
	public void updateInvoiceNumber(InvoiceHeader invoiceHeader, String selStr) throws ServerArchipelException
	{
		// With no prefix, the header keeps the number it holds, and that number is simply written
		// back.
		if ( selStr != null && !selStr.isEmpty() )
			invoiceHeader.setInvoiceNumber(getSequenceNextVal(selStr + businessUnitCode(invoiceHeader.getInvoiceBusinessUnit())));
		updateInvoiceNumber(invoiceHeader);
	}

	@Override
	public void updateInvoiceHeaderStatus(long invoiceHeaderId, long newStatusId) throws ServerArchipelException
	{
		updateStatus(invoiceHeaderId, newStatusId);
	}

	@Override
	public void updateStatus(long headerId, long status) throws ServerArchipelException
	{
		// Besides the status, this stamps the session's system user and the time.
		executeUpdate("update INVOICEHEADER set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?", status, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), headerId);
	}

	@Override
	public void updateEmailStatus(long headerId, int emailStatus) throws ServerArchipelException
	{
		// Unlike updateStatus, this leaves SYSTEMUSER_ID and TIMESTAMP as they are, as do the
		// credited and number updates.
		executeUpdate("update INVOICEHEADER set EMAILSTATUS = ? where INVOICEHEADER_ID = ?", emailStatus, headerId);
	}

	@Override
	public void updateCredited(long ihAdvId, int jdeliveredAmount) throws ServerArchipelException
	{
		executeUpdate("update INVOICEHEADER set CREDITED = ? where INVOICEHEADER_ID = ?", jdeliveredAmount, ihAdvId);
	}

	@Override
	public void updateFinalizationSystemUserAndTimestamp(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// FINALIZATIONTIMESTAMP is what the queries below test: not null for finalized invoices,
		// null for generated ones.
		executeUpdate("update INVOICEHEADER set FINALIZATIONTIMESTAMP = ?, SYSTEMUSER_ID = ? where INVOICEHEADER_ID = ?", new Timestamp(System.currentTimeMillis()),
				getSysUserID(), invoiceHeader.getID());
	}

	/**
	 * Recalculates the header's amounts from its stored lines: the total without tax (extended
	 * lines other than tax lines, type 18) and the amount to pay (that total plus the tax lines) when asked;
	 * from a credit on the route also writes the minus and plus adjustments.
	 */
	@Override
	public void updateInvoiceHeaderAmounts(InvoiceHeader headerToUpdate, boolean updateTotalWithoutTax, boolean updateTotalWithTax, boolean updateTaxPercent,
			boolean fromCreditRoutout) throws ServerArchipelException
	{
		if ( updateTotalWithoutTax )
		{
			// Lines without a line type (left outer join) count as type 0, so they are included in
			// the total without tax; only tax lines (type 18) are left out.
			Object total = queryValue("select coalesce(sum(IL.AMOUNT), 0) from INVOICELINE IL left outer join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
					+ " where IL.INVOICEHEADER_ID = ? and IL.EXTEND = 'Y' and coalesce(ILT.TYPE, 0) <> 18", headerToUpdate.getID());
			// coalesce makes the sum 0 for a header without lines, so the Number cast never meets
			// null.
			headerToUpdate.setTotalAmountExclVAT(((Number) total).doubleValue());
			executeUpdate("update INVOICEHEADER set TOTALAMOUNTEXCLVAT = ? where INVOICEHEADER_ID = ?", headerToUpdate.getTotalAmountExclVAT(), headerToUpdate.getID());
		}
		if ( updateTotalWithTax )
		{
			// A tax line counts whether extended or not; any other line counts only when extended.
			// A tax line with EXTEND 'Y' still counts once. An extended line of 100 and a tax line
			// of 21 give 100 without tax and 121 to pay.
			Object total = queryValue("select coalesce(sum(IL.AMOUNT), 0) from INVOICELINE IL left outer join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
					+ " where IL.INVOICEHEADER_ID = ? and (IL.EXTEND = 'Y' or ILT.TYPE = 18)", headerToUpdate.getID());
			headerToUpdate.setPayThisAmount(((Number) total).doubleValue());
			executeUpdate("update INVOICEHEADER set PAYTHISAMOUNT = ? where INVOICEHEADER_ID = ?", headerToUpdate.getPayThisAmount(), headerToUpdate.getID());
		}
		// The adjustments are written from the header as the caller set them; they are not
		// recalculated from the lines.
		if ( fromCreditRoutout )
			executeUpdate("update INVOICEHEADER set TOTALMINUSADJUSTMENT = ?, TOTALPLUSADJUSTMENT = ? where INVOICEHEADER_ID = ?",
					headerToUpdate.getTotalMinusAdjustment(), headerToUpdate.getTotalPlusAdjustment(), headerToUpdate.getID());
	}

	// ---------------------------------------------------------------- route control and stop

	@Override
	public void updateInvoiceHeaderRouteControl(InvoiceHeader header, RouteControl routeControl, Stop stop) throws ServerArchipelException
	{
		// A null route control or stop clears its column. The header object is brought in line
		// after the row.
		executeUpdate("update INVOICEHEADER set ROUTECONTROL_ID = ?, STOP_ID = ? where INVOICEHEADER_ID = ?", routeControl != null ? routeControl.getID() : null,
				stop != null ? stop.getID() : null, header.getID());
		header.setRouteControl(routeControl);
		header.setStop(stop);
	}

	/** Takes the invoices off their route control and stop; a split invoice also loses its route. */
	@Override
	public void disconnectListOfIHFromRCAndStop(List<Long> invIds, boolean splitInvoice) throws ServerArchipelException
	{
		// A null or empty list returns before any SQL is built.
		if ( invIds == null || invIds.isEmpty() )
			return;
		// With splitInvoice the route and stop number are cleared as well, as in
		// removeInvoiceRouteInfo.
		executeUpdate("update INVOICEHEADER set ROUTECONTROL_ID = null, STOP_ID = null" + (splitInvoice ? ", ROUTE_ID = null, STOPNUMBER = null" : "") + " where "
				+ inIDs("INVOICEHEADER_ID", invIds), invIds.toArray());
	}

	@Override
	public void removeInvoiceRouteInfo(ArrayList invoices) throws ServerArchipelException
	{
		List<Long> ids = idsOf(invoices);
		if ( ids.isEmpty() )
			return;
		executeUpdate("update INVOICEHEADER set ROUTE_ID = null, ROUTECONTROL_ID = null, STOP_ID = null, STOPNUMBER = null where " + inIDs("INVOICEHEADER_ID", ids),
				ids.toArray());
	}

	@Override
	public ArrayList getInvoiceNumbersForStop(Stop stop) throws ServerArchipelException
	{
		// Numbers of the delegate's document type only, in ascending order.
		return queryColumn("select INVOICENUMBER from INVOICEHEADER where STOP_ID = ? and DOCUMENTTYPE = ? order by INVOICENUMBER", stop.getID(), documentType);
	}

	@Override
	public ArrayList getInvoicesForStop(Stop stop, long invoiceTypeId) throws ServerArchipelException
	{
		// No document type condition here; the invoice type alone selects.
		return queryHeaders("where IH.STOP_ID = ? and IH.INVOICETYPE = ? order by IH.INVOICENUMBER", stop.getID(), invoiceTypeId);
	}

	@Override
	public ArrayList getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException
	{
		List<Long> ids = idsOf(routeControls);
		if ( ids.isEmpty() )
			return new ArrayList<>();
		// The document type goes into the text as a literal, so the only parameters are the route
		// control ids.
		return queryColumn("select INVOICENUMBER from INVOICEHEADER where DOCUMENTTYPE = " + documentType + " and (" + inIDs("ROUTECONTROL_ID", ids)
				+ ") order by INVOICENUMBER", ids.toArray());
	}

	/** Whether the customer has an invoice on the date on a route other than the route of the route control (its id, as the invoice run hands it). */
	@Override
	public boolean isCustomerAlreadyInvoicedOnDateOnDifferentRoute(long customerId, Date dateToCheck, long routeControlId) throws ServerArchipelException
	{
		// Invoices without a route drop out through the inner join with ROUTE. When the route
		// control has no route, the subselect yields null, the comparison is never true and the
		// answer is false.
		return toLong(queryValue("select count(*) from INVOICEHEADER IH join ROUTE R on R.ROUTE_ID = IH.ROUTE_ID where IH.DELTOCUSTOMER_LINK_ID = ?"
				+ " and IH.INVOICEDATE = ? and R.ROUTE_ID <> (select RC.ROUTE_ID from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?) and IH.DOCUMENTTYPE = ?",
				customerId, dateToCheck, routeControlId, documentType), 0) > 0;
	}

	// ---------------------------------------------------------------- finding headers

	@Override
	public InvoiceHeader getInvoiceHeaderByNumber(long invoiceNumber) throws ServerArchipelException
	{
		return getDocumentHeaderByNumber(invoiceNumber, documentType);
	}

	@Override
	public InvoiceHeader getDocumentHeaderByNumber(long invoiceNumber, int documentType) throws ServerArchipelException
	{
		// The documentType argument is used, not the field. With no ordering, the first of several
		// matching rows is returned.
		List<InvoiceHeader> found = queryHeaders("where IH.INVOICENUMBER = ? and IH.DOCUMENTTYPE = ?", invoiceNumber, documentType);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public long geInvoiceHeaderIDByNumber(long invoiceNumber) throws ServerArchipelException
	{
		// -1 when no header of this document type has the number.
		return toLong(queryValue("select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER = ? and DOCUMENTTYPE = ?", invoiceNumber, documentType), -1);
	}

	@Override
	public long getPayByCustomerFromInvoiceNumberAndType(int type, long invoiceNumber) throws ServerArchipelException
	{
		// The type argument selects, not the delegate's document type. The result is -1 when there
		// is no row or the bill-to is null.
		return toLong(queryValue("select BILLTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ? and DOCUMENTTYPE = ?", invoiceNumber, type), -1);
	}

	@Override
	public InvoiceHeader getInvoiceHeaderForARTransaction(long arTransactionId) throws ServerArchipelException
	{
		List<InvoiceHeader> found = queryHeaders("join ARTRANSACTION AT on AT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID where AT.ARTRANSACTION_ID = ?", arTransactionId);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public Date getInvoiceDateFromInvoiceLine(long arTransactionId) throws ServerArchipelException
	{
		// sqlDate turns the timestamp a DATE column may come back as into java.sql.Date. The
		// result is null when the AR transaction or its date is missing.
		return sqlDate(queryValue("select IH.INVOICEDATE from INVOICEHEADER IH join ARTRANSACTION AT on AT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
				+ " where AT.ARTRANSACTION_ID = ?", arTransactionId));
	}

	@Override
	public Date getMinInvoiceDate() throws ServerArchipelException
	{
		// min over no rows gives null, and so does the method.
		return sqlDate(queryValue("select min(INVOICEDATE) from INVOICEHEADER where DOCUMENTTYPE = ?", documentType));
	}

	@Override
	public Date getLastDayInvoicePeriod(ArrayList rowId) throws ServerArchipelException
	{
		List<Long> ids = idsOf(rowId);
		if ( ids.isEmpty() )
			return null;
		// The latest period end among the listed invoices; null for a null or empty list.
		return sqlDate(queryValue("select max(ENDDATE) from INVOICEHEADER where " + inIDs("INVOICEHEADER_ID", ids), ids.toArray()));
	}

	@Override
	public String getEmailAddressForInvoiceHeader(long invoiceHeaderId) throws ServerArchipelException
	{
		return (String) queryValue("select EMAILADDRESS from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderId);
	}

	@Override
	public ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoices(long invoiceId) throws ServerArchipelException
	{
		// A consolidated invoice is its own parent (see updateParentForConsolidatedInvoice), so
		// the id condition keeps it out of its own children.
		return queryHeaders("where IH.PARENTINVOICEHEADER_ID = ? and IH.INVOICEHEADER_ID <> ? order by IH.INVOICENUMBER", invoiceId, invoiceId);
	}

	/** The tax percentages of the invoice's tax lines (type 18). */
	@Override
	public ArrayList getTaxPercentages(long headerId) throws ServerArchipelException
	{
		// distinct returns each percentage once, however many tax lines carry it.
		return queryColumn("select distinct ILV.PERCENTAGE from INVOICELINE IL join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID"
				+ " join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID where IL.INVOICEHEADER_ID = ? and ILT.TYPE = 18", headerId);
	}

	// ---------------------------------------------------------------- existence checks

	@Override
	public boolean existsInvoice(long invoiceId) throws ServerArchipelException
	{
		// Counts headers of the delegate's document type only.
		return toLong(queryValue("select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and DOCUMENTTYPE = ?", invoiceId, documentType), 0) > 0;
	}

	@Override
	public boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The document type goes in as a literal rather than a placeholder, so the criteria's
			// placeholders start at 1, where doBindVariables binds them. Binding happens only when
			// there is a where, matching the text.
			stmt = Transaction.getConnection().prepareStatement("select count(*) from INVOICEHEADER IH where IH.DOCUMENTTYPE = " + documentType
					+ (where != null ? " and " + where : ""));
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// count(*) always yields a row; the next() check only guards the read.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch ( Exception e)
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
	public boolean existsInvoiceFinalized(ArrayList ids) throws ServerArchipelException
	{
		List<Long> headerIDs = idsOf(ids);
		if ( headerIDs.isEmpty() )
			return false;
		// The in-condition sits in parentheses because it is joined with "and".
		return toLong(queryValue("select count(*) from INVOICEHEADER where FINALIZATIONTIMESTAMP is not null and (" + inIDs("INVOICEHEADER_ID", headerIDs) + ")",
				headerIDs.toArray()), 0) > 0;
	}

	/** Whether a credit invoice refers to any of the invoices. */
	@Override
	public boolean hasCreditedInvoiceLines(List<Long> invoiceHeaderIds) throws ServerArchipelException
	{
		if ( invoiceHeaderIds == null || invoiceHeaderIds.isEmpty() )
			return false;
		// CREDITEDINVOICEHEADER_ID names the invoice a credit invoice credits; credit invoices of
		// any document type count.
		return toLong(queryValue("select count(*) from INVOICEHEADER where " + inIDs("CREDITEDINVOICEHEADER_ID", invoiceHeaderIds), invoiceHeaderIds.toArray()), 0) > 0;
	}

	/** The id of the customer and bill-to's not finalized invoice of the period; -1 when there is none. */
	@Override
	public long existsGeneratedInvoice(long customerId, long debtorId, Date startDate, Date endDate) throws ServerArchipelException
	{
		// max picks the highest id when several headers match; -1 when none does.
		return toLong(queryValue("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and BILLTOCUSTOMER_LINK_ID = ?"
				+ " and STARTDATE = ? and ENDDATE = ? and FINALIZATIONTIMESTAMP is null and DOCUMENTTYPE = ?", customerId, debtorId, startDate, endDate, documentType), -1);
	}

	/** Whether the customer and bill-to have a not finalized invoice of a business unit of the plant. */
	@Override
	public boolean existsGeneratedInvoice(long customerId, long debtorId, long remitToPlantId) throws ServerArchipelException
	{
		// The plant is reached through the invoice business unit.
		return toLong(queryValue("select count(*) from INVOICEHEADER IH join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID"
				+ " where IH.DELTOCUSTOMER_LINK_ID = ? and IH.BILLTOCUSTOMER_LINK_ID = ? and BU.PLANT_ID = ? and IH.FINALIZATIONTIMESTAMP is null and IH.DOCUMENTTYPE = ?",
				customerId, debtorId, remitToPlantId, documentType), 0) > 0;
	}


	// ---------------------------------------------------------------- locks and extra info

	@Override
	public void lockInvoiceHeaders(ArrayList<Long> invoiceHeaderIds) throws ServerArchipelException
	{
		if ( invoiceHeaderIds == null || invoiceHeaderIds.isEmpty() )
			return;
		// The rows stay locked until the transaction ends. The ids read are discarded, since only
		// the lock matters, and an empty list locks nothing.
		queryColumn("select INVOICEHEADER_ID from INVOICEHEADER where " + inIDs("INVOICEHEADER_ID", invoiceHeaderIds) + " for update", invoiceHeaderIds.toArray());
	}

	@Override
	public void loadWithLock(PersistentObject header) throws ServerArchipelException
	{
		ArrayList<Long> ids = new ArrayList<>();
		ids.add(header.getID());
		// Locking first means load reads a row that no other transaction can change before this
		// one ends.
		lockInvoiceHeaders(ids);
		load((InvoiceHeader) header);
	}

	/** The payment discount and due date of the header's extra info row, when there is one. */
	@Override
	public void getDiscountInfoFromIHEI(PersistentObject invoiceHeader) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select PAYMENTDISCOUNT, PAYMENTTERMSDUEDATE from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?");
			stmt.setLong(1, invoiceHeader.getID());
			rs = stmt.executeQuery();
			// Without an extra info row, the header keeps its discount and due date.
			if ( rs.next() )
			{
				((InvoiceHeader) invoiceHeader).setPaymentDiscount(rs.getDouble(1));
				((InvoiceHeader) invoiceHeader).setPaymentTermsDueDate(rs.getDate(2));
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void setInvoiceHeaderLockAndAutoSettleOnRA(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		String flag = invoiceHeader.isLockAndAutoSettleOnRA() ? "Y" : "N";
		// An update that changes no row means there is no extra info row yet, so one is created
		// holding only the id and the flag.
		if ( executeUpdate("update INVOICEHEADEREXTRAINFO set LOCKANDAUTOSETTLEONRA = ? where INVOICEHEADER_ID = ?", flag, invoiceHeader.getID()) == 0 )
			executeUpdate("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, LOCKANDAUTOSETTLEONRA) values (?, ?)", invoiceHeader.getID(), flag);
	}

	@Override
	public boolean isInvoiceHeaderLockAndAutoSettleOnRA(long id) throws ServerArchipelException
	{
		// No row or a null flag reads as false; only "Y" is true.
		return "Y".equals(queryValue("select LOCKANDAUTOSETTLEONRA from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?", id));
	}

	/** Sets the PDF status when it still is the status the caller read. */
	@Override
	public void updatePdfCreatedStatus(long invoiceHeaderId, int statusPdfCreated, int originalStatusPdfCreated) throws ServerArchipelException
	{
		// A compare-and-set: a null status counts as 0. Nothing changes when another run has
		// already set a different status, or when the header has no extra info row, since no row
		// is inserted here.
		executeUpdate("update INVOICEHEADEREXTRAINFO set PDFCREATEDSTATUS = ? where INVOICEHEADER_ID = ? and coalesce(PDFCREATEDSTATUS, 0) = ?", statusPdfCreated,
				invoiceHeaderId, originalStatusPdfCreated);
	}

	/** The finalized invoices of the plant's business units whose PDF is not made yet (status 0). */
	@Override
	public List<InvoiceHeader> getInvoicesNeedToCreatePDF(long siteId) throws ServerArchipelException
	{
		// The inner join leaves out headers without an extra info row. A null PDF status counts as
		// 0, meaning not made.
		return queryHeaders("join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID join INVOICEHEADEREXTRAINFO IHEI on IHEI.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
				+ " where BU.PLANT_ID = ? and IH.FINALIZATIONTIMESTAMP is not null and coalesce(IHEI.PDFCREATEDSTATUS, 0) = 0 and IH.DOCUMENTTYPE = ?"
				+ " order by IH.INVOICENUMBER", siteId, documentType);
	}

	/** Whether a payment of the customer is applied to the invoice and not unapplied. */
	@Override
	public boolean isOpenCashApplication(long customerId, InvoiceHeader invoice) throws ServerArchipelException
	{
		// UNAPPLIED_YN 0 marks an application still in force. Only debit transactions billed to
		// the customer count.
		return toLong(queryValue("select count(*) from CASHAPPLICATION CA join ARTRANSACTION D on D.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID"
				+ " where D.INVOICEHEADER_ID = ? and D.BILLTOCUSTOMER_LINK_ID = ? and CA.UNAPPLIED_YN = 0", invoice.getID(), customerId), 0) > 0;
	}

	// ---------------------------------------------------------------- selections (screens)

	/** The columns of the header's properties in selection criteria; other properties name their column. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Several property names map to one column. Any other property gives null.
		switch ( property )
		{
			case "ID":
			case "id":
				return "IH.INVOICEHEADER_ID";
			case "customer":
			case "delToCustomer":
				return "IH.DELTOCUSTOMER_LINK_ID";
			case "debtor":
			case "billToCustomer":
			case "payByCustomer":
				return "IH.BILLTOCUSTOMER_LINK_ID";
			case "invoiceNumber":
				return "IH.INVOICENUMBER";
			case "invoiceDate":
				return "IH.INVOICEDATE";
			case "startDate":
				return "IH.STARTDATE";
			case "endDate":
				return "IH.ENDDATE";
			case "status":
				return "IH.STATUS_ID";
			case "routeControl":
			case "routeControlID":
				return "IH.ROUTECONTROL_ID";
			case "stop":
				return "IH.STOP_ID";
			case "invoiceBusinessUnit":
			case "businessUnit":
				return "IH.INVOICEBUSINESSUNIT_ID";
			case "documentType":
				return "IH.DOCUMENTTYPE";
			case "invoiceType":
				return "IH.INVOICETYPE";
			default:
				return null;
		}
	}

	/**
	 * The documents of this type that the criteria select (joined as IH), with the extra
	 * condition; with datesInPeriod the invoice date conditions apply to the period end instead.
	 */
	protected ArrayList<InvoiceHeader> search(SelectionCriteria sc, boolean datesInPeriod, String extraCondition, String orderBy) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		// datesInPeriod swaps every IH.INVOICEDATE in the criteria text for IH.ENDDATE, so the
		// date conditions apply to the period end. The placeholders stay where they are, so
		// binding does not change.
		if ( where != null && datesInPeriod )
			where = where.replace("IH.INVOICEDATE", "IH.ENDDATE");
		ArrayList<InvoiceHeader> headers = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Criteria, extra condition and order follow the literal document type. The extra
			// condition must hold no placeholders, because only the criteria are bound.
			stmt = Transaction.getConnection().prepareStatement("select " + HEADER_COLUMNS + " from INVOICEHEADER IH where IH.DOCUMENTTYPE = " + documentType
					+ (where != null ? " and " + where : "") + (extraCondition != null ? " and " + extraCondition : "") + " order by "
					+ (orderBy != null ? orderBy : "IH.INVOICENUMBER"));
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceHeader ih = new InvoiceHeader();
				readHeader(rs, ih, 1);
				headers.add(ih);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return headers;
	}

	/** "P" (period) as interpretation puts the date conditions on the invoice period. */
	private static boolean inPeriod(String criteriaInterpretation)
	{
		// Matches "P" in any case; null gives false.
		return "P".equalsIgnoreCase(criteriaInterpretation);
	}

	/**
	 * A line with a quantity but a price of 0 or null. Lines without a quantity do not count.
	 */
	private static final String MISSING_PRICE = "exists (select 1 from INVOICELINE MPL where MPL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and coalesce(MPL.PRICE, 0) = 0"
			+ " and coalesce(MPL.BILLEDQTY, 0) <> 0)";

	@Override
	public ArrayList getCollection(SelectionCriteria selectionCriteria, String selectionCriteriaInterpretation) throws ServerArchipelException
	{
		return search(selectionCriteria, inPeriod(selectionCriteriaInterpretation), null, null);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria selectionCriteria, Boolean datesInPeriod) throws ServerArchipelException
	{
		return search(selectionCriteria, Boolean.TRUE.equals(datesInPeriod), null, null);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria selectionCriteria, boolean datesInPeriod) throws ServerArchipelException
	{
		return search(selectionCriteria, datesInPeriod, null, null);
	}

	/** swTickets: only invoices with soil tickets; paper: only invoices not sent by e-mail. */
	@Override
	public ArrayList getCollection(SelectionCriteria selectionCriteria, String selectionLanguage, boolean swTickets, boolean paper) throws ServerArchipelException
	{
		String extra = null;
		if ( swTickets )
			extra = "exists (select 1 from SOILTICKET ST where ST.INVOICENUMBER = IH.INVOICENUMBER)";
		// With both flags set, the two conditions are joined with "and".
		if ( paper )
			extra = (extra != null ? extra + " and " : "") + "IH.EMAILADDRESS is null";
		return search(selectionCriteria, false, extra, null);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc, String criteriaInterpretation, boolean datesInPeriod, String criteriaInterpretation2, boolean groupByDebtor,
			int status, boolean sw, String paperElectronicSeparationCriteria, boolean descOrder) throws ServerArchipelException
	{
		return dynamicGetCollection(sc, criteriaInterpretation, datesInPeriod, criteriaInterpretation2, groupByDebtor, status, sw, paperElectronicSeparationCriteria,
				descOrder);
	}

	/**
	 * The selection of the print and search screens: status (the mode BillingMgr gives),
	 * soil-ticket invoices only (sw), paper ("P") or e-mail ("E") invoices only, grouped by
	 * bill-to customer and in descending order when asked.
	 */
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria selectionCriteria, String selectionLanguage, boolean datesInPeriod, String criteriaInterpretation,
			boolean groupByDebtor, int status, boolean sw, String paperElectronicSeparationCriteria, boolean descOrder) throws ServerArchipelException
	{
		// The conditions collected here are joined with "and" and passed to search as its extra
		// condition.
		List<String> extra = new ArrayList<>();
		// the mode BillingMgr gives: 1 the invoices of a route control, 2 all, 3 those missing a price
		if ( status == 1 )
			extra.add("IH.ROUTECONTROL_ID is not null");
		else if ( status == 3 )
			extra.add(MISSING_PRICE);
		if ( sw )
			extra.add("exists (select 1 from SOILTICKET ST where ST.INVOICENUMBER = IH.INVOICENUMBER)");
		if ( "P".equalsIgnoreCase(paperElectronicSeparationCriteria) )
			extra.add("IH.EMAILADDRESS is null");
		else if ( "E".equalsIgnoreCase(paperElectronicSeparationCriteria) )
			extra.add("IH.EMAILADDRESS is not null");
		// desc applies to the invoice number only; when grouped, the bill-to ids stay ascending.
		// Grouped and descending gives "IH.BILLTOCUSTOMER_LINK_ID, IH.INVOICENUMBER desc".
		String order = (groupByDebtor ? "IH.BILLTOCUSTOMER_LINK_ID, " : "") + "IH.INVOICENUMBER" + (descOrder ? " desc" : "");
		// The dates apply to the period when either flag asks for it.
		return search(selectionCriteria, datesInPeriod || inPeriod(criteriaInterpretation), extra.isEmpty() ? null : String.join(" and ", extra), order);
	}

	@Override
	public ArrayList getCollectionMemoryImprov(SelectionCriteria sc, String criteriaInterpretation, boolean datesInPeriod) throws ServerArchipelException
	{
		return search(sc, datesInPeriod || inPeriod(criteriaInterpretation), null, null);
	}

	/** The invoices with a line that has a quantity but no price. */
	@Override
	public ArrayList getCollectionByMissingPrice(SelectionCriteria selectionCriteria, String selectionLanguage, boolean datesInPeriod) throws ServerArchipelException
	{
		return search(selectionCriteria, datesInPeriod, MISSING_PRICE, null);
	}

	@Override
	public ArrayList getCollectionMemoryImprovByMissingPrice(SelectionCriteria selectionCriteria, String selectionLanguage, boolean datesInPeriod)
			throws ServerArchipelException
	{
		return search(selectionCriteria, datesInPeriod, MISSING_PRICE, null);
	}

	@Override
	public ArrayList getCollectionByRouteControlNotNull(SelectionCriteria selectionCriteria, String selectionLanguage, boolean datesInPeriod)
			throws ServerArchipelException
	{
		return search(selectionCriteria, datesInPeriod, "IH.ROUTECONTROL_ID is not null", null);
	}

	@Override
	public ArrayList getCollectionByRouteControlNotNull(SelectionCriteria selectionCriteria, String selectionLanguage) throws ServerArchipelException
	{
		return search(selectionCriteria, false, "IH.ROUTECONTROL_ID is not null", null);
	}

	/** The documents that the criteria select, of the invoice type when it is positive. */
	@Override
	public ArrayList getSimpleCollection(SelectionCriteria sc, long invoiceTypeId, boolean datesInPeriod) throws ServerArchipelException
	{
		// The invoice type goes into the text as a literal; 0 or less adds no condition.
		return search(sc, datesInPeriod, invoiceTypeId > 0 ? "IH.INVOICETYPE = " + invoiceTypeId : null, null);
	}

	// ---------------------------------------------------------------- route control totals

	private static final String RC_TOTALS = "select coalesce(IH.REALCOLLECTIONTYPE, 0), sum(coalesce(IH.PAYTHISAMOUNT, 0)), sum(coalesce(IH.PREBILLAMOUNT, 0)),"
			+ " sum(coalesce(IH.TOTALPLUSADJUSTMENT, 0)), sum(coalesce(IH.TOTALMINUSADJUSTMENT, 0)), sum(coalesce(IH.CASHCOLLECTED, 0)) from INVOICEHEADER IH"
			+ " where IH.ROUTECONTROL_ID = ? and IH.DOCUMENTTYPE = 1 and IH.STATUS_ID <> ? group by coalesce(IH.REALCOLLECTIONTYPE, 0)";

	@Override
	public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl routeControl) throws ServerArchipelException
	{
		// Uses the current transaction's connection.
		return fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routeControl);
	}

	/**
	 * The route control's totals from its invoices (cancelled ones left out): collection type 1
	 * (cash on delivery) makes the COD totals, the others the charge totals; the cash collected
	 * over all of them. The same sums also as the route control's invoice sums (sumInvoices*).
	 */
	@Override
	public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(Connection conn, RouteControl routeControl) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// RC_TOTALS returns one row per collection type (null counted as 0), with the sums of
			// pay this, pre-billed, plus adjustment, minus adjustment and cash collected in
			// columns 2 to 6. It counts DOCUMENTTYPE 1 only, whatever the delegate's own type.
			stmt = conn.prepareStatement(RC_TOTALS);
			stmt.setLong(1, routeControl.getID());
			// Parameter 2 is the cancelled status (IN/3), which is left out. A header with a null
			// status is left out as well, because <> against null is never true.
			stmt.setLong(2, appServerCache.getStatusID("IN", "3", java.util.Locale.getDefault()));
			rs = stmt.executeQuery();
			double[] cod = new double[5];
			double[] charge = new double[5];
			while ( rs.next() )
			{
				// Type 1 rows go to cod. Every other type (0, null, 2 and so on) adds into charge,
				// which is why the values are summed with += rather than set. Indexes 0 to 4
				// follow columns 2 to 6.
				double[] totals = rs.getInt(1) == 1 ? cod : charge;
				for ( int i = 0; i < 5; i++)
					totals[i] += rs.getDouble(i + 2);
			}
			// Example: type 1 with pay 100 and cash 80, plus type 2 with pay 50 and cash 30, give
			// COD pay 100, charge pay 50, charge collections 30 and total cash collected 110.
			// cod[4] counts only in the cash total.
			routeControl.setTotalCodPayThisAmnt(cod[0]);
			routeControl.setTotalCodPreBilled(cod[1]);
			routeControl.setTotalCodPlusAdj(cod[2]);
			routeControl.setTotalCodMinusAdj(cod[3]);
			routeControl.setTotalChargePayThisAmnt(charge[0]);
			routeControl.setTotalChargePreBilled(charge[1]);
			routeControl.setTotalChargePlusAdj(charge[2]);
			routeControl.setTotalChargeMinusAdj(charge[3]);
			routeControl.setTotalChargeCollections(charge[4]);
			routeControl.setTotalCashCollected(cod[4] + charge[4]);
			// the sums its callers copy over the totals; undelivered and delayed are not summed here and stay as they are
			routeControl.setSumInvoicesCODPayThisAmnt(cod[0]);
			routeControl.setSumInvoicesTotalCODPlusAdj(cod[2]);
			routeControl.setSumInvoicesTotalCODMinusAdj(cod[3]);
			routeControl.setSumInvoicesChargePayThisAmnt(charge[0]);
			routeControl.setSumInvoicesTotalChargePlusAdj(charge[2]);
			routeControl.setSumInvoicesTotalChargeMinusAdj(charge[3]);
			routeControl.setSumInvoicesTotalChargeCollections(charge[4]);
			routeControl.setSumInvoicesTotalCODUndelivered(routeControl.getTotalCodUndelivered());
			routeControl.setSumInvoicesTotalChargeUndelivered(routeControl.getTotalChargeUndelivered());
			routeControl.setSumInvoicesTotalCODDelayed(routeControl.getTotalCodDelayed());
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return routeControl;
	}

	@Override
	public RouteControl fillRouteControlTotalAmountsFromInvoiceHeaderForRouteCheckIn(RouteControl routeControl) throws ServerArchipelException
	{
		return fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
	}

	/** Works the totals of each route control out from its invoices and writes them on it. */
	@Override
	public void updateRouteControlTotalAmountsFromInvoiceHeader(List<RouteControl> routeControlList) throws ServerArchipelException
	{
		// The list's objects get their totals in memory. Each row is then written by
		// writeRouteControlTotals from a fresh computation.
		for ( RouteControl routeControl : routeControlList)
		{
			fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
			writeRouteControlTotals(routeControl.getID());
		}
	}

	/** Writes the route control's pre-billed and to-pay totals from its invoices. */
	@Override
	public void updateRCPrebillAndPayThisAmount(RouteControl routeControl) throws ServerArchipelException
	{
		writeRouteControlTotals(routeControl.getID());
	}

	/** Writes the totals of the route controls of the invoices. */
	@Override
	public void updateRCPrebillAndPayThisAmount(ArrayList invoices) throws ServerArchipelException
	{
		for ( Long id : routeControlIDsOf(invoices))
			writeRouteControlTotals(id);
	}

	/** The route controls of the invoices: the one a loaded invoice carries (so also once the invoice is removed), else the one its row names. */
	private List<Long> routeControlIDsOf(List<?> invoices) throws ServerArchipelException
	{
		// The LinkedHashSet keeps each route control once, in the order first seen.
		java.util.Set<Long> routeControlIDs = new java.util.LinkedHashSet<>();
		List<Long> ids = new ArrayList<>();
		// A loaded header with a route control is taken as it is. Anything else (ids, or headers
		// without a route control) is looked up by id in its row.
		for ( Object invoice : invoices == null ? new ArrayList<>() : invoices)
			if ( invoice instanceof InvoiceHeader && ((InvoiceHeader) invoice).getRouteControl() != null )
				routeControlIDs.add(((InvoiceHeader) invoice).getRouteControl().getID());
			else
				ids.addAll(idsOf(java.util.Collections.singletonList(invoice)));
		// Only rows still present are found, so ids of removed invoices yield no route control
		// here.
		if ( !ids.isEmpty() )
			for ( Object id : queryColumn("select distinct ROUTECONTROL_ID from INVOICEHEADER where ROUTECONTROL_ID is not null and (" + inIDs("INVOICEHEADER_ID", ids) + ")",
					ids.toArray()))
				routeControlIDs.add(((Number) id).longValue());
		return new ArrayList<>(routeControlIDs);
	}

	/** As updateRCPrebillAndPayThisAmount(routeControl), for the route control with the id. */
	@Override
	public void updateRCPrebillAndPayThisAmount(long routeControlID) throws ServerArchipelException
	{
		writeRouteControlTotals(routeControlID);
	}

	private void writeRouteControlTotals(long routeControlID) throws ServerArchipelException
	{
		// A fresh RouteControl holds only the id, so only the summed totals below are written. The
		// undelivered and delayed totals are not part of this update.
		RouteControl totals = fillRouteControlTotalAmountsFromInvoiceHeader(new RouteControl(routeControlID));
		executeUpdate("update ROUTECONTROL set TOTALCODPAYTHISAMNT = ?, TOTALCODPREBILLED = ?, TOTALCODPLUSADJ = ?, TOTALCODMINUSADJ = ?,"
				+ " TOTALCHARGEPAYTHISAMNT = ?, TOTALCHARGEPREBILLED = ?, TOTALCHARGEPLUSADJ = ?, TOTALCHARGEMINUSADJ = ?, TOTALCHARGECOLLECTIONS = ?,"
				+ " TOTALCASHCOLLECTED = ? where ROUTECONTROL_ID = ?", totals.getTotalCodPayThisAmnt(), totals.getTotalCodPreBilled(), totals.getTotalCodPlusAdj(),
				totals.getTotalCodMinusAdj(), totals.getTotalChargePayThisAmnt(), totals.getTotalChargePreBilled(), totals.getTotalChargePlusAdj(),
				totals.getTotalChargeMinusAdj(), totals.getTotalChargeCollections(), totals.getTotalCashCollected(), routeControlID);
	}

	/** Sets the invoices status of the route controls of the invoices back to not generated (0). */
	@Override
	public void resetRCInvoiceStatus(ArrayList invoices) throws ServerArchipelException
	{
		List<Long> ids = routeControlIDsOf(invoices);
		// Sets INVOICESGENERATED to 0 on each route control found; nothing happens when none is
		// found.
		if ( !ids.isEmpty() )
			executeUpdate("update ROUTECONTROL set INVOICESGENERATED = 0 where " + inIDs("ROUTECONTROL_ID", ids), ids.toArray());
	}

	/** After a stop's visit status changed: the route control's totals are written anew from its invoices. */
	@Override
	public void updateRouteControlAfterChangeVisitStatusForStop(long routeControlID) throws ServerArchipelException
	{
		writeRouteControlTotals(routeControlID);
	}

	@Override
	public void connectIHToRC(InvoiceHeader firstIH, RouteControl routeControl, Stop stop) throws ServerArchipelException
	{
		updateInvoiceHeaderRouteControl(firstIH, routeControl, stop);
	}

	// ---------------------------------------------------------------- cleaning up and removing

	/** The history rows that name an invoice by header id: table and column. */
	private static final String[][] HEADER_REFERENCES = { { "GARMENTSALESHISTORY", "INVOICEHEADER_ID" }, { "ISSUEHISTORY", "INVOICEHEADER_ID" },
			{ "ISSUEHISTORY", "EXCHANGEINVOICEHEADER_ID" }, { "ISSUEHISTORY", "SPECIALSIZEINVOICEHEADER_ID" }, { "OUTOFCIRCULATIONHISTORY", "INVOICEHEADER_ID" },
			{ "PACKINGNOTELINE", "INVOICEHEADER_ID" }, { "PACKINGNOTECONTAINER", "INVOICEHEADER_ID" }, { "ROUTETRANSACTION", "INVOICEHEADER_ID" },
			{ "MISCELLANEOUSCHARGE", "INVOICEHEADER_ID" }, { "SQLEASE", "INVOICEHEADER_ID" }, { "SQSTOCKCHARGE", "INVOICEHEADER_ID" } };

	/** The rows that name a line of an invoice: table and column. */
	private static final String[][] LINE_REFERENCES = { { "GARMENTSALESHISTORY", "INVOICELINE_ID" }, { "ROUTETRANSACTION", "INVOICELINE_ID" },
			{ "NONUNIQUEITEM", "LOSSCHARGEINVOICELINE_ID" }, { "NONUNIQUEITEM", "LOSSCHARGEMAXINVOICELINE_ID" }, { "NONUNIQUEITEMMBYO", "LOSSCHARGEINVOICELINE_ID" },
			{ "UNIQUEITEMFIXEDINFO", "LOSSCHARGEINVOICELINE_ID" }, { "UNIQUEITEMNONPOOL", "LOSSCHARGEINVOICELINE_ID" },
			{ "WEARERINVENTORY", "LOSSCHARGEINVOICELINE_ID" }, { "WEARERINVENTORY", "LOSSCHARGEMAXINVOICELINE_ID" } };

	/**
	 * Selects the lines of a header. Every use binds the header id once, and it finds nothing once
	 * the lines are deleted, so each statement built on it must run before INVOICELINE is emptied.
	 */
	private static final String LINES_OF = "(select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)";

	/** The history and loss charge rows that name the invoice or its lines no longer do. */
	@Override
	public void setInvoiceToNullInHistoryTables(long headerId) throws ServerArchipelException
	{
		// Table and column names come from the constants above and go into the text; only the
		// header id is bound.
		for ( String[] ref : HEADER_REFERENCES)
			executeUpdate("update " + ref[0] + " set " + ref[1] + " = null where " + ref[1] + " = ?", headerId);
		// The line references go through LINES_OF, which needs the lines to still be there. That
		// is why this runs before removeLines.
		for ( String[] ref : LINE_REFERENCES)
			executeUpdate("update " + ref[0] + " set " + ref[1] + " = null where " + ref[1] + " in " + LINES_OF, headerId);
		// The soil tickets are found by the invoice number read from the header row, so this has
		// to run while the header still exists.
		executeUpdate("update SOILTICKET set INVOICENUMBER = null where INVOICENUMBER = (select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?)",
				headerId);
	}

	/** Removes the invoice's lines with their extra rows; with keepPricingHistory the various (pricing) rows stay. */
	private void removeLines(long headerId, boolean keepPricingHistory) throws ServerArchipelException
	{
		// Children go first. Each statement finds its rows through LINES_OF, which reads
		// INVOICELINE, so after the INVOICELINE delete these would match nothing and leave their
		// rows behind.
		executeUpdate("delete from INVOICELINEEXTRAINFO where INVOICELINE_ID in " + LINES_OF, headerId);
		executeUpdate("delete from INVOICELINEDETAIL where INVOICELINE_ID in " + LINES_OF, headerId);
		// With keepPricingHistory, the INVOICELINEVARIOUS rows stay and keep the ids of lines that
		// no longer exist.
		if ( !keepPricingHistory )
			executeUpdate("delete from INVOICELINEVARIOUS where INVOICELINE_ID in " + LINES_OF, headerId);
		executeUpdate("delete from INVOICELINE where INVOICEHEADER_ID = ?", headerId);
		// The header's extra info row goes together with the lines; the header row itself stays.
		executeUpdate("delete from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?", headerId);
	}

	/** Before the invoice is removed: what names it no longer does, and its lines go. */
	@Override
	public void cleanAdditionalInfo(long headerId) throws ServerArchipelException
	{
		cleanAdditionalInfo(headerId, false);
	}

	@Override
	public void cleanAdditionalInfo(long headerId, boolean keepPricingHistory) throws ServerArchipelException
	{
		// References are cleared before the lines go, because both steps find the lines through
		// LINES_OF.
		setInvoiceToNullInHistoryTables(headerId);
		removeLines(headerId, keepPricingHistory);
	}

	@Override
	public void cleanAdditionalInfo(ArrayList headerIds, boolean fromProcessDelete) throws ServerArchipelException
	{
		cleanAdditionalInfo(null, headerIds, false, fromProcessDelete, false);
	}

	@Override
	public void cleanAdditionalInfo(ArrayList headerIds, boolean keepPricingHistory, boolean fromProcessDelete) throws ServerArchipelException
	{
		cleanAdditionalInfo(null, headerIds, keepPricingHistory, fromProcessDelete, false);
	}

	@Override
	public void cleanAdditionalInfo(ProxyCallbackProgressListener proxyCallbackProgressListener, ArrayList headerIds, boolean fromProcessDelete,
			boolean removeBulkGenerated) throws ServerArchipelException
	{
		cleanAdditionalInfo(proxyCallbackProgressListener, headerIds, false, fromProcessDelete, removeBulkGenerated);
	}

	/**
	 * Cleans each invoice (ids or headers), one progress step each; from the delete process the
	 * AR transactions of the invoices go too, and with removeBulkGenerated the invoices that are
	 * not finalized are removed as well.
	 */
	@Override
	public void cleanAdditionalInfo(ProxyCallbackProgressListener proxyCallbackProgressListener, ArrayList headerIds, boolean keepPricingHistory,
			boolean fromProcessDelete, boolean removeBulkGenerated) throws ServerArchipelException
	{
		// idsOf accepts ids or headers. Each invoice is one progress step, matching
		// setNoOfUnitsBar(ids.size()) in actionsBeforeCleanUp.
		for ( Long id : idsOf(headerIds))
		{
			// The finalization stamp lives on the header row, which the cleanup keeps.
			boolean finalized = toLong(queryValue("select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and FINALIZATIONTIMESTAMP is not null", id), 0) > 0;
			cleanAdditionalInfo(id, keepPricingHistory);
			if ( fromProcessDelete )
				removeARTransactions(id);
			// Only invoices that are not finalized are removed; finalized ones keep their header,
			// now without lines.
			if ( removeBulkGenerated && !finalized )
				remove(id);
			if ( proxyCallbackProgressListener != null )
				proxyCallbackProgressListener.incrementBar();
		}
	}

	/** The AR transactions of the invoice with their cash applications. */
	private void removeARTransactions(long headerId) throws ServerArchipelException
	{
		// Cash applications go first, on either the debit or the credit side, because both are
		// found through the AR transactions the next statement deletes. The header id binds twice,
		// once per subselect.
		executeUpdate("delete from CASHAPPLICATION where DEBITARTRANSACTION_ID in (select ARTRANSACTION_ID from ARTRANSACTION where INVOICEHEADER_ID = ?)"
				+ " or CREDITARTRANSACTION_ID in (select ARTRANSACTION_ID from ARTRANSACTION where INVOICEHEADER_ID = ?)", headerId, headerId);
		executeUpdate("delete from ARTRANSACTION where INVOICEHEADER_ID = ?", headerId);
	}

	/** A finalized invoice before its removal: as cleanAdditionalInfo, and its AR transactions go too. */
	@Override
	public void cleanAdditionalInfoFinal(long periodId, boolean fromOracleAccReceivableXMLExport) throws ServerArchipelException
	{
		// The id passed as periodId is used as the header id throughout.
		cleanAdditionalInfo(periodId, false);
		removeARTransactions(periodId);
	}

	@Override
	public void cleanAdditionalInfoFinal(ArrayList periodIds, boolean fromOracleAccReceivableXMLExport) throws ServerArchipelException
	{
		cleanAdditionalInfoFinal(null, periodIds, false, null);
	}

	/** Cleans each finalized invoice; with onlySendEmailBulkZeroInvoices only those of amount zero. Each id is written to the file when one is given. */
	@Override
	public void cleanAdditionalInfoFinal(ProxyCallbackProgressListener proxyCallbackProgressListener, ArrayList periodIds, boolean onlySendEmailBulkZeroInvoices,
			FileWriter fileWriter) throws ServerArchipelException
	{
		try
		{
			for ( Long id : idsOf(periodIds))
			{
				// With the filter set, an invoice whose amount to pay is not zero (null counts as
				// zero) is skipped: it gets no cleanup, no file line and no progress step.
				if ( onlySendEmailBulkZeroInvoices
						&& toLong(queryValue("select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and coalesce(PAYTHISAMOUNT, 0) = 0", id), 0) == 0 )
					continue;
				cleanAdditionalInfoFinal(id, false);
				// Writes one id per line, using the platform's line separator.
				if ( fileWriter != null )
					fileWriter.write(id + System.lineSeparator());
				if ( proxyCallbackProgressListener != null )
					proxyCallbackProgressListener.incrementBar();
			}
		}
		catch ( java.io.IOException e)
		{
			// A failed write ends the loop, and the invoices after it are not processed.
			ExceptionHandlerServer.handle(e);
		}
	}

	/** An invoice finalized in an earlier period: as cleanAdditionalInfo; its AR transactions stay, without the invoice. */
	@Override
	public void cleanAdditionalInfoOldFinal(long periodId) throws ServerArchipelException
	{
		cleanAdditionalInfo(periodId, false);
		// The AR transactions lose their link to the invoice but remain.
		executeUpdate("update ARTRANSACTION set INVOICEHEADER_ID = null where INVOICEHEADER_ID = ?", periodId);
	}

	@Override
	public void cleanAdditionalInfoOldFinal(ArrayList periodIds) throws ServerArchipelException
	{
		cleanAdditionalInfoOldFinal(null, periodIds);
	}

	@Override
	public void cleanAdditionalInfoOldFinal(ProxyCallbackProgressListener proxyCallbackProgressListener, ArrayList periodIds) throws ServerArchipelException
	{
		for ( Long id : idsOf(periodIds))
		{
			cleanAdditionalInfoOldFinal(id);
			if ( proxyCallbackProgressListener != null )
				proxyCallbackProgressListener.incrementBar();
		}
	}

	/** Progress steps of a cleanup: one per invoice, set by the caller; the cleanup itself adds none. */
	@Override
	public int countStepsCleanAdditionalInfo()
	{
		return 0;
	}

	@Override
	public int countStepsCleanAdditionalInfoOldFinal()
	{
		return 0;
	}

	/** Before a cleanup: the invoices are locked. */
	@Override
	public void actionsBeforeCleanUp(ProxyCallbackProgressListener pProgressListener, ArrayList headerIds) throws ServerArchipelException
	{
		// Copied into an ArrayList of Long because lockInvoiceHeaders takes one. The bar gets one
		// unit per invoice.
		ArrayList<Long> ids = new ArrayList<>(idsOf(headerIds));
		lockInvoiceHeaders(ids);
		if ( pProgressListener != null )
			pProgressListener.setNoOfUnitsBar(ids.size());
	}

	/** After a cleanup: the route controls of the invoices get their totals anew; a final cleanup removes the invoices. */
	@Override
	public void actionsAfterCleanUp(ProxyCallbackProgressListener pProgressListener, ArrayList headerIds, boolean isCleanUpFinal) throws ServerArchipelException
	{
		// The route controls are gathered before the removal. Once removeInvoiceHeaders has
		// deleted the rows, invoices passed as bare ids would find no route control in
		// routeControlIDsOf.
		List<Long> routeControlIDs = routeControlIDsOf(headerIds);
		if ( isCleanUpFinal )
			removeInvoiceHeaders(headerIds);
		// The totals are written after the removal, so the removed invoices no longer count in
		// them.
		for ( Long id : routeControlIDs)
			writeRouteControlTotals(id);
	}

	/** Removes the invoices with their lines and extra rows. */
	@Override
	public void removeInvoiceHeaders(ArrayList headers) throws ServerArchipelException
	{
		for ( Long id : idsOf(headers))
		{
			// Lines and extra info are removed before the header. History references to the header
			// are not cleared here.
			removeLines(id, false);
			remove(id);
		}
	}

	/** Sets the invoices to cancelled (IN/3). */
	@Override
	public void cancelInvoiceHeader(ArrayList headers) throws ServerArchipelException
	{
		// The cancelled status id is looked up once for all headers.
		long cancelled = appServerCache.getStatusID("IN", "3", java.util.Locale.getDefault());
		for ( Long id : idsOf(headers))
			updateStatus(id, cancelled);
	}

	/** Gives a deleted put-up back: the invoice's route transactions become not invoiced again. */
	@Override
	public void restorePutUpForInvoice(long headerId) throws ServerArchipelException
	{
		executeUpdate("update ROUTETRANSACTION set INVOICEHEADER_ID = null, INVOICELINE_ID = null where INVOICEHEADER_ID = ?", headerId);
	}

	/** Whether the invoice has AR transactions: 1 when it has, 0 when not. */
	@Override
	public int checkARTransactionForInvoice(long periodId) throws ServerArchipelException
	{
		// Returns 1 or 0, not the count.
		return toLong(queryValue("select count(*) from ARTRANSACTION where INVOICEHEADER_ID = ?", periodId), 0) > 0 ? 1 : 0;
	}

	/** Locks the invoice's row and those of its lines. */
	@Override
	public void lockInvoiceHeadersAndLines(long headerId) throws ServerArchipelException
	{
		// Locks the header row first, then its lines; each stays locked until the transaction
		// ends.
		queryColumn("select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ? for update", headerId);
		queryColumn("select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ? for update", headerId);
	}

	// ---------------------------------------------------------------- extra info

	/** The header's extra info row: tax status, open payment used, lock flag, payment discount and due date. */
	@Override
	public void getInvoiceExtraInfo(PersistentObject invoiceHeader) throws ServerArchipelException
	{
		InvoiceHeader ih = (InvoiceHeader) invoiceHeader;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select TAXSTATUS, OPENPAYMENTVALUEUSED, LOCKANDAUTOSETTLEONRA, PAYMENTDISCOUNT, PAYMENTTERMSDUEDATE"
					+ " from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?");
			stmt.setLong(1, ih.getID());
			rs = stmt.executeQuery();
			// Without a row, the header's values stay as they are.
			if ( rs.next() )
			{
				ih.setTaxStatus(rs.getInt(1));
				ih.setOpenPaymentValueUsed(rs.getDouble(2));
				// Only "Y" sets the flag; null or any other value clears it.
				ih.setLockAndAutoSettleOnRA("Y".equals(rs.getString(3)));
				ih.setPaymentDiscount(rs.getDouble(4));
				ih.setPaymentTermsDueDate(rs.getDate(5));
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** Writes the header's extra info row (created when missing) from the header. */
	@Override
	public void updateSubsetExtraInfo(PersistentObject header, Date invoicePeriodEndDateForProceesDelete) throws ServerArchipelException
	{
		InvoiceHeader ih = (InvoiceHeader) header;
		// One array serves both statements. The update and the insert list the columns in the same
		// order with INVOICEHEADER_ID last, so both must change together when a column is added. A
		// header without a due date gets the given date, which may be null.
		Object[] values = { ih.getTaxStatus(), ih.getOpenPaymentValueUsed(), ih.getPaymentDiscount(),
				ih.getPaymentTermsDueDate() != null ? ih.getPaymentTermsDueDate() : invoicePeriodEndDateForProceesDelete, ih.getID() };
		if ( executeUpdate("update INVOICEHEADEREXTRAINFO set TAXSTATUS = ?, OPENPAYMENTVALUEUSED = ?, PAYMENTDISCOUNT = ?, PAYMENTTERMSDUEDATE = ?"
				+ " where INVOICEHEADER_ID = ?", values) == 0 )
			executeUpdate("insert into INVOICEHEADEREXTRAINFO (TAXSTATUS, OPENPAYMENTVALUEUSED, PAYMENTDISCOUNT, PAYMENTTERMSDUEDATE, INVOICEHEADER_ID)"
					+ " values (?, ?, ?, ?, ?)", values);
	}

	/** The pay-by customer of the extra info becomes the bill-to customer of the finalized invoice. */
	@Override
	public void updateInvoiceExtraPayCustForFinalizeInvoices(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// The exists condition keeps the bill-to as it is when there is no extra info row or its
		// pay-by is null; without it the subselect would write null.
		executeUpdate("update INVOICEHEADER set BILLTOCUSTOMER_LINK_ID = (select IHEI.PAYBYCUSTOMER_LINK_ID from INVOICEHEADEREXTRAINFO IHEI"
				+ " where IHEI.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID) where INVOICEHEADER_ID = ? and exists (select 1 from INVOICEHEADEREXTRAINFO IHEI"
				+ " where IHEI.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID and IHEI.PAYBYCUSTOMER_LINK_ID is not null)", invoiceHeader.getID());
	}

	/** The accept giro code line (a reference derived from the invoice number) in the extra info; unique when asked. */
	@Override
	public void fillInvoiceExtraInfoForAcceptGiro(InvoiceHeader headerToUpdate, boolean validateAcceptGiroNumberUniqueness) throws ServerArchipelException
	{
		// The number padded with zeros to 16 digits: 12345 gives "0000000000012345". The width
		// includes a minus sign, so a negative number gives "-" followed by 15 digits.
		String codeLine = String.format("%016d", headerToUpdate.getInvoiceNumber());
		// The header's own row is left out, so writing the same line again is not a clash.
		if ( validateAcceptGiroNumberUniqueness && toLong(queryValue("select count(*) from INVOICEHEADEREXTRAINFO where ACCEPTGIROCODELINE = ? and INVOICEHEADER_ID <> ?",
				codeLine, headerToUpdate.getID()), 0) > 0 )
			throw new ServerArchipelException("Accept giro reference " + codeLine + " is in use", "fillInvoiceExtraInfoForAcceptGiro");
		// Update first; an insert only when the header has no extra info row yet.
		if ( executeUpdate("update INVOICEHEADEREXTRAINFO set ACCEPTGIROCODELINE = ? where INVOICEHEADER_ID = ?", codeLine, headerToUpdate.getID()) == 0 )
			executeUpdate("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, ACCEPTGIROCODELINE) values (?, ?)", headerToUpdate.getID(), codeLine);
	}

	// ---------------------------------------------------------------- split-up and consolidated invoices

	private long statusIN(String code) throws ServerArchipelException
	{
		// Statuses are looked up by type "IN" and code, in the default locale.
		return appServerCache.getStatusID("IN", code, java.util.Locale.getDefault());
	}

	/**
	 * The split-up invoices that belong with the invoice (the first parameter): those of the same
	 * customer, invoice date, frequency and business unit that were split up, in the status with
	 * the code; the invoice itself included.
	 */
	@Override
	public ArrayList<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID, Date invoiceDate, long invoiceFrequencyID,
			long invoiceBusinessUnitID) throws ServerArchipelException
	{
		return getAddSplitUpInvoices(invoiceHeaderID, delToCustomerID, invoiceDate, invoiceFrequencyID, invoiceBusinessUnitID, 0, null, true, false);
	}

	@Override
	public ArrayList<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID, Date invoiceDate, long invoiceFrequencyID,
			long invoiceBusinessUnitID, int actionType, String statusCode) throws ServerArchipelException
	{
		return getAddSplitUpInvoices(invoiceHeaderID, delToCustomerID, invoiceDate, invoiceFrequencyID, invoiceBusinessUnitID, actionType, statusCode, true, false);
	}

	/** Without checkInvoiceDate the date does not need to match; ignoreInvoiceNumberZero leaves unnumbered ones out. */
	@Override
	public ArrayList<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID, Date invoiceDate, long invoiceFrequencyID,
			long invoiceBusinessUnitID, int actionType, String statusCode, boolean checkInvoiceDate, boolean ignoreInvoiceNumberZero) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// Only headers with a split-up code. The document type is a literal, so the customer id is
		// the first placeholder.
		StringBuilder where = new StringBuilder("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.SPLITUPCODE is not null and IH.DOCUMENTTYPE = " + documentType);
		params.add(delToCustomerID);
		if ( checkInvoiceDate )
		{
			where.append(" and IH.INVOICEDATE = ?");
			// Each optional condition adds its placeholder and its parameter together, keeping
			// both in the same order.
			params.add(invoiceDate);
		}
		// 0 or less means any frequency; the business unit below works the same way.
		if ( invoiceFrequencyID > 0 )
		{
			where.append(" and IH.INVOICEFREQUENCY_ID = ?");
			params.add(invoiceFrequencyID);
		}
		if ( invoiceBusinessUnitID > 0 )
		{
			where.append(" and IH.INVOICEBUSINESSUNIT_ID = ?");
			params.add(invoiceBusinessUnitID);
		}
		if ( statusCode != null )
		{
			where.append(" and (IH.STATUS_ID = ? or IH.INVOICEHEADER_ID = ?)");
			// The invoice itself is taken whatever its status, through the second placeholder.
			params.add(statusIN(statusCode));
			params.add(invoiceHeaderID);
		}
		if ( ignoreInvoiceNumberZero )
			where.append(" and IH.INVOICENUMBER <> 0");
		return queryHeaders(where + " order by IH.INVOICENUMBER", params.toArray());
	}

	/** The invoices with the same parent (consolidated) invoice as the invoice, in the status with the code. */
	@Override
	public ArrayList<InvoiceHeader> getBrothersPartofConsolidatedInvoice(long invoiceID, String statusCode) throws ServerArchipelException
	{
		// An invoice without a parent gives a null subselect and so no rows. The parent (which is
		// its own parent) and the invoice itself are included when they are in the status.
		return queryHeaders("where IH.PARENTINVOICEHEADER_ID = (select P.PARENTINVOICEHEADER_ID from INVOICEHEADER P where P.INVOICEHEADER_ID = ?)"
				+ " and IH.STATUS_ID = ? order by IH.INVOICENUMBER", invoiceID, statusIN(statusCode));
	}

	/** The parent (consolidated) invoice of the invoice; -1 when it has none. */
	@Override
	public long getParentInvoiceID(long invoiceID) throws ServerArchipelException
	{
		// -1 when there is no row or no parent; a consolidated invoice gives its own id.
		return toLong(queryValue("select PARENTINVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID), -1);
	}

	@Override
	public ArrayList getChildsOfConsolidatedInvoice(long invoiceID) throws ServerArchipelException
	{
		return getChildrenForConsolidatedInvoices(invoiceID);
	}

	@Override
	public ArrayList getChildrenOfConsolidatedInvoice(long invoiceID) throws ServerArchipelException
	{
		return getChildrenForConsolidatedInvoices(invoiceID);
	}

	@Override
	public List<InvoiceHeader> getChildrenForConsolidatedInvoicesForWeb(long consInvoiceId) throws ServerArchipelException
	{
		// As getChildrenForConsolidatedInvoices, limited to children with SHOWONWEB 1.
		return queryHeaders("where IH.PARENTINVOICEHEADER_ID = ? and IH.INVOICEHEADER_ID <> ? and IH.SHOWONWEB = 1 order by IH.INVOICENUMBER", consInvoiceId,
				consInvoiceId);
	}

	/** The invoice becomes its own parent: the consolidated invoice its children point at. */
	@Override
	public void updateParentForConsolidatedInvoice(long arInvoiceId) throws ServerArchipelException
	{
		// After this, the invoice matches "PARENTINVOICEHEADER_ID = INVOICEHEADER_ID", the test
		// the consolidated print selection and the exports below use for parents.
		executeUpdate("update INVOICEHEADER set PARENTINVOICEHEADER_ID = INVOICEHEADER_ID where INVOICEHEADER_ID = ?", arInvoiceId);
	}

	/** The children of the consolidated invoice get the status (and the route control and stop of the parent, when asked). */
	@Override
	public void updateChildInvoices(ArrayList childIHIds, Status newStatus, InvoiceHeader parentInv, boolean updateRouteControl, boolean updateRouteControl2,
			boolean reverseOrder) throws ServerArchipelException
	{
		List<Long> ids = idsOf(childIHIds);
		// reverseOrder only changes the order in which the rows are updated.
		if ( reverseOrder )
			java.util.Collections.reverse(ids);
		for ( Long id : ids)
		{
			if ( newStatus != null )
				updateStatus(id, newStatus.getID());
			// Either flag copies the parent's route control and stop; parentInv is read only in
			// that case. A null route control or stop clears the column.
			if ( updateRouteControl || updateRouteControl2 )
				executeUpdate("update INVOICEHEADER set ROUTECONTROL_ID = ?, STOP_ID = ? where INVOICEHEADER_ID = ?",
						parentInv.getRouteControl() != null ? parentInv.getRouteControl().getID() : null, parentInv.getStop() != null ? parentInv.getStop().getID() : null,
						id);
		}
	}

	/** The number of credited children of the consolidated invoice. */
	@Override
	public long getNoOfCreditedChildrenForConsolidatedInvoices(long consinvId) throws ServerArchipelException
	{
		// The parent itself is left out of the count.
		return toLong(queryValue("select count(*) from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ? and CREDITED <> 0", consinvId, consinvId),
				0);
	}

	/** 1 when a child of the consolidated invoice starts after the parent's period end (billed in advance), else 0. */
	@Override
	public int hasChildInvoiceInAdvance(long consinvId) throws ServerArchipelException
	{
		// Counts children whose period starts after the parent's period ends; the parent itself is
		// excluded.
		return toLong(queryValue("select count(*) from INVOICEHEADER C, INVOICEHEADER P where P.INVOICEHEADER_ID = ? and C.PARENTINVOICEHEADER_ID = P.INVOICEHEADER_ID"
				+ " and C.INVOICEHEADER_ID <> P.INVOICEHEADER_ID and C.STARTDATE > P.ENDDATE", consinvId), 0) > 0 ? 1 : 0;
	}

	/** The layout code of the customer's invoice layout (by INVOICELAYOUT_ID). */
	@Override
	public String getInvoiceLayout(long customerId) throws ServerArchipelException
	{
		Object layout = queryValue("select INVOICELAYOUT_ID from CUSTOMER where CUSTOMER_ID = ?", customerId);
		// The layout id as text; null when the customer has none.
		return layout != null ? layout.toString() : null;
	}

	/** The layout of the consolidated invoice: that of its customer. */
	@Override
	public String getConsolidatedInvoiceLayout(long invoiceID) throws ServerArchipelException
	{
		// An unknown invoice gives -1, and so a null layout.
		return getInvoiceLayout(toLong(queryValue("select DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID), -1));
	}

	/** The consolidated invoice takes its customer's invoice layout as split-up code. */
	@Override
	public void updateConsInvoiceLayout(InvoiceHeader consInvoice) throws ServerArchipelException
	{
		// A null layout clears SPLITUPCODE.
		executeUpdate("update INVOICEHEADER set SPLITUPCODE = ? where INVOICEHEADER_ID = ?", getConsolidatedInvoiceLayout(consInvoice.getID()), consInvoice.getID());
	}

	// ---------------------------------------------------------------- earlier invoices

	/**
	 * The customer and bill-to's latest not finalized invoice of the type (invoice type code; none:
	 * any), of the business unit when byApplicationBU, other than the ones listed.
	 */
	@Override
	public InvoiceHeader getPreviousGeneratedInvoice(long customerId, long debtorId, String type, boolean byApplicationBU, long applUnitId)
			throws ServerArchipelException
	{
		return getPreviousGeneratedInvoice(customerId, debtorId, type, byApplicationBU, applUnitId, null, false);
	}

	@Override
	public InvoiceHeader getPreviousGeneratedInvoice(long customerId, long debtorId, String type, boolean byApplicationBU, long applUnitId, ArrayList hdrInvIds)
			throws ServerArchipelException
	{
		return getPreviousGeneratedInvoice(customerId, debtorId, type, byApplicationBU, applUnitId, hdrInvIds, false);
	}

	/** directOrPeriodical: only invoices with a period (start date). */
	@Override
	public InvoiceHeader getPreviousGeneratedInvoice(long customerId, long debtorId, String type, boolean byApplicationBU, long applUnitId, ArrayList hdrInvIds,
			boolean directOrPeriodical) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.BILLTOCUSTOMER_LINK_ID = ? and IH.FINALIZATIONTIMESTAMP is null"
				+ " and IH.DOCUMENTTYPE = " + documentType);
		params.add(customerId);
		params.add(debtorId);
		if ( type != null && !type.isEmpty() )
		{
			where.append(" and IH.INVOICETYPE = ?");
			// type must hold a whole number, since Integer.valueOf throws otherwise. Null or empty
			// means any type.
			params.add(Integer.valueOf(type));
		}
		if ( byApplicationBU )
		{
			where.append(" and IH.INVOICEBUSINESSUNIT_ID = ?");
			params.add(applUnitId);
		}
		// The excluded ids' placeholders come last, after the customer, debtor, type and business
		// unit ones.
		List<Long> excluded = idsOf(hdrInvIds);
		if ( !excluded.isEmpty() )
		{
			where.append(" and not (" + inIDs("IH.INVOICEHEADER_ID", excluded) + ")");
			params.addAll(excluded);
		}
		if ( directOrPeriodical )
			where.append(" and IH.STARTDATE is not null");
		// Orders by latest invoice date, then by highest id on the same date, and returns the
		// first.
		List<InvoiceHeader> found = queryHeaders(where + " order by IH.INVOICEDATE desc, IH.INVOICEHEADER_ID desc", params.toArray());
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public InvoiceHeader getPreviousDirectGeneratedInvoice(long customerId, long debtorId) throws ServerArchipelException
	{
		// STARTDATE null marks invoices without a period.
		List<InvoiceHeader> found = queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.BILLTOCUSTOMER_LINK_ID = ? and IH.FINALIZATIONTIMESTAMP is null"
				+ " and IH.STARTDATE is null and IH.DOCUMENTTYPE = ? order by IH.INVOICEDATE desc, IH.INVOICEHEADER_ID desc", customerId, debtorId, documentType);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The customer's latest invoice (with or without period) dated on or after the date. */
	@Override
	public InvoiceHeader getPreviousDirectOrPeriodicalInvoice(long customerId, Date minInvoiceDate) throws ServerArchipelException
	{
		// Invoices dated on or after the date given.
		List<InvoiceHeader> found = queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEDATE >= ? and IH.DOCUMENTTYPE = ?"
				+ " order by IH.INVOICEDATE desc, IH.INVOICEHEADER_ID desc", customerId, minInvoiceDate, documentType);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The customer's latest finalized invoice whose period ended before the start date. */
	@Override
	public InvoiceHeader getPreviousFinalInvoice(long customerId, Date invoicePeriodStartDate) throws ServerArchipelException
	{
		// Only periods that ended strictly before the start date.
		List<InvoiceHeader> found = queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.FINALIZATIONTIMESTAMP is not null and IH.ENDDATE < ? and IH.DOCUMENTTYPE = ?"
				+ " order by IH.ENDDATE desc, IH.INVOICEHEADER_ID desc", customerId, invoicePeriodStartDate, documentType);
		return found.isEmpty() ? null : found.get(0);
	}

	/** As getPreviousFinalInvoice, of the invoices with a line of the item (product). */
	@Override
	public InvoiceHeader getPreviousFinalInvoice(long customerId, Date invoicePeriodStartDate, long itemId) throws ServerArchipelException
	{
		List<InvoiceHeader> found = queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.FINALIZATIONTIMESTAMP is not null and IH.ENDDATE < ? and IH.DOCUMENTTYPE = ?"
				+ " and exists (select 1 from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and ILP.PRODUCT_LINK_ID = ?)"
				+ " order by IH.ENDDATE desc, IH.INVOICEHEADER_ID desc", customerId, invoicePeriodStartDate, documentType, itemId);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Whether the invoice is the customer's latest generated (not finalized) one. */
	@Override
	public boolean isLastGeneratedInvoice(InvoiceHeader invoice) throws ServerArchipelException
	{
		// The latest is the highest id among the customer's not finalized invoices. No match gives
		// -1.
		return toLong(queryValue("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = (select DELTOCUSTOMER_LINK_ID from INVOICEHEADER"
				+ " where INVOICEHEADER_ID = ?) and FINALIZATIONTIMESTAMP is null and DOCUMENTTYPE = ?", invoice.getID(), documentType), -1) == invoice.getID();
	}

	/** The id of the not finalized invoice of the customer and bill-to for the date and period start, not one of the collective ones listed; -1 when none. */
	@Override
	public long existsGeneratedInvoice(long customerId, long debtorId, Date date, Date startDate, ArrayList collectivehdrInvIds) throws ServerArchipelException
	{
		// Parameters follow placeholder order: customer, debtor, date, period start, then the
		// excluded ids; the document type is a literal in between.
		List<Object> params = new ArrayList<>(java.util.Arrays.asList(customerId, debtorId, date, startDate));
		List<Long> excluded = idsOf(collectivehdrInvIds);
		params.addAll(excluded);
		return toLong(queryValue("select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and BILLTOCUSTOMER_LINK_ID = ? and INVOICEDATE = ?"
				+ " and STARTDATE = ? and FINALIZATIONTIMESTAMP is null and DOCUMENTTYPE = " + documentType
				+ (excluded.isEmpty() ? "" : " and not (" + inIDs("INVOICEHEADER_ID", excluded) + ")"), params.toArray()), -1);
	}

	/** Whether the customer and bill-to have a credit invoice whose credited invoice is not settled. */
	@Override
	public boolean existsCreditedRestoreInvWithUnsettledCredit(long customerId, long debtorId) throws ServerArchipelException
	{
		// IN/2 is the status getCustomerWithNotSettledInvoice treats as settled. A credit invoice
		// counts while the invoice it credits is in any other status.
		return toLong(queryValue("select count(*) from INVOICEHEADER CR join INVOICEHEADER O on O.INVOICEHEADER_ID = CR.CREDITEDINVOICEHEADER_ID"
				+ " where CR.DELTOCUSTOMER_LINK_ID = ? and CR.BILLTOCUSTOMER_LINK_ID = ? and O.STATUS_ID <> ?", customerId, debtorId, statusIN("2")), 0) > 0;
	}

	/** The customer's not finalized invoices of the business unit. */
	@Override
	public ArrayList getNotFinalizedInvoices(long customerId, long applicationBUId) throws ServerArchipelException
	{
		return queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ? and IH.FINALIZATIONTIMESTAMP is null and IH.DOCUMENTTYPE = ?"
				+ " order by IH.INVOICENUMBER", customerId, applicationBUId, documentType);
	}

	/** As getNotFinalizedInvoices, of the customers of the national account when it is positive. */
	@Override
	public ArrayList getNotFinalizedInvoices(long customerId, long applicationBUId, long panNationalId) throws ServerArchipelException
	{
		// 0 or less falls back to the customer's own invoices.
		if ( panNationalId <= 0 )
			return getNotFinalizedInvoices(customerId, applicationBUId);
		return queryHeaders("join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID where C.NATIONALACCOUNT_ID = ? and IH.INVOICEBUSINESSUNIT_ID = ?"
				+ " and IH.FINALIZATIONTIMESTAMP is null and IH.DOCUMENTTYPE = ? order by IH.INVOICENUMBER", panNationalId, applicationBUId, documentType);
	}

	/** Whether the customer has a not finalized invoice of the business unit (the activity's when given). */
	@Override
	public boolean getNotFinalizedInvoicesPerActivity(long customerId, long activityBuId, long applicationBUId) throws ServerArchipelException
	{
		// Uses the activity business unit when it is above 0, else the application one.
		return !getNotFinalizedInvoices(customerId, activityBuId > 0 ? activityBuId : applicationBUId).isEmpty();
	}

	/** Whether the customer (and bill-to when given) has an invoice whose period ends after the cut-off date, with a line of the item when given. */
	@Override
	public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(Date cutOffDate, long customerId, long debtorId, long itemId) throws ServerArchipelException
	{
		// Each optional filter binds its value twice: once for the "? <= 0" switch and once for
		// the comparison. For example, debtorId -1 makes the switch true and the bill-to condition
		// drops out.
		return toLong(queryValue("select count(*) from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.ENDDATE > ? and (? <= 0 or IH.BILLTOCUSTOMER_LINK_ID = ?)"
				+ " and (? <= 0 or exists (select 1 from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and ILP.PRODUCT_LINK_ID = ?))", customerId, cutOffDate,
				debtorId, debtorId, itemId, itemId), 0) > 0;
	}

	@Override
	public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(Date cutOffDate, long customerId, long activityBUId, long applBuId) throws ServerArchipelException
	{
		// The activity business unit when above 0, else the application one.
		return toLong(queryValue("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and ENDDATE > ? and INVOICEBUSINESSUNIT_ID = ?", customerId,
				cutOffDate, activityBUId > 0 ? activityBUId : applBuId), 0) > 0;
	}

	// ---------------------------------------------------------------- invoices in advance

	/** The customer and bill-to's not finalized invoice for the period, not a child of the parents listed; null when none. */
	@Override
	public InvoiceHeader getGeneratedInvoiceInAdvance(long customerId, long debtorId, Date invoicePeriodStartDate, Date invoicePeriodEndDate, ArrayList parentInvoices)
			throws ServerArchipelException
	{
		ArrayList found = getGeneratedInvoicesInAdvance(customerId, debtorId, invoicePeriodStartDate, invoicePeriodEndDate, parentInvoices);
		return found.isEmpty() ? null : (InvoiceHeader) found.get(0);
	}

	@Override
	public ArrayList getGeneratedInvoicesInAdvance(long customerId, long debtorId, Date invoicePeriodStartDate, Date invoicePeriodEndDate, ArrayList parentInvoices)
			throws ServerArchipelException
	{
		// List.of rejects null elements, so both period dates must be given.
		List<Object> params = new ArrayList<>(List.of(customerId, debtorId, invoicePeriodStartDate, invoicePeriodEndDate));
		List<Long> parents = idsOf(parentInvoices);
		params.addAll(parents);
		// The "is null or" part is needed because not (... in ...) is unknown for a null parent,
		// and that would drop every invoice without a parent.
		return queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.BILLTOCUSTOMER_LINK_ID = ? and IH.STARTDATE = ? and IH.ENDDATE = ?"
				+ " and IH.FINALIZATIONTIMESTAMP is null and IH.DOCUMENTTYPE = " + documentType
				+ (parents.isEmpty() ? "" : " and (IH.PARENTINVOICEHEADER_ID is null or not (" + inIDs("IH.PARENTINVOICEHEADER_ID", parents) + "))")
				+ " order by IH.INVOICEHEADER_ID", params.toArray());
	}

	/** As the five-argument form; with invoiceAppendixtToPrint only invoices of customers with an invoice appendix definition. */
	@Override
	public ArrayList getGeneratedInvoicesInAdvance(long customerId, long debtorId, Date invoicePeriodStartDate, Date invoicePeriodEndDate, ArrayList parentInvoices,
			boolean invoiceAppendixtToPrint) throws ServerArchipelException
	{
		ArrayList invoices = getGeneratedInvoicesInAdvance(customerId, debtorId, invoicePeriodStartDate, invoicePeriodEndDate, parentInvoices);
		// Type 0 means an appendix definition of any type will do.
		if ( invoiceAppendixtToPrint && !isInvoiceAppendixDefinedForCustomer(customerId, 0) )
			invoices.clear();
		return invoices;
	}

	/** The earlier invoices of the invoice's customer billed in advance for periods after its own start, that it credits. */
	@Override
	public ArrayList getPrevInvoicesInAdvToBeCredited(long invoiceHeaderId) throws ServerArchipelException
	{
		// N is the given invoice, joined on the first placeholder. The result is the same
		// customer's finalized, not credited invoices whose period starts on or after N's start.
		return queryHeaders("join INVOICEHEADER N on N.INVOICEHEADER_ID = ? where IH.DELTOCUSTOMER_LINK_ID = N.DELTOCUSTOMER_LINK_ID"
				+ " and IH.INVOICEHEADER_ID <> N.INVOICEHEADER_ID and IH.STARTDATE >= N.STARTDATE and IH.FINALIZATIONTIMESTAMP is not null and IH.CREDITED = 0"
				+ " and IH.DOCUMENTTYPE = ? order by IH.STARTDATE", invoiceHeaderId, documentType);
	}

	/** The finalized invoices of the plant whose period starts after the stop date, the latest count of them. */
	@Override
	public ArrayList getInvoicesToCorrectForInAdvanceLines(long jlatestCount, Date stopDateToCorrect, long plantId) throws ServerArchipelException
	{
		ArrayList<InvoiceHeader> found = queryHeaders("join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID where BU.PLANT_ID = ?"
				+ " and IH.STARTDATE > ? and IH.FINALIZATIONTIMESTAMP is not null and IH.DOCUMENTTYPE = ? order by IH.INVOICEHEADER_ID desc", plantId, stopDateToCorrect,
				documentType);
		// Sorted newest first and cut in Java to the count; 0 or less keeps all.
		return jlatestCount > 0 && found.size() > jlatestCount ? new ArrayList<>(found.subList(0, (int) jlatestCount)) : found;
	}

	// ---------------------------------------------------------------- signatures, stops and the route assistant

	/** Stores the signature given for the invoice (one per invoice, replaced when given again). */
	@Override
	public void createInvoiceSignature(long originId, String signatureSourceType, InternalImage internalImage) throws ServerArchipelException
	{
		// One signature per invoice: the old one is deleted before the insert.
		executeUpdate("delete from INVOICESIGNATURE where INVOICEHEADER_ID = ?", originId);
		// A null image stores a null signature.
		executeUpdate("insert into INVOICESIGNATURE (INVOICEHEADER_ID, PERSONIDENTIFICATION, SIGNATURE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)", originId,
				signatureSourceType, internalImage != null ? internalImage.getInternalImageData() : null, getSysUserID(), new Timestamp(System.currentTimeMillis()));
	}

	@Override
	public List<DTOInvoiceWithSignature> getInvoicesWithSignaturePerStop(long stopId) throws ServerArchipelException
	{
		List<DTOInvoiceWithSignature> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The inner join returns only invoices that have a signature.
			stmt = Transaction.getConnection().prepareStatement("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, S.PERSONIDENTIFICATION, S.SIGNATURE from INVOICEHEADER IH"
					+ " join INVOICESIGNATURE S on S.INVOICEHEADER_ID = IH.INVOICEHEADER_ID where IH.STOP_ID = ? order by IH.INVOICENUMBER");
			stmt.setLong(1, stopId);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				DTOInvoiceWithSignature dto = new DTOInvoiceWithSignature();
				dto.setInvoiceHeaderID(rs.getLong(1));
				dto.setInvoiceNumber(rs.getLong(2));
				dto.setPersonIdentification(rs.getString(3));
				dto.setSignature(rs.getBytes(4));
				result.add(dto);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The stop's invoices, the latest count of them when positive. */
	@Override
	public ArrayList getInvoicesForPDAStop(Stop stop, long jlatestCount) throws ServerArchipelException
	{
		// Newest first, cut to the count as in getInvoicesToCorrectForInAdvanceLines.
		ArrayList<InvoiceHeader> found = queryHeaders("where IH.STOP_ID = ? and IH.DOCUMENTTYPE = ? order by IH.INVOICEHEADER_ID desc", stop.getID(), documentType);
		return jlatestCount > 0 && found.size() > jlatestCount ? new ArrayList<>(found.subList(0, (int) jlatestCount)) : found;
	}

	/**
	 * The stop's invoices for the route assistant of the app version (RouteAssistantMobileWS, the one caller): number,
	 * date (as the app's number), customer, pre-billed amount and, with the Vertex tax module, the tax status.
	 */
	@Override
	public List<InvoiceDTO> getInvoiceDTOsForPDAStop(Stop stop, boolean hasVertexTaxModule, double raVersion) throws ServerArchipelException
	{
		List<InvoiceDTO> result = new ArrayList<>();
		for ( InvoiceHeader ih : queryHeaders("where IH.STOP_ID = ? and IH.DOCUMENTTYPE = ? order by IH.INVOICENUMBER", stop.getID(), documentType))
		{
			InvoiceDTO dto = new InvoiceDTO();
			dto.setOriginal_id(ih.getID());
			dto.setInvoiceNumber(ih.getInvoiceNumber());
			// The date is converted to the form the given app version expects.
			dto.setInvoiceDate(obvatia.util.ABSMobileUtils.fromDateToLongForMobile(ih.getInvoiceDate(), obvatia.proxy.MobileAppCode.RA, raVersion));
			// -1 when the header has no customer.
			dto.setCustomerID(ih.getCustomer() != null ? ih.getCustomer().getID() : -1);
			dto.setPrebilledAmount(ih.getPreBilledAmount());
			// Read per invoice; 0 when there is no extra info row or the status is null.
			if ( hasVertexTaxModule )
				dto.setTaxStatus((int) toLong(queryValue("select TAXSTATUS from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?", ih.getID()), 0));
			result.add(dto);
		}
		return result;
	}

	/** The stop's invoices (and consolidated ones listed) as lines "invoice number;amount to pay", with the bulk remainder last. */
	@Override
	public String getExportInvoiceForPDA(long stopId, ArrayList conslinvIds, int mobileDeviceType, double bulkRemainingAmount) throws ServerArchipelException
	{
		StringBuilder export = new StringBuilder();
		List<Object> params = new ArrayList<>();
		params.add(stopId);
		List<Long> ids = idsOf(conslinvIds);
		params.addAll(ids);
		// One line per invoice, such as "1001;25.5", with the amount as Java prints a double. The
		// stop's invoices and the listed ones each appear once, in number order.
		for ( InvoiceHeader ih : queryHeaders("where (IH.STOP_ID = ?" + (ids.isEmpty() ? "" : " or " + inIDs("IH.INVOICEHEADER_ID", ids)) + ") order by IH.INVOICENUMBER",
				params.toArray()))
			export.append(ih.getInvoiceNumber()).append(';').append(ih.getPayThisAmount()).append('\n');
		// The bulk line is added only when non-zero, for example "BULK;3.0".
		if ( bulkRemainingAmount != 0 )
			export.append("BULK;").append(bulkRemainingAmount).append('\n');
		return export.toString();
	}

	/** The invoices of the stop that lose it: route control, stop and route are cleared. */
	@Override
	public void updateInvoiceHeaderForCancelStop(long invoiceIDtoUpdate) throws ServerArchipelException
	{
		// Clears the same columns as removeInvoiceRouteInfo, for one invoice.
		executeUpdate("update INVOICEHEADER set ROUTECONTROL_ID = null, STOP_ID = null, ROUTE_ID = null, STOPNUMBER = null where INVOICEHEADER_ID = ?", invoiceIDtoUpdate);
	}

	@Override
	public void updateInvoiceHeaderForCancelStop(ArrayList ihIdForUnprintInvoices) throws ServerArchipelException
	{
		for ( Long id : idsOf(ihIdForUnprintInvoices))
			updateInvoiceHeaderForCancelStop(id);
	}

	/** The route of the invoice's route control becomes the invoice's route, the number of its stop its stop number. */
	@Override
	public void updateInvoiceRouteNumber(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Only invoices with a route control. ROUTE_ID becomes null when the route control has
		// none, and STOPNUMBER null when there is no stop.
		executeUpdate("update INVOICEHEADER set ROUTE_ID = (select RC.ROUTE_ID from ROUTECONTROL RC where RC.ROUTECONTROL_ID = INVOICEHEADER.ROUTECONTROL_ID),"
				+ " STOPNUMBER = (select S.STOPNUMBER from STOP S where S.STOP_ID = INVOICEHEADER.STOP_ID) where INVOICEHEADER_ID = ? and ROUTECONTROL_ID is not null",
				invoiceHeader.getID());
	}

	/** The lowest route number on which the customer (the product status parameter holds the customer) is delivered on the date; -1 when none. */
	@Override
	public int getFirstRouteNumberForDateAndCustomer(long customerId, Date deliveryDate) throws ServerArchipelException
	{
		// The inner join skips invoices without a route; -1 when none is found.
		return (int) toLong(queryValue("select min(R.ROUTENUMBER) from INVOICEHEADER IH join ROUTE R on R.ROUTE_ID = IH.ROUTE_ID where IH.DELTOCUSTOMER_LINK_ID = ?"
				+ " and IH.INVOICEDATE = ?", customerId, deliveryDate), -1);
	}

	// ---------------------------------------------------------------- single values

	@Override
	public long getInvoiceNumberForInvoiceHeaderID(long headerId) throws ServerArchipelException
	{
		return toLong(queryValue("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", headerId), -1);
	}

	@Override
	public int getInvoiceCredited(long invoiceHeaderId) throws ServerArchipelException
	{
		return (int) toLong(queryValue("select CREDITED from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderId), 0);
	}

	/** The id of the customer's invoice with the number and invoice type; -1 when none. */
	@Override
	public long getCustomerInvoiceByNumberAndType(int invoiceTypeInt, long invoiceNumber) throws ServerArchipelException
	{
		// Across document types; the highest id when several match.
		return toLong(queryValue("select max(INVOICEHEADER_ID) from INVOICEHEADER where INVOICENUMBER = ? and INVOICETYPE = ?", invoiceNumber, invoiceTypeInt), -1);
	}

	/** The customer (id, number, name) of the invoice with the number; null when none. */
	@Override
	public Customer getCustomerFromInvoiceNumber(long invoiceNumber) throws ServerArchipelException
	{
		long customerID = toLong(queryValue("select DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ? and DOCUMENTTYPE = ?", invoiceNumber, documentType),
				-1);
		// Looks up only a customer id above 0.
		return customerID > 0 ? getCustInfoForFinancialDetails(customerID) : null;
	}

	/** The customer's number, name and currency. */
	@Override
	public Customer getCustInfoForFinancialDetails(long customerId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select CUSTOMERNUMBER, NAME, CURRENCY_ID from CUSTOMER where CUSTOMER_ID = ?");
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			// null when there is no customer row.
			if ( !rs.next() )
				return null;
			Customer customer = new Customer(customerId);
			customer.setNumber(rs.getLong(1));
			customer.setName(rs.getString(2));
			long currencyID = rs.getLong(3);
			// wasNull right after the getLong tells a null currency from a real id.
			customer.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			return customer;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The payment type of the invoice's bill-to customer. */
	@Override
	public int getPaymenttypeForPayByCustomer(long headerId) throws ServerArchipelException
	{
		return (int) toLong(queryValue("select C.PAYMENTTYPE from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID"
				+ " where IH.INVOICEHEADER_ID = ?", headerId), 0);
	}

	/** The invoice's comments (its general remark). */
	@Override
	public String getGeneralInvoiceRemark(long invoiceId) throws ServerArchipelException
	{
		return (String) queryValue("select INVOICECOMMENTS from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceId);
	}

	/** The payment reference of the invoice: its number; null when the invoice does not exist. */
	@Override
	public BigDecimal getInvoiceHeaderReference(long rowid)
	{
		try
		{
			Object number = queryValue("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", rowid);
			// Going through toString keeps the exact digits of any numeric type.
			return number != null ? new BigDecimal(number.toString()) : null;
		}
		catch ( ServerArchipelException e)
		{
			// Errors are only logged, and the caller gets null.
			ExceptionHandlerServer.handleWithLogOnly(e, "getInvoiceHeaderReference");
			return null;
		}
	}

	/** The special charge codes on the invoice's lines. */
	@Override
	public ArrayList getSpecChargeCodes(long headerId) throws ServerArchipelException
	{
		// Line type 8; each code once, sorted.
		return queryColumn("select distinct IL.CODE from INVOICELINE IL join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
				+ " where IL.INVOICEHEADER_ID = ? and ILT.TYPE = 8 and IL.CODE is not null order by IL.CODE", headerId);
	}

	/** Whether the invoice has a finance charge line (line type 17). */
	@Override
	public boolean existsInvoiceLinesFinanceCharge(long invoiceHeaderId) throws ServerArchipelException
	{
		return toLong(queryValue("select count(*) from INVOICELINE IL join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
				+ " where IL.INVOICEHEADER_ID = ? and ILT.TYPE = 17", invoiceHeaderId), 0) > 0;
	}

	/** The number, debtor (bill-to) and split-up code of the invoice. */
	@Override
	public void loadOnlyDebtorAndSplitUpCode(InvoiceHeader invoice) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select BILLTOCUSTOMER_LINK_ID, SPLITUPCODE from INVOICEHEADER where INVOICEHEADER_ID = ?");
			stmt.setLong(1, invoice.getID());
			rs = stmt.executeQuery();
			// Without a row, the invoice keeps its values.
			if ( rs.next() )
			{
				long debtorID = rs.getLong(1);
				invoice.setDebtor(rs.wasNull() ? null : new obvatia.bl.customer.Debtor(debtorID));
				invoice.setSplitUpCode(rs.getString(2));
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The header row without its lines. */
	@Override
	public void loadMinInfo(InvoiceHeader header) throws ServerArchipelException
	{
		loadInfo(header);
	}

	/** The bill-to customer's number and name for printing. */
	@Override
	public void loadDebtorInfoForPrint(PersistentObject invoiceHeader) throws ServerArchipelException
	{
		InvoiceHeader ih = (InvoiceHeader) invoiceHeader;
		long debtorID = toLong(queryValue("select BILLTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", ih.getID()), -1);
		if ( debtorID > 0 )
			ih.setBillToCustomer(getCustInfoForFinancialDetails(debtorID));
	}

	/**
	 * The header's customer for printing (number, name, currency, language, invoice copies, billing info), also
	 * set as the header's customer, with the header's debtor; null when the header has no customer.
	 */
	@Override
	public PersistentObject getCustomerInfoForPrint(PersistentObject invoiceHeaderWithCustomerInfo) throws ServerArchipelException
	{
		InvoiceHeader ih = (InvoiceHeader) invoiceHeaderWithCustomerInfo;
		// The header is reloaded first; the customer loadInfo sets is then replaced by the fuller
		// one.
		loadInfo(ih);
		if ( ih.getCustomer() != null )
		{
			Customer customer = getCustInfoForFinancialDetails(ih.getCustomer().getID());
			if ( customer != null )
			{
				// A customer without LANGUAGE_ID gets language -1, whose code lookup finds nothing
				// and leaves the code null.
				Language language = new Language(toLong(queryValue("select LANGUAGE_ID from CUSTOMER where CUSTOMER_ID = ?", customer.getID()), -1));
				language.setCode((String) queryValue("select CODE from LANGUAGES where LANGUAGE_ID = ?", language.getID()));
				customer.setLanguage(language);
				// 0 copies when the column is null.
				customer.setInvoiceCopies((int) toLong(queryValue("select INVOICECOPIES from CUSTOMER where CUSTOMER_ID = ?", customer.getID()), 0));
				// the customer's billing info (whether its invoices are printed), when it has one
				if ( toLong(queryValue("select count(*) from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", customer.getID()), 0) > 0 )
				{
					obvatia.bl.customer.CustomerBillingInfo billingInfo = new obvatia.bl.customer.CustomerBillingInfo(customer.getID());
					obvatia.bl.Main.getBean(obvatia.dal.customer.IPDCustomerBillingInfo.class).loadInfo(billingInfo);
					customer.setCustomerBillingInfo(billingInfo);
				}
			}
			// Set even when null, so a customer whose row is missing leaves the header without a
			// customer.
			ih.setCustomer(customer);
		}
		// Also replaces the bill-to customer with its number, name and currency.
		loadDebtorInfoForPrint(ih);
		return ih.getCustomer();
	}

	/** The header with its customer, bill-to and extra info, for an export. */
	@Override
	public PersistentObject getInvoiceInfoForExport(PersistentObject invoiceHeader) throws ServerArchipelException
	{
		getCustomerInfoForPrint(invoiceHeader);
		// Header and customer first, then the extra info row.
		getInvoiceExtraInfo(invoiceHeader);
		return invoiceHeader;
	}

	/** As getInvoiceInfoForExport; for EDI the lines are loaded too. */
	@Override
	public PersistentObject getInvoiceInfoForExport(PersistentObject invoiceHeaderWithCustomerInfo, boolean useLoadForEDI) throws ServerArchipelException
	{
		getInvoiceInfoForExport(invoiceHeaderWithCustomerInfo);
		// The lines are loaded after the header and point back at it.
		if ( useLoadForEDI )
			loadInvoiceLines((InvoiceHeader) invoiceHeaderWithCustomerInfo);
		return invoiceHeaderWithCustomerInfo;
	}

	@Override
	public PersistentObject getClientInvoiceInfoForExport(PersistentObject invoiceHeader) throws ServerArchipelException
	{
		return getInvoiceInfoForExport(invoiceHeader);
	}

	/** The statement (document type 2) of the number, as its callers pass, with its customer info and its debtor's billing info; null when none. */
	@Override
	public PersistentObject getStatementInfoForExport(long statementNumber) throws ServerArchipelException
	{
		// Document type 2 whatever the delegate's own type.
		List<InvoiceHeader> found = queryHeaders("where IH.INVOICENUMBER = ? and IH.DOCUMENTTYPE = 2", statementNumber);
		if ( found.isEmpty() )
			return null;
		InvoiceHeader ih = found.get(0);
		// Reloads the header; its debtor is the bill-to set by readHeader.
		getCustomerInfoForPrint(ih);
		if ( ih.getDebtor() != null )
		{
			obvatia.bl.customer.CustomerBillingInfo cbi = new obvatia.bl.customer.CustomerBillingInfo(ih.getDebtor().getID());
			obvatia.bl.Main.getBean(obvatia.dal.customer.IPDCustomerBillingInfo.class).loadMinimalInfo(cbi);
			ih.getDebtor().setCustomerBillingInfo(cbi);
		}
		return ih;
	}

	/** The header for printing, of the invoice type given (the header's own when 0 or less). */
	@Override
	public InvoiceHeader getInvoiceInfoForPrinting(long headerId, int invoiceTypeInt) throws ServerArchipelException
	{
		InvoiceHeader ih = new InvoiceHeader(headerId);
		getCustomerInfoForPrint(ih);
		// The type is set after the load, which would otherwise overwrite it.
		if ( invoiceTypeInt > 0 )
			ih.setInvoiceType(invoiceTypeInt);
		return ih;
	}

	/** The invoice's lines with their number, code, description, quantity, price, amount, type, extend flag, adjustment and tax group, in line order. */
	@Override
	public void loadInvoiceLines(InvoiceHeader object) throws ServerArchipelException
	{
		ArrayList<obvatia.bl.billing.InvoiceLine> lines = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Column 17 counts the line's product and various rows. The left outer join keeps
			// lines without a type, whose type then reads as 0.
			stmt = Transaction.getConnection().prepareStatement("select IL.INVOICELINE_ID, IL.LINENUMBER, IL.CODE, IL.DESCRIPTION, IL.BILLEDQTY, IL.PRICE, IL.AMOUNT,"
					+ " IL.INVOICELINETYPE_ID, ILT.TYPE, IL.EXTEND, IL.ADJUSTEDAMOUNT, IL.ADJUSTMENTBILLEDQTY, IL.ADJUSTMENTREASON_ID, IL.TAXGROUPCODE, IL.TAXTYPE,"
					+ " IL.INVOICELINESUBTYPE, (select count(*) from INVOICELINEPRODUCT ILP where ILP.INVOICELINE_ID = IL.INVOICELINE_ID)"
					+ " + (select count(*) from INVOICELINEVARIOUS ILV where ILV.INVOICELINE_ID = IL.INVOICELINE_ID)"
					+ " from INVOICELINE IL left outer join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
					+ " where IL.INVOICEHEADER_ID = ? order by IL.LINENUMBER");
			stmt.setLong(1, object.getID());
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				// a line of a kind (product or various line) as that kind, so that a copy of it keeps its kind
				obvatia.bl.billing.InvoiceLine line = rs.getInt(17) > 0 ? obvatia.bl.Main.getBean(IPDInvoiceLine.class).getInvoiceLine(rs.getLong(1))
						: new obvatia.bl.billing.InvoiceLine(rs.getLong(1));
				// The fields read here also overwrite those of a typed line.
				line.setInvoiceHeader(object);
				line.setLineNumber(rs.getInt(2));
				line.setCode(rs.getString(3));
				line.setDescription(rs.getString(4));
				line.setBilledQty(rs.getDouble(5));
				line.setPrice(rs.getDouble(6));
				line.setAmount(rs.getDouble(7));
				obvatia.bl.billing.InvoiceLineType type = new obvatia.bl.billing.InvoiceLineType(rs.getLong(8));
				type.setType(rs.getInt(9));
				line.setInvoiceLineType(type);
				line.setExtend("Y".equals(rs.getString(10)));
				line.setAdjustmentAmount(rs.getDouble(11));
				line.setAdjustmentBilledQty(rs.getDouble(12));
				long reasonID = rs.getLong(13);
				line.setAdjustmentReason(rs.wasNull() ? null : new obvatia.bl.garment.ReasonCode(reasonID));
				String taxGroupCode = rs.getString(14);
				// A tax group object only when the line has a code.
				if ( taxGroupCode != null )
				{
					line.setTaxGroup(new obvatia.bl.billing.TaxGroup());
					line.getTaxGroup().setCode(taxGroupCode);
				}
				line.setTaxType(rs.getInt(15));
				line.setInvoiceLineSubType(rs.getLong(16));
				lines.add(line);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// When the handler does not rethrow a failure, the header gets the lines read up to that
		// point.
		object.setInvoiceLines(lines);
	}

	// ---------------------------------------------------------------- print and delete selections

	/**
	 * Conditions of the print screens on IH (customer, bill-to, business unit, national account,
	 * master account, route, invoice dates; each when given), their parameters added to params.
	 */
	private String printFilter(List<Object> params, long customerId, long debtorId, long buId, long panNationalId, long panInternationalId, long routeId, Date from,
			Date to, boolean datesInPeriod)
	{
		// The document type is a literal. After it, every filter adds its text and its parameter
		// together, so params holds exactly the placeholders' values in order, and callers append
		// their own conditions and values after this call.
		StringBuilder where = new StringBuilder("IH.DOCUMENTTYPE = " + documentType);
		addFilter(where, params, customerId, "IH.DELTOCUSTOMER_LINK_ID");
		addFilter(where, params, debtorId, "IH.BILLTOCUSTOMER_LINK_ID");
		addFilter(where, params, buId, "IH.INVOICEBUSINESSUNIT_ID");
		// National and master account are both taken from the delivered-to customer.
		addFilter(where, params, panNationalId, "(select C.NATIONALACCOUNT_ID from CUSTOMER C where C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID)");
		addFilter(where, params, panInternationalId, "(select C.MASTERACCOUNT_ID from CUSTOMER C where C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID)");
		addFilter(where, params, routeId, "IH.ROUTE_ID");
		// Both bounds are inclusive.
		String dateColumn = datesInPeriod ? "IH.ENDDATE" : "IH.INVOICEDATE";
		if ( from != null )
		{
			where.append(" and ").append(dateColumn).append(" >= ?");
			params.add(from);
		}
		if ( to != null )
		{
			where.append(" and ").append(dateColumn).append(" <= ?");
			params.add(to);
		}
		return where.toString();
	}

	private static void addFilter(StringBuilder where, List<Object> params, long id, String column)
	{
		// 0 or less (callers pass -1) leaves the filter out.
		if ( id > 0 )
		{
			where.append(" and ").append(column).append(" = ?");
			params.add(id);
		}
	}

	/** the invoices the revenue forecast run of the thread made (AbstractInvoiceGeneratorPeriodical), the only ones it finalizes and removes */
	private static final ThreadLocal<List<Long>> revenueInvoiceIDs = ThreadLocal.withInitial(ArrayList::new);

	/**
	 * The ids hold for the calling thread only; a run sets them on the thread that then calls the
	 * print and delete selections.
	 */
	public static void setRevenueInvoiceIDs(List<Long> ids)
	{
		revenueInvoiceIDs.set(ids);
	}

	/** The condition on IH of the revenue forecast run's own invoices, their ids added to params. */
	private static String revenueInvoices(List<Object> params)
	{
		// The -1 keeps "in (...)" valid when the thread has no ids; only a header with id -1 could
		// then match. Each id adds a placeholder and its parameter.
		StringBuilder in = new StringBuilder(" and IH.INVOICEHEADER_ID in (-1");
		for ( Long id : revenueInvoiceIDs.get())
		{
			in.append(", ?");
			params.add(id);
		}
		return in.append(")").toString();
	}

	/**
	 * A header counts as printed only through an INVOICEPRINT row with PRINTED 1; updatePrintDate
	 * without the flag leaves it not printed.
	 */
	private static final String NOT_PRINTED = "not exists (select 1 from INVOICEPRINT P where P.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and P.PRINTED = 1)";

	/**
	 * The invoices of a finalization or print run, the arguments read as BillingMgr.getInvoicesToPrint
	 * (the one caller) hands them: invoice frequency (when above 0), the invoiced customers' numbers
	 * (unless all customers) and invoice numbers in their ranges (bounds above 0), invoice dates from / to,
	 * the status, the business unit (when above 0); sorted by customer number or else invoice number.
	 */
	@Override
	public ArrayList getInvoicesToPrint(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			Date fromDate, Date toDate, long statusID, boolean checkConsolidatedInvoice, boolean consolidatedInvoice, boolean sortByDelToCustomerNumber,
			boolean finalize, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers,
			boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices,
			int actionType, long businessUnitID, boolean finalizeRevenueInvoices, boolean downPaymentInvoices) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// The status is always required; it is the first placeholder.
		StringBuilder where = new StringBuilder("IH.DOCUMENTTYPE = " + documentType + " and IH.STATUS_ID = ?");
		params.add(statusID);
		addFilter(where, params, invoiceFrequencyID, "IH.INVOICEFREQUENCY_ID");
		addFilter(where, params, businessUnitID, "IH.INVOICEBUSINESSUNIT_ID");
		// The range is compared with the customer's current number in CUSTOMER. With allCustomers,
		// no range applies.
		if ( !allCustomers )
			addRange(where, params, "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID)", minCustomerNr, maxCustomerNr);
		addRange(where, params, "IH.INVOICENUMBER", minInvoiceNr, maxInvoiceNr);
		// revenue (test) invoices are those of the forecast run, made from the day on
		if ( fromDate != null )
		{
			where.append(finalizeRevenueInvoices ? " and IH.CREATIONTIMESTAMP >= ?" : " and IH.INVOICEDATE >= ?");
			params.add(fromDate);
		}
		// The revenue ids come after the from date and before the to date, the order of their
		// placeholders.
		if ( finalizeRevenueInvoices )
			where.append(revenueInvoices(params));
		if ( toDate != null )
		{
			where.append(" and IH.INVOICEDATE <= ?");
			params.add(toDate);
		}
		// Sorting uses DELTOCUSTOMERNUMBER, the copy create and store write from CUSTOMER; invoice
		// number and id then fix the order.
		return queryHeaders("where " + where + " order by " + (sortByDelToCustomerNumber ? "IH.DELTOCUSTOMERNUMBER, " : "") + "IH.INVOICENUMBER, IH.INVOICEHEADER_ID",
				params.toArray());
	}

	private static void addRange(StringBuilder where, List<Object> params, String column, long min, long max)
	{
		// Inclusive bounds; a bound of 0 or less leaves that end open.
		if ( min > 0 )
		{
			where.append(" and ").append(column).append(" >= ?");
			params.add(min);
		}
		if ( max > 0 )
		{
			where.append(" and ").append(column).append(" <= ?");
			params.add(max);
		}
	}

	/** As getInvoicesToPrint with only the main filters, of the invoices without an appendix. */
	@Override
	public ArrayList getInvoicesToPrintWithoutAppendix(long customerId, long debtorId, long printBUId, long panNationalId, long panInternationalId, long printRouteId,
			Date minPrintDate, Date maxPrintDate, boolean invoicePeriodPL) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		String where = printFilter(params, customerId, debtorId, printBUId, panNationalId, panInternationalId, printRouteId, minPrintDate, maxPrintDate, invoicePeriodPL);
		// Finalized invoices without any appendix.
		return queryHeaders("where " + where + " and IH.FINALIZATIONTIMESTAMP is not null and not exists (select 1 from INVOICEAPPENDIX A"
				+ " where A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) order by IH.INVOICENUMBER", params.toArray());
	}

	@Override
	public ArrayList getConsolidatedInvoicesToPrint(Date invoicePeriodStartDate, long customerId, long debtorId, long printBUId, long panNationalId,
			long panInternationalId, long printRouteId, Date invoiceDateFrom, Date invoiceDateTo, long invoiceId, boolean skipStepAppendixes) throws ServerArchipelException
	{
		// Defaults: no sequential print and cityId -1, meaning no city filter.
		return getConsolidatedInvoicesToPrint(invoicePeriodStartDate, customerId, debtorId, printBUId, panNationalId, panInternationalId, printRouteId, invoiceDateFrom,
				invoiceDateTo, invoiceId, skipStepAppendixes, false, false, false, false, -1);
	}

	@Override
	public ArrayList getConsolidatedInvoicesToPrint(Date invoicePeriodStartDate, long customerId, long debtorId, long printBUId, long panNationalId,
			long panInternationalId, long printRouteId, Date invoiceDateFrom, Date invoiceDateTo, long invoiceId, boolean skipStepAppendixes, boolean seqPrint,
			boolean seqPrintPL, boolean method) throws ServerArchipelException
	{
		return getConsolidatedInvoicesToPrint(invoicePeriodStartDate, customerId, debtorId, printBUId, panNationalId, panInternationalId, printRouteId, invoiceDateFrom,
				invoiceDateTo, invoiceId, skipStepAppendixes, seqPrint, seqPrintPL, false, false, -1);
	}

	/**
	 * The consolidated (parent) invoices to print: period start, filters and invoice (when given);
	 * the city (tax authority) of the customer when given; sequential print in route order.
	 */
	@Override
	public ArrayList<InvoiceHeader> getConsolidatedInvoicesToPrint(Date invoicePeriodStartDate, long customerId, long debtorId, long printBUId, long panNationalId,
			long panInternationalId, long printRouteId, Date invoiceDateFrom, Date invoiceDateTo, long invoiceId, boolean skipStepAppendixes, boolean seqPrint,
			boolean seqPrintPL, boolean allExceptions, boolean forceSequencial, long cityId) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// The dates apply to the invoice date.
		StringBuilder where = new StringBuilder(printFilter(params, customerId, debtorId, printBUId, panNationalId, panInternationalId, printRouteId, invoiceDateFrom,
				invoiceDateTo, false));
		where.append(" and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID");
		// The condition before this restricts the selection to consolidated invoices (their own
		// parent); the period start, when given, must match exactly.
		if ( invoicePeriodStartDate != null )
		{
			where.append(" and IH.STARTDATE = ?");
			params.add(invoicePeriodStartDate);
		}
		addFilter(where, params, invoiceId, "IH.INVOICEHEADER_ID");
		addFilter(where, params, cityId, "(select C.CITYTAXAUTHORITY_ID from CUSTOMER C where C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID)");
		// Sequential when forced, or when both seqPrint and seqPrintPL are set.
		boolean sequential = forceSequencial || (seqPrint && seqPrintPL);
		// Sequential print sorts by route and stop number before the invoice number.
		return queryHeaders("where " + where + " order by " + (sequential ? "IH.ROUTE_ID, IH.STOPNUMBER, " : "") + "IH.INVOICENUMBER", params.toArray());
	}

	/** The invoices of the route controls; with put only the ones not printed yet. */
	@Override
	public ArrayList getInvoicesToPrintForRouteControls(List<RouteControl> routeControls, boolean put) throws ServerArchipelException
	{
		List<Long> ids = idsOf(routeControls);
		if ( ids.isEmpty() )
			return new ArrayList<>();
		// With put, only invoices not printed yet. Sorted by route control and stop number.
		return queryHeaders("where (" + inIDs("IH.ROUTECONTROL_ID", ids) + ")" + (put ? " and " + NOT_PRINTED : "") + " and IH.DOCUMENTTYPE = " + documentType
				+ " order by IH.ROUTECONTROL_ID, IH.STOPNUMBER, IH.INVOICENUMBER", ids.toArray());
	}

	/** The invoices of the delivery notes (packing notes). */
	@Override
	public ArrayList getInvoicesToPrintForDeliveryNotes(ArrayList notes) throws ServerArchipelException
	{
		List<Long> ids = idsOf(notes);
		if ( ids.isEmpty() )
			return new ArrayList<>();
		// The packing notes' lines name the invoices; each invoice appears once.
		return queryHeaders("where IH.INVOICEHEADER_ID in (select PNL.INVOICEHEADER_ID from PACKINGNOTELINE PNL where " + inIDs("PNL.PACKINGNOTE_ID", ids)
				+ ") order by IH.INVOICENUMBER", ids.toArray());
	}

	/** The invoices of the print batches (invoice jobs). */
	@Override
	public ArrayList getInvoicesToPrintForBatches(ArrayList batches) throws ServerArchipelException
	{
		List<Long> ids = idsOf(batches);
		if ( ids.isEmpty() )
			return new ArrayList<>();
		return queryHeaders("join INVOICEPRINT P on P.INVOICEHEADER_ID = IH.INVOICEHEADER_ID where " + inIDs("P.INVOICEJOB_ID", ids) + " order by IH.INVOICENUMBER",
				ids.toArray());
	}

	/** The customer's finalized invoices without a soil ticket. */
	@Override
	public ArrayList getInvoicesWithoutSWTicket(long customerId) throws ServerArchipelException
	{
		return queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.DOCUMENTTYPE = ? and not exists (select 1 from SOILTICKET ST where ST.INVOICENUMBER = IH.INVOICENUMBER)"
				+ " order by IH.INVOICENUMBER", customerId, documentType);
	}

	/**
	 * The invoices to delete, the arguments read as BillingMgr.countInvoicesToDelete and CleanupInvoices
	 * hand them: action type 1 the generated invoices (status IN 1), else the finalized ones (IN 2); invoice
	 * frequency when above 0, the invoiced customers' numbers and invoice numbers in their ranges (bounds
	 * above 0), invoice dates from / to (the revenue forecast run's invoices, made from the from date on).
	 */
	@Override
	public ArrayList getInvoicesToDelete(int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr,
			long maxInvoiceNr, Date fromDate, Date toDate, boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers,
			boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean cleanRevenueInvoices) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder("IH.DOCUMENTTYPE = " + documentType + " and IH.STATUS_ID = ? and "
				+ (cleanRevenueInvoices ? "IH.CREATIONTIMESTAMP >= ? and IH.INVOICEDATE <= ?" : "IH.INVOICEDATE between ? and ?"));
		// Action type 1 selects status IN/1, any other IN/2.
		params.add(statusIN(actionType == 1 ? "1" : "2"));
		// Missing bounds become the epoch and 9999-12-31, so both placeholders are always bound.
		params.add(fromDate != null ? fromDate : new Date(0));
		params.add(toDate != null ? toDate : Date.valueOf("9999-12-31"));
		addFilter(where, params, invoiceFrequencyID, "IH.INVOICEFREQUENCY_ID");
		addRange(where, params, "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID)", minCustomerNr, maxCustomerNr);
		addRange(where, params, "IH.INVOICENUMBER", minInvoiceNr, maxInvoiceNr);
		// The revenue ids come after the filters, matching their placeholders.
		if ( cleanRevenueInvoices )
			where.append(revenueInvoices(params));
		return queryHeaders("where " + where + " order by IH.INVOICEHEADER_ID", params.toArray());
	}

	/** The invoices of the customer and pay-by customer with period start and invoice number in the ranges, for printing. */
	@Override
	public ArrayList getInvoiceInfoFromPayByListForPrinting(long customerId, long payByCustomerId, Date invoicePeriodStartDateFrom, Date invoicePeriodStartDateTo,
			String invoiceNumberFrom, String invoiceNumberTo) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder("IH.DOCUMENTTYPE = " + documentType);
		addFilter(where, params, customerId, "IH.DELTOCUSTOMER_LINK_ID");
		addFilter(where, params, payByCustomerId, "IH.BILLTOCUSTOMER_LINK_ID");
		if ( invoicePeriodStartDateFrom != null )
		{
			where.append(" and IH.STARTDATE >= ?");
			params.add(invoicePeriodStartDateFrom);
		}
		if ( invoicePeriodStartDateTo != null )
		{
			where.append(" and IH.STARTDATE <= ?");
			params.add(invoicePeriodStartDateTo);
		}
		if ( invoiceNumberFrom != null && !invoiceNumberFrom.isEmpty() )
		{
			where.append(" and IH.INVOICENUMBER >= ?");
			// Long.valueOf throws on text that is not a number.
			params.add(Long.valueOf(invoiceNumberFrom));
		}
		if ( invoiceNumberTo != null && !invoiceNumberTo.isEmpty() )
		{
			where.append(" and IH.INVOICENUMBER <= ?");
			params.add(Long.valueOf(invoiceNumberTo));
		}
		return queryHeaders("where " + where + " order by IH.INVOICENUMBER", params.toArray());
	}

	/** Records the invoices as printed (printed flag when asked) with today's date. */
	@Override
	public void updatePrintDate(ArrayList ids, boolean updatePrintedFlag) throws ServerArchipelException
	{
		// Today's date on the server clock.
		Date today = new Date(System.currentTimeMillis());
		// The CASE keeps PRINTED unless the flag is asked for. A missing INVOICEPRINT row is
		// inserted with the flag as 1 or 0.
		for ( Long id : idsOf(ids))
			if ( executeUpdate("update INVOICEPRINT set PRINTDATE = ?, PRINTED = case when ? = 1 then 1 else PRINTED end where INVOICEHEADER_ID = ?", today,
					updatePrintedFlag ? 1 : 0, id) == 0 )
				executeUpdate("insert into INVOICEPRINT (INVOICEHEADER_ID, PRINTDATE, PRINTED) values (?, ?, ?)", id, today, updatePrintedFlag ? 1 : 0);
	}

	/** Each invoice takes its last print date (as external print date). */
	@Override
	public ArrayList<InvoiceHeader> loadPrintDate(ArrayList<InvoiceHeader> invoices) throws ServerArchipelException
	{
		for ( InvoiceHeader ih : invoices)
		{
			// null when there is no INVOICEPRINT row; with several rows, the first returned.
			ih.setExternalPrintDate(sqlDate(queryValue("select PRINTDATE from INVOICEPRINT where INVOICEHEADER_ID = ?", ih.getID())));
		}
		return invoices;
	}

	/** A DATE column's value, which comes back as a timestamp, as a date. */
	private static Date sqlDate(Object value)
	{
		// The value must be a java.util.Date, as Timestamp and java.sql.Date are; its milliseconds
		// are carried over as they are.
		return value != null ? new Date(((java.util.Date) value).getTime()) : null;
	}

	/** Links the invoices to the print job. */
	@Override
	public void updateInvoiceJob(ArrayList ids, long key) throws ServerArchipelException
	{
		// Update first; a new row starts not printed.
		for ( Long id : idsOf(ids))
			if ( executeUpdate("update INVOICEPRINT set INVOICEJOB_ID = ? where INVOICEHEADER_ID = ?", key, id) == 0 )
				executeUpdate("insert into INVOICEPRINT (INVOICEHEADER_ID, INVOICEJOB_ID, PRINTED) values (?, ?, 0)", id, key);
	}

	/** The finalized, not printed invoices of the plant's business units (of the product status's plant when byPlant). */
	@Override
	public ArrayList getInvoiceHeadersForSchedule(long jplantId, long productStatus, boolean byPlant) throws ServerArchipelException
	{
		// With byPlant the plant id is bound, otherwise productStatus is bound as BUSINESSUNIT_ID.
		return queryHeaders("join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID where " + (byPlant ? "BU.PLANT_ID = ?" : "BU.BUSINESSUNIT_ID = ?")
				+ " and IH.FINALIZATIONTIMESTAMP is not null and " + NOT_PRINTED + " and IH.DOCUMENTTYPE = ? order by IH.INVOICENUMBER", byPlant ? jplantId : productStatus,
				documentType);
	}

	// ---------------------------------------------------------------- appendixes

	private ArrayList<InvoiceAppendix> queryAppendixes(String fromWhere, Object... params) throws ServerArchipelException
	{
		ArrayList<InvoiceAppendix> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select A.INVOICEAPPENDIX_ID, A.INVOICEAPPENDIXTYPE, A.REPORTNAME from INVOICEAPPENDIX A " + fromWhere);
			bind(stmt, params);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceAppendix appendix = new InvoiceAppendix(rs.getLong(1));
				appendix.setInvoiceAppendixType(rs.getInt(2));
				appendix.setReportName(rs.getString(3));
				result.add(appendix);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static String typeFilter(List<Object> params, ArrayList appTypes)
	{
		// No types means no condition and no parameters.
		if ( appTypes == null || appTypes.isEmpty() )
			return "";
		// Types may be numbers or numeric text. They are added to params before the condition text
		// is returned, so call this where its placeholders fall in the order.
		for ( Object type : appTypes)
			params.add(type instanceof Number ? ((Number) type).intValue() : Integer.valueOf(type.toString()));
		return " and " + prepareConditionsForSqlInSplitted("A.INVOICEAPPENDIXTYPE", appTypes.size());
	}

	/**
	 * The appendixes of the invoices of the filters dated in the range, of the types listed; of
	 * the plant's business units when the plant is given.
	 */
	@Override
	public ArrayList getInvoiceAppendixesToPrint(long customerId, long debtorId, long plantId, long applUnitId, long panNationalId, long panInternationalId,
			Date originDate, Date appDate, ArrayList appTypeDource, boolean byInvoice, boolean byProcessBU) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// Route -1 (none); the application unit is the business unit filter.
		StringBuilder where = new StringBuilder(printFilter(params, customerId, debtorId, applUnitId, panNationalId, panInternationalId, -1, originDate, appDate, false));
		// The plant is reached through the invoice business unit.
		addFilter(where, params, plantId, "(select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID)");
		where.append(typeFilter(params, appTypeDource));
		return queryAppendixes("join INVOICEHEADER IH on IH.INVOICEHEADER_ID = A.INVOICEHEADER_ID where " + where + " order by "
				+ (byInvoice ? "IH.INVOICENUMBER, " : "") + "A.INVOICEAPPENDIX_ID", params.toArray());
	}

	@Override
	public ArrayList getInvoiceAppendixesToPrint(ArrayList invoices, ArrayList appTypes) throws ServerArchipelException
	{
		List<Long> ids = idsOf(invoices);
		if ( ids.isEmpty() )
			return new ArrayList<>();
		// The invoice ids come first, then the types, the order of their placeholders.
		List<Object> params = new ArrayList<>(ids);
		String types = typeFilter(params, appTypes);
		return queryAppendixes("where " + inIDs("A.INVOICEHEADER_ID", ids) + types + " order by A.INVOICEHEADER_ID, A.INVOICEAPPENDIX_ID", params.toArray());
	}

	/** Whether the customer has an appendix definition (an appendix without invoice) of the type (any type when 0 or less). */
	@Override
	public boolean isInvoiceAppendixDefinedForCustomer(long sessionCustomerId, int avcTypeInt) throws ServerArchipelException
	{
		// Definitions are appendixes without an invoice. The type binds twice: once for the switch
		// and once for the comparison.
		return toLong(queryValue("select count(*) from INVOICEAPPENDIX where CUSTOMER_ID = ? and INVOICEHEADER_ID is null and (? <= 0 or INVOICEAPPENDIXTYPE = ?)",
				sessionCustomerId, avcTypeInt, avcTypeInt), 0) > 0;
	}

	@Override
	public ArrayList getAppendixesToPrintForInvoice(long headerId, int avcTypeInt, boolean byHeader, boolean sortAsc) throws ServerArchipelException
	{
		return getAppendixesToPrintForInvoice(headerId, avcTypeInt, byHeader, sortAsc, false);
	}

	/** The invoice's appendixes of the type (any when 0 or less); unless byHeader or onlyHeader also those of its children. */
	@Override
	public ArrayList getAppendixesToPrintForInvoice(long headerId, int avcTypeInt, boolean byHeader, boolean sortAsc, boolean onlyHeader) throws ServerArchipelException
	{
		// byHeader or onlyHeader: only the invoice's own appendixes; otherwise those of the
		// invoice and of every header whose parent it is.
		String headers = byHeader || onlyHeader ? "A.INVOICEHEADER_ID = ?"
				: "A.INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ? or PARENTINVOICEHEADER_ID = ?)";
		List<Object> params = new ArrayList<>();
		// Placeholders: the header id once or twice, then the type twice.
		params.add(headerId);
		if ( !(byHeader || onlyHeader) )
			params.add(headerId);
		params.add(avcTypeInt);
		params.add(avcTypeInt);
		return queryAppendixes("where " + headers + " and (? <= 0 or A.INVOICEAPPENDIXTYPE = ?) order by A.INVOICEAPPENDIX_ID" + (sortAsc ? "" : " desc"), params.toArray());
	}

	/** As getAppendixesToPrintForInvoice, the criteria's conditions on the appendix (A) added. */
	@Override
	public ArrayList<InvoiceAppendix> getAppendixesToPrintForInvoiceWithSC(long invoiceHeaderId, SelectionCriteria sc, boolean byHeader, boolean sortAsc,
			boolean otherParams) throws ServerArchipelException
	{
		// All types first; the criteria then narrow the list.
		ArrayList<InvoiceAppendix> appendixes = getAppendixesToPrintForInvoice(invoiceHeaderId, 0, byHeader, sortAsc, false);
		if ( sc == null || !otherParams )
			return appendixes;
		String where = getSQLWhere(sc);
		if ( where == null )
			return appendixes;
		ArrayList<InvoiceAppendix> selected = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		for ( InvoiceAppendix appendix : appendixes)
			ids.add(appendix.getID());
		if ( ids.isEmpty() )
			return selected;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The criteria's IH columns are renamed to the appendix alias.
			stmt = Transaction.getConnection().prepareStatement("select A.INVOICEAPPENDIX_ID from INVOICEAPPENDIX A where " + where.replace("IH.", "A.") + " and "
					+ inIDs("A.INVOICEAPPENDIX_ID", ids));
			doBindVariables(stmt, sc);
			// The ids' placeholders follow the criteria's, which are counted as the '?' characters
			// of the where text; two criteria placeholders put the first id at index 3. The
			// criteria text may therefore hold '?' only as placeholders.
			int index = 1 + countMarks(where);
			for ( Long id : ids)
				stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			List<Long> kept = new ArrayList<>();
			while ( rs.next() )
				kept.add(rs.getLong(1));
			// Kept appendixes stay in the order of the first list.
			for ( InvoiceAppendix appendix : appendixes)
				if ( kept.contains(appendix.getID()) )
					selected.add(appendix);
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return selected;
	}

	private static int countMarks(String sql)
	{
		int count = 0;
		for ( char c : sql.toCharArray())
			if ( c == '?' )
				count++;
		return count;
	}

	/** The year and week of the customer's appendixes, latest first. */
	@Override
	public ArrayList getAdditionalPwbDataForInvoiceAppendix(long customerId) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select distinct A.YEAR, A.WEEK from INVOICEAPPENDIX A where A.CUSTOMER_ID = ? and A.YEAR is not null"
					+ " order by A.YEAR desc, A.WEEK desc");
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			// Each entry is int[] {year, week}.
			while ( rs.next() )
				result.add(new int[] { rs.getInt(1), rs.getInt(2) });
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	// ---------------------------------------------------------------- exports to outside systems

	/** Not yet exported to the system (no INVOICEEXPORT row of it). */
	private static String notExportedTo(String system)
	{
		// Each export system records under its own EXPORTSYSTEM name, so a header exported to one
		// system still counts as not exported to another.
		return "not exists (select 1 from INVOICEEXPORT X where X.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and X.EXPORTSYSTEM = '" + system + "')";
	}

	/** Records the invoice as exported to the system on the date (replacing an earlier record). */
	protected void markExported(long invoiceHeaderID, String system, Date date) throws ServerArchipelException
	{
		// Delete, then insert: one record per header and system, dated today when no date is
		// given.
		executeUpdate("delete from INVOICEEXPORT where INVOICEHEADER_ID = ? and EXPORTSYSTEM = ?", invoiceHeaderID, system);
		executeUpdate("insert into INVOICEEXPORT (INVOICEHEADER_ID, EXPORTSYSTEM, EXPORTDATE, SYSTEMUSER_ID) values (?, ?, ?, ?)", invoiceHeaderID, system,
				date != null ? date : new Date(System.currentTimeMillis()), getSysUserID());
	}

	/** The customer's finalized invoices dated in the range not exported to the system yet. */
	private ArrayList<InvoiceHeader> toExport(String system, long customerId, Date from, Date to) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// Finalized invoices only; the customer filter applies only when the id is above 0.
		String where = printFilter(params, customerId, -1, -1, -1, -1, -1, from, to, false);
		return queryHeaders("where " + where + " and IH.FINALIZATIONTIMESTAMP is not null and " + notExportedTo(system) + " order by IH.INVOICENUMBER", params.toArray());
	}

	@Override
	public ArrayList getInvoicesForEDIFaktSeeburger(long customerId, Date minInvoiceDate, Date maxInvoiceDate) throws ServerArchipelException
	{
		return toExport("EDIFAKT_SEEBURGER", customerId, minInvoiceDate, maxInvoiceDate);
	}

	@Override
	public ArrayList getInvoicesForEDIFaktRipplinger(long customerId, Date minInvoiceDate, Date maxInvoiceDate) throws ServerArchipelException
	{
		return toExport("EDIFAKT_RIPPLINGER", customerId, minInvoiceDate, maxInvoiceDate);
	}

	/** As the other EDIFACT selections; the controller name tells the receiver's system apart. */
	@Override
	public ArrayList getInvoicesForEDIFaktVolvo(long customerId, Date minInvoiceDate, Date maxInvoiceDate, String controllerName) throws ServerArchipelException
	{
		// The controller name is appended to the system name with an underscore, so each
		// controller keeps its own export records.
		return toExport("EDIFAKT_VOLVO" + (controllerName != null ? "_" + controllerName : ""), customerId, minInvoiceDate, maxInvoiceDate);
	}

	/**
	 * The invoices for an EDIFACT export: the filters, the invoice (when given), the period; the
	 * generated and/or manual (without route control) ones as asked.
	 */
	@Override
	public ArrayList getInvoicesForEdiFAKT(long sessionCustomerId, long customerId, long debtorId, long avcId, long invoiceId, long applicationBUId,
			Date invoicePeriodStartDate, Date invoicePeriodEndDate, boolean includeGeneratedInvoices, boolean includeManualInvoices) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// Falls back to the session customer when the customer is 0 or less.
		StringBuilder where = new StringBuilder(printFilter(params, customerId > 0 ? customerId : sessionCustomerId, debtorId, applicationBUId, -1, -1, -1, null, null,
				false));
		addFilter(where, params, invoiceId, "IH.INVOICEHEADER_ID");
		addFilter(where, params, avcId, "IH.INVOICEFREQUENCY_ID");
		if ( invoicePeriodStartDate != null )
		{
			where.append(" and IH.STARTDATE >= ?");
			params.add(invoicePeriodStartDate);
		}
		if ( invoicePeriodEndDate != null )
		{
			where.append(" and IH.ENDDATE <= ?");
			params.add(invoicePeriodEndDate);
		}
		// With neither flag set, both conditions apply and no invoice is selected.
		if ( !includeGeneratedInvoices )
			where.append(" and IH.ROUTECONTROL_ID is null");
		if ( !includeManualInvoices )
			where.append(" and IH.ROUTECONTROL_ID is not null");
		return queryHeaders("where " + where + " and " + notExportedTo("EDIFAKT") + " order by IH.INVOICENUMBER", params.toArray());
	}

	/** The finalized invoices of the customer not sent yet (EDIFACT correction: the ones sent again), of the invoice type when positive. */
	@Override
	public ArrayList<InvoiceHeader> getInvoicesReadyToSend(long customerId, int invoiceTypeInt, boolean forEdiFaktCorrection) throws ServerArchipelException
	{
		// With correction, only invoices already exported; invoiceTypeInt binds twice.
		return queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.FINALIZATIONTIMESTAMP is not null and (? <= 0 or IH.INVOICETYPE = ?) and "
				+ (forEdiFaktCorrection ? "not " : "") + notExportedTo("EDIFAKT") + " order by IH.INVOICENUMBER", customerId, invoiceTypeInt, invoiceTypeInt);
	}

	@Override
	public ArrayList getInvoicesForAvenanceExport(long customerId, Date originDate, Date appDate) throws ServerArchipelException
	{
		return toExport("AVENANCE", customerId, originDate, appDate);
	}

	@Override
	public ArrayList getInvoiceCollectionForRotaformExport(Date fromDate, Date toDate, ArrayList customerIds) throws ServerArchipelException
	{
		// Customer -1 means no customer filter. Of each customer, only invoices without a parent
		// (-999 as read) and consolidated ones (their own parent) are kept; children come through
		// getChildInvoicesRotaformExport.
		ArrayList<InvoiceHeader> result = new ArrayList<>();
		// without customers given (the export by dates) those of all customers
		for ( Long customerID : customerIds == null ? List.of(-1L) : idsOf(customerIds))
			for ( InvoiceHeader ih : toExport("ROTAFORM", customerID, fromDate, toDate) )
				if ( ih.getParentInvoiceHeaderID() <= 0 || ih.getParentInvoiceHeaderID() == ih.getID() )
					result.add(ih);
		return result;
	}

	@Override
	public ArrayList getChildInvoicesRotaformExport(long invoiceId) throws ServerArchipelException
	{
		return getChildrenForConsolidatedInvoices(invoiceId);
	}

	@Override
	public void updateInvoicesForRotaFormAndDocuware(long jplantId, long javcId, Date date, boolean custPayByPL) throws ServerArchipelException
	{
		updateInvoicesForRotaFormAndDocuware(jplantId, javcId, date, custPayByPL, false);
	}

	/**
	 * Marks the finalized invoices of the plant (and frequency, when given) dated up to the date as
	 * exported to Rotaform and Docuware; new parent invoices only when asked.
	 */
	@Override
	public void updateInvoicesForRotaFormAndDocuware(long jplantId, long javcId, Date date, boolean custPayByPL, boolean isNewParentInv) throws ServerArchipelException
	{
		// List.of rejects null, so the date must be given. Plant and date are the first two
		// placeholders, and the frequency comes after them.
		List<Object> params = new ArrayList<>(List.of(jplantId, date));
		StringBuilder where = new StringBuilder("join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID where BU.PLANT_ID = ? and IH.INVOICEDATE <= ?"
				+ " and IH.FINALIZATIONTIMESTAMP is not null and " + notExportedTo("ROTAFORM"));
		addFilter(where, params, javcId, "IH.INVOICEFREQUENCY_ID");
		if ( isNewParentInv )
			where.append(" and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID");
		// Only invoices billed to a customer other than the one delivered to.
		if ( custPayByPL )
			where.append(" and IH.BILLTOCUSTOMER_LINK_ID <> IH.DELTOCUSTOMER_LINK_ID");
		for ( InvoiceHeader ih : queryHeaders(where.toString(), params.toArray()))
		{
			// Both systems are marked with the date given.
			markExported(ih.getID(), "ROTAFORM", date);
			markExported(ih.getID(), "DOCUWARE", date);
		}
	}

	@Override
	public InvoiceHeader getInvoiceInfoForDocuware(long invoiceId) throws ServerArchipelException
	{
		return (InvoiceHeader) getInvoiceInfoForExport(new InvoiceHeader(invoiceId));
	}

	@Override
	public ArrayList getAllInvoicesForDocuwareExport() throws ServerArchipelException
	{
		return queryHeaders("where IH.FINALIZATIONTIMESTAMP is not null and IH.DOCUMENTTYPE = ? and " + notExportedTo("DOCUWARE") + " order by IH.INVOICENUMBER",
				documentType);
	}

	@Override
	public ArrayList getInvoicesForStralforsExport() throws ServerArchipelException
	{
		return getInvoicesForStralforsExport(-1);
	}

	@Override
	public ArrayList getInvoicesForStralforsExport(long applicationBUID) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		String where = printFilter(params, -1, -1, applicationBUID, -1, -1, -1, null, null, false);
		return queryHeaders("where " + where + " and IH.FINALIZATIONTIMESTAMP is not null and " + notExportedTo("STRALFORS") + " order by IH.INVOICENUMBER",
				params.toArray());
	}

	/** The invoice (when given) or the customer's invoices not exported to Stralfors. */
	@Override
	public ArrayList getInvoicesForStralforsExport(long invoiceId, long customerId) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder(printFilter(params, customerId, -1, -1, -1, -1, -1, null, null, false));
		addFilter(where, params, invoiceId, "IH.INVOICEHEADER_ID");
		return queryHeaders("where " + where + " and IH.FINALIZATIONTIMESTAMP is not null and " + notExportedTo("STRALFORS") + " order by IH.INVOICENUMBER",
				params.toArray());
	}

	@Override
	public ArrayList getInvoicesForStralforsExportDTO(long customerId, long debtorId, long applicationBUID) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		String where = printFilter(params, customerId, debtorId, applicationBUID, -1, -1, -1, null, null, false);
		return queryHeaders("where " + where + " and IH.FINALIZATIONTIMESTAMP is not null and " + notExportedTo("STRALFORS") + " order by IH.INVOICENUMBER",
				params.toArray());
	}

	@Override
	public InvoiceHeader getInvoiceInfoForStralforsExport(long invoiceId) throws ServerArchipelException
	{
		return (InvoiceHeader) getInvoiceInfoForExport(new InvoiceHeader(invoiceId));
	}

	/** Marks the invoice (updateKey) as exported to Stralfors; with a subtype its period is set to the dates given. */
	@Override
	public void updateInvoiceForStralfors(long updateKey, long subtype, Date startDate, Date endDate) throws ServerArchipelException
	{
		// The period is changed only when the subtype is above 0.
		if ( subtype > 0 )
			executeUpdate("update INVOICEHEADER set STARTDATE = ?, ENDDATE = ? where INVOICEHEADER_ID = ?", startDate, endDate, updateKey);
		markExported(updateKey, "STRALFORS", null);
	}

	/** The business unit that processes the customer's Stralfors invoices: the customer's default invoice business unit. */
	@Override
	public BusinessUnit getStralforsProcessingBU(long customerId, Language language) throws ServerArchipelException
	{
		// The default invoice business unit, else the default business unit; -1 when neither is
		// set.
		long buID = toLong(queryValue("select coalesce(DEFAULTINVOICEBUSINESSUNIT_ID, DEFAULTBUSINESSUNIT_ID) from CUSTOMER where CUSTOMER_ID = ?", customerId), -1);
		if ( buID <= 0 )
			return null;
		BusinessUnit bu = new BusinessUnit(buID);
		bu.setCode((String) queryValue("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?", buID));
		return bu;
	}

	/** The customer's latest finalized invoice for the Stralfors front page. */
	@Override
	public InvoiceHeader getInvoiceHeaderInfoForStralfors(long customerId, Language language) throws ServerArchipelException
	{
		List<InvoiceHeader> found = queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.FINALIZATIONTIMESTAMP is not null and IH.DOCUMENTTYPE = ?"
				+ " order by IH.INVOICEDATE desc, IH.INVOICEHEADER_ID desc", customerId, documentType);
		// Latest invoice date, then highest id; loaded with the export information.
		return found.isEmpty() ? null : (InvoiceHeader) getInvoiceInfoForExport(found.get(0));
	}

	/** The child invoices (of consolidated invoices) in the status given, not exported to Stralfors. */
	@Override
	public ArrayList getChildFrontPageInfoForStralforsExport(long userStatus, Language inavcType) throws ServerArchipelException
	{
		// Children only: a parent is set and is not the header itself.
		return queryHeaders("where IH.PARENTINVOICEHEADER_ID is not null and IH.PARENTINVOICEHEADER_ID <> IH.INVOICEHEADER_ID and IH.STATUS_ID = ? and "
				+ notExportedTo("STRALFORS") + " order by IH.PARENTINVOICEHEADER_ID, IH.INVOICENUMBER", userStatus);
	}

	@Override
	public ArrayList getAllChildsForPayByDeatilStralforsExport(long invoiceHeaderId) throws ServerArchipelException
	{
		return getChildrenForConsolidatedInvoices(invoiceHeaderId);
	}

	/** A header from the Stralfors export row: its id read back from the database. */
	@Override
	public InvoiceHeader fromDTOToInvoiceHeader(DTOInvoiceHeaderForExportStralfors dtoInvoiceHeader) throws ServerArchipelException
	{
		// null when there is no DTO or its id is 0 or less.
		return dtoInvoiceHeader != null && dtoInvoiceHeader.getInvoiceHeaderID() > 0 ? getInvoiceInfoForStralforsExport(dtoInvoiceHeader.getInvoiceHeaderID()) : null;
	}

	@Override
	public boolean existNotExportedInvStralfors(long customerId) throws ServerArchipelException
	{
		// Only finalized invoices count.
		return !toExport("STRALFORS", customerId, null, null).isEmpty();
	}

	@Override
	public boolean existNotExportedInvItella(long customerId) throws ServerArchipelException
	{
		return !toExport("ITELLA", customerId, null, null).isEmpty();
	}

	@Override
	public List<InvoiceHeader> getExportResendPostingToAxapta(long minInvoiceNr, long maxInvoiceNr, Date minInvoiceDate, Date maxInvoiceDate) throws ServerArchipelException
	{
		// the invoice numbers' range (bounds above 0), as BillingMgr.resendPostingsToAxapta (the one caller) hands it
		List<Object> params = new ArrayList<>();
		// No filters other than the invoice dates.
		StringBuilder where = new StringBuilder(printFilter(params, -1, -1, -1, -1, -1, -1, minInvoiceDate, maxInvoiceDate, false));
		// Inclusive bounds; 0 or less leaves an end open.
		addRange(where, params, "IH.INVOICENUMBER", minInvoiceNr, maxInvoiceNr);
		return queryHeaders("where " + where + " and IH.FINALIZATIONTIMESTAMP is not null order by IH.INVOICENUMBER", params.toArray());
	}

	@Override
	public List<InvoiceHeader> getExportResendPostingToAxapta(long headerId) throws ServerArchipelException
	{
		// The header whatever its status or finalization.
		return queryHeaders("where IH.INVOICEHEADER_ID = ?", headerId);
	}

	/** Records the invoice's posting to Axapta (Denmark). */
	@Override
	public void export_AxaptaDK(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		markExported(invoiceHeader.getID(), "AXAPTA", null);
		// the caller's boundary does not commit: the posting keeps its record, as the DAL's own procedures commit their work
		Transaction.commit();
	}

	@Override
	public void updateInvoicesForUndExport(long invoiceId, Date date) throws ServerArchipelException
	{
		markExported(invoiceId, "UND", date);
	}

	/** The invoices of the AR transactions listed, dated up to the date, not exported to UND. */
	@Override
	public ArrayList getInvoicesForUndExport(ArrayList arList, Date specDate) throws ServerArchipelException
	{
		List<Long> ids = idsOf(arList);
		if ( ids.isEmpty() )
			return new ArrayList<>();
		List<Object> params = new ArrayList<>(ids);
		params.add(specDate);
		return queryHeaders("where IH.INVOICEHEADER_ID in (select AT.INVOICEHEADER_ID from ARTRANSACTION AT where " + inIDs("AT.ARTRANSACTION_ID", ids)
				+ ") and IH.INVOICEDATE <= ? and " + notExportedTo("UND") + " order by IH.INVOICENUMBER", params.toArray());
	}

	/** Marks the finalized invoices of the plant process's plant as exported to Oracle AR (the number format is for the amounts written). */
	@Override
	public void exportOracleAccountReceivableInvoiceInfo(PlantProcess plantProcess, NumberFormat nf) throws ServerArchipelException
	{
		// The plant is reached through the invoice business unit.
		for ( InvoiceHeader ih : queryHeaders("join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID where BU.PLANT_ID = ?"
				+ " and IH.FINALIZATIONTIMESTAMP is not null and " + notExportedTo("ORACLEAR"), plantProcess.getPlant().getID()))
			markExported(ih.getID(), "ORACLEAR", null);
	}

	/**
	 * The route control's finalized invoices without a PDF export yet (when includeJobLog also the ones of a job log), the first
	 * argument read as the settlement (the one caller) hands it.
	 */
	@Override
	public List<InvoiceHeader> getInvoicesToExportToPDF(long routeControlId, boolean includeJobLog) throws ServerArchipelException
	{
		// includeJobLog switches the system name between "PDFJOB" and "PDF".
		return queryHeaders("where IH.ROUTECONTROL_ID = ? and IH.DOCUMENTTYPE = ? and IH.FINALIZATIONTIMESTAMP is not null and "
				+ notExportedTo(includeJobLog ? "PDFJOB" : "PDF") + " order by IH.INVOICENUMBER", routeControlId, documentType);
	}

	/** As getInvoicesToExportToPDF, of the plant's business units; with includePanNational of the customer's national account. */
	@Override
	public List<InvoiceHeader> getInvoicesToExportToPDF(long sessionCustomerId, boolean includeJobLog, long plantId, boolean includePanNational)
			throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// With includePanNational, the customer sits in the national account subselect, bound
		// after the literal document type. Customers without a national account never match, since
		// null = null is not true.
		StringBuilder where = new StringBuilder(includePanNational ? "IH.DOCUMENTTYPE = " + documentType
				+ " and (select C.NATIONALACCOUNT_ID from CUSTOMER C where C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID) = (select C2.NATIONALACCOUNT_ID from CUSTOMER C2"
				+ " where C2.CUSTOMER_ID = ?)" : printFilter(params, sessionCustomerId, -1, -1, -1, -1, -1, null, null, false));
		// So far the only placeholder, so it comes before the plant's.
		if ( includePanNational )
			params.add(sessionCustomerId);
		addFilter(where, params, plantId, "(select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID)");
		return queryHeaders("where " + where + " and IH.FINALIZATIONTIMESTAMP is not null and " + notExportedTo(includeJobLog ? "PDFJOB" : "PDF")
				+ " order by IH.INVOICENUMBER", params.toArray());
	}

	/** The customer's statements (document type 2) without a PDF export yet. */
	@Override
	public List<Long> getStatementsForExportToPdf(long customerId, boolean includeJobLog) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		// By bill-to customer, document type 2.
		for ( Object id : queryColumn("select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.BILLTOCUSTOMER_LINK_ID = ? and IH.DOCUMENTTYPE = 2 and "
				+ notExportedTo(includeJobLog ? "PDFJOB" : "PDF") + " order by IH.INVOICENUMBER", customerId))
			ids.add(((Number) id).longValue());
		return ids;
	}

	/** The client (web) invoices without a PDF yet: those shown on the web. */
	@Override
	public List<InvoiceHeader> getClientInvoicesToExportToPDF() throws ServerArchipelException
	{
		// Of any document type.
		return queryHeaders("where IH.SHOWONWEB = 1 and IH.FINALIZATIONTIMESTAMP is not null and " + notExportedTo("PDF") + " order by IH.INVOICENUMBER");
	}

	/** Whether the invoice has an EDI record. */
	@Override
	public boolean existsEDIInfo(InvoiceHeader invoice) throws ServerArchipelException
	{
		return toLong(queryValue("select count(*) from INVOICEEDIINFO where INVOICEHEADER_ID = ?", invoice.getID()), 0) > 0;
	}

	/** Writes the invoice's EDI record (its purchase order and EDI method) when toSave; removes it otherwise. */
	@Override
	public void createOrUpdateEDIInfo(InvoiceHeader currentObject, boolean toSave) throws ServerArchipelException
	{
		// Always deleted first, so when toSave is false the record is simply gone.
		executeUpdate("delete from INVOICEEDIINFO where INVOICEHEADER_ID = ?", currentObject.getID());
		// The purchase order is copied from the header row.
		if ( toSave )
			executeUpdate("insert into INVOICEEDIINFO (INVOICEHEADER_ID, PURCHASEORDER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)", currentObject.getID(),
					queryValue("select PURCHASEORDER from INVOICEHEADER where INVOICEHEADER_ID = ?", currentObject.getID()), getSysUserID(),
					new Timestamp(System.currentTimeMillis()));
	}

	/** What the invoice's EDI record lacks (the purchase order); null when complete. */
	@Override
	public String getIncompleteEDIInformation(InvoiceHeader invoice) throws ServerArchipelException
	{
		Object purchaseOrder = queryValue("select PURCHASEORDER from INVOICEEDIINFO where INVOICEHEADER_ID = ?", invoice.getID());
		// No row, a null value or an empty value all count as missing.
		return purchaseOrder == null || purchaseOrder.toString().isEmpty() ? "PURCHASEORDER" : null;
	}

	// ---------------------------------------------------------------- settlement, finalization and payments

	/** Writes what the settlement changed on the invoice: status, reject reason, amounts collected and paid. */
	@Override
	public void updateInvoiceForCompleteSettlement(InvoiceHeader headerToUpdate) throws ServerArchipelException
	{
		// A null status clears STATUS_ID. Also stamps the user and the time.
		executeUpdate("update INVOICEHEADER set STATUS_ID = ?, SETTLEMENTREJECTREASON = ?, CASHCOLLECTED = ?, PAIDAMOUNT = ?, PAYTHISAMOUNT = ?, TOTALPLUSADJUSTMENT = ?,"
				+ " TOTALMINUSADJUSTMENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?",
				headerToUpdate.getStatus() != null ? headerToUpdate.getStatus().getID() : null, headerToUpdate.getSettlementRejectReason(), headerToUpdate.getCashCollected(),
				headerToUpdate.getPaidAmount(), headerToUpdate.getPayThisAmount(), headerToUpdate.getTotalPlusAdjustment(), headerToUpdate.getTotalMinusAdjustment(),
				getSysUserID(), new Timestamp(System.currentTimeMillis()), headerToUpdate.getID());
	}

	/** Writes the finalization: number, invoice date, status and the finalization stamp. */
	@Override
	public void updateInvoiceForFinalizeInvoices(InvoiceHeader headerToUpdate) throws ServerArchipelException
	{
		// Setting FINALIZATIONTIMESTAMP makes the invoice count as finalized in every selection.
		executeUpdate("update INVOICEHEADER set INVOICENUMBER = ?, INVOICEDATE = ?, STATUS_ID = ?, FINALIZATIONTIMESTAMP = ?, SYSTEMUSER_ID = ? where INVOICEHEADER_ID = ?",
				headerToUpdate.getInvoiceNumber(), headerToUpdate.getInvoiceDate(), headerToUpdate.getStatus() != null ? headerToUpdate.getStatus().getID() : null,
				new Timestamp(System.currentTimeMillis()), getSysUserID(), headerToUpdate.getID());
	}

	/** The settlement reject reason of the invoices (headers or ids). */
	@Override
	public void updateInvoicesForSettlementRejectReason(ArrayList selectedInvoices, int idForLog) throws ServerArchipelException
	{
		// idForLog is written as the reason.
		for ( Long id : idsOf(selectedInvoices))
			executeUpdate("update INVOICEHEADER set SETTLEMENTREJECTREASON = ? where INVOICEHEADER_ID = ?", idForLog, id);
	}

	/** The paid amount of each invoice becomes what its AR transactions show as applied. */
	@Override
	public void updateInvoicesForPaidAmount(ArrayList invoiceIds) throws ServerArchipelException
	{
		// Only debit AR transactions count, and none gives 0. The id binds twice.
		for ( Long id : idsOf(invoiceIds))
			executeUpdate("update INVOICEHEADER set PAIDAMOUNT = (select coalesce(sum(AT.TOTALAPPLIEDAMOUNT), 0) from ARTRANSACTION AT where AT.INVOICEHEADER_ID = ?"
					+ " and AT.DEBITCREDIT = 'D') where INVOICEHEADER_ID = ?", id, id);
	}

	/** Writes the invoice's plus and minus adjustment totals; false when the invoice does not exist. */
	@Override
	public boolean updateTotalPlusTotalMinusAdj(InvoiceHeader invoice) throws ServerArchipelException
	{
		// false when no row changed, including after a failure the handler does not rethrow.
		return executeUpdate("update INVOICEHEADER set TOTALPLUSADJUSTMENT = ?, TOTALMINUSADJUSTMENT = ? where INVOICEHEADER_ID = ?", invoice.getTotalPlusAdjustment(),
				invoice.getTotalMinusAdjustment(), invoice.getID()) > 0;
	}

	/** The check number given for the invoice's payment. */
	@Override
	public void updateInvoiceCheckNumber(long headerId, String temporaryNumber) throws ServerArchipelException
	{
		// Update first; an insert when there is no payment row yet.
		if ( executeUpdate("update INVOICEHEADERPAYMENT set CHECKNUMBER = ? where INVOICEHEADER_ID = ?", temporaryNumber, headerId) == 0 )
			executeUpdate("insert into INVOICEHEADERPAYMENT (INVOICEHEADER_ID, CHECKNUMBER) values (?, ?)", headerId, temporaryNumber);
	}

	/** The bank account the invoice is to be paid to. */
	@Override
	public void updateBankAccount(long invoiceHeaderId, String applicationBankAccount, long bankAccountNumber) throws ServerArchipelException
	{
		if ( executeUpdate("update INVOICEHEADERPAYMENT set BANKACCOUNT = ?, BANKACCOUNTNUMBER = ? where INVOICEHEADER_ID = ?", applicationBankAccount, bankAccountNumber,
				invoiceHeaderId) == 0 )
			executeUpdate("insert into INVOICEHEADERPAYMENT (INVOICEHEADER_ID, BANKACCOUNT, BANKACCOUNTNUMBER) values (?, ?, ?)", invoiceHeaderId, applicationBankAccount,
					bankAccountNumber);
	}

	/** The due date of the invoice (its extra info); null when none is set. */
	@Override
	public Date getPaymentTermsDueDate(long invoiceHeaderID) throws ServerArchipelException
	{
		return sqlDate(queryValue("select PAYMENTTERMSDUEDATE from INVOICEHEADEREXTRAINFO where INVOICEHEADER_ID = ?", invoiceHeaderID));
	}

	/** The due date in the month: the invoice's due day (day of its own due date, else of its invoice date) in that year and month. */
	@Override
	public Date getPaymentTermsDueDate(InvoiceHeader invoice, int year, int month)
	{
		// The day comes from the due date, else from the invoice date, else from today.
		java.time.LocalDate base = invoice.getPaymentTermsDueDate() != null ? invoice.getPaymentTermsDueDate().toLocalDate()
				: invoice.getInvoiceDate() != null ? invoice.getInvoiceDate().toLocalDate() : java.time.LocalDate.now();
		java.time.YearMonth yearMonth = java.time.YearMonth.of(year, month);
		// The day is clamped to the month's length: day 31 gives the 30th in a 30-day month and
		// the 28th or 29th in February. YearMonth.of throws for a month outside 1 to 12.
		return Date.valueOf(yearMonth.atDay(Math.min(base.getDayOfMonth(), yearMonth.lengthOfMonth())));
	}

	/** The invoices get the date as due date. */
	@Override
	public void updateInvoiceDateForInvoiceHeaders(ArrayList ids, Date dueDate) throws ServerArchipelException
	{
		for ( Long id : idsOf(ids))
			if ( executeUpdate("update INVOICEHEADEREXTRAINFO set PAYMENTTERMSDUEDATE = ? where INVOICEHEADER_ID = ?", dueDate, id) == 0 )
				executeUpdate("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTTERMSDUEDATE) values (?, ?)", id, dueDate);
	}

	/** After a statement: the debtor's open invoices of the customer (any customer when 0 or less) get the statement's due date. */
	@Override
	public void updateDueDateForInvoicesAfterGenerateStatement(Date statementDueDate, Customer debtor, long customerId) throws ServerArchipelException
	{
		// queryColumn gives Number values, which updateInvoiceDateForInvoiceHeaders takes through
		// idsOf. customerId binds twice.
		ArrayList ids = queryColumn("select distinct IH.INVOICEHEADER_ID from INVOICEHEADER IH join ARTRANSACTION AT on AT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
				+ " where IH.BILLTOCUSTOMER_LINK_ID = ? and (? <= 0 or IH.DELTOCUSTOMER_LINK_ID = ?) and AT.ISOPEN_YN = 'Y'", debtor.getID(), customerId, customerId);
		updateInvoiceDateForInvoiceHeaders(ids, statementDueDate);
	}

	/** Cancelling an invoice closes its finance charge AR transactions (finance charge: debit type 17). */
	@Override
	public void updateFinanceChargeForCancel(InvoiceHeader headerToUpdate) throws ServerArchipelException
	{
		// Closes the transactions; their amounts stay.
		executeUpdate("update ARTRANSACTION set ISOPEN_YN = 'N' where INVOICEHEADER_ID = ? and ARTRANSACTIONTYPE_ID in (select ARTRANSACTIONTYPE_ID from ARTRANSACTIONTYPE"
				+ " where DEBITCREDIT = 'D' and TYPENUMBER = 17)", headerToUpdate.getID());
	}

	/** The processing business unit for the invoice's AR transaction: the invoice's business unit, else the default one given. */
	@Override
	public BusinessUnit getProcessBUForARTransaction(long invoiceID, boolean isForExportToPayBy, long defaultBUID) throws ServerArchipelException
	{
		// -1 when there is no invoice or business unit. The default is used when above 0,
		// otherwise the result is null.
		long buID = toLong(queryValue("select INVOICEBUSINESSUNIT_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID), -1);
		if ( buID <= 0 )
			buID = defaultBUID;
		return buID > 0 ? new BusinessUnit(buID) : null;
	}

	/** Whether the pay-by customer pays invoices of other customers. */
	@Override
	public boolean checkInvoicesForPayByCustomer(long payByCustomerId) throws ServerArchipelException
	{
		// Only invoices of other customers count.
		return toLong(queryValue("select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ? and DELTOCUSTOMER_LINK_ID <> BILLTOCUSTOMER_LINK_ID", payByCustomerId),
				0) > 0;
	}

	/** The not finalized invoices billed to the first customer are billed to the second. */
	@Override
	public void updateInvoicesForPayByCustomer(long oldPayByCustomerId, long newPayByCustomerId) throws ServerArchipelException
	{
		// Finalized invoices keep their bill-to.
		executeUpdate("update INVOICEHEADER set BILLTOCUSTOMER_LINK_ID = ? where BILLTOCUSTOMER_LINK_ID = ? and FINALIZATIONTIMESTAMP is null", newPayByCustomerId,
				oldPayByCustomerId);
	}

	/** The balance of the debtor (for the customer, when given) before the period end: its AR transactions' open amounts up to then. */
	@Override
	public double getPreviousBalanceForStatement(Date periodEndDate, Customer debtor, Customer customer) throws ServerArchipelException
	{
		// Debits add and credits subtract, each as its amount less what is applied: a debit of 100
		// with 40 applied and a credit of 30 give 60 - 30 = 30. Only transactions dated before the
		// period end count, and no rows gives 0.
		Object balance = queryValue("select sum(case when AT.DEBITCREDIT = 'D' then 1 else -1 end * (AT.AMOUNT - coalesce(AT.TOTALAPPLIEDAMOUNT, 0))) from ARTRANSACTION AT"
				+ " where AT.BILLTOCUSTOMER_LINK_ID = ? and AT.ARTRANSACTIONDATE < ? and (? <= 0 or AT.DELTOCUSTOMER_LINK_ID = ?)", debtor.getID(), periodEndDate,
				customer != null ? customer.getID() : -1, customer != null ? customer.getID() : -1);
		return balance != null ? ((Number) balance).doubleValue() : 0;
	}

	/** The open debit amount of the customer's AR transactions aged between the days (inclusive). */
	@Override
	public double getOldTransactionsAmountByDays(long customerId, int minDays, int maxDays) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		// minDays 30 and maxDays 60 select open debits dated 30 to 60 days before today, both ends
		// included; maxDays below minDays selects nothing.
		Object amount = queryValue("select sum(AT.AMOUNT - coalesce(AT.TOTALAPPLIEDAMOUNT, 0)) from ARTRANSACTION AT where AT.BILLTOCUSTOMER_LINK_ID = ?"
				+ " and AT.DEBITCREDIT = 'D' and AT.ISOPEN_YN = 'Y' and AT.ARTRANSACTIONDATE <= ? and AT.ARTRANSACTIONDATE >= ?", customerId,
				Date.valueOf(today.toLocalDate().minusDays(minDays)), Date.valueOf(today.toLocalDate().minusDays(maxDays)));
		return amount != null ? ((Number) amount).doubleValue() : 0;
	}

	/** The first of the customers listed with an invoice dated up to the settlement date that is not settled; -1 when none. */
	@Override
	public long getCustomerWithNotSettledInvoice(ArrayList currentCustomerArrayList, Date settlementDate) throws ServerArchipelException
	{
		// Both status ids are looked up once.
		long settled = statusIN("2");
		long cancelled = statusIN("3");
		// Goes in list order and returns the first customer with an invoice dated up to the date
		// in any other status. A null status never counts, since <> against null is not true.
		for ( Long customerID : idsOf(currentCustomerArrayList))
			if ( toLong(queryValue("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE <= ? and STATUS_ID <> ? and STATUS_ID <> ?", customerID,
					settlementDate, settled, cancelled), 0) > 0 )
				return customerID;
		return -1;
	}

	/** The customer's statements (document type 2) dated from the date; with invoiceInAdvance also those dated later than today. */
	@Override
	public ArrayList getStatementsForCustomerFinancialDetails(Date customerBalanceDate, long sessioncusId, boolean invoiceInAdvance) throws ServerArchipelException
	{
		// The parameter array matches the text: without invoiceInAdvance, today's date is the
		// third placeholder.
		return queryHeaders("where IH.BILLTOCUSTOMER_LINK_ID = ? and IH.DOCUMENTTYPE = 2 and IH.INVOICEDATE >= ?" + (invoiceInAdvance ? "" : " and IH.INVOICEDATE <= ?")
				+ " order by IH.INVOICEDATE desc", invoiceInAdvance ? new Object[] { sessioncusId, customerBalanceDate }
						: new Object[] { sessioncusId, customerBalanceDate, new Date(System.currentTimeMillis()) });
	}

	/**
	 * Whether the credit of an invoice line reduced by the delivered amount leaves an excess:
	 * lines credited for less than their amount get the difference as excess (the amount given).
	 */
	@Override
	public void updateInvoiceLineExcessAmountForCredit(long creditInvoiceLineID) throws ServerArchipelException
	{
		// ADJUSTEDAMOUNT becomes the line's amount less the sum of the lines whose
		// CREDITINVOICELINE_ID names it: amount 100 and credit lines summing 30 give 70, and no
		// credit lines give the full amount.
		executeUpdate("update INVOICELINE set ADJUSTEDAMOUNT = AMOUNT - coalesce((select sum(C.AMOUNT) from INVOICELINE C where C.CREDITINVOICELINE_ID = INVOICELINE.INVOICELINE_ID), 0)"
				+ " where INVOICELINE_ID = ?", creditInvoiceLineID);
	}

	/**
	 * A settlement delivered less than invoiced: the product line of the invoice (product, size,
	 * finishing method) gets the quantity still to deliver.
	 */
	@Override
	public void updateDeliveredAmountForInvoice(long invoiceHeaderID, long productID, long sizeDefinitionID, long finishingMethodID, double amountToDeliver)
			throws ServerArchipelException
	{
		// Product, size and finishing method must all match; every matching product row of the
		// invoice's lines is set.
		executeUpdate("update INVOICELINEPRODUCT set ADJUSTMENTDELIVEREDQTY = ? where INVOICELINE_ID in (select IL.INVOICELINE_ID from INVOICELINE IL"
				+ " where IL.INVOICEHEADER_ID = ?) and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? and FINISHINGMETHOD_ID = ?", amountToDeliver, invoiceHeaderID,
				productID, sizeDefinitionID, finishingMethodID);
	}

	// ---------------------------------------------------------------- invoices of a route control

	private static final String GENERATED_LINES = "exists (select 1 from INVOICELINE GL where GL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and GL.GENERATED = 'Y')";

	/** The route control's not finalized invoices made by the invoice generation (with generated lines). */
	@Override
	public List<InvoiceHeader> getGeneratedInvoiceHeaders(long routeControlID) throws ServerArchipelException
	{
		// GENERATED 'Y' marks a line made by the generation.
		return queryHeaders("where IH.ROUTECONTROL_ID = ? and IH.FINALIZATIONTIMESTAMP is null and " + GENERATED_LINES + " order by IH.INVOICENUMBER", routeControlID);
	}

	/** As getGeneratedInvoiceHeaders, dated on the driving date; woExpAPIBS leaves out the ones exported to the API BS. */
	@Override
	public List<InvoiceHeader> getGeneratedInvoiceHeaders(long routeControlID, Date minInvoiceDate, boolean woExpAPIBS) throws ServerArchipelException
	{
		// With woExpAPIBS, invoices recorded as exported to "APIBS" are left out.
		return queryHeaders("where IH.ROUTECONTROL_ID = ? and IH.INVOICEDATE = ? and IH.FINALIZATIONTIMESTAMP is null and " + GENERATED_LINES
				+ (woExpAPIBS ? " and " + notExportedTo("APIBS") : "") + " order by IH.INVOICENUMBER", routeControlID, minInvoiceDate);
	}

	/** The route control's not finalized invoices made by hand (no generated lines). */
	@Override
	public List<InvoiceHeader> getManualInvoiceHeaders(long routeControlID) throws ServerArchipelException
	{
		// A header without any lines counts as manual, because "not exists" holds for it.
		return queryHeaders("where IH.ROUTECONTROL_ID = ? and IH.FINALIZATIONTIMESTAMP is null and not " + GENERATED_LINES + " order by IH.INVOICENUMBER", routeControlID);
	}

	@Override
	public List<InvoiceHeader> getManualInvoiceHeaders(long routeControlID, Date minInvoiceDate, boolean woExpAPIBS) throws ServerArchipelException
	{
		return queryHeaders("where IH.ROUTECONTROL_ID = ? and IH.INVOICEDATE = ? and IH.FINALIZATIONTIMESTAMP is null and not " + GENERATED_LINES
				+ (woExpAPIBS ? " and " + notExportedTo("APIBS") : "") + " order by IH.INVOICENUMBER", routeControlID, minInvoiceDate);
	}

	/** The route control's not finalized invoices dated on another day than the driving date: redeliveries. */
	@Override
	public List<InvoiceHeader> getRedelivInvoiceHeaders(long routeControlID, Date minInvoiceDate) throws ServerArchipelException
	{
		// A null invoice date never counts, since <> against null is not true.
		return queryHeaders("where IH.ROUTECONTROL_ID = ? and IH.INVOICEDATE <> ? and IH.FINALIZATIONTIMESTAMP is null order by IH.INVOICENUMBER", routeControlID,
				minInvoiceDate);
	}

	// ---------------------------------------------------------------- sample invoices

	/** A sample invoice takes its id as its number and is marked as sample (INVOICESAMPLE). */
	@Override
	public void updateSampleInvoiceNumber(InvoiceHeader invoice) throws ServerArchipelException
	{
		// The number becomes the header's own id.
		executeUpdate("update INVOICEHEADER set INVOICENUMBER = INVOICEHEADER_ID where INVOICEHEADER_ID = ?", invoice.getID());
		// The INVOICESAMPLE row is inserted only once.
		if ( toLong(queryValue("select count(*) from INVOICESAMPLE where INVOICEHEADER_ID = ?", invoice.getID()), 0) == 0 )
			executeUpdate("insert into INVOICESAMPLE (INVOICEHEADER_ID) values (?)", invoice.getID());
	}

	/**
	 * A header is a sample when it has an INVOICESAMPLE row.
	 */
	private static final String SAMPLE = "exists (select 1 from INVOICESAMPLE S where S.INVOICEHEADER_ID = IH.INVOICEHEADER_ID)";

	@Override
	public boolean hasTestInvoices(long customerId) throws ServerArchipelException
	{
		return toLong(queryValue("select count(*) from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and " + SAMPLE, customerId), 0) > 0;
	}

	@Override
	public List<Long> getSampleInvoicesForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException
	{
		List<Long> ids = idsOf(routeControls);
		List<Long> result = new ArrayList<>();
		if ( ids.isEmpty() )
			return result;
		// The in-condition sits in parentheses because it is joined with "and".
		for ( Object id : queryColumn("select IH.INVOICEHEADER_ID from INVOICEHEADER IH where (" + inIDs("IH.ROUTECONTROL_ID", ids) + ") and " + SAMPLE, ids.toArray()))
			result.add(((Number) id).longValue());
		return result;
	}

	/** Removes every sample invoice with its lines. */
	@Override
	public void removeAllSampleInvoices() throws ServerArchipelException
	{
		// The ids are read while the INVOICESAMPLE rows still exist. Emptying that table first
		// would leave the SAMPLE condition nothing to match.
		removeInvoiceHeaders(queryColumn("select IH.INVOICEHEADER_ID from INVOICEHEADER IH where " + SAMPLE));
		executeUpdate("delete from INVOICESAMPLE");
	}

	@Override
	public boolean existsGeneratedSampleInvoice(long customerId, long debtorId, Date minInvoiceDate) throws ServerArchipelException
	{
		return toLong(queryValue("select count(*) from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ? and IH.BILLTOCUSTOMER_LINK_ID = ? and IH.INVOICEDATE >= ? and "
				+ SAMPLE, customerId, debtorId, minInvoiceDate), 0) > 0;
	}

	// ---------------------------------------------------------------- credit invoices

	/** A credit invoice (of a credited invoice) takes the number series of credits: the credited invoice's number negated is its reference. */
	@Override
	public void updateCreditInvoiceSeries(InvoiceHeader invoice) throws ServerArchipelException
	{
		// The credited invoice gets CREDITED 1; the credit invoice itself is not changed.
		executeUpdate("update INVOICEHEADER set CREDITED = 1 where INVOICEHEADER_ID = (select CREDITEDINVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ?)",
				invoice.getID());
	}

	@Override
	public void updateCreditInvoiceSeriesForChildInvoices(InvoiceHeader parentIH) throws ServerArchipelException
	{
		// Marks the invoice each child credits.
		for ( InvoiceHeader child : getChildrenForConsolidatedInvoices(parentIH.getID()))
			updateCreditInvoiceSeries(child);
	}

	/** Whether the customer has credited invoices (more than one when checkNumberOfInv). */
	@Override
	public boolean hasCreditedInvoiceLines(long customerId, boolean checkNumberOfInv) throws ServerArchipelException
	{
		// More than one credited invoice when checkNumberOfInv, otherwise at least one.
		return toLong(queryValue("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and CREDITED <> 0", customerId), 0) > (checkNumberOfInv ? 1 : 0);
	}

	// ---------------------------------------------------------------- US taxes

	/** The state, county and city tax authorities of the invoice's customer. */
	@Override
	public TaxAuthoritiesDTO getTaxAuthorities(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		TaxAuthoritiesDTO dto = new TaxAuthoritiesDTO();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select C.STATES_ID, C.COUNTYTAXAUTHORITY_ID, C.CITYTAXAUTHORITY_ID from INVOICEHEADER IH"
					+ " join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID where IH.INVOICEHEADER_ID = ?");
			stmt.setLong(1, invoiceHeader.getID());
			rs = stmt.executeQuery();
			if ( rs.next() )
			{
				long id = rs.getLong(1);
				// wasNull after each getLong tells a null authority from a real id.
				dto.setState(rs.wasNull() ? null : new States(id));
				id = rs.getLong(2);
				dto.setCounty(rs.wasNull() ? null : new CityCounty(id));
				id = rs.getLong(3);
				dto.setCity(rs.wasNull() ? null : new CityCounty(id));
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return dto;
	}

	/** The header with its extra (tax) info. */
	@Override
	public void loadUSInfo(PersistentObject invoiceHeader) throws ServerArchipelException
	{
		loadInfo((InvoiceHeader) invoiceHeader);
		getInvoiceExtraInfo(invoiceHeader);
	}

	/** Stores the header and its extra (tax) info. */
	@Override
	public void storeUS(PersistentObject invoiceHeader) throws ServerArchipelException
	{
		store((InvoiceHeader) invoiceHeader);
		// The header first, then its extra info, without a fallback due date.
		updateSubsetExtraInfo(invoiceHeader, null);
	}

	/** The customer's invoices dated in the tax service batches, oldest first (latest first with reverseOrder). */
	@Override
	public List<InvoiceHeader> getInvoiceHeadersForVertexBatchControl(long customerId, boolean reverseOrder) throws ServerArchipelException
	{
		// DOCUMENTNUMBER holds text, so the invoice number is cast to compare.
		return queryHeaders("where IH.DELTOCUSTOMER_LINK_ID = ? and IH.DOCUMENTTYPE = ? and exists (select 1 from VERTEXTRANSACTIONLOG VTL"
				+ " where VTL.DOCUMENTNUMBER = cast(IH.INVOICENUMBER as varchar(255))) order by IH.INVOICEDATE" + (reverseOrder ? " desc" : ""), customerId, documentType);
	}

	/** Whether the invoice's tax service log rows are quotations (document type QUOTATION). */
	@Override
	public boolean existsInvoiceInQuotationVertexBatchControl(long invoiceHeaderId) throws ServerArchipelException
	{
		return toLong(queryValue("select count(*) from VERTEXTRANSACTIONLOG VTL join INVOICEHEADER IH on VTL.DOCUMENTNUMBER = cast(IH.INVOICENUMBER as varchar(255))"
				+ " where IH.INVOICEHEADER_ID = ? and VTL.MESSAGETYPE = 'QUOTATION'", invoiceHeaderId), 0) > 0;
	}

	// ---------------------------------------------------------------- remaining reads and updates

	/** The invoices (with customer info) of the special order's lines. */
	@Override
	public ArrayList getInvoiceInfoAfterUpdateOfSpecialOrder(long spOrderBPID) throws ServerArchipelException
	{
		return queryHeaders("where IH.INVOICEHEADER_ID in (select PNL.INVOICEHEADER_ID from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ?) order by IH.INVOICENUMBER",
				spOrderBPID);
	}

	/** The invoice, customer and date of a change of the customer's wearers, recorded for the invoice. */
	@Override
	public void updateChanges_Customer_Wearer(long invoiceHeaderID, long customerID, Date invoiceDate) throws ServerArchipelException
	{
		// invoiceDate is stored as CHANGEDATE.
		executeUpdate("insert into INVOICEWEARERCHANGE (INVOICEHEADER_ID, CUSTOMER_ID, CHANGEDATE) values (?, ?, ?)", invoiceHeaderID, customerID, invoiceDate);
	}

	/** Whether the customer has delivered products not invoiced yet: packing note lines without invoice. */
	@Override
	public boolean existsNotInvoicedInfo(String selectionCriteria, long productStatusId, long invoiceCustomerId, boolean skipUrgentOrders, boolean skipOnHold,
			boolean includeProductLineCreditInfo) throws ServerArchipelException
	{
		// Packing note lines of the customer's delivery points that name no invoice.
		return toLong(queryValue("select count(*) from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
				+ " join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID where DP.CUSTOMER_ID = ? and PNL.INVOICEHEADER_ID is null", invoiceCustomerId), 0) > 0;
	}

	/** The EU invoices of the customer for the web: shown on the web, period from the date, of the business unit when given. */
	@Override
	public ArrayList<InvoiceHeader> getEUInvoicesForWeb(Date invoicePeriodStartDate, long customerId, boolean includeEuWebTrans, long applicationBUId)
			throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder(printFilter(params, customerId, -1, applicationBUId, -1, -1, -1, null, null, false));
		if ( invoicePeriodStartDate != null )
		{
			where.append(" and IH.STARTDATE >= ?");
			params.add(invoicePeriodStartDate);
		}
		// includeEuWebTrans drops the SHOWONWEB condition.
		if ( !includeEuWebTrans )
			where.append(" and IH.SHOWONWEB = 1");
		return queryHeaders("where " + where + " order by IH.INVOICENUMBER", params.toArray());
	}

	/** Washes billed to the customer (national account, business unit) on the wash line code between the dates: the billed quantity. */
	@Override
	public int getWashBilledQuantity(long customerId, long panNationalId, long applicationBUId, long washLineCodeId, boolean filterWashLineCode, Date firstDate,
			Date lastDate) throws ServerArchipelException
	{
		return getWashBilledQuantity(customerId, panNationalId, applicationBUId, washLineCodeId, filterWashLineCode, firstDate, lastDate, -1, false);
	}

	@Override
	public int getWashBilledQuantity(long customerId, long panNationalId, long applicationBUId, long washLineCodeId, boolean filterWashLineCode, Date firstDate,
			Date lastDate, long routeNumber, boolean directOrPeriodical) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		String where = washFilter(params, customerId, panNationalId, applicationBUId, washLineCodeId, filterWashLineCode, firstDate, lastDate, routeNumber);
		Object quantity = queryValue("select sum(IL.BILLEDQTY) from INVOICELINE IL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID where " + where
				+ (directOrPeriodical ? " and IH.STARTDATE is not null" : ""), params.toArray());
		return quantity != null ? ((Number) quantity).intValue() : 0;
	}

	private String washFilter(List<Object> params, long customerId, long panNationalId, long applicationBUId, long washLineCodeId, boolean filterWashLineCode,
			Date firstDate, Date lastDate, long routeNumber)
	{
		// printFilter's placeholders come first, then the line type and the route number. The IL
		// condition works only in statements that join INVOICELINE as IL.
		StringBuilder where = new StringBuilder(printFilter(params, customerId, -1, applicationBUId, panNationalId, -1, -1, firstDate, lastDate, false));
		// The line type filter applies only when asked for and the id is above 0.
		if ( filterWashLineCode )
			addFilter(where, params, washLineCodeId, "IL.INVOICELINETYPE_ID");
		addFilter(where, params, routeNumber, "(select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = IH.ROUTE_ID)");
		return where.toString();
	}

	/** As getWashBilledQuantity per ISO year and week ("yyyyww") of the invoice date. */
	@Override
	public Hashtable getWashBilledQuantityPerYearWeek(long customerId, long panNationalId, long applicationBUId, long itemId, boolean filterItem, Date firstDate,
			Date lastDate) throws ServerArchipelException
	{
		return getWashBilledQuantityPerYearWeek(customerId, panNationalId, applicationBUId, itemId, filterItem, firstDate, lastDate, -1, new Hashtable());
	}

	/** Adds the quantities to the table given (a new one when null). */
	@Override
	public Hashtable getWashBilledQuantityPerYearWeek(long customerId, long panNationalId, long applicationBUId, long itemId, boolean filterItem, Date firstDate,
			Date lastDate, long routeNumber, Hashtable quantities) throws ServerArchipelException
	{
		Hashtable result = quantities != null ? quantities : new Hashtable();
		List<Object> params = new ArrayList<>();
		// The item id and flag go into the line type filter.
		String where = washFilter(params, customerId, panNationalId, applicationBUId, itemId, filterItem, firstDate, lastDate, routeNumber);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select IH.INVOICEDATE, IL.BILLEDQTY from INVOICELINE IL join INVOICEHEADER IH"
					+ " on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID where " + where);
			bind(stmt, params.toArray());
			rs = stmt.executeQuery();
			java.time.temporal.WeekFields iso = java.time.temporal.WeekFields.ISO;
			while ( rs.next() )
			{
				java.time.LocalDate date = rs.getDate(1).toLocalDate();
				// Uses the ISO week-based year with its week, so days around New Year count with
				// the week they belong to; week 5 of 2024 gives "202405".
				String key = String.format("%04d%02d", date.get(iso.weekBasedYear()), date.get(iso.weekOfWeekBasedYear()));
				Object old = result.get(key);
				// Quantities add to what the table already holds for the week, so a table passed
				// in accumulates over calls. getInt drops fractions per line.
				result.put(key, (old != null ? ((Number) old).intValue() : 0) + rs.getInt(2));
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The cut-off date of the business units (all when none given) goes back to the one before the last finalization: the latest invoice end date that is finalized. */
	@Override
	public void restoreCutOffDate(long applicationBUId) throws ServerArchipelException
	{
		// Business units without finalized invoices get a null cut-off. The id binds twice for the
		// "? <= 0" switch.
		executeUpdate("update INVOICECUTOFF set CUTOFFDATE = (select max(IH.ENDDATE) from INVOICEHEADER IH where IH.INVOICEBUSINESSUNIT_ID = INVOICECUTOFF.BUSINESSUNIT_ID"
				+ " and IH.FINALIZATIONTIMESTAMP is not null) where ? <= 0 or BUSINESSUNIT_ID = ?", applicationBUId, applicationBUId);
	}

	@Override
	public void restoreCutOffDate() throws ServerArchipelException
	{
		restoreCutOffDate(-1);
	}

	/** The cleanup of historical invoice data of the cost center is recorded as done by the log. */
	@Override
	public void updateCostCenterHistInvDataStatus(long costCenterId, long scheduledProcessLogId) throws ServerArchipelException
	{
		executeUpdate("insert into CLEANUPHISTINVDATA (COSTCENTER_ID, SCHEDULEDPROCESSLOG_ID, CLEANUPTIMESTAMP) values (?, ?, ?)", costCenterId, scheduledProcessLogId,
				new Timestamp(System.currentTimeMillis()));
	}

	/** The finalized invoices whose historical data is to be cleaned up: finalized over a year ago, listed in the temporary table. */
	@Override
	public ArrayList getInvoiceHeadersForCleanUpHistInvData(ScheduledProcessLogFile logFile) throws ServerArchipelException
	{
		// Emptied first so that ids of earlier runs do not remain.
		executeUpdate("delete from TMPCLEANUPINVOICEHEADER");
		// One year back from now on the server clock. Headers that are not finalized (null stamp)
		// never match.
		executeUpdate("insert into TMPCLEANUPINVOICEHEADER (INVOICEHEADER_ID) select INVOICEHEADER_ID from INVOICEHEADER where FINALIZATIONTIMESTAMP < ?",
				Timestamp.valueOf(java.time.LocalDateTime.now().minusYears(1)));
		ArrayList<InvoiceHeader> headers = queryHeaders("where IH.INVOICEHEADER_ID in (select INVOICEHEADER_ID from TMPCLEANUPINVOICEHEADER) order by IH.INVOICEHEADER_ID");
		// The count goes into the log.
		if ( logFile != null )
			logFile.addMessageLinePlusNewLine(headers.size() + " invoices");
		return headers;
	}

	@Override
	public void deleteTempTableInvoiceHeadersForCleanUpHistInvData() throws ServerArchipelException
	{
		executeUpdate("delete from TMPCLEANUPINVOICEHEADER");
	}

	/** Leaves out of the collection the invoices with outstanding service (an open AR transaction of type service, debit 6). */
	@Override
	public void removeInvoicesWithOustandingSERfromCollection(ArrayList collection)
	{
		collection.removeIf(entry -> {
			// Entries are ids or persistent objects.
			long id = entry instanceof PersistentObject ? ((PersistentObject) entry).getID() : ((Number) entry).longValue();
			try
			{
				return toLong(queryValue("select count(*) from ARTRANSACTION AT join ARTRANSACTIONTYPE ATT on ATT.ARTRANSACTIONTYPE_ID = AT.ARTRANSACTIONTYPE_ID"
						+ " where AT.INVOICEHEADER_ID = ? and AT.ISOPEN_YN = 'Y' and ATT.DEBITCREDIT = 'D' and ATT.TYPENUMBER = 6", id), 0) > 0;
			}
			catch ( ServerArchipelException e)
			{
				// A failure is logged and the entry is kept.
				ExceptionHandlerServer.handleWithLogOnly(e, "removeInvoicesWithOustandingSERfromCollection");
				return false;
			}
		});
	}

	/** The budget price: what of the debtor's budget in the definition's period is left after the invoice's amount. */
	@Override
	public double callBudgetPrice(long debtorId, CustomerBudgetDefinition pcbdi, InvoiceHeader currentObject) throws SQLException
	{
		// The current invoice's stored row is left out and its in-memory amount added instead, so
		// it counts once, with its unsaved value. between includes both period ends.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select coalesce(sum(IH.PAYTHISAMOUNT), 0) from INVOICEHEADER IH"
				+ " where IH.BILLTOCUSTOMER_LINK_ID = ? and IH.INVOICEDATE between ? and ? and IH.INVOICEHEADER_ID <> ?"))
		{
			stmt.setLong(1, debtorId);
			stmt.setDate(2, pcbdi.getStartDate());
			stmt.setDate(3, pcbdi.getEndDate());
			stmt.setLong(4, currentObject.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				// An aggregate without group by always yields one row.
				rs.next();
				return rs.getDouble(1) + currentObject.getPayThisAmount();
			}
		}
	}

	/**
	 * The AccPac export: each finalized invoice not exported yet is written as a row of a file in the
	 * finance export folder (setting FINEXPORTDIRECTORY) and marked; the map holds, as BillingMgr.exportAccPac
	 * reads it, 5: the status (0), 6: the file, 7: the count.
	 */
	@Override
	public Map<Integer, Object> callAccPacExport(long jobPartID) throws SQLException
	{
		Map<Integer, Object> result = new java.util.HashMap<>();
		List<String> rows = new ArrayList<>();
		try
		{
			// The delegate's document type only.
			ArrayList<InvoiceHeader> invoices = queryHeaders("where IH.DOCUMENTTYPE = ? and IH.FINALIZATIONTIMESTAMP is not null and " + notExportedTo("ACCPAC")
					+ " order by IH.INVOICENUMBER", documentType);
			for ( InvoiceHeader ih : invoices )
				rows.add(obvatia.bl.billing.BillingExportFile.invoiceRow(ih));
			// The file is written before any invoice is marked, so a write that throws leaves all
			// invoices unmarked.
			java.io.File file = obvatia.bl.billing.BillingExportFile.write(obvatia.bl.billing.BillingExportFile.newFile(obvatia.bl.billing.BillingExportFile.folder(
					obvatia.bl.Main.getBean(obvatia.server.SystemSettingsAndModulesMgr.class), "FINEXPORTDIRECTORY"), "AccPac", "txt"), rows);
			for ( InvoiceHeader ih : invoices )
				markExported(ih.getID(), "ACCPAC", null);
			// the caller's boundary does not commit: the export keeps its marks, as the DAL's own procedures commit their work
			Transaction.commit();
			result.put(6, file.getPath());
		}
		catch ( ServerArchipelException e)
		{
			// Surfaces as an SQLException with the original as its cause; entries 5 and 7 are not
			// set then.
			throw new SQLException(e.getMessage(), e);
		}
		// On return, 5 is always 0 and 7 is the number of rows written.
		result.put(5, Integer.valueOf(0));
		result.put(7, rows.size());
		return result;
	}

	// ---------------------------------------------------------------- payment systems

	/**
	 * Reads a reconciliation file of the payment system: lines "invoice number;amount". Each
	 * paid invoice gets a payment: a credit AR transaction (C, type 5) for its bill-to customer.
	 */
	@Override
	public void importReconciliationFile(String fileLocation, long paymentSystemTypeId) throws ServerArchipelException
	{
		for ( String[] fields : readPaymentFile(fileLocation))
		{
			// Looks up by invoice number with document type 1, whatever the delegate; unknown
			// numbers are skipped.
			InvoiceHeader ih = getDocumentHeaderByNumber(Long.parseLong(fields[0].trim()), 1);
			// A null bill-to gives customer -1.
			if ( ih != null )
				createPayment(ih.getBillToCustomer() != null ? ih.getBillToCustomer().getID() : -1, ih.getID(), Double.parseDouble(fields[1].trim()),
						"reconciliation " + paymentSystemTypeId);
		}
		// the imported payments are kept, as the DAL's own imports commit their work
		Transaction.commit();
	}

	/** Reads payments that matched no invoice: lines "customer number;amount"; each becomes an open credit of the customer. */
	@Override
	public void importNotReconciliatedPayments(String fileLocation, long paymentSystemTypeId) throws ServerArchipelException
	{
		for ( String[] fields : readPaymentFile(fileLocation))
		{
			// Unknown customer numbers are skipped. Both fields must parse as numbers; a failure
			// ends the import before the commit.
			long customerID = toLong(queryValue("select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?", Long.parseLong(fields[0].trim())), -1);
			if ( customerID > 0 )
				createPayment(customerID, -1, Double.parseDouble(fields[1].trim()), "not reconciled " + paymentSystemTypeId);
		}
		// The payments are committed here, as in importReconciliationFile.
		Transaction.commit();
	}

	private List<String[]> readPaymentFile(String fileLocation) throws ServerArchipelException
	{
		List<String[]> lines = new ArrayList<>();
		try
		{
			for ( String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(fileLocation)))
			{
				// "1001;25.50" gives two fields. Blank lines, lines with one field and lines with
				// an empty first field are skipped, and extra fields are ignored.
				String[] fields = line.split(";");
				if ( fields.length >= 2 && !fields[0].trim().isEmpty() )
					lines.add(fields);
			}
		}
		catch ( java.io.IOException e)
		{
			// readAllLines reads the whole file at once, so a read failure leaves the list empty
			// when the handler returns.
			ExceptionHandlerServer.handle(e);
		}
		return lines;
	}

	/** A payment (credit AR transaction C/5, open) of the customer, for the invoice when given. */
	private void createPayment(long customerID, long invoiceHeaderID, double amount, String remark) throws ServerArchipelException
	{
		// The id comes from the sequence and is also written as ORIGINALTRANSACTION_ID, so the
		// payment refers to itself there.
		long id = getSequenceNextVal("SEQ_ARTRANSACTION");
		// The type is the highest id of credit type 5. The payment starts open with 0 applied, and
		// the invoice is null when the id is 0 or less.
		executeUpdate("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONTYPE_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT,"
				+ " TOTALAPPLIEDAMOUNT, INVOICEHEADER_ID, REMARK, ISOPEN_YN, ORIGINALTRANSACTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, (select max(ARTRANSACTIONTYPE_ID)"
				+ " from ARTRANSACTIONTYPE where DEBITCREDIT = 'C' and TYPENUMBER = 5), ?, ?, 'C', ?, 0, ?, ?, 'Y', ?, ?, ?)", id, new Date(System.currentTimeMillis()),
				customerID, amount, invoiceHeaderID > 0 ? invoiceHeaderID : null, remark, id, getSysUserID(), new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Counts the customers to export to the payment system: number in the range, default business
	 * unit code in the range, changed in the period; with notExported only those not exported
	 * yet, which are then recorded as exported.
	 */
	@Override
	public long exportCustomerData(long paymentSystemTypeId, boolean notExported, String minBUCode, String maxBUCode, long minCustomerNumber,
			long maxCustomerNumber, Date changesFrom, Date changesTo) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>(List.of(minCustomerNumber, maxCustomerNumber));
		// The left join keeps customers without a default business unit, but a bound code drops
		// them again, since a comparison with null is not true.
		StringBuilder sql = new StringBuilder("select C.CUSTOMER_ID from CUSTOMER C left join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID"
				+ " where C.CUSTOMERNUMBER between ? and ?");
		if ( minBUCode != null && !minBUCode.isEmpty() )
		{
			sql.append(" and BU.CODE >= ?");
			params.add(minBUCode);
		}
		if ( maxBUCode != null && !maxBUCode.isEmpty() )
		{
			sql.append(" and BU.CODE <= ?");
			params.add(maxBUCode);
		}
		if ( changesFrom != null )
		{
			sql.append(" and C.TIMESTAMP >= ?");
			params.add(new Timestamp(changesFrom.getTime()));
		}
		if ( changesTo != null )
		{
			sql.append(" and C.TIMESTAMP < ?");
			// The bound is the start of the day after changesTo in the default zone, so the whole
			// of that day counts.
			params.add(new Timestamp(changesTo.toLocalDate().plusDays(1).atStartOfDay().atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));
		}
		if ( notExported )
		{
			sql.append(" and not exists (select 1 from CUSTOMEREXPORT X where X.CUSTOMER_ID = C.CUSTOMER_ID and X.PAYMENTSYSTEMTYPE_ID = ?)");
			params.add(paymentSystemTypeId);
		}
		ArrayList<Object> customers = queryColumn(sql.toString(), params.toArray());
		// Every selected customer is recorded, also when notExported is false and a record already
		// exists; delete, then insert.
		for ( Object customer : customers)
		{
			executeUpdate("delete from CUSTOMEREXPORT where CUSTOMER_ID = ? and PAYMENTSYSTEMTYPE_ID = ?", customer, paymentSystemTypeId);
			executeUpdate("insert into CUSTOMEREXPORT (CUSTOMER_ID, PAYMENTSYSTEMTYPE_ID, EXPORTTIMESTAMP) values (?, ?, ?)", customer, paymentSystemTypeId,
					new Timestamp(System.currentTimeMillis()));
		}
		// the caller's boundary does not commit: the export keeps its records, as the DAL's own procedures commit their work
		Transaction.commit();
		return customers.size();
	}

	/** Records the payment transaction as processed as a payment of the AR items (count and due information). */
	@Override
	public void processPaymentTransaction(PaymentTransaction pPaymentTransaction, long jArItems, String jArItemsDue, long paymentSystemTypeId) throws SQLException
	{
		recordPaymentProcessing(pPaymentTransaction, jArItems, jArItemsDue, paymentSystemTypeId, "PAYMENT");
	}

	/** Records the payment transaction as processed as an open credit. */
	@Override
	public void processOpenCredit(PaymentTransaction pPaymentTransaction, long jArItems, String jArItemsDue, long paymentSystemTypeId) throws SQLException
	{
		recordPaymentProcessing(pPaymentTransaction, jArItems, jArItemsDue, paymentSystemTypeId, "OPENCREDIT");
	}

	private void recordPaymentProcessing(PaymentTransaction paymentTransaction, long arItems, String arItemsDue, long paymentSystemTypeId, String processType)
			throws SQLException
	{
		// One row per processing, with processType "PAYMENT" or "OPENCREDIT".
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("insert into PAYMENTTRANSACTIONPROCESSED (PAYMENTTRANSACTION_ID, ARITEMS, ARITEMSDUE,"
				+ " PAYMENTSYSTEMTYPE_ID, PROCESSTYPE, PROCESSTIMESTAMP) values (?, ?, ?, ?, ?, ?)"))
		{
			stmt.setLong(1, paymentTransaction.getID());
			stmt.setLong(2, arItems);
			stmt.setString(3, arItemsDue);
			stmt.setLong(4, paymentSystemTypeId);
			stmt.setString(5, processType);
			stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}
	}
}
