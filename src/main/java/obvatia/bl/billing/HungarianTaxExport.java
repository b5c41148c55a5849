package obvatia.bl.billing;

import java.util.ArrayList;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/** Sends invoices to the Hungarian tax authority, on schedule or again: their invoice data is written for its online invoice system (HungarianTaxExportXML). */
@Service
public class HungarianTaxExport implements MethodObject
{
	private IPDInvoiceHeader pdInvoiceHeader;
	private HungarianTaxExportXML hungarianTaxExportXML;

	/**
	 * Resends the invoices with the given header IDs, type by type in INVOICE_TYPES order, and
	 * answers how many files were written. Nothing is committed if an export throws.
	 */
	public int doProcessForResend(CallbackObject callbackObject, ArrayList<Long> invIDs) throws ServerArchipelException
	{
		// The listener is started before the try so that the finally always has one to end, even
		// when an export fails.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
		proxyPL.startProcess();
		try
		{
			int sent = 0;
			// Each type is queried on its own because exportInvoice needs the type: type 2 reads
			// consolidated lines.
			for (int invoiceType : HungarianTaxExportXML.INVOICE_TYPES)
			{
				for (DTOManageInvoiceRequest invoice : pdInvoiceHeader.getInvoicesForResendHUTaxExport(invoiceType, invIDs))
				{
					hungarianTaxExportXML.exportInvoice(invoice, invoiceType);
					sent++;
				}
			}
			// the caller's boundary does not commit: the resend keeps its export records, as the manual export's does
			Transaction.commit();
			proxyPL.setMessage(sent + " invoices sent again");
			return sent;
		}
		finally
		{
			proxyPL.endProcess(null);
		}
	}

	/** The scheduled run: the plant's finalized invoices not exported yet are sent; answers how many. */
	public int doProcessForScheduler(PlantProcess plantProcess) throws ServerArchipelException
	{
		// Unlike the resend, there is no progress listener and no commit here, so the scheduled
		// run's own boundary decides what is kept.
		int sent = 0;
		for (int invoiceType : HungarianTaxExportXML.INVOICE_TYPES)
		{
			for (DTOManageInvoiceRequest invoice : pdInvoiceHeader.getInvoicesForSchedulerHUTaxExport(plantProcess, invoiceType))
			{
				hungarianTaxExportXML.exportInvoice(invoice, invoiceType);
				sent++;
			}
		}
		return sent;
	}
}
