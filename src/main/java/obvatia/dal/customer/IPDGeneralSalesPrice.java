/*
 * Extends the generic GeneralSalesPrice delegate with a load of one general price list's sales
 * prices filtered by SelectionCriteria. It adds a read for a price list and ProductListPerCustomer
 * pair, and a volume-1 check on a single sales price.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for GeneralSalesPrice records.
 */
public interface IPDGeneralSalesPrice extends IPersistenceDelegate<GeneralSalesPrice>
{
	public ArrayList<GeneralSalesPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException;
	public List<GeneralSalesPrice> getGeneralSalesPrices(GeneralPriceList generalPriceList, ProductListPerCustomer plpc) throws ServerArchipelException;
	/**
	 * Identifies the price by product, size, price list and sales price ids; mode is an int that
	 * changes how the check is made.
	 */
	public boolean isPriceForVolume1(long productID, long sizeID, long generalPriceListID, long generalSalesPriceID, int mode) throws ServerArchipelException;
}
