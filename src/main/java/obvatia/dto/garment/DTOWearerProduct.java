/*
 * Holds a wearer product as four long ids (id, productId, sizeId and finshingMethodId), each with
 * a plain getter and setter. With only the default constructor all four start at 0, and a 0 cannot
 * be told apart from an unset id.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOWearerProduct implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	private long productId;
	private long sizeId;
	private long finshingMethodId;

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public long getProductId()
	{
		return productId;
	}

	public void setProductId(long productId)
	{
		this.productId = productId;
	}

	public long getSizeId()
	{
		return sizeId;
	}

	public void setSizeId(long sizeId)
	{
		this.sizeId = sizeId;
	}

	public long getFinshingMethodId()
	{
		return finshingMethodId;
	}

	public void setFinshingMethodId(long finshingMethodId)
	{
		this.finshingMethodId = finshingMethodId;
	}
}
