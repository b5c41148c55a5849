/*
 * An invoice line that is not a product line, such as a special charge, minimum amount or tax
 * line, with a percentage of a base amount. When it recalculates special charge and tax lines,
 * InvoiceManualMaintenance writes the base into overAmount and the rate into percentage. It sets
 * the line's amount to base times percentage over 100, rounded: a base of 200 at 5 gives 10.00
 * with two decimals.
 */
package obvatia.bl.billing;

import java.sql.Date;

public class InvoiceLineVarious extends InvoiceLine
{
	/**
	 * Stored only; the recalculation in InvoiceManualMaintenance takes its limits from the special
	 * charge or its price, not from these fields.
	 */
	private double maximumAmount;
	private double minimumAmount;
	private double overAmount;
	private double percentage;
	private Date transactionDate;
	private int transactionType;
	private boolean vertexGeneratedLine;

	public InvoiceLineVarious()
	{
	}

	public InvoiceLineVarious(long id)
	{
		super(id);
	}

	public double getMaximumAmount()
	{
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount)
	{
		this.maximumAmount = maximumAmount;
	}

	public double getMinimumAmount()
	{
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount)
	{
		this.minimumAmount = minimumAmount;
	}

	public double getOverAmount()
	{
		return overAmount;
	}

	public void setOverAmount(double overAmount)
	{
		this.overAmount = overAmount;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public Date getTransactionDate()
	{
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate)
	{
		this.transactionDate = transactionDate;
	}

	public int getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(int transactionType)
	{
		this.transactionType = transactionType;
	}

	public boolean isVertexGeneratedLine()
	{
		return vertexGeneratedLine;
	}

	public void setVertexGeneratedLine(boolean vertexGeneratedLine)
	{
		this.vertexGeneratedLine = vertexGeneratedLine;
	}

	private int service;

	public void setService(int service)
	{
		this.service = service;
	}

	/**
	 * The container type and free on-site allowance for this line, null until set.
	 */
	private InvoiceLineContainer invoiceLineContainer;

	public InvoiceLineContainer getInvoiceLineContainer()
	{
		return invoiceLineContainer;
	}

	public void setInvoiceLineContainer(InvoiceLineContainer invoiceLineContainer)
	{
		this.invoiceLineContainer = invoiceLineContainer;
	}
}
