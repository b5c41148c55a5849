/*
 * Holds one delivery point image with its owner id, name, description and raw bytes; the getters
 * and setters do no checks.
 */
package obvatia.dto.ra;

/**
 * An image of a delivery point as the route assistant gets it.
 */
public class DeliveryPointImageDTO
{
	private long deliveryPointImageID;
	private long deliveryPointID;
	private String imageName;
	private String description;
	/**
	 * The setter keeps the given array and the getter returns that same array, so changing its
	 * bytes afterwards changes what this object carries.
	 */
	private byte[] image;

	public long getDeliveryPointImageID()
	{
		return deliveryPointImageID;
	}

	public void setDeliveryPointImageID(long deliveryPointImageID)
	{
		this.deliveryPointImageID = deliveryPointImageID;
	}

	public long getDeliveryPointID()
	{
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID)
	{
		this.deliveryPointID = deliveryPointID;
	}

	public String getImageName()
	{
		return imageName;
	}

	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getImage()
	{
		return image;
	}

	public void setImage(byte[] image)
	{
		this.image = image;
	}
}
