package obvatia.dal.customer;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the weight discounts of a customer.
 */
public interface IPDCustomerWeightDiscount
{
	/**
	 * Raw List, so the element type of lines is not checked.
	 */
	public void storeAllCustomerWeightDiscounts(List lines) throws ServerArchipelException;
}
