/*
 * Serializable snapshot of one unique item for the item dispenser: its own id, the product and
 * size definition it belongs to, a related customer id, two string identifiers and a wash count.
 * Every field is a plain property without validation, so the primitives read 0 and the strings
 * read null until set.
 */
package obvatia.dto.id;

import java.io.Serializable;

public class ItemDispenseUniqueItemDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private long sizeDefinitionId;
	private String primaryId;
	private long productId;
	/**
	 * Primitive long, so an unset value reads 0 rather than null.
	 */
	private long relatedCustomerId;
	private String secondaryId;
	/**
	 * Plain int count; the setter stores any value exactly as given.
	 */
	private int washes;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getSizeDefinitionId()
	{
		return sizeDefinitionId;
	}

	public void setSizeDefinitionId(long sizeDefinitionId)
	{
		this.sizeDefinitionId = sizeDefinitionId;
	}

	public void setPrimaryId(String primaryId)
	{
		this.primaryId = primaryId;
	}

	public void setProductId(long productId)
	{
		this.productId = productId;
	}

	public void setRelatedCustomerId(long relatedCustomerId)
	{
		this.relatedCustomerId = relatedCustomerId;
	}

	public void setSecondaryId(String secondaryId)
	{
		this.secondaryId = secondaryId;
	}

	public void setWashes(int washes)
	{
		this.washes = washes;
	}

	public String getPrimaryId()
	{
		return primaryId;
	}

	public long getProductId()
	{
		return productId;
	}

	public long getRelatedCustomerId()
	{
		return relatedCustomerId;
	}

	public String getSecondaryId()
	{
		return secondaryId;
	}

	public int getWashes()
	{
		return washes;
	}
}
