/*
 * Holds one stored invoice appendix, an integer appendix type and a report name, behind plain
 * accessors with no checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceAppendix extends PersistentObject
{
	private int invoiceAppendixType;
	private String reportName;

	public InvoiceAppendix()
	{
	}

	/**
	 * Builds the appendix for an existing id, which PersistentObject keeps.
	 */
	public InvoiceAppendix(long id)
	{
		super(id);
	}

	public int getInvoiceAppendixType()
	{
		return invoiceAppendixType;
	}

	public String getReportName()
	{
		return reportName;
	}

	public void setInvoiceAppendixType(int invoiceAppendixType)
	{
		this.invoiceAppendixType = invoiceAppendixType;
	}

	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}
}
