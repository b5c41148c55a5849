/*
 * A kind of invoice line with descriptions, tax settings, a list of sub types and flags for the
 * minimum calculation, special charges, PO checks and rebill adjustments. InvoiceManualMaintenance
 * compares getType with 16 for special charge lines, 17 for minimum invoice amount lines and 18
 * for tax lines. It treats a line whose type object is null as type 0.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class InvoiceLineType extends PersistentObjectDesc
{
	private String factoryDescription;
	/**
	 * Returned and stored as the same list object, so changes made through getSubType alter this
	 * type's list; it is null until set.
	 */
	private java.util.ArrayList<InvoiceLineSubType> subType;
	/**
	 * Held apart from taxGroup; nothing here keeps the int tax type and the tax group in
	 * agreement.
	 */
	private int taxType;
	private int type;
	private boolean includeInMinimumCalc;
	private boolean defineSpecialCharge;

	public InvoiceLineType()
	{
	}

	public InvoiceLineType(long id)
	{
		super(id);
	}

	public String getFactoryDescription()
	{
		return factoryDescription;
	}

	public java.util.ArrayList<InvoiceLineSubType> getSubType()
	{
		return subType;
	}

	public void setSubType(java.util.ArrayList<InvoiceLineSubType> subType)
	{
		this.subType = subType;
	}

	public int getTaxType()
	{
		return taxType;
	}

	public void setTaxType(int taxType)
	{
		this.taxType = taxType;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isIncludeInMinimumCalc()
	{
		return includeInMinimumCalc;
	}

	public void setIncludeInMinimumCalc(boolean includeInMinimumCalc)
	{
		this.includeInMinimumCalc = includeInMinimumCalc;
	}

	public void setDefineSpecialCharge(boolean defineSpecialCharge)
	{
		this.defineSpecialCharge = defineSpecialCharge;
	}

	private String description;

	public void setDescription(String description)
	{
		this.description = description;
	}

	private long eANNumber;

	public void setEANNumber(long eANNumber)
	{
		this.eANNumber = eANNumber;
	}

	private boolean includePOCheck;

	public void setIncludePOCheck(boolean includePOCheck)
	{
		this.includePOCheck = includePOCheck;
	}

	public boolean isIncludePOCheck()
	{
		return includePOCheck;
	}

	private boolean rebillAdjustment;

	public void setRebillAdjustment(boolean rebillAdjustment)
	{
		this.rebillAdjustment = rebillAdjustment;
	}

	public boolean isRebillAdjustment()
	{
		return rebillAdjustment;
	}

	private TaxGroup taxGroup;

	public void setTaxGroup(TaxGroup taxGroup)
	{
		this.taxGroup = taxGroup;
	}

	public void setFactoryDescription(String factoryDescription)
	{
		this.factoryDescription = factoryDescription;
	}

	public TaxGroup getTaxGroup()
	{
		return taxGroup;
	}
}
