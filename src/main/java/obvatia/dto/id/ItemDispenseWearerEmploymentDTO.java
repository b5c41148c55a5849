/*
 * Serializable view of one wearer employment for the item dispenser: the wearer's id, name and
 * function, the distribution point, and the list of inventory entries attached to it. The
 * inventory list starts empty rather than null, so callers can add to it directly.
 * setWearerInventories replaces the list reference itself.
 */
package obvatia.dto.id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemDispenseWearerEmploymentDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, unlike the other ids, so it can be null when no id has been assigned.
	 */
	private Long id;
	private long distributionPointId;
	private String wearerFunction;
	private long wearerId;
	private String wearerName;
	/**
	 * The getter returns this same list, so changes made through it show up here; the setter may
	 * replace it with another list or with null.
	 */
	private List<ItemDispenseWearerInventoryDTO> wearerInventories = new ArrayList<ItemDispenseWearerInventoryDTO>();

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public void setDistributionPointId(long distributionPointId)
	{
		this.distributionPointId = distributionPointId;
	}

	public void setWearerFunction(String wearerFunction)
	{
		this.wearerFunction = wearerFunction;
	}

	public void setWearerId(long wearerId)
	{
		this.wearerId = wearerId;
	}

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public List<ItemDispenseWearerInventoryDTO> getWearerInventories()
	{
		return wearerInventories;
	}

	public void setWearerInventories(List<ItemDispenseWearerInventoryDTO> wearerInventories)
	{
		this.wearerInventories = wearerInventories;
	}

	public long getDistributionPointId()
	{
		return distributionPointId;
	}

	public String getWearerFunction()
	{
		return wearerFunction;
	}

	public long getWearerId()
	{
		return wearerId;
	}

	public String getWearerName()
	{
		return wearerName;
	}
}
