package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.ProcessCreditCardTransactionElectronicPayment.Amount;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * AR transactions: the debits (invoices, charges) and credits (payments, discounts, write-offs)
 * of bill-to customers. A transaction is open (ISOPEN_YN 'Y') while its amount is not fully
 * applied; TOTALAPPLIEDAMOUNT holds what cash applications applied to it.
 */
@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction
{
	/**
	 * Column order is fixed: readDataIntoObject reads these 26 columns by position, and bindRow
	 * writes the last 25 in the same order.
	 */
	private static final String COLUMNS = "AT.ARTRANSACTION_ID, AT.ARTRANSACTIONTYPE_ID, AT.ARTRANSACTIONDATE, AT.BILLTOCUSTOMER_LINK_ID, AT.DELTOCUSTOMER_LINK_ID,"
			+ " AT.BUSINESSUNIT_ID, AT.PROCESSBUSINESSUNIT_ID, AT.CURRENCY_ID, AT.DEBITCREDIT, AT.AMOUNT, AT.TOTALAPPLIEDAMOUNT, AT.INVOICEHEADER_ID, AT.INVOICENUMBER,"
			+ " AT.REMITBATCH_ID, AT.REMITIDENTIFICATION, AT.PAYMENTREFERENCE, AT.PAYMENTTYPE, AT.ORIGIN, AT.ORIGINALTRANSACTION_ID, AT.PARENTARTRANSACTION_ID,"
			+ " AT.ROUTE_ID, AT.REMARK, AT.EXPORTSTATUS, AT.ISOPEN_YN, AT.SYSTEMUSER_ID, AT.TIMESTAMP";
	/**
	 * COLUMNS without the "AT." prefix and without the leading id column: 25 columns, starting
	 * "ARTRANSACTIONTYPE_ID, ARTRANSACTIONDATE, ...". The id is bound separately in create and
	 * store.
	 */
	private static final String ROW_COLUMNS = COLUMNS.replace("AT.", "").substring("ARTRANSACTION_ID, ".length());
	/**
	 * The transaction type's and bill-to customer's numbers (the bookkeeping export writes them) and the currency's invoice decimals (amounts are
	 * rounded to them), read after the COLUMNS.
	 */
	private static final String NUMBERS = ", (select NT.TYPENUMBER from ARTRANSACTIONTYPE NT where NT.ARTRANSACTIONTYPE_ID = AT.ARTRANSACTIONTYPE_ID),"
			+ " (select NC.CUSTOMERNUMBER from CUSTOMER NC where NC.CUSTOMER_ID = AT.BILLTOCUSTOMER_LINK_ID),"
			+ " (select NU.INVOICEAMOUNTDECIMALS from CURRENCY NU where NU.CURRENCY_ID = AT.CURRENCY_ID)";

	/** Open amount of AT. */
	private static final String OPEN = "(AT.AMOUNT - coalesce(AT.TOTALAPPLIEDAMOUNT, 0))";

	public PDARTransaction()
	{
		TABLENAME = "ARTRANSACTION";
		TABLENAME_ID = "ARTRANSACTION_ID";
		TABLE_FIELDS = COLUMNS.replace("AT.", "");
		// One placeholder for the id plus 25 for ROW_COLUMNS, 26 in all. Adding a column means
		// changing the repeat count too.
		CREATE = "insert into ARTRANSACTION (ARTRANSACTION_ID, " + ROW_COLUMNS + ") values (?" + ", ?".repeat(25) + ")";
		// Replacing every comma turns "A, B, C" into "A = ?, B = ?, C", and the last column gets "
		// = ? " appended; the where id is placeholder 26.
		STORE = "update ARTRANSACTION set " + ROW_COLUMNS.replace(",", " = ?,") + " = ? where ARTRANSACTION_ID = ?";
		// NUMBERS follows COLUMNS, so the three extra values come from columns 27 to 29.
		LOAD = "select " + COLUMNS + NUMBERS + " from ARTRANSACTION AT where AT.ARTRANSACTION_ID = ?";
		REMOVE = "delete from ARTRANSACTION where ARTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTION where ARTRANSACTION_ID = ? for update";
	}

	// ---------------------------------------------------------------- the row

	@Override
	public long create(PreparedStatement stmt, ARTransaction at, long sysUserID) throws Exception
	{
		// The id is taken before the insert and bound first, so bindRow starts at placeholder 2.
		long id = getTableNextID(Transaction.getConnection(), "ARTRANSACTION");
		stmt.setLong(1, id);
		bindRow(stmt, at, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ARTransaction at, long sysUserID) throws Exception
	{
		// bindRow starting at 1 returns 26, the index of the where-clause id.
		int index = bindRow(stmt, at, sysUserID, 1);
		stmt.setLong(index, at.getID());
		// No row updated means the row is gone; this is reported like a missing row in loadInfo.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the 25 ROW_COLUMNS in order from index and returns the next free index (index + 25).
	 * The system user is the given one, and the timestamp is always the current time.
	 */
	private static int bindRow(PreparedStatement stmt, ARTransaction at, long sysUserID, int index) throws SQLException
	{
		setID(stmt, index++, at.getARTransactionType());
		stmt.setDate(index++, at.getArtransactionDate());
		setID(stmt, index++, at.getBillToCustomerLinK());
		setID(stmt, index++, at.getDelToCustomerLink());
		setID(stmt, index++, at.getBusinessUnit());
		setID(stmt, index++, at.getProcessBusinessUnit());
		setID(stmt, index++, at.getCurrency());
		stmt.setString(index++, at.getDebitCredit());
		stmt.setDouble(index++, at.getAmount());
		stmt.setDouble(index++, at.getTotalAppliedAmount());
		setID(stmt, index++, at.getInvoiceHeader());
		stmt.setLong(index++, at.getInvoiceNumber());
		setID(stmt, index++, at.getRemitBatch());
		stmt.setString(index++, at.getRemitIdentification());
		stmt.setString(index++, at.getPaymentReference());
		stmt.setInt(index++, at.getPaymenttype());
		stmt.setInt(index++, at.getOrigin());
		// The original transaction is a plain long rather than an object; 0 or less is stored as
		// NULL and read back as 0.
		if ( at.getOriginalArtransaction() > 0 )
			stmt.setLong(index++, at.getOriginalArtransaction());
		else
			stmt.setNull(index++, Types.NUMERIC);
		setID(stmt, index++, at.getParentARTransaction());
		setID(stmt, index++, at.getRoute());
		stmt.setString(index++, at.getRemark());
		stmt.setInt(index++, at.getExportStatus());
		stmt.setString(index++, at.isIsOpen_YN() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	/**
	 * A missing object, or an id of 0 or less, is stored as NULL, so an unsaved object never
	 * becomes a link.
	 */
	private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(index, po.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransaction at) throws Exception
	{
		stmt.setLong(1, at.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, at, 1);
		}
	}

	/** Reads the COLUMNS and NUMBERS from idx; the open amount is the amount less what is applied. */
	@Override
	public int readDataIntoObject(ResultSet rs, ARTransaction at, int idx) throws SQLException
	{
		at.setID(rs.getLong(idx++));
		// getLong reads NULL as 0, so wasNull is what tells a missing link apart and leaves the
		// reference null. Every linked object is built from its id alone.
		long id = rs.getLong(idx++);
		at.setARTransactionType(rs.wasNull() ? null : new ARTransactionType(id));
		at.setArtransactionDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		at.setBillToCustomerLinK(rs.wasNull() ? null : new CustomerLink(id));
		id = rs.getLong(idx++);
		at.setDelToCustomerLink(rs.wasNull() ? null : new CustomerLink(id));
		id = rs.getLong(idx++);
		at.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(idx++);
		at.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(idx++);
		at.setCurrency(rs.wasNull() ? null : new Currency(id));
		at.setDebitCredit(rs.getString(idx++));
		at.setAmount(rs.getDouble(idx++));
		at.setTotalAppliedAmount(rs.getDouble(idx++));
		id = rs.getLong(idx++);
		at.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(id));
		at.setInvoiceNumber(rs.getLong(idx++));
		id = rs.getLong(idx++);
		at.setRemitBatch(rs.wasNull() ? null : new RemitBatch(id));
		at.setRemitIdentification(rs.getString(idx++));
		at.setPaymentReference(rs.getString(idx++));
		at.setPaymenttype(rs.getInt(idx++));
		at.setOrigin(rs.getInt(idx++));
		at.setOriginalArtransaction(rs.getLong(idx++));
		id = rs.getLong(idx++);
		at.setParentARTransaction(rs.wasNull() ? null : new ARTransaction(id));
		id = rs.getLong(idx++);
		at.setRoute(rs.wasNull() ? null : new Route(id));
		at.setRemark(rs.getString(idx++));
		at.setExportStatus(rs.getInt(idx++));
		at.setIsOpen_YN("Y".equals(rs.getString(idx++)));
		at.setSystemUserID(rs.getLong(idx++));
		at.setTimestamp(rs.getTimestamp(idx++));
		// The amount less the applied total, the same as OPEN because a NULL applied total reads
		// as 0. Example: amount 100, applied 40 gives 60 open.
		at.setAmountOpen(at.getAmount() - at.getTotalAppliedAmount());
		// The NUMBERS columns follow right after COLUMNS. Each one is set only on an object that
		// exists, but all three positions are skipped either way.
		if ( at.getARTransactionType() != null )
			at.getARTransactionType().setTypeNumber(rs.getInt(idx));
		if ( at.getBillToCustomerLinK() != null )
			at.getBillToCustomerLinK().setCustomerNumber(rs.getLong(idx + 1));
		if ( at.getCurrency() != null )
			at.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx + 2));
		// From idx 1 the columns are 1 to 29 and 30 is returned, which is where search reads the
		// due date.
		return idx + 3;
	}

	// ---------------------------------------------------------------- helpers

	/** The transactions that "select COLUMNS NUMBERS from ARTRANSACTION AT " + fromWhere selects. */
	private ArrayList<ARTransaction> query(String fromWhere, Object... params) throws ServerArchipelException
	{
		ArrayList<ARTransaction> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + NUMBERS + " from ARTRANSACTION AT " + fromWhere);
			bind(stmt, params);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				ARTransaction at = new ARTransaction();
				readDataIntoObject(rs, at, 1);
				result.add(at);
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

	/**
	 * Reads every row and keeps the first, so the order by in fromWhere decides which one; null
	 * when nothing matches.
	 */
	private ARTransaction first(String fromWhere, Object... params) throws ServerArchipelException
	{
		List<ARTransaction> found = query(fromWhere, params);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The first column of the first row. It is null both when there is no row and when the value
	 * is SQL NULL. Its Java type depends on the driver, so callers go through Number.
	 */
	private Object value(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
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

	/**
	 * null becomes 0; also used for max(INVOICENUMBER), so no matching row gives 0.
	 */
	private long count(String sql, Object... params) throws ServerArchipelException
	{
		Object value = value(sql, params);
		return value != null ? ((Number) value).longValue() : 0;
	}

	/**
	 * Returns the number of rows changed; a handled error gives 0.
	 */
	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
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

	/**
	 * Parameters bind in array order to placeholders 1, 2, ...; null is bound as Types.NULL.
	 */
	private static void bind(PreparedStatement stmt, Object... params) throws SQLException
	{
		for ( int i = 0; i < params.length; i++)
			if ( params[i] == null )
				stmt.setNull(i + 1, Types.NULL);
			else
				stmt.setObject(i + 1, params[i]);
	}

	/**
	 * Entries may be persistent objects (their id) or numbers. Any other type throws
	 * ClassCastException, and a null list gives no ids.
	 */
	private static List<Long> idsOf(List<?> entries)
	{
		List<Long> ids = new ArrayList<>();
		if ( entries != null )
			for ( Object entry : entries)
				ids.add(entry instanceof PersistentObject ? ((PersistentObject) entry).getID() : ((Number) entry).longValue());
		return ids;
	}

	/** The business unit condition: the session's business unit unless all are asked. */
	private String buCondition(boolean allBusinessUnits, List<Object> params)
	{
		// Without a session or current business unit no filter is added, the same as asking for
		// all.
		if ( allBusinessUnits || getSession() == null || getSession().getCurrentBusinessUnit() == null )
			return "";
		// The parameter is added at this point, so callers have to call this where its "?" falls
		// in the SQL, after the earlier parameters.
		params.add(getSession().getCurrentBusinessUnit().getID());
		return " and AT.BUSINESSUNIT_ID = ?";
	}

	/** The columns of the transaction's properties in selection criteria; other properties name their column. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "customer":
			case "billToCustomer":
			case "billToCustomerLinK":
				return "AT.BILLTOCUSTOMER_LINK_ID";
			case "delToCustomer":
				return "AT.DELTOCUSTOMER_LINK_ID";
			case "debtorOrPayByCust":
				// the customer is the bill-to customer or the bill-to customer's pay-by customer: the one value placed in the condition
				return "? in (AT.BILLTOCUSTOMER_LINK_ID, (select CBI.PAYBYCUSTOMER_LINK_ID from CUSTOMERBILLINGINFO CBI where CBI.CUSTOMER_ID = AT.BILLTOCUSTOMER_LINK_ID))";
			case "businessUnit":
				return "AT.BUSINESSUNIT_ID";
			case "artransactionDate":
			case "date":
				return "AT.ARTRANSACTIONDATE";
			case "debitCredit":
				return "AT.DEBITCREDIT";
			case "open":
				// a flag its callers give with the value "null" (IS NULL): the open transactions
				return "nullif(AT.ISOPEN_YN, 'Y')";
			case "not_child_consolid":
				// a flag as "open": the transactions that are no child of another (consolidated) one
				return "nullif(AT.PARENTARTRANSACTION_ID, AT.ARTRANSACTION_ID)";
			case "invoiceNumber":
				return "AT.INVOICENUMBER";
			case "remitBatch":
				return "AT.REMITBATCH_ID";
			case "arTransactionType":
				return "AT.ARTRANSACTIONTYPE_ID";
			case "ARTransactionType":
				// the type's number (as "C" 5, a cash payment), as the route assistant asks for the last payment
				return "(select ATT.TYPENUMBER from ARTRANSACTIONTYPE ATT where ATT.ARTRANSACTIONTYPE_ID = AT.ARTRANSACTIONTYPE_ID)";
			default:
				return null;
		}
	}

	/** The transactions the criteria select, oldest first. */
	@Override
	public ArrayList<ARTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// search with no extra condition, so only the criteria restrict the rows.
		return search(sc, null);
	}

	/** The transactions the criteria select, with the extra condition, oldest first; their invoice headers with their due dates. */
	private ArrayList<ARTransaction> search(SelectionCriteria sc, String extraCondition) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		ArrayList<ARTransaction> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "1 = 1" keeps " and extraCondition" valid when the criteria give no where clause.
			String condition = (where != null ? where : "1 = 1") + (extraCondition != null ? " and " + extraCondition : "");
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + NUMBERS + ", (select IHEI.PAYMENTTERMSDUEDATE from INVOICEHEADEREXTRAINFO IHEI"
					+ " where IHEI.INVOICEHEADER_ID = AT.INVOICEHEADER_ID) from ARTRANSACTION AT where " + condition + " order by AT.ARTRANSACTIONDATE, AT.ARTRANSACTION_ID");
			// The extra conditions carry no placeholders, so the criteria's bind variables are the
			// only ones.
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				ARTransaction at = new ARTransaction();
				int idx = readDataIntoObject(rs, at, 1);
				// the due date the aging by due date reads
				if ( at.getInvoiceHeader() != null )
					at.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate(idx));
				result.add(at);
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

	// ---------------------------------------------------------------- single transactions

	/** The payment the customer made for the invoice on the route control's route, booked from the route transaction type (origin). */
	@Override
	public ARTransaction getPaymentARTransactionfromRouteTransaction(int routeTransactionType, long routeControlID, long delToCustomerID, long invoiceID)
			throws ServerArchipelException
	{
		// The parameters follow the placeholder order (origin, delivery customer, invoice, route
		// control). The descending id makes first() return the latest payment.
		return first("where AT.DEBITCREDIT = 'C' and AT.ORIGIN = ? and AT.DELTOCUSTOMER_LINK_ID = ? and AT.INVOICEHEADER_ID = ? and AT.ROUTE_ID ="
				+ " (select RC.ROUTE_ID from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?) order by AT.ARTRANSACTION_ID desc", routeTransactionType, delToCustomerID,
				invoiceID, routeControlID);
	}

	/** The debit of the invoice; -1 when none. */
	@Override
	public long getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException
	{
		// min: the first debit when the invoice has several.
		Object id = value("select min(ARTRANSACTION_ID) from ARTRANSACTION where INVOICEHEADER_ID = ? and DEBITCREDIT = 'D'", invoiceHeaderID);
		return id != null ? ((Number) id).longValue() : -1;
	}

	/** Writes the amounts and open flag worked out for the transaction. */
	@Override
	public void storeDetailsInProcessBCI(ARTransaction at) throws ServerArchipelException
	{
		update("update ARTRANSACTION set AMOUNT = ?, TOTALAPPLIEDAMOUNT = ?, ISOPEN_YN = ? where ARTRANSACTION_ID = ?", at.getAmount(), at.getTotalAppliedAmount(),
				at.isIsOpen_YN() ? "Y" : "N", at.getID());
	}

	/** Another transaction of the business unit, type, sign and original transaction; -1 when none. */
	@Override
	public long verifyIfAnyOtherTransactionExist(long businessUnitID, long arTransactionTypeID, String debitCredit, long originalARTransactionID)
			throws ServerArchipelException
	{
		// The original transaction id is bound twice: it also keeps that transaction itself out of
		// the result.
		Object id = value("select min(ARTRANSACTION_ID) from ARTRANSACTION where BUSINESSUNIT_ID = ? and ARTRANSACTIONTYPE_ID = ? and DEBITCREDIT = ?"
				+ " and ORIGINALTRANSACTION_ID = ? and ARTRANSACTION_ID <> ?", businessUnitID, arTransactionTypeID, debitCredit, originalARTransactionID,
				originalARTransactionID);
		return id != null ? ((Number) id).longValue() : -1;
	}

	/** What the applied total differs from the sum of the transaction's applied cash applications; 0 when in balance. */
	@Override
	public double getNotInBalanceAmount(long arTransID) throws ServerArchipelException
	{
		// Only applications still applied (UNAPPLIED_YN = 0) count, on either side. Example:
		// applied total 100 with applications of 60 and 30 gives 10.
		Object difference = value("select coalesce(AT.TOTALAPPLIEDAMOUNT, 0) - coalesce((select sum(CA.AMOUNT) from CASHAPPLICATION CA where CA.UNAPPLIED_YN = 0"
				+ " and (CA.CREDITARTRANSACTION_ID = AT.ARTRANSACTION_ID or CA.DEBITARTRANSACTION_ID = AT.ARTRANSACTION_ID)), 0) from ARTRANSACTION AT"
				+ " where AT.ARTRANSACTION_ID = ?", arTransID);
		return difference != null ? ((Number) difference).doubleValue() : 0;
	}

	@Override
	public void updateRemitBatchForARTrans(long arTransactionID, long remitBatchID) throws ServerArchipelException
	{
		// 0 or less clears the remit batch (NULL).
		update("update ARTRANSACTION set REMITBATCH_ID = ? where ARTRANSACTION_ID = ?", remitBatchID > 0 ? remitBatchID : null, arTransactionID);
	}

	@Override
	public long getMaxInvNumberForDebitsInApplyCash(List<Long> debitIDs) throws ServerArchipelException
	{
		// No ids means no query: an IN list cannot be empty.
		if ( debitIDs == null || debitIDs.isEmpty() )
			return 0;
		// The condition is built for debitIDs.size() values and bound with the ids in list order.
		return count("select max(INVOICENUMBER) from ARTRANSACTION where " + prepareConditionsForSqlInSplitted("ARTRANSACTION_ID", debitIDs.size()), debitIDs.toArray());
	}

	/** The customer's latest payment (as delivery customer with isWMU, else as bill-to). */
	@Override
	public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException
	{
		// Only payments with an invoice header count; the latest is picked by date, then by id.
		return first("where AT.DEBITCREDIT = 'C' and " + (isWMU ? "AT.DELTOCUSTOMER_LINK_ID" : "AT.BILLTOCUSTOMER_LINK_ID") + " = ? and AT.INVOICEHEADER_ID is not null"
				+ " order by AT.ARTRANSACTIONDATE desc, AT.ARTRANSACTION_ID desc", customerID);
	}

	/** The child transactions of the parent: with an export status of 0 or more only those in that status, with -1 all. */
	@Override
	public ArrayList<ARTransaction> getAllChildTransactions(long parentID, int exportStatus) throws ServerArchipelException
	{
		// The parent is left out of its own children, since a transaction can carry its own id as
		// parent (see not_child_consolid). The export status is appended as an int literal.
		return query("where AT.PARENTARTRANSACTION_ID = ? and AT.ARTRANSACTION_ID <> ?" + (exportStatus >= 0 ? " and AT.EXPORTSTATUS = " + exportStatus : "")
				+ " order by AT.ARTRANSACTION_ID", parentID, parentID);
	}

	/** The transactions become not exported, by the scruples reset (simple false) as by the simple one (true). */
	@Override
	public void resetExportedFlag(ArrayList transactions, boolean simple) throws ServerArchipelException
	{
		// One update per id; an unknown id changes nothing.
		for ( Long id : idsOf(transactions))
			update("update ARTRANSACTION set EXPORTSTATUS = 0 where ARTRANSACTION_ID = ?", id);
	}

	/** The transactions exported to the other system (export status = the system's number) become not exported. */
	@Override
	public void resetExportedFlagOther(ArrayList transactions, int exportSystem) throws ServerArchipelException
	{
		// A transaction in any other export status keeps it.
		for ( Long id : idsOf(transactions))
			update("update ARTRANSACTION set EXPORTSTATUS = 0 where ARTRANSACTION_ID = ? and EXPORTSTATUS = ?", id, exportSystem);
	}

	@Override
	public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException
	{
		// Does the same reset of EXPORTSTATUS to 0.
		resetExportedFlag(transactions, false);
	}

	/** The bill-to customer of the debit with the invoice number; -1 when none. */
	@Override
	public long getARTransBillToCustID(long invoiceNumber) throws ServerArchipelException
	{
		// max: when several debits carry the number, the highest customer id wins.
		Object id = value("select max(BILLTOCUSTOMER_LINK_ID) from ARTRANSACTION where INVOICENUMBER = ? and DEBITCREDIT = 'D'", invoiceNumber);
		return id != null ? ((Number) id).longValue() : -1;
	}

	/** The remaining (open) amount of the (debit) AR transaction. */
	@Override
	public double getRemainingBalance(long arTransactionID) throws ServerArchipelException
	{
		// At most one row is summed. No debit with that id (or a credit id) gives a NULL sum,
		// which becomes 0.
		Object open = value("select sum" + OPEN + " from ARTRANSACTION AT where AT.ARTRANSACTION_ID = ? and AT.DEBITCREDIT = 'D'", arTransactionID);
		return open != null ? ((Number) open).doubleValue() : 0;
	}

	/** The transaction for a combo box: itself and its children. */
	@Override
	public ArrayList getARTransactionForComboBox(long arTransactionID) throws ServerArchipelException
	{
		// The OR puts the transaction itself first in the list along with its children.
		return query("where AT.ARTRANSACTION_ID = ? or AT.PARENTARTRANSACTION_ID = ? order by AT.ARTRANSACTION_ID", arTransactionID, arTransactionID);
	}

	// ---------------------------------------------------------------- open items of customers

	@Override
	public List<ARTransaction> getOpenPaymentsARTransactionListForCustomerID(long customerID) throws ServerArchipelException
	{
		// Oldest first, by transaction date.
		return query("where AT.BILLTOCUSTOMER_LINK_ID = ? and AT.DEBITCREDIT = 'C' and AT.ISOPEN_YN = 'Y' order by AT.ARTRANSACTIONDATE", customerID);
	}

	@Override
	public boolean hasCustomerOpenPayments(long customerID) throws ServerArchipelException
	{
		// Loads all open payments only to test for one.
		return !getOpenPaymentsARTransactionListForCustomerID(customerID).isEmpty();
	}

	/** The open transactions of the delivery customer. */
	@Override
	public List<ARTransaction> getOpenARTransactionsIdList(long delToCustomerID) throws ServerArchipelException
	{
		// Keyed on the delivery customer, not the bill-to customer.
		return query("where AT.DELTOCUSTOMER_LINK_ID = ? and AT.ISOPEN_YN = 'Y' order by AT.ARTRANSACTION_ID", delToCustomerID);
	}

	@Override
	public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException
	{
		// Counts a customer as either bill-to or delivery customer; the id is bound twice.
		return count("select count(*) from ARTRANSACTION where BILLTOCUSTOMER_LINK_ID = ? or DELTOCUSTOMER_LINK_ID = ?", customerID, customerID) > 0;
	}

	/** The number of the bill-to customer's open transactions. */
	@Override
	public int checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException
	{
		return (int) count("select count(*) from ARTRANSACTION where BILLTOCUSTOMER_LINK_ID = ? and ISOPEN_YN = 'Y'", customerID);
	}

	/** Whether the bill-to customer pays for more than one active delivery customer. */
	@Override
	public boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID) throws ServerArchipelException
	{
		// Customers with a NULL ACTIVE count as active. The join leaves out transactions without a
		// delivery customer, and > 1 means at least two different delivery customers.
		return count("select count(distinct AT.DELTOCUSTOMER_LINK_ID) from ARTRANSACTION AT join CUSTOMER C on C.CUSTOMER_ID = AT.DELTOCUSTOMER_LINK_ID"
				+ " where AT.BILLTOCUSTOMER_LINK_ID = ? and coalesce(C.ACTIVE, 1) = 1", customerID) > 1;
	}

	/** Whether the customer has payments with the card (its masked number as the payments' remit identification). */
	@Override
	public boolean hasIssuedTransactions(long customerID, String cardNumber) throws ServerArchipelException
	{
		return count("select count(*) from ARTRANSACTION where BILLTOCUSTOMER_LINK_ID = ? and DEBITCREDIT = 'C' and REMITIDENTIFICATION = ?", customerID, cardNumber) > 0;
	}

	/** The open debits of the bill-to customer (of the session's business unit unless all are asked). */
	@Override
	public ArrayList<ARTransaction> getOpenDebitARTransactions(long customerID, boolean allBusinessUnits, boolean withInvoices, boolean withStatements,
			boolean positiveOnly, long webUserID) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// customerID has to be added before buCondition, matching the placeholder order.
		params.add(customerID);
		String bu = buCondition(allBusinessUnits, params);
		return query("where AT.BILLTOCUSTOMER_LINK_ID = ? and AT.DEBITCREDIT = 'D' and AT.ISOPEN_YN = 'Y'" + bu + (positiveOnly ? " and AT.AMOUNT > 0" : "")
				+ (withInvoices ? "" : " and AT.INVOICEHEADER_ID is null") + " order by AT.ARTRANSACTIONDATE, AT.ARTRANSACTION_ID", params.toArray());
	}

	/** The debits of the bill-to customer dated in the range (open end when no date). */
	@Override
	public ArrayList<ARTransaction> getDebitARTransactions(long customerID, Date fromDate, Date toDate, boolean allBusinessUnits, boolean withInvoices,
			boolean onlyOpen, boolean positiveOnly, long webUserID) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		params.add(customerID);
		StringBuilder where = new StringBuilder("where AT.BILLTOCUSTOMER_LINK_ID = ? and AT.DEBITCREDIT = 'D'");
		where.append(buCondition(allBusinessUnits, params));
		// Both ends inclusive; a null date leaves that end open.
		dateRange(where, params, fromDate, toDate);
		if ( !withInvoices )
			where.append(" and AT.INVOICEHEADER_ID is null");
		if ( onlyOpen )
			where.append(" and AT.ISOPEN_YN = 'Y'");
		if ( positiveOnly )
			where.append(" and AT.AMOUNT > 0");
		return query(where + " order by AT.ARTRANSACTIONDATE, AT.ARTRANSACTION_ID", params.toArray());
	}

	private static void dateRange(StringBuilder where, List<Object> params, Date fromDate, Date toDate)
	{
		if ( fromDate != null )
		{
			where.append(" and AT.ARTRANSACTIONDATE >= ?");
			params.add(fromDate);
		}
		if ( toDate != null )
		{
			where.append(" and AT.ARTRANSACTIONDATE <= ?");
			params.add(toDate);
		}
	}

	/** The credits of the bill-to customer dated in the range; onlyOpen leaves out the fully applied ones. */
	@Override
	public ArrayList getCreditARTransactions(long customerID, Date fromDate, Date toDate, boolean allBusinessUnits, boolean onlyOpen) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		params.add(customerID);
		StringBuilder where = new StringBuilder("where AT.BILLTOCUSTOMER_LINK_ID = ? and AT.DEBITCREDIT = 'C'");
		where.append(buCondition(allBusinessUnits, params));
		dateRange(where, params, fromDate, toDate);
		if ( onlyOpen )
			where.append(" and AT.ISOPEN_YN = 'Y'");
		return query(where + " order by AT.ARTRANSACTIONDATE, AT.ARTRANSACTION_ID", params.toArray());
	}

	@Override
	public List<ARTransaction> getOpenCreditARTransactions(long customerLinkID, boolean allBusinessUnits) throws ServerArchipelException
	{
		// All dates, open credits only.
		return getCreditARTransactions(customerLinkID, null, null, allBusinessUnits, true);
	}

	/** The debtor's open cash-on-delivery delays (debit type 1) for the customer. */
	@Override
	public ArrayList<ARTransaction> getOutstandCashDelayTransactions(long debtorID, long customerID) throws ServerArchipelException
	{
		// The type number 1 and the debit sign are checked on the transaction type, not on the
		// transaction.
		return query("join ARTRANSACTIONTYPE ATT on ATT.ARTRANSACTIONTYPE_ID = AT.ARTRANSACTIONTYPE_ID where AT.BILLTOCUSTOMER_LINK_ID = ?"
				+ " and AT.DELTOCUSTOMER_LINK_ID = ? and AT.ISOPEN_YN = 'Y' and ATT.DEBITCREDIT = 'D' and ATT.TYPENUMBER = 1 order by AT.ARTRANSACTIONDATE", debtorID, customerID);
	}

	@Override
	public List<ARTransaction> getOpenTransactionsBefore(long debtorID, Date date) throws ServerArchipelException
	{
		// Strictly before the date; a transaction on the date itself is not included.
		return query("where AT.BILLTOCUSTOMER_LINK_ID = ? and AT.DEBITCREDIT = 'D' and AT.ISOPEN_YN = 'Y' and AT.ARTRANSACTIONDATE < ? order by AT.ARTRANSACTIONDATE",
				debtorID, date);
	}

	/**
	 * The customer's open cash delays (debit type given) other than the invoice's own that the
	 * surplus covers, oldest first, go into the list; true when there is one.
	 */
	@Override
	public boolean canCloseCashDelaysTransactions(long customerID, long arTypeID, double surplus, long invoiceARTransactionID, List<ARTransaction> cashDelays)
			throws ServerArchipelException
	{
		// Oldest first, taking each delay while the surplus left covers it, and stopping at the
		// first that does not fit. Example: surplus 50 with delays 20, 25, 10 takes 20 and 25 (5
		// left) and stops at 10.
		double left = surplus;
		for ( ARTransaction delay : query("where AT.DELTOCUSTOMER_LINK_ID = ? and AT.ARTRANSACTIONTYPE_ID = ? and AT.ISOPEN_YN = 'Y' and AT.ARTRANSACTION_ID <> ?"
				+ " order by AT.ARTRANSACTIONDATE, AT.ARTRANSACTION_ID", customerID, arTypeID, invoiceARTransactionID))
		{
			// The 0.000001 margin lets a delay equal to the surplus through despite double
			// rounding.
			if ( delay.getAmountOpen() > left + 0.000001 )
				break;
			left -= delay.getAmountOpen();
			cashDelays.add(delay);
		}
		// The result reflects the whole list, so it has to be passed in empty.
		return !cashDelays.isEmpty();
	}

	// ---------------------------------------------------------------- documents

	/**
	 * The open debit amounts of the invoice: CHARGE (what is still to pay), TOTAL (the invoice
	 * amount), LINE_TOTAL (its lines) and LINE_TAX (its tax lines, type 18); keyed by the card
	 * payments' Amount constants.
	 */
	@Override
	public Map<Amount, Double> getOpenDebitAmountPerInvoice(long invoiceHeaderID) throws ServerArchipelException
	{
		// Every key gets a value; a missing sum or row gives 0 through number().
		Map<Amount, Double> amounts = new EnumMap<>(Amount.class);
		amounts.put(Amount.CHARGE, number(value("select sum" + OPEN + " from ARTRANSACTION AT where AT.INVOICEHEADER_ID = ? and AT.DEBITCREDIT = 'D'",
				invoiceHeaderID)));
		// TOTAL is the header's PAYTHISAMOUNT, not the debit amount.
		amounts.put(Amount.TOTAL, number(value("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID)));
		amounts.put(Amount.LINE_TOTAL, number(value("select sum(AMOUNT) from INVOICELINE where INVOICEHEADER_ID = ?", invoiceHeaderID)));
		amounts.put(Amount.LINE_TAX, number(value("select sum(IL.AMOUNT) from INVOICELINE IL join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
				+ " where IL.INVOICEHEADER_ID = ? and ILT.TYPE = 18", invoiceHeaderID)));
		return amounts;
	}

	/** As getOpenDebitAmountPerInvoice over the open debits on the statement's lines. */
	@Override
	public Map<Amount, Double> getOpenDebitAmountPerStatement(long statementHeaderID) throws ServerArchipelException
	{
		Map<Amount, Double> amounts = new EnumMap<>(Amount.class);
		// Only open debits are on this condition, so TOTAL sums open debits only.
		String onStatement = " from ARTRANSACTION AT join STATEMENTLINE SL on SL.ARTRANSACTION_ID = AT.ARTRANSACTION_ID where SL.STATEMENTHEADER_ID = ?"
				+ " and AT.DEBITCREDIT = 'D' and AT.ISOPEN_YN = 'Y'";
		double open = number(value("select sum" + OPEN + onStatement, statementHeaderID));
		amounts.put(Amount.CHARGE, open);
		amounts.put(Amount.TOTAL, number(value("select sum(AT.AMOUNT)" + onStatement, statementHeaderID)));
		// A statement is not split into lines and tax here: LINE_TOTAL repeats the open amount and
		// LINE_TAX is 0.
		amounts.put(Amount.LINE_TOTAL, open);
		amounts.put(Amount.LINE_TAX, 0.0);
		return amounts;
	}

	private static double number(Object value)
	{
		return value != null ? ((Number) value).doubleValue() : 0;
	}

	/** The open debits (positive) of the invoice, or of the statement's lines; each with its open amount. */
	@Override
	public List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeaderID) throws ServerArchipelException
	{
		// The one id is bound twice, matched both as invoice header and as statement header.
		return query("where AT.DEBITCREDIT = 'D' and AT.ISOPEN_YN = 'Y' and (AT.INVOICEHEADER_ID = ? or AT.ARTRANSACTION_ID in (select SL.ARTRANSACTION_ID"
				+ " from STATEMENTLINE SL where SL.STATEMENTHEADER_ID = ?)) order by AT.ARTRANSACTIONDATE, AT.ARTRANSACTION_ID", invoiceHeaderID, invoiceHeaderID);
	}

	/** The payments applied to the debits on the statement with the number. */
	@Override
	public ArrayList<ARTransaction> findPaymentsForStatement(long statementNumber) throws ServerArchipelException
	{
		// The statement is an INVOICEHEADER row of document type 2; only applications still
		// applied count.
		return query("where AT.DEBITCREDIT = 'C' and AT.ARTRANSACTION_ID in (select CA.CREDITARTRANSACTION_ID from CASHAPPLICATION CA join STATEMENTLINE SL"
				+ " on SL.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID join INVOICEHEADER S on S.INVOICEHEADER_ID = SL.STATEMENTHEADER_ID where S.INVOICENUMBER = ?"
				+ " and S.DOCUMENTTYPE = 2 and CA.UNAPPLIED_YN = 0) order by AT.ARTRANSACTIONDATE", statementNumber);
	}

	/** A statement can take a payment only while a transaction on it is open. */
	@Override
	public void checkStatementForApply(InvoiceHeader statement) throws ServerArchipelException
	{
		// Throws when none of the statement's transactions is open, including a statement with no
		// lines.
		if ( count("select count(*) from STATEMENTLINE SL join ARTRANSACTION AT on AT.ARTRANSACTION_ID = SL.ARTRANSACTION_ID where SL.STATEMENTHEADER_ID = ?"
				+ " and AT.ISOPEN_YN = 'Y'", statement.getID()) == 0 )
			throw new ServerArchipelException("Statement " + statement.getInvoiceNumber() + " has nothing open to apply to", "checkStatementForApply");
	}

	/**
	 * The debit of the document with the number (document type 1 invoice, 2 statement), of the
	 * business unit when filterForBU; with loadArtrans the invoice header loaded on it.
	 */
	@Override
	public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long documentNumber, int documentType, long businessUnitID, boolean loadArtrans,
			int filterForBU) throws ServerArchipelException
	{
		// Only filterForBU 1 filters, with the business unit appended as a literal; the first
		// debit by id is taken.
		ARTransaction at = first("join INVOICEHEADER IH on IH.INVOICEHEADER_ID = AT.INVOICEHEADER_ID where IH.INVOICENUMBER = ? and IH.DOCUMENTTYPE = ?"
				+ " and AT.DEBITCREDIT = 'D'" + (filterForBU == 1 ? " and AT.BUSINESSUNIT_ID = " + businessUnitID : "") + " order by AT.ARTRANSACTION_ID", documentNumber,
				documentType);
		if ( at != null && loadArtrans && at.getInvoiceHeader() != null )
		{
			InvoiceHeader ih = at.getInvoiceHeader();
			// The query gives only the header's id. Number and type come from the arguments, and
			// only PAYTHISAMOUNT is read.
			ih.setInvoiceNumber(documentNumber);
			ih.setDocumentType(documentType);
			ih.setPayThisAmount(number(value("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", ih.getID())));
		}
		return at;
	}

	/** The transactions and invoices move to the new bill-to customer; returns that customer (number and name). */
	@Override
	public Customer updateForTransferBillTo(List<Long> arTransactionIDs, long newDebtorID, List<Long> invoiceHeaderIDs) throws ServerArchipelException
	{
		// One update per id; the number of rows changed is not checked.
		for ( Long id : arTransactionIDs)
			update("update ARTRANSACTION set BILLTOCUSTOMER_LINK_ID = ? where ARTRANSACTION_ID = ?", newDebtorID, id);
		for ( Long id : invoiceHeaderIDs)
			update("update INVOICEHEADER set BILLTOCUSTOMER_LINK_ID = ? where INVOICEHEADER_ID = ?", newDebtorID, id);
		Customer debtor = new Customer(newDebtorID);
		Object number = value("select CUSTOMERNUMBER from CUSTOMER where CUSTOMER_ID = ?", newDebtorID);
		// Number 0 when the customer is not found; the name is then null.
		debtor.setNumber(number != null ? ((Number) number).longValue() : 0);
		debtor.setName((String) value("select NAME from CUSTOMER where CUSTOMER_ID = ?", newDebtorID));
		return debtor;
	}

	/** The open debits of the customers for the route assistant: number, date (yyyyMMdd), customer and open amount. */
	@Override
	public List<InvoiceDTO> getOpenedInvoices(List<Long> customerIDList, double raVersion) throws ServerArchipelException
	{
		List<InvoiceDTO> result = new ArrayList<>();
		// No customers means no query, since an IN list cannot be empty.
		if ( customerIDList == null || customerIDList.isEmpty() )
			return result;
		for ( ARTransaction at : query("where AT.DEBITCREDIT = 'D' and AT.ISOPEN_YN = 'Y' and AT.INVOICEHEADER_ID is not null and "
				+ prepareConditionsForSqlInSplitted("AT.DELTOCUSTOMER_LINK_ID", customerIDList.size()) + " order by AT.INVOICENUMBER", customerIDList.toArray()))
		{
			InvoiceDTO dto = new InvoiceDTO();
			// Never null here: the query requires INVOICEHEADER_ID is not null.
			dto.setOriginal_id(at.getInvoiceHeader().getID());
			dto.setInvoiceNumber(at.getInvoiceNumber());
			// The date's yyyyMMdd digits as a long, 0 when there is none.
			dto.setInvoiceDate(at.getArtransactionDate() != null ? Long.parseLong(new java.text.SimpleDateFormat("yyyyMMdd").format(at.getArtransactionDate())) : 0);
			dto.setCustomerID(at.getDelToCustomerLink() != null ? at.getDelToCustomerLink().getID() : -1);
			dto.setPrebilledAmount(at.getAmountOpen());
			result.add(dto);
		}
		return result;
	}

	// ---------------------------------------------------------------- cash applications

	private static final String CA_COLUMNS = "CA.CASHAPPLICATION_ID, CA.AMOUNT, CA.CREDITARTRANSACTION_ID, CA.DEBITARTRANSACTION_ID, CA.APPLYDATE, CA.ORIGIN";

	/**
	 * Only applications still applied, by id. Both transactions are loaded after the reading
	 * statement is closed, one load each.
	 */
	private List<CashApplication> applications(String where, Object... params) throws ServerArchipelException
	{
		List<CashApplication> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + CA_COLUMNS + " from CASHAPPLICATION CA where CA.UNAPPLIED_YN = 0 and " + where
					+ " order by CA.CASHAPPLICATION_ID");
			bind(stmt, params);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				CashApplication ca = new CashApplication(rs.getLong(1));
				ca.setAmount(rs.getDouble(2));
				ca.setCreditARTransaction(new ARTransaction(rs.getLong(3)));
				ca.setDebitARTransaction(new ARTransaction(rs.getLong(4)));
				ca.setApplyDate(rs.getDate(5));
				// Origin is read as a byte.
				ca.setOrigin(rs.getByte(6));
				result.add(ca);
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
		for ( CashApplication ca : result)
		{
			loadInfo(ca.getCreditARTransaction());
			loadInfo(ca.getDebitARTransaction());
		}
		return result;
	}

	/** The applications of the credit to debits (of the business unit, when positive). */
	@Override
	public List<CashApplication> getDebitsForCredit(long creditID, long billToCustomerID, String remitIdentification, Date date, long businessUnitID)
			throws ServerArchipelException
	{
		// The business unit id is bound twice: 0 or less disables the filter, otherwise the debit
		// has to belong to that unit.
		return applications("CA.CREDITARTRANSACTION_ID = ? and (? <= 0 or exists (select 1 from ARTRANSACTION D where D.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID"
				+ " and D.BUSINESSUNIT_ID = ?))", creditID, businessUnitID, businessUnitID);
	}

	@Override
	public List<CashApplication> getCreditsForDebit(long debitID, long languageID) throws ServerArchipelException
	{
		return getCreditsForDebit(debitID);
	}

	@Override
	public List<CashApplication> getCreditsForDebit(long debitID) throws ServerArchipelException
	{
		return applications("CA.DEBITARTRANSACTION_ID = ?", debitID);
	}

	/** The debits the credit was applied to (in the remit batch, when positive). */
	@Override
	public ArrayList getAppliedDebits(long creditID, long remitBatchID) throws ServerArchipelException
	{
		// The remit batch id is appended as a literal.
		return query("where AT.ARTRANSACTION_ID in (select CA.DEBITARTRANSACTION_ID from CASHAPPLICATION CA where CA.CREDITARTRANSACTION_ID = ? and CA.UNAPPLIED_YN = 0)"
				+ (remitBatchID > 0 ? " and AT.REMITBATCH_ID = " + remitBatchID : "") + " order by AT.ARTRANSACTION_ID", creditID);
	}

	/** The applications of the payment that can be unapplied. */
	@Override
	public ArrayList getPaymentForUnapply(long paymentID) throws ServerArchipelException
	{
		return new ArrayList<>(applications("CA.CREDITARTRANSACTION_ID = ?", paymentID));
	}

	/** The write-offs (credits of write-off types) applied to the debit; with credit the write-off debits applied to the credit. */
	@Override
	public ArrayList getWriteOffTransaction(long arTransactionID, boolean credit) throws ServerArchipelException
	{
		String side = credit ? "CA.DEBITARTRANSACTION_ID = AT.ARTRANSACTION_ID and CA.CREDITARTRANSACTION_ID = ?"
				: "CA.CREDITARTRANSACTION_ID = AT.ARTRANSACTION_ID and CA.DEBITARTRANSACTION_ID = ?";
		return query("join ARTRANSACTIONTYPE ATT on ATT.ARTRANSACTIONTYPE_ID = AT.ARTRANSACTIONTYPE_ID where ATT.WRITEOFF = 'Y' and exists (select 1 from CASHAPPLICATION CA"
				+ " where " + side + " and CA.UNAPPLIED_YN = 0) order by AT.ARTRANSACTION_ID", arTransactionID);
	}

	/** Unapplies one application: stamped as unapplied, both transactions' applied totals lowered and reopened. */
	private void unapply(long cashApplicationID) throws ServerArchipelException
	{
		// Only an application still applied has an amount here; one already unapplied or unknown
		// leaves everything unchanged.
		Object amount = value("select AMOUNT from CASHAPPLICATION where CASHAPPLICATION_ID = ? and UNAPPLIED_YN = 0", cashApplicationID);
		if ( amount == null )
			return;
		// Lowers both the credit's and the debit's applied total by the amount and reopens both.
		// Example: a closed debit of 100 with 100 applied, unapplying 40, becomes open with 60
		// applied.
		update("update ARTRANSACTION set TOTALAPPLIEDAMOUNT = coalesce(TOTALAPPLIEDAMOUNT, 0) - ?, ISOPEN_YN = 'Y' where ARTRANSACTION_ID in"
				+ " (select CREDITARTRANSACTION_ID from CASHAPPLICATION where CASHAPPLICATION_ID = ?) or ARTRANSACTION_ID in"
				+ " (select DEBITARTRANSACTION_ID from CASHAPPLICATION where CASHAPPLICATION_ID = ?)", amount, cashApplicationID, cashApplicationID);
		// Stamped last, so a failure in the update above leaves the application marked as applied.
		update("update CASHAPPLICATION set UNAPPLIED_YN = 1, UNAPPLYDATE = ?, UNAPPLYTIMESTAMP = ?, UNAPPLYSYSTEMUSER_ID = ? where CASHAPPLICATION_ID = ?",
				new Date(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis()), getSysUserID(), cashApplicationID);
	}

	/** Unapplies all the payment's applications; the write-offs that neutralized the debits listed (keys) are unapplied too. */
	@Override
	public void unapplyPayment(long paymentID, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException
	{
		// All applications are read before any is unapplied.
		for ( CashApplication ca : applications("CA.CREDITARTRANSACTION_ID = ?", paymentID))
			unapply(ca.getID());
		unapplyWriteOffs(debitTransWithNeutralizingWriteOffs);
	}

	private void unapplyWriteOffs(HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException
	{
		if ( debitTransWithNeutralizingWriteOffs == null )
			return;
		for ( Object debit : debitTransWithNeutralizingWriteOffs.keySet())
		{
			// Keys may be persistent objects or numbers.
			long debitID = debit instanceof PersistentObject ? ((PersistentObject) debit).getID() : ((Number) debit).longValue();
			// For each write-off credit on the debit, only its applications to that debit are
			// unapplied.
			for ( Object writeOff : getWriteOffTransaction(debitID, false))
				for ( CashApplication ca : applications("CA.CREDITARTRANSACTION_ID = ? and CA.DEBITARTRANSACTION_ID = ?", ((ARTransaction) writeOff).getID(), debitID))
					unapply(ca.getID());
		}
	}

	/** Unapplies the one application of the payment (the debit's, when no application is named). */
	@Override
	public void unapplySelectedPayment(long debitID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID) throws ServerArchipelException
	{
		// A named application takes precedence; otherwise every application between the payment
		// and the debit is unapplied.
		if ( cashApplicationID > 0 )
			unapply(cashApplicationID);
		else
			for ( CashApplication ca : applications("CA.CREDITARTRANSACTION_ID = ? and CA.DEBITARTRANSACTION_ID = ?", paymentID, debitID))
				unapply(ca.getID());
		unapplyWriteOffs(debitTransWithNeutralizingWriteOffs);
	}

	/**
	 * Reverses a payment (a returned check): its applications are unapplied, and a debit of the
	 * type given and the payment's amount, applied against it, closes it. The remark notes an
	 * NSF fee to record when asked.
	 */
	@Override
	public void reversePayment(long paymentID, long transactionTypeID, boolean recordNsfFee, String remark) throws ServerArchipelException
	{
		// Unapplying first lowers the payment's applied total and reopens its debits; the payment
		// is loaded after that.
		unapplyPayment(paymentID, null);
		ARTransaction payment = new ARTransaction(paymentID);
		loadInfo(payment);
		ARTransaction reversal = new ARTransaction();
		reversal.setARTransactionType(new ARTransactionType(transactionTypeID));
		reversal.setArtransactionDate(new Date(System.currentTimeMillis()));
		reversal.setBillToCustomerLinK(payment.getBillToCustomerLinK());
		reversal.setDelToCustomerLink(payment.getDelToCustomerLink());
		reversal.setBusinessUnit(payment.getBusinessUnit());
		reversal.setCurrency(payment.getCurrency());
		reversal.setDebitCredit("D");
		// The reversal is created already fully applied and closed, to match the application
		// inserted below.
		reversal.setAmount(payment.getAmount());
		reversal.setTotalAppliedAmount(payment.getAmount());
		// isPaymentReversed finds the reversal through this original transaction.
		reversal.setOriginalArtransaction(paymentID);
		// "NSF" is appended after a space; a null remark gives just "NSF".
		reversal.setRemark(recordNsfFee ? (remark != null ? remark + " " : "") + "NSF" : remark);
		reversal.setIsOpen_YN(false);
		long reversalID = create(reversal);
		// Applies the whole payment amount against the reversal debit, with its id taken from
		// SEQ_CASHAPPLICATION.
		update("insert into CASHAPPLICATION (CASHAPPLICATION_ID, AMOUNT, CREDITARTRANSACTION_ID, DEBITARTRANSACTION_ID, UNAPPLIED_YN, APPLYDATE, APPLYSYSTEMUSER_ID,"
				+ " APPLYTIMESTAMP) values (?, ?, ?, ?, 0, ?, ?, ?)", getSequenceNextVal("SEQ_CASHAPPLICATION"), payment.getAmount(), paymentID, reversalID,
				new Date(System.currentTimeMillis()), getSysUserID(), new Timestamp(System.currentTimeMillis()));
		// Closes the payment fully applied. Example: a payment of 80 with 50 applied ends with 80
		// applied and closed, and its invoices reopened.
		update("update ARTRANSACTION set TOTALAPPLIEDAMOUNT = AMOUNT, ISOPEN_YN = 'N' where ARTRANSACTION_ID = ?", paymentID);
	}

	/** Whether a reversal (a debit with the payment as original transaction) exists. */
	@Override
	public boolean isPaymentReversed(long paymentID) throws ServerArchipelException
	{
		// A reversal is a debit naming the payment as original; the payment itself is left out.
		return count("select count(*) from ARTRANSACTION where ORIGINALTRANSACTION_ID = ? and DEBITCREDIT = 'D' and ARTRANSACTION_ID <> ?", paymentID, paymentID) > 0;
	}

	// ---------------------------------------------------------------- selections (screens)

	/** The open transactions the criteria select, for the aging control. */
	@Override
	public ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException
	{
		return search(sc, "AT.ISOPEN_YN = 'Y'");
	}

	@Override
	public List<ARTransaction> getARTransForAragingControlForWebRCI(SelectionCriteria sc) throws ServerArchipelException
	{
		return search(sc, "AT.ISOPEN_YN = 'Y'");
	}

	/** The transactions the criteria select (of the session's business unit unless all are asked). */
	@Override
	public ArrayList getARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, boolean allBusinessUnits, Language language) throws ServerArchipelException
	{
		if ( allBusinessUnits || getSession() == null || getSession().getCurrentBusinessUnit() == null )
			return search(sc, null);
		// The business unit id is appended as a literal; without a session unit all units are
		// searched.
		return search(sc, "AT.BUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID());
	}

	@Override
	public ArrayList getARTransSimpleCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return search(sc, null);
	}

	@Override
	public boolean existsARTransactions(SelectionCriteria sc) throws ServerArchipelException
	{
		// Loads all matching rows only to test whether there is one.
		return !search(sc, null).isEmpty();
	}

	/** The open debits (charges) the criteria select, to apply cash to. */
	@Override
	public ArrayList getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc) throws ServerArchipelException
	{
		return search(sc, "AT.ISOPEN_YN = 'Y' and AT.DEBITCREDIT = 'D'");
	}
}
