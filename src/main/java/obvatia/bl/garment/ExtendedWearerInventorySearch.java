/*
 * Serializable row that pairs one wearer inventory line with its parent wearer search row, the
 * language it is shown in and a selection flag that can still be toggled after filling.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.Language;
import java.io.Serializable;

public class ExtendedWearerInventorySearch implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The parent wearer row is set on its own; fillFromWearerInventory does not touch it.
	 */
	private ExtendedWearerSearch extendedWearerSearch;
	private WearerInventory wearerInventory;
	private Language language;
	private boolean selected;

	public void setExtendedWearerSearch(ExtendedWearerSearch extendedWearerSearch)
	{
		this.extendedWearerSearch = extendedWearerSearch;
	}

	public ExtendedWearerSearch getExtendedWearerSearch()
	{
		return extendedWearerSearch;
	}

	/** Takes the row over from the wearer inventory line; selected says whether the row starts selected. */
	public void fillFromWearerInventory(WearerInventory wearerInventory, Language language, boolean selected)
	{
		this.wearerInventory = wearerInventory;
		this.language = language;
		this.selected = selected;
	}

	public WearerInventory getWearerInventory()
	{
		return wearerInventory;
	}

	public Language getLanguage()
	{
		return language;
	}

	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * Changes only the selection, while the inventory line and language keep their filled values.
	 */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}


}
