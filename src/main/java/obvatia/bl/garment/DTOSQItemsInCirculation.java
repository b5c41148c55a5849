/*
 * Carries a finishing method id, a size definition id and a product id as a serializable transfer
 * object. All three are zero until set, and the accessors use the ID spelling and the short
 * sizeDef name, unlike DTOSQMaxItemInCirculation.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class DTOSQItemsInCirculation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long finishingMethodID;
	private long sizeDefID;
	private long productID;

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeDefID()
	{
		return sizeDefID;
	}

	public void setSizeDefID(long sizeDefID)
	{
		this.sizeDefID = sizeDefID;
	}
}
