package obvatia.bl.billing;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.database.DatabaseScript;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.database.IPDDatabaseScriptCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Runs the database scripts of an invoice's customer for the invoice (a ? in a script takes the
 * invoice's id) and writes what each returns to a text file in the folder given (the client's path,
 * its separators made the server's): the reference, comment and language first, then one line per row,
 * columns separated by ';'. Answers whether the customer has scripts to run.
 */
@Service
public class RunInvoiceDatabaseScripts implements MethodObject
{
	private IPDDatabaseScriptCustomer pdDatabaseScriptCustomer;

	public boolean runInvoiceScript(ProxyCallbackProgressListener proxyPL, InvoiceHeader invoiceHeader, String languageCode, String reference, String comment,
			String filePath, char fileSeparatorFromClientEnv) throws ServerArchipelException
	{
		if (invoiceHeader.getCustomer() == null)
			return false;
		// Scripts are selected by the customer's ID, so every invoice of the same customer runs
		// the same scripts.
		List<DatabaseScript> scripts = pdDatabaseScriptCustomer.getDatabaseScriptsForInvoice(invoiceHeader.getCustomer().getID());
		if (scripts == null || scripts.isEmpty())
		{
			if (proxyPL != null)
				proxyPL.setMessage("No database scripts for the customer of invoice " + invoiceHeader.getInvoiceNumber());
			return false;
		}
		// Only the client's separator character is swapped for the server's. For example, a\b from
		// a client using '\' becomes a/b on a server using '/'. With no path, the files go to the
		// working directory.
		String folder = filePath != null ? filePath.replace(fileSeparatorFromClientEnv, File.separatorChar) : ".";
		for (DatabaseScript script : scripts)
		{
			List<String> rows = new ArrayList<>();
			// The header row of reference, comment and language is added before the query runs, so
			// it is always the first line of the file.
			rows.add(BillingExportFile.join(reference, comment, languageCode));
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				stmt = Transaction.getConnection().prepareStatement(script.getScript());
				// The invoice ID is bound only when the script has at least one parameter, and
				// always to the first one. A script without a ? runs as it is.
				if (stmt.getParameterMetaData().getParameterCount() > 0)
					stmt.setLong(1, invoiceHeader.getID());
				rs = stmt.executeQuery();
				int columns = rs.getMetaData().getColumnCount();
				while (rs.next())
				{
					Object[] values = new Object[columns];
					for (int i = 0; i < columns; i++)
						values[i] = rs.getObject(i + 1);
					rows.add(BillingExportFile.join(values));
				}
			}
			catch (SQLException e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				// Result set and statement are closed in finally, on success and on failure alike.
				DbUtils.close(rs, stmt);
			}
			// File name is Invoice_<invoice number>_<script code>.txt. When the code is null the
			// script ID is used, so invoice 1001 with script ID 7 gives Invoice_1001_7.txt.
			File file = BillingExportFile.write(new File(folder, "Invoice_" + invoiceHeader.getInvoiceNumber() + "_" + (script.getCode() != null ? script.getCode()
					: String.valueOf(script.getID())) + ".txt"), rows);
			if (proxyPL != null)
				proxyPL.setMessage("Script " + script.getCode() + " written to " + file.getPath());
		}
		return true;
	}
}
