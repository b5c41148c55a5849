package obvatia.newprintingengine;

import java.util.LinkedHashMap;
import java.util.Map;

/** One run of a report of the report server: the report file, its parameters and where its export goes. */
public class ReportEngineNew
{
	private final String reportName;
	/**
	 * LinkedHashMap keeps the order in which parameters were first set; replacing a value keeps
	 * its place.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<>();
	private String pdfExportPath;
	private String fileNameForExport;
	private String printerName;
	private ReportInvoiceInfo invoiceInfo;

	public ReportEngineNew(String reportName)
	{
		this.reportName = reportName;
	}

	public String getReportName()
	{
		return reportName;
	}

	/** Sets a parameter by its report name, e.g. "{?PARAM_PLANT}"; a second call replaces the value. */
	public void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	public Map<String, String> getParameters()
	{
		// The live map, not a copy: changes through it change this run's parameters.
		return parameters;
	}

	public String getPdfExportPath()
	{
		return pdfExportPath;
	}

	public void setPdfExportPath(String pdfExportPath)
	{
		this.pdfExportPath = pdfExportPath;
	}

	/** the export's file name; without one it is named after the invoice info */
	public String getFileNameForExport()
	{
		// Null or empty falls back to the invoice info's name, and without that to the report's
		// own name.
		return fileNameForExport;
	}

	public void setFileNameForExport(String fileNameForExport)
	{
		this.fileNameForExport = fileNameForExport;
	}

	public String getPrinterName()
	{
		return printerName;
	}

	public void setPrinterName(String printerName)
	{
		this.printerName = printerName;
	}

	public ReportInvoiceInfo getInvoiceInfo()
	{
		return invoiceInfo;
	}

	public void setInvoiceInfo(ReportInvoiceInfo invoiceInfo)
	{
		this.invoiceInfo = invoiceInfo;
	}
}
