package obvatia.bl.billing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The bookkeeping system, an outside system: AR transactions are handed over as rows of a text file in
 * its folder (setting BOOKKEEPINGEXPORTPATH): date, customer number, transaction type, debit/credit,
 * amount, invoice number (Exact and FiBu files add the period and the export account in front). The
 * transactions written are marked exported (ARTRANSACTION.EXPORTSTATUS 1); processTransactions leaves
 * out those already exported.
 */
@Service
public class BookkeepingSystem implements MethodObject
{
	/**
	 * Both the filter in processTransactions and the mark set after writing use this value, so
	 * changing it makes earlier exports count as not exported.
	 */
	public static final int EXPORTED = 1;

	private IPDARTransaction pdARTransaction;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** Hands the transactions not exported yet to the bookkeeping system. */
	public File processTransactions(ProxyCallbackProgressListener proxyPL, ArrayList arTransactions) throws ServerArchipelException
	{
		List<ARTransaction> toExport = new ArrayList<>();
		if (arTransactions != null)
		{
			for (Object element : arTransactions)
			{
				ARTransaction arTrans = (ARTransaction) element;
				// One query per transaction. A transaction listed twice passes this check both
				// times, because marks are only set in export, so it is written twice.
				List<Long> exported = BillingExportFile.selectIDs("select ARTRANSACTION_ID from ARTRANSACTION where ARTRANSACTION_ID = ? and EXPORTSTATUS = ?",
						arTrans.getID(), EXPORTED);
				if (exported.isEmpty())
					toExport.add(arTrans);
			}
		}
		// A null prefix starts each row with the date. With an empty or null list, an empty file
		// is still written and committed.
		return export(proxyPL, toExport, "Bookkeeping", null);
	}

	/** Exports the transactions for Exact, with the period and export account on each row. */
	public File exportTransactionsExact(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount) throws ServerArchipelException
	{
		// Unlike processTransactions, this does not leave out transactions already exported.
		return exportWithProgress(pl, arTransactions, "Exact", BillingExportFile.join(period, exportAccount));
	}

	/** Exports the transactions for FiBu, with the period and export account on each row. */
	public File exportTransactionsFibu(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount) throws ServerArchipelException
	{
		return exportWithProgress(pl, arTransactions, "Fibu", BillingExportFile.join(period, exportAccount));
	}

	private File exportWithProgress(CallbackObject pl, ArrayList arTransactions, String name, String prefix) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		// Ended in the finally block, so the listener is closed even when the export throws.
		proxyPL.startProcess();
		try
		{
			List<ARTransaction> list = new ArrayList<>();
			if (arTransactions != null)
				for (Object element : arTransactions)
					list.add((ARTransaction) element);
			return export(proxyPL, list, name, prefix);
		}
		finally
		{
			proxyPL.endProcess(null);
		}
	}

	private File export(ProxyCallbackProgressListener proxyPL, List<ARTransaction> arTransactions, String name, String prefix) throws ServerArchipelException
	{
		List<String> rows = new ArrayList<>();
		for (ARTransaction arTrans : arTransactions)
		{
			// A transaction without its type is loaded first. If the type is still null, an empty
			// type number is written.
			if (arTrans.getARTransactionType() == null)
				pdARTransaction.load(arTrans);
			String row = BillingExportFile.join(arTrans.getArtransactionDate(),
					arTrans.getBillToCustomerLinK() != null ? arTrans.getBillToCustomerLinK().getCustomerNumber() : "",
					arTrans.getARTransactionType() != null ? arTrans.getARTransactionType().getTypeNumber() : "", arTrans.getDebitCredit(), arTrans.getAmount(),
					arTrans.getInvoiceNumber());
			// Exact and FiBu rows get the period and export account in front, before the same
			// separator.
			rows.add(prefix != null ? prefix + BillingExportFile.SEPARATOR + row : row);
		}
		// The file is written before any mark, so a failed write leaves every transaction
		// unexported.
		File file = BillingExportFile.write(BillingExportFile.newFile(BillingExportFile.folder(systemSettingsAndModulesMgr, "BOOKKEEPINGEXPORTPATH"), name, "txt"), rows);
		for (ARTransaction arTrans : arTransactions)
			BillingExportFile.update("update ARTRANSACTION set EXPORTSTATUS = ? where ARTRANSACTION_ID = ?", EXPORTED, arTrans.getID());
		// the caller's boundary does not commit: the export keeps its marks, as the program's jobs commit their work
		Transaction.commit();
		// proxyPL may be null, as processTransactions passes it on unchecked.
		if (proxyPL != null)
			proxyPL.setMessage(rows.size() + " transactions exported to " + file.getPath());
		return file;
	}
}
