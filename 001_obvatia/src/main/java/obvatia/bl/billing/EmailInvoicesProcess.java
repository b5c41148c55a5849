package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/** Sending invoices and statements by e-mail. */
@Service
public class EmailInvoicesProcess extends GenericService
{
	/**
	 * Whether the invoices of the statement may be attached to its e-mail: the number of invoices to
	 * print for it must not exceed the maximum (setting MAXSTATEMENTSIZEFOREMAIL; 0 or less is no
	 * maximum). When it does, the reason goes to the RA log, the progress listener and the server log.
	 */
	public static boolean checkSizeForInvoicesToAttach(RALogFile raLog, ProxyCallbackProgressListener proxyPL, CallbackObject pl, String logName,
			long statementNr, int maxStatementSizeForEmail, IPDStatementLine pdStatementLine) throws ServerArchipelException
	{
		if (maxStatementSizeForEmail <= 0)
			return true;
		ArrayList<Long> statements = new ArrayList<>();
		statements.add(statementNr);
		List<Long> invoiceIDs = pdStatementLine.getInvoiceIDsToPrintForStatement(statements, null);
		int size = invoiceIDs == null ? 0 : invoiceIDs.size();
		if (size <= maxStatementSizeForEmail)
			return true;
		String msg = "Statement " + statementNr + " has " + size + " invoices, more than the " + maxStatementSizeForEmail
				+ " that may be attached to its e-mail: the invoices are not attached.";
		if (raLog != null)
			raLog.write(msg, 2);
		if (proxyPL != null)
			proxyPL.setWarningMessage(msg);
		ExceptionHandlerServer.addToLogOnly((logName != null ? logName + ": " : "") + msg);
		return false;
	}
}
