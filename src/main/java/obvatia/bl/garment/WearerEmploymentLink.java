/*
 * Persistent record holding a wearer name, number and search name, a sequence number, and links to
 * a full employment and a distribution-point link. These values are stored as given and are not
 * read from the linked employment, so they can differ from it.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.PersistentObject;

public class WearerEmploymentLink extends PersistentObject
{
	private String wearerName;
	private long wearerNumber;
	private WearerEmployment wearerEmployment;
	private DistributionPointLink distributionPoint;
	private String wearerSearchName;
	/**
	 * A long here, while WearerEmployment keeps its sequence number as a short, so a value copied
	 * from the employment widens without loss.
	 */
	private long sequenceNumber;

	public WearerEmploymentLink()
	{
		super(-1);
	}

	public WearerEmploymentLink(long id)
	{
		super(id);
	}

	public String getWearerName()
	{
		return wearerName;
	}

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public void setDistributionPoint(DistributionPointLink distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public void setWearerSearchName(String wearerSearchName)
	{
		this.wearerSearchName = wearerSearchName;
	}

	public void setSequenceNumber(long sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public String getWearerSearchName()
	{
		return wearerSearchName;
	}

	public DistributionPointLink getDistributionPoint()
	{
		return distributionPoint;
	}
}
