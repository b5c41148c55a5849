package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Lists of products per customer with the columns a grid shows, and the size surcharge (special
 * size) prices of a product per customer.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ProductListPerCustomerPDHelper
{
	private IPDProductListPerCustomer pdProductListPerCustomer;

	/** The products per customer matching the criteria, with the columns of visibleColumns (indexes separated by commas; all when empty). */
	public ArrayList dynamicGetCollection(SelectionCriteria sc, String visibleColumns) throws ServerArchipelException
	{
		// Null or blank leaves any visible columns already set on sc as they are.
		if ( visibleColumns != null && !visibleColumns.trim().isEmpty() )
		{
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			// Empty pieces are skipped, and order and duplicates are kept: "2, ,5,5" gives [2, 5,
			// 5]. A piece that is not an integer throws NumberFormatException, which is not a
			// ServerArchipelException.
			for ( String index : visibleColumns.split(",") )
				if ( !index.trim().isEmpty() )
					indexes.add(Integer.valueOf(index.trim()));
			// This changes the caller's criteria in place, so sc keeps these columns after the
			// call.
			sc.setVisibleColumns(indexes);
		}
		return pdProductListPerCustomer.dynamicGetCollection(sc);
	}

	/**
	 * With size surcharges charged (module CHARGESPECIALSIZE) and the customer and setting taking
	 * them for rent (2), replacement (3) or sales (4) prices, a product without a current price of
	 * that type gets the price from the customer's lists of that type (allPricelists by type),
	 * where the star size's price ("*", all sizes) stands in for its own size.
	 */
	public static void fillPLPCSpecialSizePrices(IPricesPDHelper pdPrices, boolean hasChargeSpecialSize, Date date, Map allPricelists, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// Nothing happens unless size surcharges are charged and both the product line and the
		// lists map are present.
		if ( !hasChargeSpecialSize || plpc == null || allPricelists == null )
			return;
		// The loaded customer's id is used before the stored customer id.
		long customerID = plpc.getCustomer() != null ? plpc.getCustomer().getID() : plpc.getCustomerID();
		// The index is the price type minus 2: 0 is rent, 1 is replacement and 2 is sales. The
		// loop below depends on this order.
		boolean[] charged = { pdPrices.shouldChargeSpecialRentPrice(customerID), pdPrices.shouldChargeSpecialReplacementPrice(customerID),
				pdPrices.shouldChargeSpecialSalesPrice(customerID) };
		for ( int priceType = 2; priceType <= 4; priceType++ )
		{
			// A current price that is already set is never replaced.
			if ( !charged[priceType - 2] || plpc.getCurrentPrice(priceType) != null )
				continue;
			// Keys must be Integer objects; a Long key with the same value would not be found.
			List<PriceListPerCustomer> lists = (List<PriceListPerCustomer>) allPricelists.get(Integer.valueOf(priceType));
			// When there is no list of that type, the price stays unset.
			if ( lists != null && !lists.isEmpty() )
				plpc.setCurrentPrice(priceType, pdPrices.findPriceForPriceLists(priceType, lists, plpc, date, false));
		}
	}
}
