/*
 * Two independent exports into the folder of setting PROTEUSEXPORTPATH.
 * exportProductsAndWeighingCat writes products, as code and description, and stamps each product's
 * EXPORTDATE once the file exists; it also writes weighing categories, filtered by code range in
 * memory. exportInvoices turns an invoice date or a year and month into a date range and selects
 * invoice ids by status, date and bill-to customer range in SQL. It loads each invoice, writes one
 * row per invoice prefixed by the cluster code, then replaces each invoice's INVOICEEXPORT record
 * for PROTEUS and commits. In both exports the file is written before any database update.
 */
package obvatia.bl.billing;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Cluster;
import obvatia.bl.product.WeighingCategory;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Exports to Proteus, an outside system, as text files in the Proteus folder (setting
 * PROTEUSEXPORTPATH): products and weighing categories (code ranges), and finalized invoices of a
 * customer range for an invoice date or, without one, a year and period (month).
 */
@Service
public class ExportToProteus implements MethodObject
{
	/** INVOICEEXPORT's export system of the invoices exported to Proteus */
	private static final String EXPORT_SYSTEM = "PROTEUS";

	private IPDProduct pdProduct;
	private IPDWeighingCategory pdWeighingCategory;
	private IPDInvoiceHeader pdInvoiceHeader;
	/**
	 * Resolves the status id that exportInvoices filters invoices on.
	 */
	private obvatia.bl.session.AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Each flag controls its own file: with both false nothing is written and no message is set.
	 * select and activeOnly only reach the product query.
	 */
	public void exportProductsAndWeighingCat(ProxyCallbackProgressListener proxyPL, boolean expProducts, boolean expWeighingCat, String minProduct,
			String maxProduct, String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException
	{
		String folder = BillingExportFile.folder(systemSettingsAndModulesMgr, "PROTEUSEXPORTPATH");
		if (expProducts)
		{
			List<String> rows = new ArrayList<>();
			// The product code range is applied by the query, whereas weighing categories are
			// filtered below with inRange.
			ArrayList products = pdProduct.getProductsForProteusExport(minProduct, maxProduct, select, activeOnly);
			if (products != null)
				for (Object product : products)
					rows.add(product instanceof obvatia.bl.product.Product
							? BillingExportFile.join(((obvatia.bl.product.Product) product).getCode(), ((obvatia.bl.product.Product) product).getDescription())
							: BillingExportFile.row(product));
			File file = BillingExportFile.write(BillingExportFile.newFile(folder, "Proteus_Products", "txt"), rows);
			// Stamping happens only after the file is written and only for Product instances, each
			// update taking its own current timestamp.
			if (products != null)
				for (Object product : products)
					if (product instanceof obvatia.bl.product.Product)
						BillingExportFile.update("update PRODUCT set EXPORTDATE = ? where PRODUCT_ID = ?", new java.sql.Timestamp(System.currentTimeMillis()),
								((obvatia.bl.product.Product) product).getID());
			proxyPL.setMessage(rows.size() + " products exported to " + file.getPath());
		}
		if (expWeighingCat)
		{
			List<String> rows = new ArrayList<>();
			// Reads every weighing category with empty criteria and keeps those inside the code
			// range, so the range bounds are compared as strings.
			for (Object element : pdWeighingCategory.getCollection(new SelectionCriteria()))
			{
				WeighingCategory wc = (WeighingCategory) element;
				if (inRange(wc.getCode(), minWeighingCat, maxWeighingCat))
					rows.add(BillingExportFile.join(wc.getCode(), wc.getDescription()));
			}
			File file = BillingExportFile.write(BillingExportFile.newFile(folder, "Proteus_WeighingCategories", "txt"), rows);
			proxyPL.setMessage(rows.size() + " weighing categories exported to " + file.getPath());
		}
	}

	/**
	 * The range is the single invoiceDate when given, otherwise one whole month of the given year.
	 * A maxCustomerNr of 0 or less lifts the upper customer bound. With onlyNotExported, invoices
	 * already recorded for PROTEUS are skipped. The INVOICEEXPORT records are committed here, and
	 * the listener is ended in finally.
	 */
	public File exportInvoices(CallbackObject pl, Cluster cluster, long minCustomerNr, long maxCustomerNr, int year, int period, Date invoiceDate,
			boolean onlyNotExported) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		try
		{
			Date from = invoiceDate;
			Date to = invoiceDate;
			// period is a 1-based month, and values below 1 are treated as January. In a non-leap
			// year, period 2 gives the 1st to the 28th of February. Because Calendar is lenient,
			// period 13 rolls over to January of the following year.
			if (invoiceDate == null)
			{
				Calendar cal = Calendar.getInstance();
				// clear() resets the time fields, so both bounds fall at midnight and BETWEEN
				// includes the whole last day.
				cal.clear();
				cal.set(year, Math.max(period, 1) - 1, 1);
				from = new java.sql.Date(cal.getTimeInMillis());
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				to = new java.sql.Date(cal.getTimeInMillis());
			}
			// Values must follow the placeholder order of the statement: status, from, to, min
			// customer, max customer. For example, a maximum of 0 becomes Long.MAX_VALUE, so every
			// customer number from minCustomerNr upwards qualifies.
			List<Object> params = new ArrayList<>(Arrays.asList(appServerCache.getStatusID("IN", "2", getCurrentLocale()), from, to, minCustomerNr,
					maxCustomerNr > 0 ? maxCustomerNr : Long.MAX_VALUE));
			String notExported = "";
			if (onlyNotExported)
			{
				// The clause's placeholder comes after the customer range in the SQL, so its value
				// is appended last to params.
				notExported = "and not exists (select 1 from INVOICEEXPORT X where X.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID and X.EXPORTSYSTEM = ?) ";
				params.add(EXPORT_SYSTEM);
			}
			// Ordering by INVOICENUMBER fixes the row order in the file.
			List<Long> ids = BillingExportFile.selectIDs("select INVOICEHEADER_ID from INVOICEHEADER where STATUS_ID = ? and INVOICEDATE between ? and ? "
					+ "and BILLTOCUSTOMERNUMBER between ? and ? " + notExported + "order by INVOICENUMBER", params.toArray());
			List<String> rows = new ArrayList<>();
			for (Long id : ids)
			{
				InvoiceHeader invoice = new InvoiceHeader(id);
				pdInvoiceHeader.load(invoice);
				// The cluster code is empty when no cluster is given, but the separator is still
				// written, so every row has the same leading field.
				rows.add(BillingExportFile.join(cluster != null ? cluster.getCode() : "") + BillingExportFile.SEPARATOR + BillingExportFile.invoiceRow(invoice));
			}
			File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "PROTEUSEXPORTPATH"), "Proteus_Invoices", "txt"), rows);
			for (Long id : ids)
			{
				// Deleting before inserting leaves exactly one INVOICEEXPORT row per exported
				// invoice for this system, so a repeat export without onlyNotExported refreshes
				// the date and user instead of adding rows.
				BillingExportFile.update("delete from INVOICEEXPORT where INVOICEHEADER_ID = ? and EXPORTSYSTEM = ?", id, EXPORT_SYSTEM);
				BillingExportFile.update("insert into INVOICEEXPORT (INVOICEHEADER_ID, EXPORTSYSTEM, EXPORTDATE, SYSTEMUSER_ID) values (?, ?, ?, ?)", id, EXPORT_SYSTEM,
						new java.sql.Date(System.currentTimeMillis()), getCurrentSystemUser().getID());
			}
			// the manager's boundary does not commit: the export keeps its records itself
			Transaction.commit();
			// rows.size() equals the number of selected ids, since every id adds one row.
			proxyPL.setMessage(rows.size() + " invoices exported to " + file.getPath());
			return file;
		}
		finally
		{
			// Runs on failure too; an exception before the commit leaves the commit unexecuted.
			proxyPL.endProcess(null);
		}
	}

	/**
	 * A null or empty bound leaves that side open and a null code never matches. The comparison is
	 * lexicographic, so with min "2" the code "10" is excluded because '1' sorts before '2'.
	 */
	private static boolean inRange(String code, String min, String max)
	{
		if (code == null)
			return false;
		return (min == null || min.isEmpty() || code.compareTo(min) >= 0) && (max == null || max.isEmpty() || code.compareTo(max) <= 0);
	}
}
