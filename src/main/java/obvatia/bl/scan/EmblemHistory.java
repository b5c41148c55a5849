/*
 * Records one emblem history entry as a persistent, serializable object: the emblem template for a
 * wearer employment on a product and size definition, with a quantity and a price.
 */
package obvatia.bl.scan;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerEmployment;

public class EmblemHistory extends PersistentObject implements Serializable
{
	/**
	 * Price and quantity are stored separately; the class computes no total from them.
	 */
	private double price;
	private int quantity;
	private WearerEmployment wearerEmployment;
	private EmblemTemplate emblemTemplate;
	private SizeDefinition sizeDefinition;
	private Product product;
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike EmblemHistory(long) and the other classes here, this does not call super(-1);
	 * PersistentObject's no-argument constructor runs, so the starting id is whatever that
	 * constructor sets.
	 */
	public EmblemHistory()
	{
	}

	public EmblemHistory(long id)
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

	public EmblemTemplate getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}
}
