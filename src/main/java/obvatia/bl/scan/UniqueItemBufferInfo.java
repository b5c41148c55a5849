/*
 * Records one item's place in a buffer as plain fields. The item, plant, product, size and related
 * customer are kept as bare ids, the buffer code and position as strings, and the time of entry as
 * a timestamp.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/** Where a unique item waits in the UHF buffer (module UHFBUFFER): the buffer location and since when. */
public class UniqueItemBufferInfo extends PersistentObject
{
	/**
	 * Fixed serialization version; an instance is written whenever UniqueItem.makeDeepCopy copies
	 * an item that holds one.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The item is referred to by a bare id, not a UniqueItem reference, so nothing links the two
	 * objects in memory.
	 */
	private long uniqueItemID;
	private String bufferCode;
	private String position;
	private Timestamp entryTimestamp;

	public UniqueItemBufferInfo()
	{
		super(-1);
	}

	public UniqueItemBufferInfo(long id)
	{
		super(id);
	}

	public long getUniqueItemID()
	{
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID)
	{
		this.uniqueItemID = uniqueItemID;
	}

	public String getBufferCode()
	{
		return bufferCode;
	}

	public void setBufferCode(String bufferCode)
	{
		this.bufferCode = bufferCode;
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	public Timestamp getEntryTimestamp()
	{
		return entryTimestamp;
	}

	public void setEntryTimestamp(Timestamp entryTimestamp)
	{
		this.entryTimestamp = entryTimestamp;
	}

	private long plantID;

	public long getPlantID()
	{
		return plantID;
	}

	public void setPlantID(long plantID)
	{
		this.plantID = plantID;
	}

	private long productID;

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	private long sizeDefinitionID;

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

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
