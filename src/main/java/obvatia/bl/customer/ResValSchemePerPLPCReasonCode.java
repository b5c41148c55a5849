/*
 * Ties one customer product and one reason code to the residual value scheme used for that pair.
 * It only holds the three references and checks neither that they are present nor that a pair
 * appears only once.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

/**
 * The residual value scheme a customer's product uses for a reason code.
 */
public class ResValSchemePerPLPCReasonCode extends PersistentObject
{
	private ProductListPerCustomer productListPerCustomer;
	private ReasonCode reasonCode;
	/**
	 * This scheme's determineResidualValue turns an item's age into its residual value percentage;
	 * this class only stores which scheme applies.
	 */
	private ResidualValueScheme residualValueScheme;

	public ResValSchemePerPLPCReasonCode()
	{
		super();
	}

	public ResValSchemePerPLPCReasonCode(long id)
	{
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}
}
