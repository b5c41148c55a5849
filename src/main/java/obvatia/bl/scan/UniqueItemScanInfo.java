/*
 * Gathers the values a scan needs about one unique item as plain ids, codes and numbers: product,
 * size, finishing method, treatment type, customer, related customer and department, outbound
 * route and stop, status, stay and previous stay, flags and pool item state. Each accessor only
 * stores or returns its field, so an unset id reads 0 and an unset string null. Apart from the raw
 * flags list it holds no business objects, only primitives and strings.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.util.List;

public class UniqueItemScanInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private long finishingMethodID;
	/**
	 * Accessed through getId and setId, unlike the ID spelling of the other id accessors.
	 */
	private long id;
	/**
	 * The item's primary identifier as text, kept apart from the numeric id.
	 */
	private String primaryID;
	private long productID;
	private long sizeID;
	private long treatmentTypeID;
	private boolean customerOwned;
	private long departmentID;
	/**
	 * Raw list; its element type is not fixed here.
	 */
	private List flags;
	/**
	 * The outbound route is given as description, id, number and stop number, each set on its own.
	 */
	private String outRouteDescription;
	private long outRouteID;
	private int outRouteNumber;
	private int outRouteStopNr;
	/**
	 * Both a boolean and an int pool item value are kept with independent setters, so a caller
	 * that sets one must set the other to keep them in step.
	 */
	private boolean poolItem;
	private int poolItemValue;
	/**
	 * Previous and current stay ids are separate fields.
	 */
	private long prevStayID;
	private String productCode;
	private String productDescription;
	private long statusID;
	private long stayID;
	private String treatmentTypeCode;
	private long wearerConsID;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeID()
	{
		return sizeID;
	}

	public void setSizeID(long sizeID)
	{
		this.sizeID = sizeID;
	}

	public long getTreatmentTypeID()
	{
		return treatmentTypeID;
	}

	public void setTreatmentTypeID(long treatmentTypeID)
	{
		this.treatmentTypeID = treatmentTypeID;
	}

	public boolean isCustomerOwned()
	{
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned)
	{
		this.customerOwned = customerOwned;
	}

	public void setDepartmentID(long departmentID)
	{
		this.departmentID = departmentID;
	}

	public void setFlags(List flags)
	{
		this.flags = flags;
	}

	public void setOutRouteDescription(String outRouteDescription)
	{
		this.outRouteDescription = outRouteDescription;
	}

	public void setOutRouteID(long outRouteID)
	{
		this.outRouteID = outRouteID;
	}

	public void setOutRouteNumber(int outRouteNumber)
	{
		this.outRouteNumber = outRouteNumber;
	}

	public void setOutRouteStopNr(int outRouteStopNr)
	{
		this.outRouteStopNr = outRouteStopNr;
	}

	public void setPoolItem(boolean poolItem)
	{
		this.poolItem = poolItem;
	}

	public void setPoolItemValue(int poolItemValue)
	{
		this.poolItemValue = poolItemValue;
	}

	public void setPrevStayID(long prevStayID)
	{
		this.prevStayID = prevStayID;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public void setStatusID(long statusID)
	{
		this.statusID = statusID;
	}

	public void setStayID(long stayID)
	{
		this.stayID = stayID;
	}

	public void setTreatmentTypeCode(String treatmentTypeCode)
	{
		this.treatmentTypeCode = treatmentTypeCode;
	}

	public void setWearerConsID(long wearerConsID)
	{
		this.wearerConsID = wearerConsID;
	}

	public long getDepartmentID()
	{
		return departmentID;
	}

	public List getFlags()
	{
		return flags;
	}

	public String getOutRouteDescription()
	{
		return outRouteDescription;
	}

	public long getOutRouteID()
	{
		return outRouteID;
	}

	public int getOutRouteNumber()
	{
		return outRouteNumber;
	}

	public int getOutRouteStopNr()
	{
		return outRouteStopNr;
	}

	public boolean isPoolItem()
	{
		return poolItem;
	}

	public int getPoolItemValue()
	{
		return poolItemValue;
	}

	public long getPrevStayID()
	{
		return prevStayID;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public long getStatusID()
	{
		return statusID;
	}

	public long getStayID()
	{
		return stayID;
	}

	public String getTreatmentTypeCode()
	{
		return treatmentTypeCode;
	}

	public long getWearerConsID()
	{
		return wearerConsID;
	}

	/**
	 * Related customer id, separate from customerID; 0 when unset.
	 */
	private long relatedCustomerID;

	public long getRelatedCustomerID()
	{
		return relatedCustomerID;
	}

	public void setRelatedCustomerID(long relatedCustomerID)
	{
		this.relatedCustomerID = relatedCustomerID;
	}
}
