/*
 * Extends the unique item with the data of a pool item: its distribution point and last point
 * link, the product list per customer, the residual value scheme, DTOCodeDesc values for product,
 * size and finishing method, and the related-customer number and id fields. The customer and
 * distribution point getters take their values from the point when one is set. A copy constructor
 * turns a loaded unique item into a pool item by copying its fields through reflection, leaving
 * the pool fields empty.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTOCodeDesc;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class UniqueItemPool extends UniqueItem
{
	private DTOCodeDesc dTOProd;
	private DTOCodeDesc dTOSize;
	private DistributionPoint distributionPoint;
	private DistributionPointLink lastDistributionPointLink;
	private ProductListPerCustomer plpc;
	private ResidualValueScheme residualValueScheme;
	private long debtOrMasterAccntRelatedCustNumber;
	private boolean notDelivered;
	private boolean oOS;
	private boolean scannedCorrection;
	private long debtOrMasterAccntRelatedCustID;
	private DTOCodeDesc dTOFM;

	public UniqueItemPool()
	{
		super(-1);
	}

	public UniqueItemPool(long id)
	{
		super(id);
	}

	/** The pool item with all the data the unique item holds as a unique item (its own pool data start empty). */
	public UniqueItemPool(UniqueItem uniqueItem)
	{
		super(uniqueItem.getID());
		// These come through setters; the reflective loop below reaches only fields declared in
		// UniqueItem itself, not inherited ones.
		setSystemUserID(uniqueItem.getSystemUserID());
		setTimestamp(uniqueItem.getTimestamp());
		// Each field is copied by reference, so the new pool item shares any mutable objects those
		// fields hold with the source item.
		for ( java.lang.reflect.Field f : UniqueItem.class.getDeclaredFields() )
		{
			// Static fields belong to the class, not the source item, and a static final one
			// cannot be set, so they are skipped.
			if ( java.lang.reflect.Modifier.isStatic(f.getModifiers()) )
				continue;
			try
			{
				// Needed to read and write the private fields of UniqueItem from this subclass.
				f.setAccessible(true);
				f.set(this, f.get(uniqueItem));
			}
			catch ( IllegalAccessException e )
			{
				// The checked exception is wrapped in an unchecked one naming the item id, so the
				// constructor declares no exception.
				throw new IllegalStateException("Unique item " + uniqueItem.getID() + " can't be copied", e);
			}
		}
	}

	public DTOCodeDesc getDTOProd()
	{
		return dTOProd;
	}

	public void setDTOProd(DTOCodeDesc dTOProd)
	{
		this.dTOProd = dTOProd;
	}

	public DTOCodeDesc getDTOSize()
	{
		return dTOSize;
	}

	public void setDTOSize(DTOCodeDesc dTOSize)
	{
		this.dTOSize = dTOSize;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	/** The customer set on the item, else the customer of its distribution point, else the customer it is related to. */
	@Override
	public Customer getCustomer()
	{
		// Order is the item's own customer, then the customer of the point's department, then the
		// related customer, which may itself be null. Example: no own customer and a point in a
		// department of customer C gives C; no point at all gives the related customer.
		if ( super.getCustomer() != null )
			return super.getCustomer();
		if ( distributionPoint != null && distributionPoint.getDepartment() != null )
			return distributionPoint.getDepartment().getCustomer();
		return getRelatedCustomer();
	}

	/** The id of the item's distribution point, else the one set on the item. */
	@Override
	public long getDistributionPointID()
	{
		// A set point object overrides the stored id, so after setDistributionPoint the two can
		// differ and this getter follows the object.
		return distributionPoint != null ? distributionPoint.getID() : super.getDistributionPointID();
	}

	public DistributionPointLink getLastDistributionPointLink()
	{
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(DistributionPointLink lastDistributionPointLink)
	{
		this.lastDistributionPointLink = lastDistributionPointLink;
	}

	public ProductListPerCustomer getPlpc()
	{
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc)
	{
		this.plpc = plpc;
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}

	public void setDebtOrMasterAccntRelatedCustNumber(long debtOrMasterAccntRelatedCustNumber)
	{
		this.debtOrMasterAccntRelatedCustNumber = debtOrMasterAccntRelatedCustNumber;
	}

	public void setNotDelivered(boolean notDelivered)
	{
		this.notDelivered = notDelivered;
	}

	public void setOOS(boolean oOS)
	{
		this.oOS = oOS;
	}

	public void setScannedCorrection(boolean scannedCorrection)
	{
		this.scannedCorrection = scannedCorrection;
	}

	public long getDebtOrMasterAccntRelatedCustNumber()
	{
		return debtOrMasterAccntRelatedCustNumber;
	}

	public boolean isNotDelivered()
	{
		return notDelivered;
	}

	public boolean isOOS()
	{
		return oOS;
	}

	public boolean isScannedCorrection()
	{
		return scannedCorrection;
	}

	public void setDebtOrMasterAccntRelatedCustID(long debtOrMasterAccntRelatedCustID)
	{
		this.debtOrMasterAccntRelatedCustID = debtOrMasterAccntRelatedCustID;
	}

	public long getDebtOrMasterAccntRelatedCustID()
	{
		return debtOrMasterAccntRelatedCustID;
	}

	public DTOCodeDesc getDTOFM()
	{
		return dTOFM;
	}

	public void setDTOFM(DTOCodeDesc dTOFM)
	{
		this.dTOFM = dTOFM;
	}
}
