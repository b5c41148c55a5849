package obvatia.bl.garment;

import java.io.Serializable;

public class QuantityDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int quantity;

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

}
