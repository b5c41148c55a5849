/*
 * Serializable entry giving a maximum inventory for one product and size definition, identified by
 * its own id; it has plain getters and setters only.
 */
package obvatia.dto.id;

import java.io.Serializable;

public class ItemDispenseWearerInventoryDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long productId;
	private long sizeDefinitionId;
	private long id;
	/**
	 * Plain int with no bounds check; it is 0 when never set.
	 */
	private int maxInventory;

	public long getProductId()
	{
		return productId;
	}

	public void setProductId(long productId)
	{
		this.productId = productId;
	}

	public long getSizeDefinitionId()
	{
		return sizeDefinitionId;
	}

	public void setSizeDefinitionId(long sizeDefinitionId)
	{
		this.sizeDefinitionId = sizeDefinitionId;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setMaxInventory(int maxInventory)
	{
		this.maxInventory = maxInventory;
	}

	public long getId()
	{
		return id;
	}

	public int getMaxInventory()
	{
		return maxInventory;
	}
}
