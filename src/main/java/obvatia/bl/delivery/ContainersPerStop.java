/*
 * Records, for one stop and distribution point, the transport article used and a count of
 * stickers, with a free remark. Plain state with accessors only.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;

public class ContainersPerStop extends PersistentObject
{
	/**
	 * The stop comes from the billing package, tying this count to a billed stop.
	 */
	private Stop stop;
	private DistributionPoint distributionPoint;
	private TransportArticle transportArticle;
	/**
	 * A long with no lower bound, 0 until set.
	 */
	private long numberStickers;
	private String remark;

	public ContainersPerStop()
	{
	}

	public ContainersPerStop(long id)
	{
		super(id);
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public TransportArticle getTransportArticle()
	{
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle)
	{
		this.transportArticle = transportArticle;
	}

	public long getNumberStickers()
	{
		return numberStickers;
	}

	public void setNumberStickers(long numberStickers)
	{
		this.numberStickers = numberStickers;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}
}
