package obvatia.bl.customer;

/**
 * A discount agreed on the weight prices of one weighing category of one customer.
 */
public class CustomerWeightDiscount extends GenericDiscount
{
	/**
	 * The customer's weighing category whose weight prices the discount applies to. Both
	 * constructors leave it null.
	 */
	private WeighingCategoryPerCustomer weighingCategoryPerCustomer;

	public CustomerWeightDiscount()
	{
		super();
	}

	public CustomerWeightDiscount(long id)
	{
		super(id);
	}

	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer()
	{
		return weighingCategoryPerCustomer;
	}

	public void setWeighingCategoryPerCustomer(WeighingCategoryPerCustomer weighingCategoryPerCustomer)
	{
		this.weighingCategoryPerCustomer = weighingCategoryPerCustomer;
	}
}
