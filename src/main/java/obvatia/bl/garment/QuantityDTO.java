package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

/** A quantity of the row with the ID (e.g. a packing note line). */
public class QuantityDTO extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * 0 until set.
	 */
	private int quantity;

	/**
	 * Passes no -1; the ID is PersistentObject's default.
	 */
	public QuantityDTO()
	{
	}

	public QuantityDTO(long id)
	{
		super(id);
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public int getQuantity()
	{
		return quantity;
	}
}
