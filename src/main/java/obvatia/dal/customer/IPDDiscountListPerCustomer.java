/*
 * Extends the generic DiscountListPerCustomer delegate with a ratification flow over
 * DTOPriceRatification rows. getCustomerDiscountsForRatificationDialog reads a customer's
 * discounts of one price type, and confirmRatification or deleteForRatification then act on a list
 * of such rows.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for DiscountListPerCustomer records.
 */
public interface IPDDiscountListPerCustomer extends IPersistenceDelegate<DiscountListPerCustomer>
{
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;
	/**
	 * Adds an onlyActive flag to the SelectionCriteria filter and returns a typed ArrayList.
	 */
	public ArrayList<DiscountListPerCustomer> getCollection(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;
	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException;
}
