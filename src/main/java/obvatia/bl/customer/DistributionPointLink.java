package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A light reference to a distribution point: its id, number and department.
 */
public class DistributionPointLink extends PersistentObject
{
	private DepartmentLink departmentLink;
	private long distributionPointNumber;

	public DistributionPointLink()
	{
		super();
	}

	public DistributionPointLink(long id)
	{
		super(id);
	}

	public DepartmentLink getDepartmentLink()
	{
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink)
	{
		this.departmentLink = departmentLink;
	}

	public long getDistributionPointNumber()
	{
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber)
	{
		this.distributionPointNumber = distributionPointNumber;
	}

	/**
	 * Null until setDistributionPoint is called; the getter never returns null.
	 */
	private DistributionPoint distributionPoint;

	/**
	 * The distribution point this link refers to: the one set, else one with the link's id and number.
	 */
	public DistributionPoint getDistributionPoint()
	{
		// With no point set, each call returns a new DistributionPoint holding only the id and
		// number; changes made to it are not kept by this link.
		if (distributionPoint == null)
		{
			DistributionPoint linked = new DistributionPoint(getID());
			linked.setDistributionPointNumber(distributionPointNumber);
			return linked;
		}
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}
}
