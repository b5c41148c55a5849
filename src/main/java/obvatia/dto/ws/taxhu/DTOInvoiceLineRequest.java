/*
 * Describes one invoice line in a request: line id, description, price, billed quantity, amount,
 * tax rate, registration unit and line number, plus the id and line number of an original line.
 * The class derives nothing from these. Amount is stored as set, not computed from price and
 * billed quantity, so callers must keep the three consistent.
 */
package obvatia.dto.ws.taxhu;

public class DTOInvoiceLineRequest
{
	private long invoiceLineID;
	private String description;
	private double price;
	private double billedQty;
	/**
	 * For example, price 2.5 with billedQty 4 does not fill amount with 10; amount stays 0 until
	 * setAmount is called.
	 */
	private double amount;
	private double taxRate;
	private String registrationUnit;
	private int lineNumber;
	/**
	 * Together with originalLineNumber, this points at another invoice line; both stay 0 unless
	 * set.
	 */
	private long originalInvoiceLineID;
	private int originalLineNumber;

	public long getInvoiceLineID()
	{
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID)
	{
		this.invoiceLineID = invoiceLineID;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public double getBilledQty()
	{
		return billedQty;
	}

	public void setBilledQty(double billedQty)
	{
		this.billedQty = billedQty;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getTaxRate()
	{
		return taxRate;
	}

	public void setTaxRate(double taxRate)
	{
		this.taxRate = taxRate;
	}

	public String getRegistrationUnit()
	{
		return registrationUnit;
	}

	public void setRegistrationUnit(String registrationUnit)
	{
		this.registrationUnit = registrationUnit;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public long getOriginalInvoiceLineID()
	{
		return originalInvoiceLineID;
	}

	public void setOriginalInvoiceLineID(long originalInvoiceLineID)
	{
		this.originalInvoiceLineID = originalInvoiceLineID;
	}

	public int getOriginalLineNumber()
	{
		return originalLineNumber;
	}

	public void setOriginalLineNumber(int originalLineNumber)
	{
		this.originalLineNumber = originalLineNumber;
	}
}
