/*
 * Serializable bundle for one web user id that gathers three lists: unique item flags, unique
 * items, and wearer employments with their inventories. Unlike the inventory list in
 * ItemDispenseWearerEmploymentDTO, these lists have no initializer. Each stays null until its
 * setter runs, and each getter hands back the stored reference.
 */
package obvatia.dto.id;

import java.io.Serializable;
import java.util.List;

public class ItemDispenseWebUserDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long webUserID;
	private List<ItemDispenseUIFlagDTO> uniqueItemFlagList;
	private List<ItemDispenseUniqueItemDTO> uniqueItemList;
	private List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList;

	public long getWebUserID()
	{
		return webUserID;
	}

	public void setWebUserID(long webUserID)
	{
		this.webUserID = webUserID;
	}

	public void setUniqueItemFlagList(List<ItemDispenseUIFlagDTO> uniqueItemFlagList)
	{
		this.uniqueItemFlagList = uniqueItemFlagList;
	}

	public void setUniqueItemList(List<ItemDispenseUniqueItemDTO> uniqueItemList)
	{
		this.uniqueItemList = uniqueItemList;
	}

	public void setWearerEmploymentList(List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList)
	{
		this.wearerEmploymentList = wearerEmploymentList;
	}

	public List<ItemDispenseUIFlagDTO> getUniqueItemFlagList()
	{
		return uniqueItemFlagList;
	}

	public List<ItemDispenseUniqueItemDTO> getUniqueItemList()
	{
		return uniqueItemList;
	}

	public List<ItemDispenseWearerEmploymentDTO> getWearerEmploymentList()
	{
		return wearerEmploymentList;
	}
}
