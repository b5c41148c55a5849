package obvatia.stubs.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the report server (the report designer's runtime behind its RMI port), which
 * cannot be had here. It "runs" a report plainly: the export is a one-page PDF that lists the
 * report's name and its parameters in order; printing records a print job (report, printer,
 * parameters) that tests can read. A report name without the .rpt extension is refused.
 */
public final class ReportServerStandIn
{
	/** A report the server was asked to print. */
	public static final class PrintJob
	{
		private final String reportName;
		private final String printerName;
		private final Map<String, String> parameters;

		PrintJob(String reportName, String printerName, Map<String, String> parameters)
		{
			this.reportName = reportName;
			this.printerName = printerName;
			this.parameters = parameters;
		}

		public String getReportName()
		{
			return reportName;
		}

		public String getPrinterName()
		{
			return printerName;
		}

		public Map<String, String> getParameters()
		{
			return parameters;
		}
	}

	private static final List<PrintJob> printJobs = Collections.synchronizedList(new ArrayList<>());

	private ReportServerStandIn()
	{
	}

	/** Exports the report as a PDF file; answers its page count. */
	public static int exportPdf(String reportName, Map<String, String> parameters, File file) throws IOException
	{
		check(reportName);
		List<String> lines = new ArrayList<>();
		lines.add("Report " + reportName);
		for (Map.Entry<String, String> parameter : parameters.entrySet())
			lines.add(parameter.getKey() + " = " + parameter.getValue());
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(onePagePdf(lines));
		}
		return 1;
	}

	/** Prints the report on the printer (null: the server's default printer). */
	public static void print(String reportName, String printerName, Map<String, String> parameters)
	{
		check(reportName);
		printJobs.add(new PrintJob(reportName, printerName, Map.copyOf(parameters)));
	}

	public static List<PrintJob> getPrintJobs()
	{
		synchronized (printJobs)
		{
			return new ArrayList<>(printJobs);
		}
	}

	public static void clearPrintJobs()
	{
		printJobs.clear();
	}

	private static void check(String reportName)
	{
		if (reportName == null || !reportName.toLowerCase().endsWith(".rpt"))
			throw new IllegalArgumentException("Unknown report " + reportName);
	}

	/** a minimal PDF 1.4 document of one A4 page with the lines in Helvetica 10 */
	private static byte[] onePagePdf(List<String> lines)
	{
		StringBuilder content = new StringBuilder("BT /F1 10 Tf 40 800 Td 12 TL\n");
		for (String line : lines)
			content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
		content.append("ET\n");
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++)
		{
			offsets[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			pdf.append(String.format("%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
