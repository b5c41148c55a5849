/*
 * Carries one wearer inventory line with its product, size definition, wearer and distribution
 * point, as a Serializable bean. Each field is filled through a setter and read back unchanged
 * through a getter. The long constructor sets only the id and leaves the rest at 0 or null.
 */
package obvatia.dto.scan;

import java.io.Serializable;
import java.sql.Date;

public class DTOUniqueItemConvertItemsOwnedProp implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * These dates are java.sql.Date objects rather than the yyyyMMdd longs of the route assistant
	 * wearer types, so moving a value between the two forms needs an explicit conversion.
	 */
	private Date dateActive;
	private Date dateInactive;
	private long distributionPointId;
	/**
	 * Product and size definition are each kept as both a code and an id, and nothing here checks
	 * that a code matches its id.
	 */
	private String productCode;
	private long productId;
	private String sizeDefinitionCode;
	private long sizeDefinitionId;
	private long wearerEmploymentId;
	private long wearerInventoryId;
	/**
	 * wearerName is a String while wearerNumber is a long, so a wearer number cannot keep leading
	 * zeros.
	 */
	private String wearerName;
	private long wearerNumber;

	public DTOUniqueItemConvertItemsOwnedProp()
	{
	}

	public DTOUniqueItemConvertItemsOwnedProp(long id)
	{
		this.id = id;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public void setDistributionPointId(long distributionPointId)
	{
		this.distributionPointId = distributionPointId;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public void setProductId(long productId)
	{
		this.productId = productId;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode)
	{
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public void setSizeDefinitionId(long sizeDefinitionId)
	{
		this.sizeDefinitionId = sizeDefinitionId;
	}

	public void setWearerEmploymentId(long wearerEmploymentId)
	{
		this.wearerEmploymentId = wearerEmploymentId;
	}

	public void setWearerInventoryId(long wearerInventoryId)
	{
		this.wearerInventoryId = wearerInventoryId;
	}

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public long getDistributionPointId()
	{
		return distributionPointId;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public long getProductId()
	{
		return productId;
	}

	public String getSizeDefinitionCode()
	{
		return sizeDefinitionCode;
	}

	public long getSizeDefinitionId()
	{
		return sizeDefinitionId;
	}

	public long getWearerEmploymentId()
	{
		return wearerEmploymentId;
	}

	public long getWearerInventoryId()
	{
		return wearerInventoryId;
	}

	public String getWearerName()
	{
		return wearerName;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}
}
