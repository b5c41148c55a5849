/*
 * Finds statement headers, the INVOICEHEADER rows whose document type is the statement value, by
 * open charges, by reprint bounds, by selection criteria and as the latest statement per customer.
 * Three of the four public finders select only header ids in SQL and pass them, through load or
 * directly, to loadAll. loadAll builds each InvoiceHeader and fills it through the invoice header
 * delegate, one load per id, keeping the query's order. The latest-statement finder reads its
 * columns straight into route assistant DTOs. Each query binds its values in the order its
 * placeholders appear and closes its result set and statement in finally.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Statement headers: the INVOICEHEADER rows of document type 2 (statement) that the statement
 * generator writes, with their lines in STATEMENTLINE; loaded through the invoice header delegate.
 */
@Repository
public class PDStatement implements IPDStatement
{
	/** INVOICEHEADER.DOCUMENTTYPE of a statement (StatementGenerator.DOCUMENT_TYPE_STATEMENT). */
	private static final int DOCUMENT_TYPE_STATEMENT = 2;

	/**
	 * Delegate that fills each header in loadAll; it must be set before any finder returns a
	 * non-empty result.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;

	/** The statements of the debtor with a line on any of the open charges (AR transactions or their ids), newest first. */
	@Override
	public ArrayList getStatementsForOpenCharges(ArrayList openCharges, long billToCustomerLink_ID) throws ServerArchipelException
	{
		// A null or empty charge list returns an empty list before any query runs.
		if ( openCharges == null || openCharges.isEmpty() )
			return new ArrayList<>();
		List<Object> params = new ArrayList<>();
		// The debtor id is bound first because its placeholder comes before the charge
		// placeholders in the SQL.
		params.add(billToCustomerLink_ID);
		for ( Object charge : openCharges)
			params.add(charge instanceof PersistentObject ? ((PersistentObject) charge).getID() : ((Number) charge).longValue());
		// A statement matches when at least one of its lines points at one of the charges. The
		// exists returns such a statement once, however many of its lines match. Statements of the
		// same date come back with the higher number first.
		return load("select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.DOCUMENTTYPE = " + DOCUMENT_TYPE_STATEMENT + " and IH.BILLTOCUSTOMER_LINK_ID = ?"
				+ " and exists (select 1 from STATEMENTLINE SL where SL.STATEMENTHEADER_ID = IH.INVOICEHEADER_ID and "
				+ PersistenceDelegate.prepareConditionsForSqlInSplitted("SL.ARTRANSACTION_ID", openCharges.size()) + ")"
				+ " order by IH.INVOICEDATE desc, IH.INVOICENUMBER desc", params);
	}

