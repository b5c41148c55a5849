package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceAppendix;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The appendixes printed with invoices (table INVOICEAPPENDIX: invoice, customer, type and report),
 * and whether an invoice has what its appendixes show: garment charges per wearer, garments to be
 * returned, invoice line additions.
 */
@Repository
public class PDInvoiceAppendix extends PersistenceDelegate<InvoiceAppendix> implements IPDInvoiceAppendix
{
	/**
	 * Columns are read by position (id, type, report name) in
	 * getCollectionForDirectInvoiceAppendixes. The text has no where clause, so that method can
	 * append one built from the criteria.
	 */
	private static final String SELECT = "select INVOICEAPPENDIX_ID, INVOICEAPPENDIXTYPE, REPORTNAME from INVOICEAPPENDIX";
	/** the product lines of an invoice charged for a wearer's garments */
	private static final String GARMENT_CHARGES = "from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
			+ "where IL.INVOICEHEADER_ID = ? and ILP.WEAREREMPLOYMENT_LINK_ID is not null";

	public PDInvoiceAppendix()
	{
		// Only the delete statement and the table and id column names are given to the base class.
		// No load, create or store statement is set here.
		REMOVE = "delete from INVOICEAPPENDIX where INVOICEAPPENDIX_ID = ?";
		TABLENAME = "INVOICEAPPENDIX";
		TABLENAME_ID = "INVOICEAPPENDIX_ID";
	}

	/** Whether the invoice has lines charged for a wearer's garments. */
	@Override
	public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException
	{
		// This shares GARMENT_CHARGES with the list variant below, so both always agree on which
		// lines count.
		return exists("select count(*) " + GARMENT_CHARGES, invHeaderID);
	}

	/** The ids of the invoice's lines charged for a wearer's garments. */
	@Override
	public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException
	{
		ArrayList<Long> lineIDs = new ArrayList<>();
		// Rows are ordered by line number. An invoice without such lines gives an empty list, and
		// so does a failed query once the handler returns.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select IL.INVOICELINE_ID " + GARMENT_CHARGES + " order by IL.LINENUMBER"))
		{
			stmt.setLong(1, invHeaderID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					lineIDs.add(rs.getLong(1));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return lineIDs;
	}

	/** Whether wearers of the customer (by number) have garments still to be returned. */
	@Override
	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException
	{
		// The customer is matched by CUSTOMERNUMBER, not by id. nvl turns a missing quantity into
		// 0, so quantities null, 0 and 2 sum to 2 and the garment counts as still to be returned.
		return exists("select count(*) from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
				+ "join WEARER W on W.WEARER_ID = WE.WEARER_ID join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID where C.CUSTOMERNUMBER = ? "
				+ "and (nvl(WI.QTYTOBERETURNEDDECREASEFREE, 0) + nvl(WI.QTYTOBERETURNEDDECREASEMAX, 0) + nvl(WI.QTYTOBERETURNEDREPLACEMENT, 0)) > 0", customerNumber);
	}

	/** As checkAppendixInvoiceAdditions. */
	@Override
	public boolean checkAppendixInvoiceAdditionsBNL(long invoiceHeaderID, String languageCode) throws ServerArchipelException
	{
		return checkAppendixInvoiceAdditions(invoiceHeaderID);
	}

	/** Whether lines of the invoice have additions. */
	@Override
	public boolean checkAppendixInvoiceAdditions(long invHeaderID) throws ServerArchipelException
	{
		return exists("select count(*) from INVOICELINEADDITION ILA join INVOICELINE IL on IL.INVOICELINE_ID = ILA.INVOICELINE_ID where IL.INVOICEHEADER_ID = ?",
				invHeaderID);
	}

	/** The appendixes of the invoice. */
	@Override
	public ArrayList getDNAppendixesForDirectInvoice(long objID) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("INVOICEHEADER_ID", objID);
		return getCollectionForDirectInvoiceAppendixes(sc);
	}

	/** The appendixes the criteria (on the table's columns) select. */
	@Override
	public ArrayList getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<InvoiceAppendix> appendixes = new ArrayList<>();
		// A null where clause means no criteria, and then every appendix row is returned. The
		// binding below is skipped in the same case, so placeholders and values stay matched.
		String where = getSQLWhere(sc);
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? " where " + where : "") + " order by INVOICEAPPENDIX_ID"))
		{
			if ( where != null )
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					InvoiceAppendix appendix = new InvoiceAppendix(rs.getLong(1));
					appendix.setInvoiceAppendixType(rs.getInt(2));
					appendix.setReportName(rs.getString(3));
					appendixes.add(appendix);
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return appendixes;
	}

	/** Whether the customer (by number) gets appendixes with its invoices. */
	@Override
	public boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException
	{
		return exists("select count(*) from INVOICEAPPENDIXPERCUSTOMER IAC join CUSTOMER C on C.CUSTOMER_ID = IAC.CUSTOMER_ID where C.CUSTOMERNUMBER = ?", customerCode);
	}

	/**
	 * Runs a count query that has exactly one long placeholder. The answer is false when the count
	 * is 0, when no row comes back, and when a failed query goes to the handler and the handler
	 * returns. Callers therefore cannot tell an error from an empty result.
	 */
	private static boolean exists(String countSql, long value) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(countSql))
		{
			stmt.setLong(1, value);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() && rs.getLong(1) > 0;
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}
}
