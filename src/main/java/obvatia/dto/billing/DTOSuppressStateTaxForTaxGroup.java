/*
 * Holds a tax group code together with a boolean flag, built either by the constructor or by
 * setters.
 */
package obvatia.dto.billing;

/** Whether the state tax is suppressed for a tax group in a state. */
public class DTOSuppressStateTaxForTaxGroup
{
	/**
	 * The code may be null; nothing checks or normalises it.
	 */
	private String taxGroupCode;
	/**
	 * Defaults to false with the no-argument constructor, so state tax is not suppressed unless
	 * set.
	 */
	private boolean suppressStateTax;

	public DTOSuppressStateTaxForTaxGroup()
	{
	}

	public DTOSuppressStateTaxForTaxGroup(String taxGroupCode, boolean suppressStateTax)
	{
		this.taxGroupCode = taxGroupCode;
		this.suppressStateTax = suppressStateTax;
	}

	public String getTaxGroupCode()
	{
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode)
	{
		this.taxGroupCode = taxGroupCode;
	}

	public boolean isSuppressStateTax()
	{
		return suppressStateTax;
	}

	public void setSuppressStateTax(boolean suppressStateTax)
	{
		this.suppressStateTax = suppressStateTax;
	}
}