	/**
	 * The statements dated on the date of the debtors in the bounds: customer number, invoice
	 * frequency, chain code, statement layout and default business unit (each when given); sorted
	 * by customer number (0) or name (1).
	 */
	@Override
	public ArrayList getStatementsForReprint(Date date1, long id2, long id3, int type4, long id5, String code6, String code7, long id8, long id9)
			throws ServerArchipelException
	{
		// Values are collected in the order their placeholders are appended, so each optional
		// filter adds its SQL and its value together.
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID"
				+ " left join CHAIN CH on CH.CHAIN_ID = C.CHAIN_ID where IH.DOCUMENTTYPE = " + DOCUMENT_TYPE_STATEMENT + " and IH.INVOICEDATE = ?"
				+ " and C.CUSTOMERNUMBER between ? and ?");
		// The date comes first, then the customer number bounds id2 and id3, both inclusive
		// through between.
		params.add(date1);
		params.add(id2);
		params.add(id3);
		// Each id filter applies only when positive, so zero or a negative value means no filter.
		if ( id5 > 0 )
		{
			sql.append(" and C.INVOICEFREQUENCY_ID = ?");
			params.add(id5);
		}
		// Each chain code bound is inclusive and applies only when non-empty. Because CHAIN is
		// left-joined, a debtor without a chain has a null code and drops out once either bound is
		// given.
		if ( code6 != null && !code6.isEmpty() )
		{
			sql.append(" and CH.CODE >= ?");
			params.add(code6);
		}
		if ( code7 != null && !code7.isEmpty() )
		{
			sql.append(" and CH.CODE <= ?");
			params.add(code7);
		}
		if ( id8 > 0 )
		{
			// Keeps the debtor when any of its billing info rows has the layout id8.
			sql.append(" and exists (select 1 from CUSTOMERBILLINGINFO CBI where CBI.CUSTOMER_ID = C.CUSTOMER_ID and CBI.STATEMENTLAYOUT_ID = ?)");
			params.add(id8);
		}
		if ( id9 > 0 )
		{
			sql.append(" and C.DEFAULTBUSINESSUNIT_ID = ?");
			params.add(id9);
		}
		// A type4 of 1 sorts by name, with customer number breaking ties; any other value sorts by
		// customer number. The statement number comes last, so several statements of one debtor on
		// the date keep a fixed order.
		sql.append(type4 == 1 ? " order by C.NAME, C.CUSTOMERNUMBER, IH.INVOICENUMBER" : " order by C.CUSTOMERNUMBER, IH.INVOICENUMBER");
		return load(sql.toString(), params);
	}

	/** The statements matching the criteria (properties as of the invoice header), by number. */
	@Override
	public ArrayList<InvoiceHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Without criteria there is no filter. The column method maps the criteria's property
		// names to header columns.
		String where = sc != null ? sc.getWhereClause(PDStatement::column) : null;
		// When the criteria's clause begins with AND, that AND is stripped, since the query
		// supplies its own and; otherwise the SQL would read "and AND".
		if ( where != null && where.startsWith(" AND ") )
			where = where.substring(" AND ".length());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> ids = new ArrayList<>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.DOCUMENTTYPE = " + DOCUMENT_TYPE_STATEMENT
					+ (where != null ? " and " + where : "") + " order by IH.INVOICENUMBER");
			// The document type is a literal, so the criteria's values are bound from the first
			// placeholder.
			if ( where != null )
				sc.bindVariables(stmt, 1);
			rs = stmt.executeQuery();
			while ( rs.next() )
				ids.add(rs.getLong(1));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Headers are loaded after the statement and result set are closed. If the query failed
		// and the handler returned, ids may be partial or empty.
		return loadAll(ids);
	}

	/**
	 * Maps a criteria property name to its header column. Aliases such as debtor, billToCustomer
	 * and payByCustomer all name the bill-to link, and unknown names give null.
	 */
	private static String column(String property)
	{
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
			case "statementNumber":
				return "IH.INVOICENUMBER";
			case "invoiceDate":
			case "statementDate":
				return "IH.INVOICEDATE";
			case "startDate":
				return "IH.STARTDATE";
			case "endDate":
			case "cutOffDate":
				return "IH.ENDDATE";
			case "status":
				return "IH.STATUS_ID";
			case "invoiceBusinessUnit":
			case "businessUnit":
				return "IH.INVOICEBUSINESSUNIT_ID";
			default:
				return null;
		}
	}

	/**
	 * The latest statement of each of the customers (as bill-to customer) for the route assistant:
	 * id, number, date (yyyyMMdd), customer and the amount to pay.
	 */
	@Override
	public List<InvoiceDTO> getStatemens(List<Long> customerIDList, double raVersion) throws ServerArchipelException
	{
		List<InvoiceDTO> result = new ArrayList<>();
		// No customers means no query and an empty list.
		if ( customerIDList == null || customerIDList.isEmpty() )
			return result;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A statement is kept only when no other statement of the same bill-to customer has a
			// later date, or the same date and a higher id, so each customer yields at most one
			// row. For example, two statements of one customer on the same latest date with ids 10
			// and 12 give only 12.
			stmt = Transaction.getConnection().prepareStatement("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.BILLTOCUSTOMER_LINK_ID, IH.PAYTHISAMOUNT"
					+ " from INVOICEHEADER IH where IH.DOCUMENTTYPE = " + DOCUMENT_TYPE_STATEMENT + " and "
					+ PersistenceDelegate.prepareConditionsForSqlInSplitted("IH.BILLTOCUSTOMER_LINK_ID", customerIDList.size())
					+ " and not exists (select 1 from INVOICEHEADER NEWER where NEWER.DOCUMENTTYPE = IH.DOCUMENTTYPE"
					+ " and NEWER.BILLTOCUSTOMER_LINK_ID = IH.BILLTOCUSTOMER_LINK_ID and (NEWER.INVOICEDATE > IH.INVOICEDATE"
					+ " or (NEWER.INVOICEDATE = IH.INVOICEDATE and NEWER.INVOICEHEADER_ID > IH.INVOICEHEADER_ID)))"
					+ " order by IH.BILLTOCUSTOMER_LINK_ID");
			// The customer ids fill the placeholders from the first, since the document type is a
			// literal.
			for ( int i = 0; i < customerIDList.size(); i++)
				stmt.setLong(i + 1, customerIDList.get(i));
			rs = stmt.executeQuery();
			// A new formatter is made on each call, so the SimpleDateFormat, which is not
			// thread-safe, is never shared.
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd");
			while ( rs.next() )
			{
				InvoiceDTO dto = new InvoiceDTO();
				dto.setOriginal_id(rs.getLong(1));
				dto.setInvoiceNumber(rs.getLong(2));
				Date date = rs.getDate(3);
				// The date becomes its year, month and day digits read as one long, so the numbers
				// sort in the same order as the dates; a null date gives 0.
				dto.setInvoiceDate(date != null ? Long.parseLong(format.format(date)) : 0);
				dto.setCustomerID(rs.getLong(4));
				dto.setPrebilledAmount(rs.getDouble(5));
				result.add(dto);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The statements whose ids the query selects, in its order. */
	private ArrayList<InvoiceHeader> load(String sql, List<Object> params) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Each parameter is bound by position with setObject, so params must match the
			// placeholders in count and order.
			for ( int i = 0; i < params.size(); i++)
				stmt.setObject(i + 1, params.get(i));
			rs = stmt.executeQuery();
			while ( rs.next() )
				ids.add(rs.getLong(1));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return loadAll(ids);
	}

	/**
	 * Builds one header per id and loads it with a separate delegate call, so n ids cost n loads;
	 * the list keeps the ids' order.
	 */
	private ArrayList<InvoiceHeader> loadAll(List<Long> ids) throws ServerArchipelException
	{
		ArrayList<InvoiceHeader> statements = new ArrayList<>(ids.size());
		for ( long id : ids)
		{
			InvoiceHeader statement = new InvoiceHeader(id);
			pdInvoiceHeader.loadInfo(statement);
			statements.add(statement);
		}
		return statements;
	}
}
