/*
 * Pairs counted and scanned quantities, both in and out, with the owner they belong to: a stop, a
 * customer's product entry, or a distribution point with its delivery date and route delivery
 * info. Each constructor sets one owner and passes the four quantities through setCounts. Equality
 * and hashing look only at the owners' ids, so entries for the same owner collapse in a set or map
 * whatever their numbers.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;

/**
 * Not a PersistentObject itself, so it has no id of its own; its identity comes from the objects
 * it refers to.
 */
public class ScanAndCount implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long countsOUT;
	private ProductListPerCustomer productListPerCustomer;
	private long scansIN;
	private long scansOUT;
	/**
	 * Set only through its setter; no constructor sets it, so it is false until then.
	 */
	private boolean productUniquePoolItem;
	private long countsIN;
	private Stop stop;
	private DistributionPoint distributionPoint;
	/**
	 * Set only by the six-argument product constructor or by its setter; 0 otherwise.
	 */
	private long scansOUTandIn;
	private DTORouteDeliveryDateInfo routeDeliveryDateInfo;
	private Date deliveryDate;

	public ScanAndCount()
	{
	}

	/** The counts and scans of the stop. */
	public ScanAndCount(Stop stop, long countsIN, long countsOUT, long scansIN, long scansOUT)
	{
		this.stop = stop;
		setCounts(countsIN, countsOUT, scansIN, scansOUT);
	}

	/** The counts and scans of the customer's product. */
	public ScanAndCount(ProductListPerCustomer productListPerCustomer, long countsIN, long countsOUT, long scansIN, long scansOUT)
	{
		this.productListPerCustomer = productListPerCustomer;
		setCounts(countsIN, countsOUT, scansIN, scansOUT);
	}

	/** As above, with the scans that went out and came back in. */
	public ScanAndCount(ProductListPerCustomer productListPerCustomer, long countsIN, long countsOUT, long scansIN, long scansOUT, long scansOUTandIn)
	{
		// Reuses the five-argument constructor so the product and the four quantities are set the
		// same way, then adds the one extra count.
		this(productListPerCustomer, countsIN, countsOUT, scansIN, scansOUT);
		this.scansOUTandIn = scansOUTandIn;
	}

	/** The counts and scans of the distribution point for its next delivery. */
	public ScanAndCount(DistributionPoint distributionPoint, long countsIN, long countsOUT, long scansIN, long scansOUT, Date deliveryDate,
			DTORouteDeliveryDateInfo routeDeliveryDateInfo)
	{
		this.distributionPoint = distributionPoint;
		this.deliveryDate = deliveryDate;
		this.routeDeliveryDateInfo = routeDeliveryDateInfo;
		setCounts(countsIN, countsOUT, scansIN, scansOUT);
	}

	private void setCounts(long countsIN, long countsOUT, long scansIN, long scansOUT)
	{
		this.countsIN = countsIN;
		this.countsOUT = countsOUT;
		this.scansIN = scansIN;
		this.scansOUT = scansOUT;
	}

	public long getCountsOUT()
	{
		return countsOUT;
	}

	public void setCountsOUT(long countsOUT)
	{
		this.countsOUT = countsOUT;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public long getScansIN()
	{
		return scansIN;
	}

	public void setScansIN(long scansIN)
	{
		this.scansIN = scansIN;
	}

	public long getScansOUT()
	{
		return scansOUT;
	}

	public void setScansOUT(long scansOUT)
	{
		this.scansOUT = scansOUT;
	}

	public boolean isProductUniquePoolItem()
	{
		return productUniquePoolItem;
	}

	public void setProductUniquePoolItem(boolean productUniquePoolItem)
	{
		this.productUniquePoolItem = productUniquePoolItem;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public Stop getStop()
	{
		return stop;
	}

	public long getCountsIN()
	{
		return countsIN;
	}

	public void setCountsIN(long countsIN)
	{
		this.countsIN = countsIN;
	}

	public long getScansOUTandIn()
	{
		return scansOUTandIn;
	}

	public void setScansOUTandIn(long scansOUTandIn)
	{
		this.scansOUTandIn = scansOUTandIn;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public DTORouteDeliveryDateInfo getRouteDeliveryDateInfo()
	{
		return routeDeliveryDateInfo;
	}

	public void setRouteDeliveryDateInfo(DTORouteDeliveryDateInfo routeDeliveryDateInfo)
	{
		this.routeDeliveryDateInfo = routeDeliveryDateInfo;
	}

	/** Entries are the same when they are of the same distribution point, customer's product or stop. */
	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj )
			return true;
		if ( !(obj instanceof ScanAndCount) )
			return false;
		ScanAndCount other = (ScanAndCount) obj;
		// Compares ids, not references, and treats a null owner as id 0. For example, two entries
		// for distribution point id 7 with no product or stop are equal even when their counts
		// differ, and any two entries with all three owners null are equal.
		return idOf(distributionPoint) == idOf(other.distributionPoint) && idOf(productListPerCustomer) == idOf(other.productListPerCustomer)
				&& idOf(stop) == idOf(other.stop);
	}

	/**
	 * Built from the same three ids as equals, so equal entries hash alike; an entry for
	 * distribution point 5 alone gives 5 * 31 * 31 = 4805. Changing a count keeps the hash, but
	 * setting the stop, distribution point or product list on an entry held in a hash set or map
	 * changes it.
	 */
	@Override
	public int hashCode()
	{
		return Long.hashCode(idOf(distributionPoint)) * 31 * 31 + Long.hashCode(idOf(productListPerCustomer)) * 31 + Long.hashCode(idOf(stop));
	}

	private static long idOf(PersistentObject po)
	{
		// Maps null to 0 so the comparisons above need no null checks; an owner whose id is 0 is
		// therefore treated like no owner.
		return po == null ? 0L : po.getID();
	}
}
