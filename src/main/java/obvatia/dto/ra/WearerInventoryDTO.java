/*
 * Carries one inventory line of a wearer as a mutable bean with a getter and setter for each field
 * and no validation.
 */
package obvatia.dto.ra;

/** An inventory line of a wearer as the route assistant gets it (dates as yyyyMMdd). */
public class WearerInventoryDTO
{
	private long id;
	/**
	 * These are plain numbers, and nothing here checks that they match the id and
	 * wearerEmploymentID of the WearerDTO whose list holds this line.
	 */
	private long wearerID;
	private long wearerEmploymentID;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private long emblemTemplateID;
	/**
	 * The three counts are independent ints: nothing here ties one to another or rejects negative
	 * values.
	 */
	private int changesPerWeek;
	private int maxInventory;
	private int circInventory;
	/**
	 * These use the same yyyyMMdd long form as WearerDTO, so they can be compared with the
	 * wearer's dates as plain numbers.
	 */
	private long dateActive;
	private long dateInactive;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getWearerID()
	{
		return wearerID;
	}

	public void setWearerID(long wearerID)
	{
		this.wearerID = wearerID;
	}

	public long getWearerEmploymentID()
	{
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID)
	{
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	public long getEmblemTemplateID()
	{
		return emblemTemplateID;
	}

	public void setEmblemTemplateID(long emblemTemplateID)
	{
		this.emblemTemplateID = emblemTemplateID;
	}

	public int getChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public int getMaxInventory()
	{
		return maxInventory;
	}

	public void setMaxInventory(int maxInventory)
	{
		this.maxInventory = maxInventory;
	}

	public int getCircInventory()
	{
		return circInventory;
	}

	public void setCircInventory(int circInventory)
	{
		this.circInventory = circInventory;
	}

	public long getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(long dateActive)
	{
		this.dateActive = dateActive;
	}

	public long getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(long dateInactive)
	{
		this.dateInactive = dateInactive;
	}
}
