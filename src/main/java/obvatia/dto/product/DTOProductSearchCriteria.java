/*
 * Collects the filters of a product search in one serializable object: customer and business unit
 * ids, a list of merchandise types and four flags, each set and read through plain accessors.
 */
package obvatia.dto.product;

import java.io.Serializable;
import java.util.ArrayList;

/** The criteria of a search on a customer's product list. */
public class DTOProductSearchCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both ids start at 0 when not set.
	 */
	private long customerID;
	private long businessUnitID;
	private boolean onlyActive;
	/**
	 * Null until set. The list is stored and returned as given, so a caller that keeps the
	 * reference can still change it.
	 */
	private ArrayList<Integer> allowedTypesOfMerchandise;
	private boolean checkInvoiceBU;
	/**
	 * This is the one flag that starts true; every other boolean here starts false. A new criteria
	 * object therefore allows unique item service products unless told otherwise.
	 */
	private boolean allowedProdUniqueItemService = true;
	private boolean onlyNonPlpcBM6;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getBusinessUnitID()
	{
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID)
	{
		this.businessUnitID = businessUnitID;
	}

	public boolean isOnlyActive()
	{
		return onlyActive;
	}

	public void setOnlyActive(boolean onlyActive)
	{
		this.onlyActive = onlyActive;
	}

	public ArrayList<Integer> getAllowedTypesOfMerchandise()
	{
		return allowedTypesOfMerchandise;
	}

	public void setAllowedTypesOfMerchandise(ArrayList<Integer> allowedTypesOfMerchandise)
	{
		this.allowedTypesOfMerchandise = allowedTypesOfMerchandise;
	}

	public boolean isCheckInvoiceBU()
	{
		return checkInvoiceBU;
	}

	public void setCheckInvoiceBU(boolean checkInvoiceBU)
	{
		this.checkInvoiceBU = checkInvoiceBU;
	}

	/** Whether products of the unique item service may be listed. */
	public boolean isAllowedProdUniqueItemService()
	{
		return allowedProdUniqueItemService;
	}

	public void setAllowedProdUniqueItemService(boolean allowedProdUniqueItemService)
	{
		this.allowedProdUniqueItemService = allowedProdUniqueItemService;
	}

	/** Whether only products without billing method 6 on the product list are listed. */
	public boolean isOnlyNonPlpcBM6()
	{
		return onlyNonPlpcBM6;
	}

	public void setOnlyNonPlpcBM6(boolean onlyNonPlpcBM6)
	{
		this.onlyNonPlpcBM6 = onlyNonPlpcBM6;
	}
}
