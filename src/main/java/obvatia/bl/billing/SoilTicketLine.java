/*
 * One line of a soil ticket: the SoilLine quantities plus auto soil quantity, billing method, loss
 * count, inventory, invoice line number and soil weight, with a back reference to its SoilTicket.
 */
package obvatia.bl.billing;

public class SoilTicketLine extends SoilLine
{
	private int autoSoilQuantity;
	private int billingMethodPlpc;
	private int countLoss;
	private int inventory;
	private int invoiceLineNumber;
	/**
	 * Back reference only; setting it does not add the line to the ticket's line list, which
	 * callers keep in step themselves.
	 */
	private SoilTicket soilTicket;
	/**
	 * A double, unlike the int quantities, so it holds fractional weights such as 3.75.
	 */
	private double soilWeight;

	public SoilTicketLine()
	{
	}

	public SoilTicketLine(long id)
	{
		super(id);
	}

	public int getAutoSoilQuantity()
	{
		return autoSoilQuantity;
	}

	public void setAutoSoilQuantity(int autoSoilQuantity)
	{
		this.autoSoilQuantity = autoSoilQuantity;
	}

	public int getBillingMethodPlpc()
	{
		return billingMethodPlpc;
	}

	public void setBillingMethodPlpc(int billingMethodPlpc)
	{
		this.billingMethodPlpc = billingMethodPlpc;
	}

	public int getCountLoss()
	{
		return countLoss;
	}

	public void setCountLoss(int countLoss)
	{
		this.countLoss = countLoss;
	}

	public int getInventory()
	{
		return inventory;
	}

	public void setInventory(int inventory)
	{
		this.inventory = inventory;
	}

	public int getInvoiceLineNumber()
	{
		return invoiceLineNumber;
	}

	public void setInvoiceLineNumber(int invoiceLineNumber)
	{
		this.invoiceLineNumber = invoiceLineNumber;
	}

	public SoilTicket getSoilTicket()
	{
		return soilTicket;
	}

	public void setSoilTicket(SoilTicket soilTicket)
	{
		this.soilTicket = soilTicket;
	}

	public double getSoilWeight()
	{
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight)
	{
		this.soilWeight = soilWeight;
	}
}
