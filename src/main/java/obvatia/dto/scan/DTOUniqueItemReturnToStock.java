/*
 * Bundles the data for returning one unique item to stock: the item, a residual
 * ProductListPerCustomer, a residual value percentage and an int return action. It is a
 * Serializable bean whose setters store references as given and whose getters return them, so
 * caller and DTO share the same item and list objects.
 */
package obvatia.dto.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.UniqueItemNonPool;
import java.io.Serializable;

public class DTOUniqueItemReturnToStock implements Serializable
{
	/**
	 * Fixed so that serialized instances are checked against this value rather than against a
	 * computed one.
	 */
	private static final long serialVersionUID = 1L;

	private UniqueItemNonPool uniqueItem;

	public UniqueItemNonPool getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItemNonPool uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	private ProductListPerCustomer residualPlpc;

	public ProductListPerCustomer getResidualPlpc()
	{
		return residualPlpc;
	}

	public void setResidualPlpc(ProductListPerCustomer residualPlpc)
	{
		this.residualPlpc = residualPlpc;
	}

	/**
	 * Stored as given and 0.0 until set; no range is checked here.
	 */
	private double residualValuePercentage;

	public double getResidualValuePercentage()
	{
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(double residualValuePercentage)
	{
		this.residualValuePercentage = residualValuePercentage;
	}

	private int returnAction;

	public int getReturnAction()
	{
		return returnAction;
	}

	public void setReturnAction(int returnAction)
	{
		this.returnAction = returnAction;
	}
}
