/*
 * Extends the generic GeneralDiscountList delegate with a ratification flow over
 * DTOPriceRatification rows. getGeneralDiscountsForRatificationDialog reads by price type and
 * discount list id, and confirmRatification or deleteForRatification then act on those rows; it
 * also loads discount lists for a contract.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for GeneralDiscountList records.
 */
public interface IPDGeneralDiscountList extends IPersistenceDelegate<GeneralDiscountList>
{
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalDiscountListID) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList, so callers must cast its elements.
	 */
	public ArrayList loadBothDiscountlists(SelectionCriteria sc, long contractID) throws ServerArchipelException;
}
