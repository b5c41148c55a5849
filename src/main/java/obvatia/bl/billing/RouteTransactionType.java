/*
 * Describes a kind of route transaction: its factory description, two manual-approval flags and a
 * description that can be set locally. getDescription returns the locally set text when present
 * and otherwise falls back to PersistentObjectDesc's own description.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class RouteTransactionType extends PersistentObjectDesc
{
	private String factoryDescription;
	/**
	 * Read back through isApproveManually_YN; it is separate from allowManualApproval_YN.
	 */
	private boolean approveManually_YN;
	private String description;

	public RouteTransactionType()
	{
	}

	public RouteTransactionType(long id)
	{
		super(id);
	}

	public String getFactoryDescription()
	{
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription)
	{
		this.factoryDescription = factoryDescription;
	}

	public void setApproveManually_YN(boolean approveManually_YN)
	{
		this.approveManually_YN = approveManually_YN;
	}

	/**
	 * Setting null brings back the inherited description, because getDescription checks only for
	 * null; an empty string still overrides it.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/** the description set on it, else the one in the session's language */
	@Override
	public String getDescription()
	{
		return description != null ? description : super.getDescription();
	}

	private boolean allowManualApproval_YN;

	public void setAllowManualApproval_YN(boolean allowManualApproval_YN)
	{
		this.allowManualApproval_YN = allowManualApproval_YN;
	}

	public boolean isApproveManually_YN()
	{
		return approveManually_YN;
	}
}
