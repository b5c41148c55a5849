/*
 * One tax line of a packing note: the note id, a tax group code and description, a percentage and
 * an amount, all as plain accessors.
 */
package obvatia.bl.delivery;

public class PackingNoteTax
{
	private long packingnoteID;
	private String taxGroupCode;
	private String taxGroupDescription;
	/**
	 * Percentage and amount are set independently; nothing here derives the amount from the
	 * percentage or checks either for range.
	 */
	private double taxPercentage;
	private double amount;

	public long getPackingnoteID()
	{
		return packingnoteID;
	}

	public void setPackingnoteID(long packingnoteID)
	{
		this.packingnoteID = packingnoteID;
	}

	public String getTaxGroupCode()
	{
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode)
	{
		this.taxGroupCode = taxGroupCode;
	}

	public String getTaxGroupDescription()
	{
		return taxGroupDescription;
	}

	public void setTaxGroupDescription(String taxGroupDescription)
	{
		this.taxGroupDescription = taxGroupDescription;
	}

	public double getTaxPercentage()
	{
		return taxPercentage;
	}

	public void setTaxPercentage(double taxPercentage)
	{
		this.taxPercentage = taxPercentage;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}
}
