package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A size billing group of a product group with the surcharge (percentage) its sizes add to the star size price. */
public class SizeBillGroupPerProdGroup extends PersistentObject
{
	/**
	 * Keep this at 1L while the serialized form stays compatible, and change it when a field
	 * change breaks that.
	 */
	private static final long serialVersionUID = 1L;

	private ProductGroup productGroup;
	private SizeBillingGroup sizeBillingGroup;
	/**
	 * A percentage, not a factor. By the rule above, 10 on a star size price of 20.00 gives 22.00.
	 */
	private double surchargePercentage;

	public SizeBillGroupPerProdGroup()
	{
		super();
	}

	public SizeBillGroupPerProdGroup(long id)
	{
		super(id);
	}

	public ProductGroup getProductGroup()
	{
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup)
	{
		this.productGroup = productGroup;
	}

	public SizeBillingGroup getSizeBillingGroup()
	{
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup)
	{
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public double getSurchargePercentage()
	{
		return surchargePercentage;
	}

	public void setSurchargePercentage(double surchargePercentage)
	{
		this.surchargePercentage = surchargePercentage;
	}
}
