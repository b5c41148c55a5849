/*
 * Describes one container for truck loading: its id, type, delivery note number and packing
 * department, all kept as strings, plus a loaded flag. Values pass through the setters and getters
 * unchanged, and the strings are null until set.
 */
package obvatia.dto.tla;

public class TLAContainerDetailsDTO
{
	private String containerID;
	private String containerType;
	private String deliveryNoteNr;
	private String packingDepartment;
	/**
	 * Starts false until setLoaded(true) is called.
	 */
	private boolean loaded;

	public String getContainerID()
	{
		return containerID;
	}

	public void setContainerID(String containerID)
	{
		this.containerID = containerID;
	}

	public String getContainerType()
	{
		return containerType;
	}

	public void setContainerType(String containerType)
	{
		this.containerType = containerType;
	}

	public String getDeliveryNoteNr()
	{
		return deliveryNoteNr;
	}

	public void setDeliveryNoteNr(String deliveryNoteNr)
	{
		this.deliveryNoteNr = deliveryNoteNr;
	}

	public String getPackingDepartment()
	{
		return packingDepartment;
	}

	public void setPackingDepartment(String packingDepartment)
	{
		this.packingDepartment = packingDepartment;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}
}
