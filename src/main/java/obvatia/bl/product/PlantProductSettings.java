/*
 * Ties a product to a plant, with its own minimum approval quantity and a db flag that starts as
 * 'X'.
 */
package obvatia.bl.product;

import obvatia.bl.plant.Plant;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** Per-plant settings of a product (PLANTPRODUCTSETTINGS). */
public class PlantProductSettings extends PersistentObject implements IPOChild
{
	private char dbFlag = 'X';
	private Product product;
	/**
	 * Kept apart from Product's field of the same name; this class neither reads nor updates that
	 * field.
	 */
	private int minApprovalQty;

	public PlantProductSettings()
	{
	}

	public PlantProductSettings(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getMinApprovalQty()
	{
		return minApprovalQty;
	}

	public void setMinApprovalQty(int minApprovalQty)
	{
		this.minApprovalQty = minApprovalQty;
	}

	/**
	 * Null until set, like product; both references are stored as given.
	 */
	private Plant plant;

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
