package obvatia.newprintingengine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import obvatia.exceptions.ServerArchipelException;
import obvatia.stubs.report.ReportServerStandIn;

/**
 * The server's connection to the report server (host and RMI port from the server settings):
 * exports reports to PDF files and prints them. The report server cannot be had here: the work
 * goes to its stand-in (stubs/). Export and print need a connection (connectReportServer).
 */
public class PrintingEngineManager
{
	/**
	 * One instance for the whole server, so the connected flag is shared by all callers.
	 */
	private static final PrintingEngineManager instance = new PrintingEngineManager();

	private String reportServerName;
	private int reportServerRMIport;
	private int reportServerPort;
	private String workstationServerDescription;
	private String workstationCode;
	private boolean connected;

	public static PrintingEngineManager getInstance()
	{
		return instance;
	}

	/** Connects to the report server; without a host name there is none to connect to. */
	public synchronized void connectReportServer() throws ServerArchipelException
	{
		// A host that is blank after trimming counts as unset. The ports are not checked.
		if (reportServerName == null || reportServerName.trim().isEmpty())
			throw new ServerArchipelException("No report server host is set");
		connected = true;
	}

	public synchronized void disconnectReportServer()
	{
		connected = false;
	}

	public synchronized boolean isConnected()
	{
		return connected;
	}

	/**
	 * Exports the report as PDF into its export path (a file name given without extension gets
	 * .pdf); answers the file's full name. With overwrite false an existing file keeps its name
	 * and the export gets a numbered one.
	 */
	public String exportReportOnServer(ReportEngineNew ren, String workstationCode, boolean overwrite) throws ServerArchipelException
	{
		// export answers [path, page count]; only the path is returned here.
		ArrayList<Object> result = export(ren, overwrite);
		return (String) result.get(0);
	}

	/** Exports the report (format PDF) and answers [file name, page count]. */
	public ArrayList<Object> exportReportOnServerAndReturnPageCount(ReportEngineNew ren, String workstationCode, String format, String printerName, int exportType)
			throws ServerArchipelException
	{
		// A null format is taken as PDF. Any name other than PDF, in any letter case, is refused.
		if (format != null && !"PDF".equalsIgnoreCase(format))
			throw new ServerArchipelException("Export format " + format + " is not supported");
		// Always called with overwrite true, so no numbered name is picked.
		return export(ren, true);
	}

	/** Prints the report on its printer (none: the report server's default printer); connects first, as its callers print before they connect. */
	public void print(ReportEngineNew ren) throws ServerArchipelException
	{
		connectReportServer();
		try
		{
			ReportServerStandIn.print(ren.getReportName(), ren.getPrinterName(), ren.getParameters());
		}
		catch (RuntimeException e)
		{
			throw new ServerArchipelException("Printing report " + ren.getReportName() + " failed", e.getMessage());
		}
	}

	private ArrayList<Object> export(ReportEngineNew ren, boolean overwrite) throws ServerArchipelException
	{
		// Unlike print, export does not connect itself; it fails unless already connected.
		checkConnected();
		String name = ren.getFileNameForExport();
		// Name order: the given name, else the invoice info's name, else the report file name with
		// .rpt cut off ("reports/Invoice.RPT" gives "Invoice.pdf"). Any dot counts as an
		// extension, so "inv.2" gets no .pdf.
		if (name == null || name.isEmpty())
			name = ren.getInvoiceInfo() != null ? ren.getInvoiceInfo().getExportFileName() : new File(ren.getReportName()).getName().replaceAll("(?i)\\.rpt$", "") + ".pdf";
		else if (name.indexOf('.') < 0)
			name = name + ".pdf";
		String dir = ren.getPdfExportPath();
		// Without an export path the file is relative to the working directory.
		File file = dir == null || dir.isEmpty() ? new File(name) : new File(dir, name);
		if (!overwrite)
			file = freeName(file);
		try
		{
			int pages = ReportServerStandIn.exportPdf(ren.getReportName(), ren.getParameters(), file);
			ArrayList<Object> result = new ArrayList<>();
			result.add(file.getPath());
			result.add(Integer.valueOf(pages));
			return result;
		}
		catch (IOException | RuntimeException e)
		{
			// IO and runtime failures alike become a ServerArchipelException with the cause's
			// text.
			throw new ServerArchipelException("Exporting report " + ren.getReportName() + " to " + file.getPath() + " failed", e.getMessage());
		}
	}

	private static File freeName(File file)
	{
		if (!file.exists())
			return file;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// A leading dot is no extension: ".pdf" gives ".pdf_1", while "a.pdf" gives "a_1.pdf".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		// Counts up from 1 until a name is free; the loop only ends by returning.
		for (int i = 1;; i++)
		{
			// getParentFile is null for a bare name, and File(null, name) then resolves like the
			// original.
			File candidate = new File(file.getParentFile(), base + "_" + i + ext);
			if (!candidate.exists())
				return candidate;
		}
	}

	private synchronized void checkConnected() throws ServerArchipelException
	{
		if (!connected)
			throw new ServerArchipelException("Not connected to the report server");
	}

	public String getReportServerName()
	{
		return reportServerName;
	}

	public void setReportServerName(String reportServerName)
	{
		this.reportServerName = reportServerName;
	}

	public int getReportServerRMIport()
	{
		return reportServerRMIport;
	}

	public void setReportServerRMIport(int reportServerRMIport)
	{
		this.reportServerRMIport = reportServerRMIport;
	}

	public int getReportServerPort()
	{
		return reportServerPort;
	}

	public void setReportServerPort(int reportServerPort)
	{
		this.reportServerPort = reportServerPort;
	}

	/** the application server the report server answers to (host:port) */
	public String getWorkstationServerDescription()
	{
		return workstationServerDescription;
	}

	public void setWorkstationServerDescription(String workstationServerDescription)
	{
		this.workstationServerDescription = workstationServerDescription;
	}

	public String getWorkstationCode()
	{
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode)
	{
		this.workstationCode = workstationCode;
	}
}
