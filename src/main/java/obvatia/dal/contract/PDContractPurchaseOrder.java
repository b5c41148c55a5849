/*
 * Maps the purchase orders of a contract to CONTRACTPURCHASEORDER rows and runs the contract-level
 * reads and bulk date and amount updates on them. The constructor hands the insert, update, load,
 * delete and lock SQL to PersistenceDelegate. create and store fill those statements through bind,
 * and loadInfo reads them back through read; both helpers follow one column order, the order of
 * COLUMNS. The other queries use the current Transaction connection, pass any SQLException to
 * ExceptionHandlerServer and close their statement and result set in finally. The bulk updates go
 * through update and stamp SYSTEMUSER_ID from getSysUserID and TIMESTAMP with the current time.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for ContractPurchaseOrder (CONTRACTPURCHASEORDER): the purchase orders of a
 * contract, the amounts invoiced on them and their links to the contract customers
 * (CONTRACTPOCUSTOMER).
 */
@Repository
public class PDContractPurchaseOrder extends PersistenceDelegate<ContractPurchaseOrder> implements IPDContractPurchaseOrder
{
	/**
	 * read maps these 11 columns by position, so their order must match read's setter order.
	 * loadMinimalInfo appends one more column, which then sits at position 12. The trailing space
	 * lets "from" follow directly.
	 */
	private static final String COLUMNS = "CPO.CONTRACTPURCHASEORDER_ID, CPO.CONTRACT_ID, CPO.PURCHASEORDERNUMBER, CPO.STARTDATE, CPO.EXPIRATIONDATE, CPO.VALUE, "
			+ "CPO.INVOICEDAMOUNT, CPO.CLOSEACTION, CPO.BUSINESSUNIT_ID, CPO.SYSTEMUSER_ID, CPO.TIMESTAMP ";

	public PDContractPurchaseOrder()
	{
		TABLENAME = "CONTRACTPURCHASEORDER";
		TABLENAME_ID = "CONTRACTPURCHASEORDER_ID";
		// After the id, the placeholders follow bind's order, and STORE puts the id last. With
		// those orders one bind call serves both statements, with only the start index changing.
		CREATE = "insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE, VALUE, INVOICEDAMOUNT, "
				+ "CLOSEACTION, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CONTRACTPURCHASEORDER set CONTRACT_ID = ?, PURCHASEORDERNUMBER = ?, STARTDATE = ?, EXPIRATIONDATE = ?, VALUE = ?, INVOICEDAMOUNT = ?, "
				+ "CLOSEACTION = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ?";
		LOAD = "select " + COLUMNS + "from CONTRACTPURCHASEORDER CPO where CPO.CONTRACTPURCHASEORDER_ID = ?";
		REMOVE = "delete from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?";
		// "for update" locks the row while its last user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ? for update";
	}

