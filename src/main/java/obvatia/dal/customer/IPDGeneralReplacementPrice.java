/*
 * Extends the generic GeneralReplacementPrice delegate with a load of all replacement prices of
 * one general price list filtered by SelectionCriteria, and a read for a price list combined with
 * a ProductListPerCustomer.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for GeneralReplacementPrice records.
 */
public interface IPDGeneralReplacementPrice extends IPersistenceDelegate<GeneralReplacementPrice>
{
	public ArrayList<GeneralReplacementPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Takes whole GeneralPriceList and ProductListPerCustomer objects rather than their ids.
	 */
	public List<GeneralReplacementPrice> getGeneralReplacementPricesList(GeneralPriceList generalPriceList, ProductListPerCustomer plpc) throws ServerArchipelException;
}
