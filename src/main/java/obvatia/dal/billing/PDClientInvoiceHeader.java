/*
 * Selects the invoice headers that have an INVOICEHEADERCLIENT row, using the invoice header
 * delegate both to turn the selection criteria into SQL and to load each header found. Every
 * public method ends in select, which runs one query for the matching ids and then loads each
 * header by id. The flags add conditions: lines with a quantity but no price, or a route control
 * present.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The invoices of clients (invoice headers with an INVOICEHEADERCLIENT row), selected as the invoice
 * headers are; with missingPrice only those with a line that has a quantity but no price (a price not found is stored as null).
 */
@Repository
public class PDClientInvoiceHeader implements IPDClientInvoiceHeader
{
	/**
	 * Invoice header delegate: its getSQLWhere builds the criteria condition and its loadInfo
	 * fills each header.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;

	@Override
	public ArrayList getCollectionByRouteControlNotNull(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException
	{
		return select(sc, orderByColumn, false, filterForRouteControlNotNull);
	}

	@Override
	public ArrayList getCollectionByMissingPrice(SelectionCriteria selectionCriteria, String orderByColumn, boolean missingPrice) throws ServerArchipelException
	{
		return select(selectionCriteria, orderByColumn, missingPrice, false);
	}

	@Override
	public ArrayList getCollectionMemoryImprovByMissingPrice(SelectionCriteria selectionCriteria, String orderByColumn, boolean missingPrice) throws ServerArchipelException
	{
		// Same query as getCollectionByMissingPrice.
		return select(selectionCriteria, orderByColumn, missingPrice, false);
	}

	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria selectionCriteria, String orderByColumn, boolean flag3, Object object4, boolean flag5, int type6, boolean flag7,
			Object object8, boolean missingPrice) throws ServerArchipelException
	{
		// Only the criteria, order column and missingPrice shape the query; the other arguments
		// are not read.
		return select(selectionCriteria, orderByColumn, missingPrice, false);
	}

	private ArrayList<InvoiceHeader> select(SelectionCriteria sc, String orderByColumn, boolean missingPrice, boolean withRouteControl) throws ServerArchipelException
	{
		// The criteria's condition as SQL, or null when there is none; the cast requires the
		// delegate to be a PersistenceDelegate.
		String where = ((PersistenceDelegate<?>) pdInvoiceHeader).getSQLWhere(sc);
		ArrayList<Long> ids = new ArrayList<>();
		// coalesce makes a NULL price count as 0, so with missingPrice a line at price 0 or NULL
		// with a non-zero billed quantity qualifies; without an order column the result is by
		// invoice number.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select IH.INVOICEHEADER_ID from INVOICEHEADER IH "
				+ "where exists (select 1 from INVOICEHEADERCLIENT IHC where IHC.INVOICEHEADER_ID = IH.INVOICEHEADER_ID)" + (where != null ? " and " + where : "")
				+ (missingPrice ? " and exists (select 1 from INVOICELINE IL where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and coalesce(IL.PRICE, 0) = 0 and coalesce(IL.BILLEDQTY, 0) <> 0)" : "")
				+ (withRouteControl ? " and IH.ROUTECONTROL_ID is not null" : "") + " order by " + (orderByColumn != null ? orderByColumn : "IH.INVOICENUMBER")))
		{
			// The criteria's variables are the only placeholders, so binding starts at 1.
			if ( where != null )
				sc.bindVariables(stmt, 1);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					ids.add(rs.getLong(1));
			}
		}
		catch ( SQLException e)
		{
			// After a handled SQL error, the ids read before it are still loaded below.
			ExceptionHandlerServer.handle(e);
		}
		ArrayList<InvoiceHeader> headers = new ArrayList<>();
		// Each header is loaded with its own loadInfo call, so a result of n ids costs n further
		// queries.
		for ( long id : ids)
		{
			InvoiceHeader header = new InvoiceHeader(id);
			pdInvoiceHeader.loadInfo(header);
			headers.add(header);
		}
		return headers;
	}
}
