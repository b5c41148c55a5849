package obvatia.bl.billing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Consolidated invoices: the generated invoices (status IN 1) of the bill-to customers that take one
 * consolidated invoice (CUSTOMERBILLINGINFO.CONSOLIDATEDINVOICE 'Y'), dated up to the invoice date, are
 * gathered per bill-to customer under one new invoice, their parent (a consolidated invoice is its
 * own parent). Its amount is the children's extended lines without tax lines, its amount to pay the
 * children's; it is finalized (number, status, AR debit) and the children get the finalized status.
 */
@Service
@Scope("prototype")
public class InvoiceConsolidatedGenerator implements MethodObject
{
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLineType pdInvoiceLineType;
	private AppServerCache appServerCache;

	/** the id of the tax line type (18), whose lines are not part of the amount excluding VAT */
	private long taxInvoiceLineTypeID = -1;

	/** Reads the invoice line types the consolidation needs (the tax line type). */
	public void initializeInvoiceLineTypes() throws ServerArchipelException
	{
		InvoiceLineType taxType = pdInvoiceLineType.getInvoiceLineTypeForType(InvoiceManualMaintenance.TYPE_TAX, false);
		// Must run before generateInvoices, or the id stays -1 and the tax filter in amountExclVAT
		// excludes only lines of type id -1.
		taxInvoiceLineTypeID = taxType != null ? taxType.getID() : -1;
	}

	/**
	 * Makes and finalizes the consolidated invoices of the selection (cluster and frequency when above 0,
	 * bill-to customer number range when above 0; with a test invoices date only the invoices created
	 * since then); returns them.
	 */
	public ArrayList generateInvoices(ProxyCallbackProgressListener proxyPL, Date invoiceDate, long clusterID, long frequencyID, long minCustomerNumber,
			long maxCustomerNumber, boolean excludeCustomersInCluster, Date testInvoicesDate, boolean printInvoices, boolean includeExternalInvoices,
			boolean includePayByInvoices, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics, boolean downPaymentInvoices)
			throws ServerArchipelException
	{
		if (proxyPL != null && !proxyPL.isProcessStarted())
			proxyPL.startProcess();
		long generated = appServerCache.getStatusID("IN", "1", getCurrentLocale());
		long finalized = appServerCache.getStatusID("IN", "2", getCurrentLocale());
		StringBuilder sql = new StringBuilder("select IH.INVOICEHEADER_ID, IH.BILLTOCUSTOMER_LINK_ID from INVOICEHEADER IH "
				+ "join CUSTOMER_LINK CL on CL.CUSTOMER_LINK_ID = IH.BILLTOCUSTOMER_LINK_ID join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = CL.CUSTOMER_ID "
				+ "where CBI.CONSOLIDATEDINVOICE = 'Y' and IH.PARENTINVOICEHEADER_ID is null and IH.STATUS_ID = ? and IH.INVOICEDATE <= ?");
		List<Object> params = new ArrayList<>();
		params.add(generated);
		// Without an invoice date the selection runs up to today, but each parent then takes its
		// first child's invoice date.
		params.add(invoiceDate != null ? new java.sql.Date(invoiceDate.getTime()) : new java.sql.Date(System.currentTimeMillis()));
		if (frequencyID > 0)
		{
			sql.append(" and IH.INVOICEFREQUENCY_ID = ?");
			params.add(frequencyID);
		}
		if (minCustomerNumber > 0)
		{
			sql.append(" and IH.BILLTOCUSTOMERNUMBER >= ?");
			params.add(minCustomerNumber);
		}
		if (maxCustomerNumber > 0)
		{
			sql.append(" and IH.BILLTOCUSTOMERNUMBER <= ?");
			params.add(maxCustomerNumber);
		}
		if (testInvoicesDate != null)
		{
			sql.append(" and IH.CREATIONTIMESTAMP >= ?");
			params.add(new java.sql.Timestamp(testInvoicesDate.getTime()));
		}
		// Ordering by bill-to first, with a LinkedHashMap, makes the parents in bill-to order,
		// each child list by invoice date, then id; children.get(0) is then the earliest child.
		sql.append(" order by IH.BILLTOCUSTOMER_LINK_ID, IH.INVOICEDATE, IH.INVOICEHEADER_ID");
		Map<Long, List<Long>> childrenPerBillTo = new LinkedHashMap<>();
		// Column 1 is the invoice id, column 2 the bill-to link. No rows means no parents, and
		// finalization gets an empty list.
		for (Long[] row : rows(sql.toString(), params.toArray()))
			childrenPerBillTo.computeIfAbsent(row[1], k -> new ArrayList<>()).add(row[0]);
		ArrayList<Long> parents = new ArrayList<>();
		for (List<Long> children : childrenPerBillTo.values())
			parents.add(consolidate(children, invoiceDate, generated));
		// the parents are kept before their finalization (a transaction of its own) loads them
		Transaction.commit();
		ArrayList result;
		try
		{
			// Finalization runs in a transaction of its own, so it finds the parents only because
			// of the commit above.
			result = Main.getBean(InvoiceFinalization.class).finalizeInvoices(proxyPL, parents, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, printInvoices,
					invoiceDate, invoiceDate, false, false, -1, -1, includeExternalInvoices, includePayByInvoices, getCurrentBusinessUnit(), finalizeRevenueInvoices,
					postRevenueToLedger, fillWeekStatistics);
		}
		catch (IOException e)
		{
			// The parents and their finalization are already committed when this is thrown; only
			// the children's status update is lost.
			throw new ServerArchipelException("Consolidated invoices cannot be finalized", e.getMessage());
		}
		// The parent is its own parent, so it is excluded here; finalization already set its
		// status.
		for (Long parent : parents)
			BillingExportFile.update("update INVOICEHEADER set STATUS_ID = ? where PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?", finalized, parent, parent);
		// the entry does not commit: the children's finalized status is kept here
		Transaction.commit();
		if (proxyPL != null)
			proxyPL.setMessage(result.size() + " consolidated invoices made");
		return result;
	}

