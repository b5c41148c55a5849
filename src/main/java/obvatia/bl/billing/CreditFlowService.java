package obvatia.bl.billing;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dto.invgen.CreditFlowDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The credit flows: each invoice of the run is credited by a credit invoice (CreditInvoiceService).
 * The standard flow restores the invoices' cut-off when asked, so what they charged is charged
 * again; a negative manual invoice only makes the credit invoice.
 */
@Service
public class CreditFlowService extends GenericService
{
	private IPDInvoiceHeader pdInvoiceHeader;

	/**
	 * Credits each invoice of the DTO and restores cut-off only when the DTO asks. Returns how
	 * many invoices were credited.
	 */
	public int startCreditFlowProcess(ProxyCallbackProgressListener proxyPL, CreditFlowDTO dto) throws ServerArchipelException
	{
		return credit(proxyPL, dto, dto.isRestoreCutOff());
	}

	public int startNegativeManualInvoiceFlowProcess(ProxyCallbackProgressListener proxyPL, CreditFlowDTO dto) throws ServerArchipelException
	{
		// Always passes false, so a negative manual invoice never has its cut-off restored.
		return credit(proxyPL, dto, false);
	}

	private int credit(ProxyCallbackProgressListener proxyPL, CreditFlowDTO dto, boolean restoreCutOff) throws ServerArchipelException
	{
		CreditInvoiceService creditInvoiceService = Main.getBean(CreditInvoiceService.class);
		if (proxyPL != null)
			proxyPL.setNoOfUnitsBar(Math.max(dto.getInvoiceHeaderIDs().size(), 1));
		int credited = 0;
		for (Long id : dto.getInvoiceHeaderIDs())
		{
			// Each invoice is rebuilt from its id and loaded, so the DTO needs to carry only IDs.
			InvoiceHeader invoice = new InvoiceHeader(id);
			pdInvoiceHeader.load(invoice);
			// the credit invoice credits the invoice's lines
			pdInvoiceHeader.loadInvoiceLines(invoice);
			// An exception here ends the loop. The count of invoices credited so far is then not
			// returned.
			long creditID = creditInvoiceService.addManualCreditInvoiceHeader(invoice, restoreCutOff, true, dto.getComments(), dto.getCreditReasonCode());
			// Counted whatever ID comes back, including 0 or below.
			credited++;
			if (proxyPL != null)
			{
				// A credit ID of 0 or below is left out of the message.
				proxyPL.setMessage("Invoice " + invoice.getInvoiceNumber() + " credited" + (creditID > 0 ? " by credit invoice " + creditID : ""));
				proxyPL.incrementBar();
			}
		}
		return credited;
	}
}
