/*
 * Persists credit card transactions and serves the queries and status changes of the card payment
 * and settlement processes. The PersistenceDelegate base gets SQL texts built from the COLUMNS
 * list, and bindRow and readDataIntoObject must walk that list in the same order. loadInfo reads
 * the row, then loads the AR transaction through its delegate and the invoice headers with
 * loadInvoiceHeader. Reads go through query and the criteria-driven search, and status changes go
 * through update; both use the current transaction's connection and pass failures to the server
 * exception handler. The TakeElectronicPayment methods package transactions to settle as single,
 * per-customer or whole-unit batches with their summed amounts.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.ws.cardconnect.clientrestws.dto.CreditCardTransactionsInfo;
import obvatia.ws.freedompay.dto.FreedomPayCCTransactionsInfo;

/**
 * Credit card transactions: a card payment (or refund) of a bill-to customer for an invoice or
 * statement, with the gateway's answer. Status 0 new, not processed yet (to settle, or a card
 * check), 2 approved, 3 rejected or failed, 4 refund failed, 5 refunded, 6 partly refunded,
 * 7 cancelled.
 */
@Repository
public final class PDCreditCardTransaction extends PersistenceDelegate<CreditCardTransaction> implements IPDCreditCardTransaction
{
	/** Status of transactions waiting to be settled: new, as the card processes create and check them. */
	public static final int STATUS_TO_SETTLE = 0;

	/**
	 * Twenty-eight columns with the CCT alias; LOAD, query and search read them in this order.
	 */
	private static final String COLUMNS = "CCT.CREDITCARDTRANSACTION_ID, CCT.AMOUNT, CCT.APPROVALSTATUS, CCT.ARTRANSACTION_ID, CCT.AUTHORIZATIONCODE,"
			+ " CCT.BILLTOCUSTOMER_LINK_ID, CCT.BUSINESSUNIT_ID, CCT.INVOICEHEADER_ID, CCT.MERCHANTID, CCT.PROCSTATUSMESSAGE, CCT.PROFILENUMBER, CCT.PROFILEPROCSTATUS,"
			+ " CCT.REFUNDAMOUNT, CCT.RESPCODEMESSAGE, CCT.RESPDATETIME, CCT.RETRYTRACE, CCT.STATUS, CCT.TXREFNUM, CCT.TXREFIDX, CCT.CARDBRAND, CCT.CREATIONDATE,"
			+ " CCT.LASTEXPORTTIMESTAMP, CCT.ORIGIN, CCT.ORIGINALTRANSACTION_ID, CCT.PROFILEPROCSTATUSMSG, CCT.REMITBATCH_ID, CCT.SYSTEMUSER_ID, CCT.TIMESTAMP";
	/**
	 * Strips the alias and the leading id column, leaving the 27 data columns that bindRow writes.
	 */
	private static final String ROW_COLUMNS = COLUMNS.replace("CCT.", "").substring("CREDITCARDTRANSACTION_ID, ".length());

	public PDCreditCardTransaction()
	{
		TABLENAME = "CREDITCARDTRANSACTION";
		TABLENAME_ID = "CREDITCARDTRANSACTION_ID";
		TABLE_FIELDS = COLUMNS.replace("CCT.", "");
		// One placeholder for the id plus 27 repeats of ", ?" gives 28, matching the id and
		// ROW_COLUMNS.
		CREATE = "insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, " + ROW_COLUMNS + ") values (?" + ", ?".repeat(27) + ")";
		// Turns each comma into " = ?,", so "AMOUNT, APPROVALSTATUS" becomes "AMOUNT = ?,
		// APPROVALSTATUS = ?"; the final " = ?" covers TIMESTAMP, giving 27 set placeholders and
		// the id as the 28th.
		STORE = "update CREDITCARDTRANSACTION set " + ROW_COLUMNS.replace(",", " = ?,") + " = ? where CREDITCARDTRANSACTION_ID = ?";
		LOAD = "select " + COLUMNS + " from CREDITCARDTRANSACTION CCT where CCT.CREDITCARDTRANSACTION_ID = ?";
		REMOVE = "delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ? for update";
	}

