package obvatia.newprintingengine;

/**
 * What an exported document is (its number, document type, debtor and customer number) and
 * whether the e-mail PDF name starts with the debtor number (emailPdfPrefix != 0).
 */
public class ReportInvoiceInfo
{
	private final long documentNumber;
	private final int documentType;
	private final long debtorNumber;
	private final int emailPdfPrefix;
	private final long customerNumber;

	public ReportInvoiceInfo(long documentNumber, int documentType, long debtorNumber, int emailPdfPrefix, long customerNumber)
	{
		this.documentNumber = documentNumber;
		this.documentType = documentType;
		this.debtorNumber = debtorNumber;
		this.emailPdfPrefix = emailPdfPrefix;
		this.customerNumber = customerNumber;
	}

	public long getDocumentNumber()
	{
		return documentNumber;
	}

	public int getDocumentType()
	{
		return documentType;
	}

	public long getDebtorNumber()
	{
		return debtorNumber;
	}

	public int getEmailPdfPrefix()
	{
		return emailPdfPrefix;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	/** the export's file name: [debtor_]documentType_documentNumber.pdf */
	public String getExportFileName()
	{
		// The prefix needs both a nonzero flag and a positive debtor. For example, flag 1, debtor
		// 42, type 5, number 1001 give "42_5_1001.pdf"; debtor 0 gives "5_1001.pdf".
		return (emailPdfPrefix != 0 && debtorNumber > 0 ? debtorNumber + "_" : "") + documentType + "_" + documentNumber + ".pdf";
	}
}
