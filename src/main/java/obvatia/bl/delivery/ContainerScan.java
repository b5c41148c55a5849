/*
 * Records one scan event of a Container: the transaction type, the business unit and distribution
 * point where it happened, the stay and previous stay at that moment, and the scan time.
 * Container.makeScan fills every field from the container and the session; this class only holds
 * the values.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Timestamp;

public class ContainerScan extends PersistentObject
{
	private Container container;
	/**
	 * A bare long id rather than a linked object; its values are defined by callers.
	 */
	private long transactionTypeID;
	private BusinessUnit businessUnit;
	private DistributionPoint distributionPoint;
	private Stay stay;
	private Stay prevStay;
	/**
	 * Set to the creation time by makeScan; null on a scan built by hand until it is set.
	 */
	private Timestamp scanTimestamp;

	public ContainerScan()
	{
	}

	public ContainerScan(long id)
	{
		super(id);
	}

	public Container getContainer()
	{
		return container;
	}

	public void setContainer(Container container)
	{
		this.container = container;
	}

	public long getTransactionTypeID()
	{
		return transactionTypeID;
	}

	public void setTransactionTypeID(long transactionTypeID)
	{
		this.transactionTypeID = transactionTypeID;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public Stay getStay()
	{
		return stay;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	public Stay getPrevStay()
	{
		return prevStay;
	}

	public void setPrevStay(Stay prevStay)
	{
		this.prevStay = prevStay;
	}

	public Timestamp getScanTimestamp()
	{
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp)
	{
		this.scanTimestamp = scanTimestamp;
	}
}