	/**
	 * Translates SelectionCriteria property names to columns for getSQLWhere. Three spellings of
	 * the contract all give CONTRACT_ID. Any other name throws IllegalArgumentException. The names
	 * are unqualified, so they resolve under the CPO alias used in getCollection.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		if ( "contract".equals(property) || "contractID".equals(property) || "CONTRACT_ID".equals(property) )
			return "CONTRACT_ID";
		if ( "purchaseOrderNumber".equals(property) )
			return "PURCHASEORDERNUMBER";
		if ( "startDate".equals(property) )
			return "STARTDATE";
		if ( "expirationDate".equals(property) )
			return "EXPIRATIONDATE";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public long create(PreparedStatement stmt, ContractPurchaseOrder po, long sysUserID) throws Exception
	{
		// The new id is fetched before the insert and bound as parameter 1. bind then fills
		// parameters 2 to 11, and the same id is returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTPURCHASEORDER");
		stmt.setLong(1, id);
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractPurchaseOrder po, long sysUserID) throws Exception
	{
		// bind fills parameters 1 to 10 and returns 11, the index of the where-clause id. If no
		// row matches, the update count is 0 and a NO_DATA_FOUND SQLException is thrown.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Writes ten values from index on and returns the next free index: from index 2 it writes 2 to
	 * 11 and returns 12. A missing contract is stored as -1. A business unit id of zero or less
	 * becomes SQL NULL, which read turns back into -1. The user and timestamp come from the caller
	 * and the clock, not from po.
	 */
	private static int bind(PreparedStatement stmt, ContractPurchaseOrder po, long sysUserID, int index) throws SQLException
	{
		stmt.setLong(index++, po.getContract() != null ? po.getContract().getID() : -1);
		stmt.setString(index++, po.getPurchaseOrderNumber());
		stmt.setDate(index++, po.getStartDate());
		stmt.setDate(index++, po.getExpirationDate());
		stmt.setDouble(index++, po.getValue());
		stmt.setDouble(index++, po.getInvoicedAmount());
		stmt.setInt(index++, po.getCloseAction());
		stmt.setObject(index++, po.getBusinessUnitID() > 0 ? Long.valueOf(po.getBusinessUnitID()) : null);
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPurchaseOrder po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// Only the result set is closed here; the statement belongs to the caller.
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/**
	 * Fills po from the first 11 columns, in COLUMNS order, and returns it so list loops can add
	 * it directly. The contract gets only its id, as a new Contract. wasNull is checked right
	 * after getLong(BUSINESSUNIT_ID), because getLong returns 0 for NULL.
	 */
	private static ContractPurchaseOrder read(ResultSet rs, ContractPurchaseOrder po) throws SQLException
	{
		int index = 1;
		po.setID(rs.getLong(index++));
		po.setContract(new Contract(rs.getLong(index++)));
		po.setPurchaseOrderNumber(rs.getString(index++));
		po.setStartDate(rs.getDate(index++));
		po.setExpirationDate(rs.getDate(index++));
		po.setValue(rs.getDouble(index++));
		po.setInvoicedAmount(rs.getDouble(index++));
		po.setCloseAction(rs.getInt(index++));
		long buID = rs.getLong(index++);
		po.setBusinessUnitID(rs.wasNull() ? -1 : buID);
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
		return po;
	}

	/**
	 * Binds params by position in list order, so the list order must match the placeholders. If
	 * handle returns after an SQLException, the rows read so far are returned.
	 */
	private ArrayList<ContractPurchaseOrder> query(String sql, List<Object> params) throws ServerArchipelException
	{
		ArrayList<ContractPurchaseOrder> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.size(); i++ )
				stmt.setObject(i + 1, params.get(i));
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractPurchaseOrder()));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Returns the number of rows changed, or 0 if handle returns after an SQLException.
	 */
	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++ )
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
		catch ( SQLException e )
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
	 * Counts the distinct default business units of the customers linked to the order, joining
	 * CONTRACTPOCUSTOMER to CONTRACTCUSTOMER to CUSTOMER. count(distinct) skips NULLs. Units 5, 5
	 * and 7 give 2, so the result is true; units 5 and 5 give 1, so it is false; no linked
	 * customers give 0, also false.
	 */
	@Override
	public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select count(distinct C.DEFAULTBUSINESSUNIT_ID)"
					+ "  from CONTRACTPOCUSTOMER CPOC, CONTRACTCUSTOMER CC, CUSTOMER C"
					+ " where CPOC.CONTRACTPURCHASEORDER_ID = ? and CC.CONTRACTCUSTOMER_ID = CPOC.CONTRACTCUSTOMER_ID and C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID");
			stmt.setLong(1, contractPurchaseOrderID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 1;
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

	@Override
	public ArrayList<ContractPurchaseOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc, false);
	}

	/**
	 * where is null when the criteria add no condition; "where 1 = 1" lets both optional
	 * conditions start with "and". Binding follows the SQL text: criteria variables first, then
	 * today's date at the index after them. If bindVariables returns 2, the date goes to 3.
	 */
	@Override
	public ArrayList<ContractPurchaseOrder> getCollection(SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		ArrayList<ContractPurchaseOrder> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sql = "select " + COLUMNS + "from CONTRACTPURCHASEORDER CPO where 1 = 1" + (where != null ? " and " + where : "")
					+ (showOnlyActive ? " and CPO.EXPIRATIONDATE >= ?" : "") + " order by CPO.STARTDATE, CPO.PURCHASEORDERNUMBER";
			stmt = Transaction.getConnection().prepareStatement(sql);
			int index = 1;
			if ( where != null )
				index += sc.bindVariables(stmt, index);
			if ( showOnlyActive )
				stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while ( rs.next() )
				list.add(read(rs, new ContractPurchaseOrder()));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The invoices with lines on the order, each with the amount it bills on it. */
	@Override
	public ArrayList<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID) throws ServerArchipelException
	{
		ArrayList<DTOContractPurchaseOrderUsage> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Grouping on every selected header column gives one row per invoice, with the sum of
			// only those lines billed on this order.
			stmt = Transaction.getConnection().prepareStatement("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.DELTOCUSTOMER_LINK_ID, IH.DELTOCUSTOMERNUMBER,"
					+ " sum(IL.AMOUNT) from INVOICELINE IL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
					+ " where IL.CONTRACTPURCHASEORDER_ID = ?"
					+ " group by IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.DELTOCUSTOMER_LINK_ID, IH.DELTOCUSTOMERNUMBER"
					+ " order by IH.INVOICEDATE, IH.INVOICENUMBER");
			stmt.setLong(1, contractPurchaseOrderID);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				int index = 1;
				DTOContractPurchaseOrderUsage usage = new DTOContractPurchaseOrderUsage();
				usage.setInvoiceHeaderID(rs.getLong(index++));
				// INVOICENUMBER is read as a long.
				usage.setInvoiceNumber(rs.getLong(index++));
				usage.setInvoiceDate(rs.getDate(index++));
				usage.setCustomerID(rs.getLong(index++));
				usage.setCustomerNumber(rs.getString(index++));
				usage.setAmount(rs.getDouble(index));
				list.add(usage);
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
		return list;
	}

	/** The orders of the contract that run past the termination date. */
	@Override
	public ArrayList<ContractPurchaseOrder> getContractPurchaseOrderForContractIDAndTerminationDate(long contractID, long terminationDate) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		params.add(contractID);
		params.add(ABSDateUtils.fromLongToDate(terminationDate));
		// The comparison is strict, so an order that expires exactly on the termination date is
		// not returned. There is no order by, so row order is up to the database.
		return query("select " + COLUMNS + "from CONTRACTPURCHASEORDER CPO where CPO.CONTRACT_ID = ? and CPO.EXPIRATIONDATE > ?", params);
	}

	/** The number of the order the invoice's lines are billed on (the lowest order id); null when none. */
	@Override
	public String getPurchaseOrderForInvoice(long invoiceHeaderID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// min() skips NULL order ids on the lines. If no line of the invoice has an order, the
			// subquery yields NULL, the equality matches nothing, and null is returned.
			stmt = Transaction.getConnection().prepareStatement("select CPO.PURCHASEORDERNUMBER from CONTRACTPURCHASEORDER CPO"
					+ " where CPO.CONTRACTPURCHASEORDER_ID = (select min(IL.CONTRACTPURCHASEORDER_ID) from INVOICELINE IL where IL.INVOICEHEADER_ID = ?)");
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The order's own row, with its contract's id and purchase order type. */
	@Override
	public void loadMinimalInfo(ContractPurchaseOrder contractPurchaseOrder) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The inner join drops an order whose contract row is missing. That case then raises
			// NO_DATA_FOUND like a missing order.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + ", C.PURCHASEORDERTYPE"
					+ " from CONTRACTPURCHASEORDER CPO join CONTRACT C on C.CONTRACT_ID = CPO.CONTRACT_ID where CPO.CONTRACTPURCHASEORDER_ID = ?");
			stmt.setLong(1, contractPurchaseOrder.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, contractPurchaseOrder);
			// This must come after read, because read replaces the order's contract with a new
			// Contract carrying only the id. Column 12 is PURCHASEORDERTYPE.
			contractPurchaseOrder.getContract().setPurchaseOrderType(rs.getInt(12));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The order ends on the termination date (not before its start) when it ran past it. */
	@Override
	public void updateContractPurchaseOrderForTerminatedContract(ContractPurchaseOrder contractPurchaseOrder, long terminationDate) throws ServerArchipelException
	{
		Date date = ABSDateUtils.fromLongToDate(terminationDate);
		// The date is bound three times: twice for the case and once for the filter. An order that
		// starts two days after the termination date gets its start date as its expiration, so its
		// expiration never falls before its start.
		update("update CONTRACTPURCHASEORDER set EXPIRATIONDATE = case when STARTDATE > ? then STARTDATE else ? end, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where CONTRACTPURCHASEORDER_ID = ? and EXPIRATIONDATE > ?", date, date, getSysUserID(), new Timestamp(System.currentTimeMillis()),
				contractPurchaseOrder.getID(), date);
	}

	/**
	 * The contract's start moved to the first invoice date: the orders that started with the
	 * contract start on that date too, and none ends before it.
	 */
	@Override
	public void updateContractPurchaseOrdersStartDateEndDate(ContractDTO contract, long invoiceDate) throws ServerArchipelException
	{
		Date date = ABSDateUtils.fromLongToDate(invoiceDate);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Rows are matched on contract.getStartDate(), the contract's current start, so the DTO
		// must not yet carry the new date. The invoice date fills the new start, the case test and
		// the case result, in that order.
		update("update CONTRACTPURCHASEORDER set STARTDATE = ?, EXPIRATIONDATE = case when EXPIRATIONDATE < ? then ? else EXPIRATIONDATE end, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where CONTRACT_ID = ? and STARTDATE = ?", date, date, date, getSysUserID(), now, contract.getID(), contract.getStartDate());
	}

	/** The orders that ended with the contract's termination run to the contract's new end. */
	@Override
	public void updatePurchaseOrdersOnReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException
	{
		// The cutoff is the termination date when set, otherwise the end date. Every order of the
		// contract expiring on or after the cutoff gets the new end date, including orders that
		// expired later than it.
		Date ended = contract.getTerminationDate() != null ? contract.getTerminationDate() : contract.getEndDate();
		update("update CONTRACTPURCHASEORDER set EXPIRATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? and EXPIRATIONDATE >= ?",
				ABSDateUtils.fromLongToDate(newContractEndDate), getSysUserID(), new Timestamp(System.currentTimeMillis()), contract.getID(), ended);
	}

	/** The orders of the contract overlapping the period, for all business units or one of the given ones. */
	@Override
	public ArrayList<ContractPurchaseOrder> getAvailableContractPurchaseOrders(long contractID, Date startDate, Date endDate, List<Long> businessUnitIDs)
			throws ServerArchipelException
	{
		// A period overlaps when the order starts no later than the period's end and expires no
		// earlier than its start, hence endDate is bound before startDate. An order with a NULL
		// business unit matches any list. The ids are appended after the dates, one per
		// placeholder in the in-list. A null or empty list adds no unit filter.
		List<Object> params = new ArrayList<>();
		params.add(contractID);
		params.add(endDate);
		params.add(startDate);
		String bu = "";
		if ( businessUnitIDs != null && !businessUnitIDs.isEmpty() )
		{
			bu = " and (CPO.BUSINESSUNIT_ID is null or CPO.BUSINESSUNIT_ID in " + addMarksInSQLStatement(businessUnitIDs.size()) + ")";
			params.addAll(businessUnitIDs);
		}
		return query("select " + COLUMNS + "from CONTRACTPURCHASEORDER CPO where CPO.CONTRACT_ID = ? and CPO.STARTDATE <= ? and CPO.EXPIRATIONDATE >= ?" + bu
				+ " order by CPO.STARTDATE, CPO.PURCHASEORDERNUMBER", params);
	}

	@Override
	public void updateInvoicedAmount(long contractPurchaseOrderID, double amount) throws ServerArchipelException
	{
		// Adds to the stored amount instead of overwriting it, treating NULL as 0: 100 plus 25
		// stores 125. A negative amount lowers it.
		update("update CONTRACTPURCHASEORDER set INVOICEDAMOUNT = nvl(INVOICEDAMOUNT, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ?",
				amount, getSysUserID(), new Timestamp(System.currentTimeMillis()), contractPurchaseOrderID);
	}

	/** The orders the customer is linked to on the date, with the value not yet invoiced on each. */
	@Override
	public ArrayList<DTOContractPONumber> getListDtoContractPOWithRemainedValues(long customerID, Date date) throws ServerArchipelException
	{
		ArrayList<DTOContractPONumber> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// distinct drops repeats when several CONTRACTPOCUSTOMER rows link the same customer
			// to an order, provided the remaining value is the same. The link must cover the date
			// inclusively at both ends. Remaining value treats NULLs as 0: a value of 1000 with
			// 250 invoiced gives 750, and it can go negative.
			stmt = Transaction.getConnection().prepareStatement("select distinct CPO.CONTRACTPURCHASEORDER_ID, CPO.PURCHASEORDERNUMBER, C.PURCHASEORDERTYPE,"
					+ " nvl(CPO.VALUE, 0) - nvl(CPO.INVOICEDAMOUNT, 0)"
					+ "  from CONTRACTPURCHASEORDER CPO, CONTRACTPOCUSTOMER CPOC, CONTRACTCUSTOMER CC, CONTRACT C"
					+ " where CPOC.CONTRACTPURCHASEORDER_ID = CPO.CONTRACTPURCHASEORDER_ID and CC.CONTRACTCUSTOMER_ID = CPOC.CONTRACTCUSTOMER_ID"
					+ "   and CC.CUSTOMER_LINK_ID = ? and C.CONTRACT_ID = CPO.CONTRACT_ID and CPOC.STARTDATE <= ? and CPOC.ENDDATE >= ?"
					+ " order by CPO.PURCHASEORDERNUMBER");
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				DTOContractPONumber dto = new DTOContractPONumber();
				dto.setContractPurchaseOrderID(rs.getLong(1));
				// -1 marks that the entry names the whole order, not one of its lines.
				dto.setContractPurchaseOrderLineID(-1);
				dto.setPurchaseOrderNumber(rs.getString(2));
				dto.setContractPOType(rs.getInt(3));
				dto.setRemainingValue(rs.getDouble(4));
				list.add(dto);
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
		return list;
	}
}
