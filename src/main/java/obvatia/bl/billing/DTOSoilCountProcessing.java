/*
 * A plain, non-serializable bundle of the inputs for processing a soil count. It holds the count
 * itself, its date, the customer, distribution point, washing process and cleanroom batch ids, and
 * seven flags on where the count comes from and what to load. The class only holds these values,
 * and every setter stores its value as given.
 */
package obvatia.bl.billing;

import java.sql.Date;

public class DTOSoilCountProcessing
{
	/**
	 * The ids are 0 until set, and nothing here ties cleanroomBatchID to fromCleanroomBatch.
	 */
	private long cleanroomBatchID;
	/**
	 * A java.sql.Date, null until set.
	 */
	private Date countDate;
	private long customerID;
	/**
	 * 0 until set, like the other ids, and it is not checked against customerID.
	 */
	private long distributionPointID;
	/**
	 * Held by reference, so changes made to the SoilCount elsewhere show here too.
	 */
	private SoilCount soilCount;
	private long washingProcessID;
	/**
	 * All seven flags start false, and none of them excludes another here. A caller can set
	 * fromInscan and fromCleanroomBatch together, and the class will not object.
	 */
	private boolean alsoLoanProducts;
	private boolean forRouteAssistant;
	private boolean fromCleanroomBatch;
	private boolean fromInscan;
	private boolean fromSoilCountEntryPerConsPoint;
	/**
	 * Set and read like the other flags; nothing in this class loads anything.
	 */
	private boolean loadCircInv;
	private boolean onlyExisting;

	public DTOSoilCountProcessing()
	{
	}

	public long getCleanroomBatchID()
	{
		return cleanroomBatchID;
	}

	public void setCleanroomBatchID(long cleanroomBatchID)
	{
		this.cleanroomBatchID = cleanroomBatchID;
	}

	public Date getCountDate()
	{
		return countDate;
	}

	public void setCountDate(Date countDate)
	{
		this.countDate = countDate;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public SoilCount getSoilCount()
	{
		return soilCount;
	}

	public void setSoilCount(SoilCount soilCount)
	{
		this.soilCount = soilCount;
	}

	public long getWashingProcessID()
	{
		return washingProcessID;
	}

	public void setWashingProcessID(long washingProcessID)
	{
		this.washingProcessID = washingProcessID;
	}

	public boolean isAlsoLoanProducts()
	{
		return alsoLoanProducts;
	}

	public void setAlsoLoanProducts(boolean alsoLoanProducts)
	{
		this.alsoLoanProducts = alsoLoanProducts;
	}

	public boolean isForRouteAssistant()
	{
		return forRouteAssistant;
	}

	public void setForRouteAssistant(boolean forRouteAssistant)
	{
		this.forRouteAssistant = forRouteAssistant;
	}

	public boolean isFromCleanroomBatch()
	{
		return fromCleanroomBatch;
	}

	public void setFromCleanroomBatch(boolean fromCleanroomBatch)
	{
		this.fromCleanroomBatch = fromCleanroomBatch;
	}

	public boolean isFromInscan()
	{
		return fromInscan;
	}

	public void setFromInscan(boolean fromInscan)
	{
		this.fromInscan = fromInscan;
	}

	public boolean isFromSoilCountEntryPerConsPoint()
	{
		return fromSoilCountEntryPerConsPoint;
	}

	public void setFromSoilCountEntryPerConsPoint(boolean fromSoilCountEntryPerConsPoint)
	{
		this.fromSoilCountEntryPerConsPoint = fromSoilCountEntryPerConsPoint;
	}

	public boolean isLoadCircInv()
	{
		return loadCircInv;
	}

	public void setLoadCircInv(boolean loadCircInv)
	{
		this.loadCircInv = loadCircInv;
	}

	public boolean isOnlyExisting()
	{
		return onlyExisting;
	}

	public void setOnlyExisting(boolean onlyExisting)
	{
		this.onlyExisting = onlyExisting;
	}
}