	// ---------------------------------------------------------------- the row

	@Override
	public long create(PreparedStatement stmt, CreditCardTransaction cct, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CREDITCARDTRANSACTION");
		stmt.setLong(1, id);
		// Data values start at 2 because placeholder 1 holds the new id.
		bindRow(stmt, cct, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CreditCardTransaction cct, long sysUserID) throws Exception
	{
		// From index 1, bindRow fills 1 to 27 and returns 28, the where id of STORE.
		int index = bindRow(stmt, cct, sysUserID, 1);
		stmt.setLong(index, cct.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Writes the 27 ROW_COLUMNS values in order from index and returns the next index, such as 29
	 * when started at 2.
	 */
	private static int bindRow(PreparedStatement stmt, CreditCardTransaction cct, long sysUserID, int index) throws SQLException
	{
		// A null amount is stored as SQL NULL rather than 0.
		if ( cct.getAmount() != null )
			stmt.setDouble(index++, cct.getAmount());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, cct.getApprovalStatus());
		setID(stmt, index++, cct.getArtransaction());
		stmt.setString(index++, cct.getAuthorizationCode());
		setID(stmt, index++, cct.getBillToCustomerLink());
		setID(stmt, index++, cct.getBusinessUnit());
		setID(stmt, index++, cct.getInvoiceHeader());
		stmt.setLong(index++, cct.getMerchantID());
		stmt.setString(index++, cct.getProcStatusMessage());
		stmt.setString(index++, cct.getProfileNumber());
		stmt.setString(index++, cct.getProfileProcStatus());
		stmt.setDouble(index++, cct.getRefundAmount());
		stmt.setString(index++, cct.getRespCodeMessage());
		stmt.setTimestamp(index++, cct.getRespDateTime());
		stmt.setInt(index++, cct.getRetryTrace());
		stmt.setInt(index++, cct.getStatus());
		stmt.setString(index++, cct.getTxRefNum());
		stmt.setString(index++, cct.getTxRefldx());
		stmt.setString(index++, cct.getCardBrand());
		stmt.setDate(index++, cct.getCreationDate());
		stmt.setTimestamp(index++, cct.getLastExportTimestamp());
		stmt.setInt(index++, cct.getOrigin());
		setID(stmt, index++, cct.getOriginalTransaction());
		stmt.setString(index++, cct.getProfileProcStatusMsg());
		// REMITBATCH_ID comes from the AR transaction's remit batch, so a transaction without an
		// AR transaction stores NULL.
		setID(stmt, index++, cct.getArtransaction() != null ? cct.getArtransaction().getRemitBatch() : null);
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is the time of this write.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	/**
	 * Writes the object's id, or SQL NULL when the object is null or its id is not above 0.
	 */
	private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(index, po.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CreditCardTransaction cct) throws Exception
	{
		stmt.setLong(1, cct.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, cct, 1);
		}
		// The AR transaction is loaded before its invoice header is checked, and both the
		// transaction's and the AR transaction's invoices are filled.
		loadDetails(cct);
		if ( cct.getInvoiceHeader() != null )
			loadInvoiceHeader(cct.getInvoiceHeader());
		if ( cct.getArtransaction() != null && cct.getArtransaction().getInvoiceHeader() != null )
			loadInvoiceHeader(cct.getArtransaction().getInvoiceHeader());
	}

	/**
	 * What the card processes read of the invoice paid (and of the invoice of its AR transaction): document type (1 invoice, 2 statement), number, date,
	 * customer, business unit, route control, pre-billed amount and currency with its decimals.
	 */
	private static void loadInvoiceHeader(InvoiceHeader ih) throws SQLException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select IH.DOCUMENTTYPE, IH.INVOICENUMBER, IH.INVOICEDATE, IH.DELTOCUSTOMER_LINK_ID,"
				+ " IH.INVOICEBUSINESSUNIT_ID, IH.ROUTECONTROL_ID, IH.PREBILLAMOUNT, IH.CURRENCY_ID, C.INVOICEAMOUNTDECIMALS from INVOICEHEADER IH"
				+ " left join CURRENCY C on C.CURRENCY_ID = IH.CURRENCY_ID where IH.INVOICEHEADER_ID = ?"))
		{
			stmt.setLong(1, ih.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				// Without a header row the object keeps only its id.
				if ( !rs.next() )
					return;
				ih.setDocumentType(rs.getInt(1));
				ih.setInvoiceNumber(rs.getLong(2));
				ih.setInvoiceDate(rs.getDate(3));
				// Each reference column goes through getLong and wasNull, since a NULL reads as 0.
				long id = rs.getLong(4);
				ih.setCustomer(rs.wasNull() ? null : new Customer(id));
				id = rs.getLong(5);
				ih.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
				id = rs.getLong(6);
				ih.setRouteControl(rs.wasNull() ? null : new RouteControl(id));
				ih.setPreBilledAmount(rs.getDouble(7));
				id = rs.getLong(8);
				ih.setCurrency(rs.wasNull() ? null : new Currency(id));
				// Decimals are set only when the invoice has a currency; a currency without a
				// matching CURRENCY row reads them as 0.
				if ( ih.getCurrency() != null )
					ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));
			}
		}
	}

	/** Reads the COLUMNS; the AR transaction and invoice come with their ids (loadInfo loads them). */
	@Override
	public int readDataIntoObject(ResultSet rs, CreditCardTransaction cct, int idx) throws SQLException
	{
		cct.setID(rs.getLong(idx++));
		// no amount (a payment not charged yet) reads as 0, as the card processes compare it
		cct.setAmount(rs.getDouble(idx++));
		cct.setApprovalStatus(rs.getInt(idx++));
		// Reference columns become id-only objects, or null when the column is NULL.
		long id = rs.getLong(idx++);
		cct.setArtransaction(rs.wasNull() ? null : new ARTransaction(id));
		cct.setAuthorizationCode(rs.getString(idx++));
		id = rs.getLong(idx++);
		cct.setBillToCustomerLink(rs.wasNull() ? null : new CustomerLink(id));
		id = rs.getLong(idx++);
		cct.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(idx++);
		cct.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(id));
		cct.setMerchantID(rs.getLong(idx++));
		cct.setProcStatusMessage(rs.getString(idx++));
		cct.setProfileNumber(rs.getString(idx++));
		cct.setProfileProcStatus(rs.getString(idx++));
		cct.setRefundAmount(rs.getDouble(idx++));
		cct.setRespCodeMessage(rs.getString(idx++));
		cct.setRespDateTime(rs.getTimestamp(idx++));
		cct.setRetryTrace(rs.getInt(idx++));
		cct.setStatus(rs.getInt(idx++));
		cct.setTxRefNum(rs.getString(idx++));
		cct.setTxRefldx(rs.getString(idx++));
		cct.setCardBrand(rs.getString(idx++));
		cct.setCreationDate(rs.getDate(idx++));
		cct.setLastExportTimestamp(rs.getTimestamp(idx++));
		cct.setOrigin(rs.getInt(idx++));
		id = rs.getLong(idx++);
		cct.setOriginalTransaction(rs.wasNull() ? null : new CreditCardTransaction(id));
		cct.setProfileProcStatusMsg(rs.getString(idx++));
		// REMITBATCH_ID is skipped on read; it is only written, from the AR transaction.
		idx++;
		cct.setSystemUserID(rs.getLong(idx++));
		cct.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Loads the transaction with its AR transaction (amount, bill-to, remit batch). */
	@Override
	public void loadDetails(CreditCardTransaction cct) throws ServerArchipelException
	{
		// Only an AR transaction with a positive id is loaded, through the IPDARTransaction bean.
		if ( cct.getArtransaction() != null && cct.getArtransaction().getID() > 0 )
			Main.getBean(IPDARTransaction.class).loadInfo(cct.getArtransaction());
	}

	// ---------------------------------------------------------------- helpers

	private ArrayList<CreditCardTransaction> query(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<CreditCardTransaction> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from CREDITCARDTRANSACTION CCT " + where);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				CreditCardTransaction cct = new CreditCardTransaction();
				readDataIntoObject(rs, cct, 1);
				result.add(cct);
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

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// A null parameter is bound as Types.NULL, since setObject has no type to derive from
			// null.
			for ( int i = 0; i < params.length; i++)
				if ( params[i] == null )
					stmt.setNull(i + 1, Types.NULL);
				else
					stmt.setObject(i + 1, params[i]);
			// Returns the affected row count, or 0 when an error was handled without a throw.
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
	 * Restricts to business units of one plant; its single placeholder takes the plant id.
	 */
	private static final String OF_PLANT = "CCT.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)";

	/** The columns of the transaction's properties in selection criteria; other properties name their column. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// customer and billToCustomerLink both map to the bill-to link column, plant goes through
		// the business unit, and any other property gives null.
		switch ( property )
		{
			case "status":
				return "CCT.STATUS";
			case "origin":
				return "CCT.ORIGIN";
			case "businessUnit":
				return "CCT.BUSINESSUNIT_ID";
			case "customer":
			case "billToCustomerLink":
				return "CCT.BILLTOCUSTOMER_LINK_ID";
			case "invoiceHeader":
				return "CCT.INVOICEHEADER_ID";
			case "creationDate":
				return "CCT.CREATIONDATE";
			case "plant":
				return "(select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = CCT.BUSINESSUNIT_ID)";
			default:
				return null;
		}
	}

	/**
	 * The transactions the criteria select, with their AR transactions (amount, remit batch); the
	 * condition on "unSettled" (its value is not compared) selects those still to settle of the
	 * session's plant, the plant a settlement run is done for.
	 */
	@Override
	public ArrayList<CreditCardTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Each found transaction then loads its AR transaction, one further load per row.
		ArrayList<CreditCardTransaction> found = search(sc, null);
		for ( CreditCardTransaction cct : found)
			loadDetails(cct);
		return found;
	}

	private ArrayList<CreditCardTransaction> search(SelectionCriteria sc, String extraCondition) throws ServerArchipelException
	{
		// The criteria are copied before the unSettled condition is swapped, so the caller's
		// criteria stay unchanged.
		if ( sc != null && sc.getConditionForField("unSettled") != null )
		{
			sc = sc.makeCopy();
			sc.removeCondition(sc.getConditionForField("unSettled"));
			sc.addCondition("plant", SelectionCriteria.EQUAL, Long.valueOf(getSession().getCurrentPlantID()), SelectionCriteria.AND);
			// The status test is put before any given condition; "CCT.ARTRANSACTION_ID is null"
			// becomes "CCT.STATUS = 0 and CCT.ARTRANSACTION_ID is null".
			extraCondition = "CCT.STATUS = " + STATUS_TO_SETTLE + (extraCondition != null ? " and " + extraCondition : "");
		}
		String where = getSQLWhere(sc);
		ArrayList<CreditCardTransaction> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "1 = 1" keeps the where clause valid when the criteria give no condition and only
			// the extra condition follows.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from CREDITCARDTRANSACTION CCT where " + (where != null ? where : "1 = 1")
					+ (extraCondition != null ? " and " + extraCondition : "") + " order by CCT.CREDITCARDTRANSACTION_ID");
			// Only the criteria bring placeholders; the extra condition is literal SQL.
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				CreditCardTransaction cct = new CreditCardTransaction();
				readDataIntoObject(rs, cct, 1);
				result.add(cct);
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

	// ---------------------------------------------------------------- statuses

	@Override
	public void updateCreditCardTransactionStatus(long creditCardTransactionId, int newStatus) throws ServerArchipelException
	{
		// Only STATUS and TIMESTAMP change; the other columns keep their values.
		update("update CREDITCARDTRANSACTION set STATUS = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?", newStatus, new Timestamp(System.currentTimeMillis()),
				creditCardTransactionId);
	}

	@Override
	public void updateCreditCardTransactionStatus(long creditCardTransactionId, int newStatus, double amount) throws ServerArchipelException
	{
		update("update CREDITCARDTRANSACTION set STATUS = ?, AMOUNT = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?", newStatus, amount,
				new Timestamp(System.currentTimeMillis()), creditCardTransactionId);
	}

	@Override
	public void updateCreditCardTransactionStatus(long creditCardTransactionId, int newStatus, String authorizationCode, String referenceNumber)
			throws ServerArchipelException
	{
		update("update CREDITCARDTRANSACTION set STATUS = ?, AUTHORIZATIONCODE = ?, TXREFNUM = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?", newStatus,
				authorizationCode, referenceNumber, new Timestamp(System.currentTimeMillis()), creditCardTransactionId);
	}

	@Override
	public void updateCreditCardTransactionStatus(long creditCardTransactionId, int newStatus, String authorizationCode, String referenceNumber, double amount)
			throws ServerArchipelException
	{
		update("update CREDITCARDTRANSACTION set STATUS = ?, AUTHORIZATIONCODE = ?, TXREFNUM = ?, AMOUNT = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?",
				newStatus, authorizationCode, referenceNumber, amount, new Timestamp(System.currentTimeMillis()), creditCardTransactionId);
	}

	/** The whole processing outcome: status, codes, result, processing time, attempts and the card and gateway data. */
	@Override
	public void updateCreditCardTransactionInfo(long creditCardTransactionId, int newStatus, String authorizationCode, String referenceNumber, int resultCode,
			String resultMessage, Timestamp processedDate, int attempts, String cardType, String cardPanLast4, String cardHolderName, String cardExpiration,
			String gatewayTransactionId, String gatewayResponse) throws ServerArchipelException
	{
		// Gateway values map onto the existing columns: resultCode to APPROVALSTATUS, attempts to
		// RETRYTRACE, cardType to CARDBRAND, last four digits to PROFILENUMBER, gateway id to
		// TXREFIDX, response to PROCSTATUSMESSAGE; the holder name and expiration are joined with
		// a space into PROFILEPROCSTATUSMSG.
		update("update CREDITCARDTRANSACTION set STATUS = ?, AUTHORIZATIONCODE = ?, TXREFNUM = ?, APPROVALSTATUS = ?, RESPCODEMESSAGE = ?, RESPDATETIME = ?, RETRYTRACE = ?,"
				+ " CARDBRAND = ?, PROFILENUMBER = ?, PROFILEPROCSTATUSMSG = ?, TXREFIDX = ?, PROCSTATUSMESSAGE = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?",
				newStatus, authorizationCode, referenceNumber, resultCode, resultMessage, processedDate, attempts, cardType, cardPanLast4,
				cardHolderName + (cardExpiration != null ? " " + cardExpiration : ""), gatewayTransactionId, gatewayResponse, new Timestamp(System.currentTimeMillis()),
				creditCardTransactionId);
	}

	/**
	 * Sets the status (leaving those in the filter status, when 0 or more, as they are: a
	 * rejection does not undo an approval) with the message and reason code of the transaction
	 * and of the ones listed.
	 */
	@Override
	public void updateCreditCardTransactionStatuses(long creditCardTransactionId, int newStatus, int statusFilter, String procStatusMessage, String reasonCode,
			List<CreditCardTransaction> selectedCollection) throws ServerArchipelException
	{
		// The given id comes first and repeated ids from the list are dropped, so each row is
		// updated once.
		List<Long> ids = new ArrayList<>();
		ids.add(creditCardTransactionId);
		if ( selectedCollection != null )
			for ( CreditCardTransaction cct : selectedCollection)
				if ( !ids.contains(cct.getID()) )
					ids.add(cct.getID());
		// One update per id; the filter is appended as a literal, and a negative filter updates
		// whatever the current status.
		for ( Long id : ids)
			update("update CREDITCARDTRANSACTION set STATUS = ?, PROCSTATUSMESSAGE = ?, PROFILEPROCSTATUS = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?"
					+ (statusFilter >= 0 ? " and STATUS <> " + statusFilter : ""), newStatus, procStatusMessage, reasonCode, new Timestamp(System.currentTimeMillis()), id);
	}

	/** The approved answer: approval, status, reference, authorization, answer time and card brand; messages cleared. */
	@Override
	public void updateCreditCardTransactionWhenSuccess(CreditCardTransaction item) throws ServerArchipelException
	{
		// All values come from the item, so empty messages on it clear the columns.
		update("update CREDITCARDTRANSACTION set APPROVALSTATUS = ?, STATUS = ?, TXREFNUM = ?, AUTHORIZATIONCODE = ?, RESPDATETIME = ?, CARDBRAND = ?,"
				+ " PROFILEPROCSTATUS = ?, PROCSTATUSMESSAGE = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?", item.getApprovalStatus(), item.getStatus(),
				item.getTxRefNum(), item.getAuthorizationCode(), item.getRespDateTime(), item.getCardBrand(), item.getProfileProcStatus(), item.getProcStatusMessage(),
				new Timestamp(System.currentTimeMillis()), item.getID());
	}

	/** The remit batch's transactions in status 0 or 1 get STATUS_TO_SETTLE when its settling started, else new (0). */
	@Override
	public void updateCreditCardTransactionStatusForTransaction(long remitBatchId, boolean settlementBatchStarted) throws ServerArchipelException
	{
		// Only the batch's rows in status 0 or 1 change; TIMESTAMP is not touched.
		update("update CREDITCARDTRANSACTION set STATUS = ? where REMITBATCH_ID = ? and STATUS in (0, 1)", settlementBatchStarted ? STATUS_TO_SETTLE : 0, remitBatchId);
	}

	// ---------------------------------------------------------------- reads

	/** The transaction with the id; null when there is none. */
	@Override
	public CreditCardTransaction existCreditCardTransaction(long creditCardTransactionId) throws ServerArchipelException
	{
		// Only the row is read; the AR transaction and invoice are not loaded.
		List<CreditCardTransaction> found = query("where CCT.CREDITCARDTRANSACTION_ID = ?", creditCardTransactionId);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<CreditCardTransaction> getCollectionForRemitBatch(long remitBatchId) throws ServerArchipelException
	{
		return query("where CCT.REMITBATCH_ID = ? order by CCT.CREDITCARDTRANSACTION_ID", remitBatchId);
	}

	@Override
	public boolean existsCollectionForRemitBatch(long remitBatchID) throws ServerArchipelException
	{
		// Loads the whole batch list just to test whether it is empty.
		return !getCollectionForRemitBatch(remitBatchID).isEmpty();
	}

	/** The business unit's transactions still to settle. */
	@Override
	public List<CreditCardTransaction> getCollectionOfNewCCTForBU(long businessUnitId) throws ServerArchipelException
	{
		// Status is bound as a parameter, unlike the literal values in search.
		return query("where CCT.BUSINESSUNIT_ID = ? and CCT.STATUS = ? order by CCT.CREDITCARDTRANSACTION_ID", businessUnitId, STATUS_TO_SETTLE);
	}

	@Override
	public int getNumberOfNewCCTInARemitBatch(long businessUnitId) throws ServerArchipelException
	{
		// Counts by loading the list of transactions still to settle.
		return getCollectionOfNewCCTForBU(businessUnitId).size();
	}

	/** A partial refund of the transaction gets the AR transaction (settlement line) that books it. */
	@Override
	public void insertPartialRefundARTransaction(long creditCardTransactionId, long settlementLineId) throws ServerArchipelException
	{
		// Goes through update, so a failed insert is handled and its count ignored.
		update("insert into CREDITCARDREFUNDARTRANSACTION (CREDITCARDTRANSACTION_ID, ARTRANSACTION_ID) values (?, ?)", creditCardTransactionId, settlementLineId);
	}

	@Override
	public List<ARTransaction> getAllPartialRefundARTransaction(long creditCardTransactionId) throws ServerArchipelException
	{
		List<ARTransaction> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Returns id-only AR transactions, ordered by id.
			stmt = Transaction.getConnection().prepareStatement("select ARTRANSACTION_ID from CREDITCARDREFUNDARTRANSACTION where CREDITCARDTRANSACTION_ID = ?"
					+ " order by ARTRANSACTION_ID");
			stmt.setLong(1, creditCardTransactionId);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(new ARTransaction(rs.getLong(1)));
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

	/** Whether a not rejected or cancelled transaction pays the invoice of the line. */
	@Override
	public boolean existsCCTForInvoice(long invoiceLineID) throws ServerArchipelException
	{
		// Statuses 3 (rejected or failed) and 7 (cancelled) do not count as paying the invoice.
		return !query("where CCT.INVOICEHEADER_ID = (select IL.INVOICEHEADER_ID from INVOICELINE IL where IL.INVOICELINE_ID = ?) and CCT.STATUS not in (3, 7)",
				invoiceLineID).isEmpty();
	}

	/** The transactions the criteria select that are to settle or cancelled and have no AR transaction. */
	@Override
	public List<CreditCardTransaction> getUnsettledOrCancelledTransactionsWithNoARTrans(SelectionCriteria selectionCriteria) throws ServerArchipelException
	{
		// The statuses and the null AR transaction are literal SQL added after the criteria.
		return search(selectionCriteria, "CCT.STATUS in (" + STATUS_TO_SETTLE + ", 7) and CCT.ARTRANSACTION_ID is null");
	}

	@Override
	public List<CreditCardTransaction> getCreditCardTransactionList(SelectionCriteria selectionCriteria) throws ServerArchipelException
	{
		return search(selectionCriteria, null);
	}

	/** The plant's transactions to settle (payments, not card checks of origin 9). */
	@Override
	public List<Long> getCollectionForTakeElectronicPaymentFreedomPay(long plantId) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		// OF_PLANT's placeholder takes the plant id and the next one the status; only ids are
		// returned.
		for ( CreditCardTransaction cct : query("where " + OF_PLANT + " and CCT.STATUS = ? and CCT.ORIGIN <> 9 order by CCT.CREDITCARDTRANSACTION_ID", plantId,
				STATUS_TO_SETTLE))
			ids.add(cct.getID());
		return ids;
	}

	/** As getCollectionForTakeElectronicPaymentFreedomPay, grouped per bill-to customer with their total. */
	@Override
	public List<FreedomPayCCTransactionsInfo> getGroupedCollectionForTakeElectronicPaymentFreedomPay(long plantId) throws ServerArchipelException
	{
		Map<Long, FreedomPayCCTransactionsInfo> groups = new LinkedHashMap<>();
		// Ordering by bill-to link groups rows per customer, and the LinkedHashMap keeps groups in
		// the order first seen.
		for ( CreditCardTransaction cct : query("where " + OF_PLANT + " and CCT.STATUS = ? and CCT.ORIGIN <> 9 order by CCT.BILLTOCUSTOMER_LINK_ID,"
				+ " CCT.CREDITCARDTRANSACTION_ID", plantId, STATUS_TO_SETTLE))
		{
			// Transactions without a bill-to link are gathered under key -1.
			long customerID = cct.getBillToCustomerLink() != null ? cct.getBillToCustomerLink().getID() : -1;
			FreedomPayCCTransactionsInfo info = groups.computeIfAbsent(customerID, id -> new FreedomPayCCTransactionsInfo());
			info.getCreditCardTransactionIds().add(cct.getID());
			// A null amount adds 0; two rows of one customer with 10 and 15 give one group with
			// two ids and 25.
			info.setAmount(info.getAmount() + (cct.getAmount() != null ? cct.getAmount() : 0));
		}
		return new ArrayList<>(groups.values());
	}

	/** The business unit's transactions to settle, each as a batch of its own. */
	@Override
	public List<CreditCardTransactionsInfo> getCollectionForTakeElectronicPaymentCardConnect(long businessUnitId) throws ServerArchipelException
	{
		List<CreditCardTransactionsInfo> result = new ArrayList<>();
		for ( CreditCardTransaction cct : getCollectionOfNewCCTForBU(businessUnitId))
		{
			CreditCardTransactionsInfo info = new CreditCardTransactionsInfo();
			info.getCreditCardTransactionIds().add(cct.getID());
			// Each batch holds one id with its own amount, 0 when the amount is null.
			info.setAmount(cct.getAmount() != null ? cct.getAmount() : 0);
			result.add(info);
		}
		return result;
	}

	/** The business unit's transactions to settle, grouped per bill-to customer. */
	@Override
	public List<CreditCardTransactionsInfo> getGroupedCollectionForTakeElectronicPaymentCardConnect(long businessUnitId) throws ServerArchipelException
	{
		Map<Long, CreditCardTransactionsInfo> groups = new LinkedHashMap<>();
		for ( CreditCardTransaction cct : getCollectionOfNewCCTForBU(businessUnitId))
		{
			long customerID = cct.getBillToCustomerLink() != null ? cct.getBillToCustomerLink().getID() : -1;
			// Same grouping as the FreedomPay version, with -1 for rows without a bill-to link.
			CreditCardTransactionsInfo info = groups.computeIfAbsent(customerID, id -> new CreditCardTransactionsInfo());
			info.getCreditCardTransactionIds().add(cct.getID());
			info.setAmount(info.getAmount() + (cct.getAmount() != null ? cct.getAmount() : 0));
		}
		return new ArrayList<>(groups.values());
	}

	/** All the business unit's transactions to settle as one batch. */
	@Override
	public CreditCardTransactionsInfo getCreditCardTransactionsInfo(long businessUnitId) throws ServerArchipelException
	{
		// An empty batch with no ids comes back when nothing is left to settle.
		CreditCardTransactionsInfo info = new CreditCardTransactionsInfo();
		for ( CreditCardTransaction cct : getCollectionOfNewCCTForBU(businessUnitId))
		{
			info.getCreditCardTransactionIds().add(cct.getID());
			info.setAmount(info.getAmount() + (cct.getAmount() != null ? cct.getAmount() : 0));
		}
		return info;
	}

	/** Removes transactions that repeat an earlier one (same bill-to, invoice, amount and creation date, still to settle); returns how many. */
	@Override
	public int deleteDuplicateRecords() throws ServerArchipelException
	{
		// Of each set of equal rows still to settle, the lowest id stays; rows with NULL in a
		// compared column never match by =, so they are not removed.
		return update("delete from CREDITCARDTRANSACTION C where C.STATUS = ? and exists (select 1 from CREDITCARDTRANSACTION E where E.CREDITCARDTRANSACTION_ID"
				+ " < C.CREDITCARDTRANSACTION_ID and E.BILLTOCUSTOMER_LINK_ID = C.BILLTOCUSTOMER_LINK_ID and E.INVOICEHEADER_ID = C.INVOICEHEADER_ID"
				+ " and E.AMOUNT = C.AMOUNT and E.CREATIONDATE = C.CREATIONDATE and E.STATUS = C.STATUS)", STATUS_TO_SETTLE);
	}
}
