/*
 * Builds one XML document per invoice by appending to a StringBuilder and writes it to the folder
 * of setting HUTAXEXPORTPATH, named after the invoice number. The invoice's INVOICEHEADERTAXEXPORT
 * record is then replaced with the file path, the current time and the session user.
 * manuallyExportInvoices runs exportInvoice for each type in INVOICE_TYPES, asking the data layer
 * per type which of the requested ids qualify; HungarianTaxExport calls exportInvoice the same
 * way. Elements whose value is null are left out rather than written empty. The invoice type
 * decides which line query fills the lines section.
 */
package obvatia.bl.billing;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dto.ws.taxhu.DTOInvoiceLineRequest;
import obvatia.dto.ws.taxhu.DTOInvoiceVATSummary;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The invoice data for the Hungarian tax authority's online invoice system, as one XML file per
 * invoice in the folder of setting HUTAXEXPORTPATH: the invoice (number, dates, amounts, currency),
 * the customer, the lines and the VAT summary. Invoice types: 1 regular invoices, 2 consolidated
 * invoices, 3 credit notes. An invoice written is recorded in INVOICEHEADERTAXEXPORT.
 */
@Service
public class HungarianTaxExportXML implements MethodObject
{
	/**
	 * Also drives the loops of HungarianTaxExport, so invoices are always processed grouped by
	 * type in this order.
	 */
	public static final int[] INVOICE_TYPES = { 1, 2, 3 };

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** Writes the XML of the finalized invoices with the ids, whether or not they were exported before. */
	public List<File> manuallyExportInvoices(CallbackObject callbackObject, List<Long> invoiceIDsList) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
		proxyPL.startProcess();
		try
		{
			// Files appear in type order, and within a type in the order the data layer returns
			// them.
			List<File> files = new ArrayList<>();
			for (int invoiceType : INVOICE_TYPES)
				for (DTOManageInvoiceRequest invoice : pdInvoiceHeader.getInvoicesForResendHUTaxExport(invoiceType, invoiceIDsList))
					files.add(exportInvoice(invoice, invoiceType));
			proxyPL.setMessage(files.size() + " invoices exported");
			// The message counts files, one per exported invoice.
			return files;
		}
		finally
		{
			// Ends the listener's process even when an export throws midway; files written before
			// the failure stay on disk.
			proxyPL.endProcess(null);
		}
	}

	/** Writes the invoice's XML file and records the invoice as exported. */
	public File exportInvoice(DTOManageInvoiceRequest invoice, int invoiceType) throws ServerArchipelException
	{
		// The root element name and header are fixed here; every element after it is added through
		// element.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<InvoiceData>\n");
		element(xml, "invoiceNumber", invoice.getInvoiceNumber());
		element(xml, "invoiceType", invoiceType);
		element(xml, "invoiceIssueDate", invoice.getInvoiceDate());
		element(xml, "invoiceDeliveryDate", invoice.getTaxFulfilmentDate());
		element(xml, "invoiceDeliveryPeriodStart", invoice.getStartDate());
		element(xml, "invoiceDeliveryPeriodEnd", invoice.getEndDate());
		element(xml, "currencyCode", invoice.getCurrencyCode());
		// originalInvoiceNumber is written only when the invoice carries credited-invoice info.
		if (invoice.getCreditedInvoiceInfo() != null)
			element(xml, "originalInvoiceNumber", invoice.getCreditedInvoiceInfo().getInvoiceNumber());
		// The whole customer block is omitted without customer info; the address fields are read
		// from the invoice itself rather than from the customer info.
		if (invoice.getCustomerInfo() != null)
		{
			xml.append("  <customer>\n");
			element(xml, "customerName", invoice.getCustomerInfo().getName());
			element(xml, "customerVatNumber", invoice.getCustomerInfo().getVatNumber());
			element(xml, "countryCode", invoice.getCustomerInfo().getCountryCode());
			element(xml, "postalCode", invoice.getZipCode());
			element(xml, "city", invoice.getCity());
			element(xml, "street", invoice.getStreet());
			element(xml, "number", invoice.getHouseNumber());
			xml.append("  </customer>\n");
		}
		// 0 stands for "no credited invoice" in both line queries below.
		long creditedID = invoice.getCreditedInvoiceInfo() != null ? invoice.getCreditedInvoiceInfo().getInvoiceHeaderID() : 0;
		// Only type 2 reads consolidated-invoice lines; types 1 and 3, and any other value, read
		// regular-invoice lines.
		List<DTOInvoiceLineRequest> lines = invoiceType == 2 ? pdInvoiceLine.getAllLinesForConsolidatedHUTaxExport(invoice.getInvoiceHeaderID(), creditedID)
				: pdInvoiceLine.getAllLinesForRegularInvoicesHUTaxExport(invoice.getInvoiceHeaderID(), creditedID);
		// The lines element is always written, and stays empty when the query returns null.
		xml.append("  <lines>\n");
		if (lines != null)
		{
			for (DTOInvoiceLineRequest line : lines)
			{
				xml.append("    <line>\n");
				element(xml, "lineNumber", line.getLineNumber());
				element(xml, "lineDescription", line.getDescription());
				element(xml, "quantity", line.getBilledQty());
				element(xml, "unitOfMeasure", line.getRegistrationUnit());
				element(xml, "unitPrice", line.getPrice());
				element(xml, "lineNetAmount", line.getAmount());
				element(xml, "vatPercentage", line.getTaxRate());
				xml.append("    </line>\n");
			}
		}
		xml.append("  </lines>\n  <summary>\n");
		// The per-rate VAT totals come from their own query keyed only by the invoice header id,
		// independent of the invoice type.
		List<DTOInvoiceVATSummary> vatLines = pdInvoiceLine.getAllTaxLinesforHUTaxExport(invoice.getInvoiceHeaderID());
		if (vatLines != null)
		{
			for (DTOInvoiceVATSummary vat : vatLines)
			{
				xml.append("    <summaryByVatRate>\n");
				element(xml, "vatPercentage", vat.getVatPercentage());
				element(xml, "vatRateNetAmount", vat.getOverAmount());
				element(xml, "vatRateVatAmount", vat.getVatAmount());
				xml.append("    </summaryByVatRate>\n");
			}
		}
		// The invoice totals follow the per-rate blocks inside the summary element.
		element(xml, "invoiceNetAmount", invoice.getTotalAmountExclVAT());
		element(xml, "invoiceGrossAmount", invoice.getPayThisAmount());
		xml.append("  </summary>\n</InvoiceData>");
		// The finished document is handed to the shared row writer as a one-element list.
		List<String> rows = new ArrayList<>();
		rows.add(xml.toString());
		// Two invoices with the same number share one file name, so the later export replaces the
		// earlier file; a null number yields HUTax_null.xml.
		File file = BillingExportFile.write(new File(BillingExportFile.folder(systemSettingsAndModulesMgr, "HUTAXEXPORTPATH"),
				"HUTax_" + invoice.getInvoiceNumber() + ".xml"), rows);
		// The record is replaced only after the file is written; delete then insert leaves one row
		// per invoice holding the latest path and time.
		BillingExportFile.update("delete from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID = ?", invoice.getInvoiceHeaderID());
		BillingExportFile.update("insert into INVOICEHEADERTAXEXPORT (INVOICEHEADER_ID, FILENAME, EXPORTTIMESTAMP, SYSTEMUSER_ID) values (?, ?, ?, ?)",
				invoice.getInvoiceHeaderID(), file.getPath(), new Timestamp(System.currentTimeMillis()), ServerSessionMgr.getCurrentSysUserID());
		return file;
	}

	/**
	 * Skips null values entirely. Ampersands are escaped first, so entities produced by the later
	 * replacements are not escaped again: a<b becomes a&lt;b. Every element gets the same
	 * two-space indent, whatever its nesting.
	 */
	private static void element(StringBuilder xml, String name, Object value)
	{
		if (value == null)
			return;
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		xml.append("  <").append(name).append('>').append(text).append("</").append(name).append(">\n");
	}
}
