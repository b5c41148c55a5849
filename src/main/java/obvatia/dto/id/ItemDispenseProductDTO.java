/*
 * Serializable value object carrying a product's id, description, image string and packing
 * sequence; each setter stores its value as given and each getter returns it unchanged, with no
 * checks.
 */
package obvatia.dto.id;

import java.io.Serializable;

/**
 * A product as the item dispenser gets it.
 */
public class ItemDispenseProductDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private String description;
	private String image;
	/**
	 * Primitive int, so it reads 0 until set, and nothing here orders or validates it.
	 */
	private int packingSequence;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public int getPackingSequence()
	{
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence)
	{
		this.packingSequence = packingSequence;
	}
}
