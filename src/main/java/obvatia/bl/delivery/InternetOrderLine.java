/*
 * Holds one line of an internet order as a persisted object: product, size definition, finishing
 * method, an int type and a standard delivery amount, each stored and returned unchanged by its
 * accessors.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class InternetOrderLine extends PersistentObject
{
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * An int code stored as given, 0 until set, with no check on which codes are allowed.
	 */
	private int type;
	/**
	 * Boxed Integer, so null marks an unset amount while 0 is a real value; unboxing a null into
	 * an int throws NullPointerException.
	 */
	private Integer standardDeliveryAmount;

	public InternetOrderLine()
	{
	}

	public InternetOrderLine(long id)
	{
		super(id);
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public Integer getStandardDeliveryAmount()
	{
		return standardDeliveryAmount;
	}

	public void setStandardDeliveryAmount(Integer standardDeliveryAmount)
	{
		this.standardDeliveryAmount = standardDeliveryAmount;
	}
}
