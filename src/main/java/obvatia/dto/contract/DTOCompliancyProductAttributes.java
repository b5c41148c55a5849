package obvatia.dto.contract;

import java.io.Serializable;

/** The compliancy rule of a contract product group and the attributes it covers. */
public class DTOCompliancyProductAttributes implements Serializable
{
	private int compliancyRule;
	private String[] compliancyAttributes;

	public int getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to it show in this object.
	 */
	public String[] getCompliancyAttributes()
	{
		return compliancyAttributes;
	}

	/**
	 * Keeps the given array, not a copy. A null is stored as given.
	 */
	public void setCompliancyAttributes(String[] compliancyAttributes)
	{
		this.compliancyAttributes = compliancyAttributes;
	}
}
