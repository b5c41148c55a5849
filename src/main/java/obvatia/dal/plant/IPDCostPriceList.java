package obvatia.dal.plant;

import obvatia.exceptions.ServerArchipelException;

/** Persistence of cost price lists (COSTPRICELIST) and their prices (COSTPRICE). */
public interface IPDCostPriceList
{
	/** The highest price of the type for the product, size and finishing method in the active cost price lists of the currency; null when none. */
	Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID, long finishingMethodID, int priceType)
			throws ServerArchipelException;
}
