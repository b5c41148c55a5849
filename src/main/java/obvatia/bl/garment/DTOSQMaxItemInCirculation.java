/*
 * Carries a finishing method id, a product id and a size definition id as a serializable transfer
 * object. Unlike DTOSQItemsInCirculation, its accessors end in Id and spell out sizeDefinition, so
 * code that moves values between the two has to map each name by hand.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class DTOSQMaxItemInCirculation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long finishingMethodId;
	private long productId;
	private long sizeDefinitionId;

	public long getFinishingMethodId()
	{
		return finishingMethodId;
	}

	public void setFinishingMethodId(long finishingMethodId)
	{
		this.finishingMethodId = finishingMethodId;
	}

	public long getProductId()
	{
		return productId;
	}

	public void setProductId(long productId)
	{
		this.productId = productId;
	}

	public long getSizeDefinitionId()
	{
		return sizeDefinitionId;
	}

	public void setSizeDefinitionId(long sizeDefinitionId)
	{
		this.sizeDefinitionId = sizeDefinitionId;
	}

}
