/*
 * Extends the generic GeneralWashPrice delegate with a load of one general price list's wash
 * prices filtered by SelectionCriteria. It also reads and removes wash prices for a
 * ProductListPerCustomer across general price lists.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for GeneralWashPrice records.
 */
public interface IPDGeneralWashPrice extends IPersistenceDelegate<GeneralWashPrice>
{
	public ArrayList<GeneralWashPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Takes an int wash price type on top of the price list and ProductListPerCustomer.
	 */
	public List<GeneralWashPrice> getGeneralWashPriceList(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, int washPriceType) throws ServerArchipelException;
	/**
	 * Acts on a whole list of general price lists for one ProductListPerCustomer in one call.
	 */
	public void removeAllGeneralWashPriceList(ProductListPerCustomer plpc, List<GeneralPriceList> generalPriceLists) throws ServerArchipelException;
}