	/** Writes the selection of a reprint to the progress. */
	public void writeSelections(ProxyCallbackProgressListener proxyPL, Date invoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber,
			long fromInvoiceNumber, long toInvoiceNumber, Date fromInvoiceDate, Date toInvoiceDate)
	{
		// Without a progress listener nothing is written; null dates show as empty.
		if (proxyPL == null)
			return;
		proxyPL.setMessage("Invoice date: " + (invoiceDate != null ? invoiceDate : "") + ", cluster: " + clusterID + ", frequency: " + frequencyID);
		proxyPL.setMessage("Customers: " + minCustomerNumber + " - " + maxCustomerNumber + ", invoices: " + fromInvoiceNumber + " - " + toInvoiceNumber);
		proxyPL.setMessage("Invoice dates: " + (fromInvoiceDate != null ? fromInvoiceDate : "") + " - " + (toInvoiceDate != null ? toInvoiceDate : ""));
	}

	/** The consolidated invoice of the children: made after the first child, tied to them; returns its id. */
	private long consolidate(List<Long> children, Date invoiceDate, long generated) throws ServerArchipelException
	{
		// The parent copies its customer, debtor, currency, business unit and frequency from this
		// earliest child.
		InvoiceHeader first = new InvoiceHeader(children.get(0));
		pdInvoiceHeader.load(first);
		InvoiceHeader parent = new InvoiceHeader();
		parent.setCustomer(first.getCustomer());
		parent.setDebtor(first.getDebtor());
		parent.setBillToCustomer(first.getBillToCustomer());
		parent.setCurrency(first.getCurrency());
		parent.setInvoiceBusinessUnit(first.getInvoiceBusinessUnit());
		parent.setDocumentType(first.getDocumentType());
		parent.setInvoiceFrequency(first.getInvoiceFrequency());
		parent.setInvoiceDate(invoiceDate != null ? new java.sql.Date(invoiceDate.getTime()) : first.getInvoiceDate());
		parent.setStatus(new Status(generated));
		// The parent spans the earliest start and latest end; children without a date are skipped.
		// Starts 3 Jan and 1 Feb, ends 31 Jan and 28 Feb: 3 Jan to 28 Feb.
		java.sql.Date start = first.getStartDate();
		java.sql.Date end = first.getEndDate();
		double toPay = 0;
		for (Long id : children)
		{
			// The first child is already loaded; the Long unboxes, so ids compare by value.
			InvoiceHeader child = id == first.getID() ? first : new InvoiceHeader(id);
			if (child != first)
				pdInvoiceHeader.load(child);
			toPay += child.getPayThisAmount();
			if (child.getStartDate() != null && (start == null || child.getStartDate().before(start)))
				start = child.getStartDate();
			if (child.getEndDate() != null && (end == null || child.getEndDate().after(end)))
				end = child.getEndDate();
		}
		parent.setStartDate(start);
		parent.setEndDate(end);
		parent.setPayThisAmount(toPay);
		parent.setTotalAmountExclVAT(amountExclVAT(children));
		long parentID = pdInvoiceHeader.create(parent);
		// Pointing the parent at itself keeps it, like its tied children, out of later selections
		// (PARENTINVOICEHEADER_ID is null).
		BillingExportFile.update("update INVOICEHEADER set PARENTINVOICEHEADER_ID = ? where INVOICEHEADER_ID = ?", parentID, parentID);
		for (Long id : children)
			BillingExportFile.update("update INVOICEHEADER set PARENTINVOICEHEADER_ID = ? where INVOICEHEADER_ID = ?", parentID, id);
		return parentID;
	}

	private double amountExclVAT(List<Long> children) throws ServerArchipelException
	{
		double amount = 0;
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			// One statement is reused per child; coalesce makes a child without extended lines add
			// 0.
			stmt = obvatia.dal.Transaction.getConnection().prepareStatement(
					"select coalesce(sum(AMOUNT), 0) from INVOICELINE where INVOICEHEADER_ID = ? and EXTEND = 'Y' and INVOICELINETYPE_ID <> ?");
			for (Long id : children)
			{
				stmt.setLong(1, id);
				stmt.setLong(2, taxInvoiceLineTypeID);
				rs = stmt.executeQuery();
				if (rs.next())
					amount += rs.getDouble(1);
				rs.close();
				rs = null;
			}
		}
		catch (java.sql.SQLException e)
		{
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		}
		finally
		{
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		return amount;
	}

	/** The rows of the query: its first two columns (ids). */
	private static List<Long[]> rows(String sql, Object... params) throws ServerArchipelException
	{
		List<Long[]> rows = new ArrayList<>();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			stmt = obvatia.dal.Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				rows.add(new Long[] { rs.getLong(1), rs.getLong(2) });
		}
		catch (java.sql.SQLException e)
		{
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		}
		finally
		{
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		return rows;
	}
}
