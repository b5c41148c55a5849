/*
 * Describes one curtain by a string primaryID alongside its persistent id, linked to a business
 * unit, a distribution point and a weighing category, together with its size and weight. Every
 * field is set on its own, and nothing here checks the links or the measures.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;

public class UniqueCurtain extends PersistentObject
{
	private String primaryID;
	private BusinessUnit businessUnit;
	private DistributionPoint distributionPoint;
	private WeighingCategory weighingCategory;
	/**
	 * Length and width are ints and weight is a double. This code does not fix their units, and no
	 * setter rejects zero or negative values.
	 */
	private int length;
	private int width;
	private double weight;

	public UniqueCurtain()
	{
	}

	public UniqueCurtain(long id)
	{
		super(id);
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public double getWeight()
	{
		return weight;
	}

	public void setWeight(double weight)
	{
		this.weight = weight;
	}
}
