/*
 * Turns one price object into a list of column values for a table. A price that is not a
 * CustomerSalesPrice still yields a row, with null product, ratification and customer columns and
 * a size column that is null or the multiple label. The column count follows the flags: eight by
 * default, plus the ratification date, then the customer name with master account management, in
 * that order.
 */
package obvatia.bl.customer;

import java.util.ArrayList;

import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;

/**
 * The table row of a customer's sales price: id, product code, size code (the "multiple" label
 * for the star size when special size charges apply to sales), price, start and end date, with
 * price ratification the ratification start date, and the user and time of the last change.
 */
public class CustomerSalesPriceTableRowHelper implements ITableRowHelper
{
	private final AppServerCache appServerCache;
	private final String multipleLabel;
	private final Language language;
	private final boolean hasMasterAccountManagement;
	private final boolean hasPriceRatification;
	private final boolean chargeSpecialSizeForSales;

	public CustomerSalesPriceTableRowHelper(AppServerCache appServerCache, String multipleLabel, Language language, boolean hasMasterAccountManagement,
			boolean hasPriceRatification, boolean chargeSpecialSizeForSales)
	{
		this.appServerCache = appServerCache;
		this.multipleLabel = multipleLabel;
		this.language = language;
		this.hasMasterAccountManagement = hasMasterAccountManagement;
		this.hasPriceRatification = hasPriceRatification;
		this.chargeSpecialSizeForSales = chargeSpecialSizeForSales;
	}

	public ArrayList mapObjectToRow(Object obj)
	{
		GenericPrice price = (GenericPrice) obj;
		ArrayList row = new ArrayList();
		row.add(price.getID());
		ProductListPerCustomer plpc = price instanceof CustomerSalesPrice ? ((CustomerSalesPrice) price).getProductListPerCustomer() : null;
		SizeDefinition size = price instanceof CustomerSalesPrice ? ((CustomerSalesPrice) price).getSizeDefinition() : null;
		// A size set on the price itself wins; the product list entry's size is used only when the
		// price has none.
		if ( size == null && plpc != null )
			size = plpc.getSizeDefinition();
		row.add(plpc != null && plpc.getProduct() != null ? plpc.getProduct().getCode() : null);
		String sizeCode = size != null ? size.getCode() : null;
		// Example: with the flag on, code "*" or no size at all shows multipleLabel; with it off,
		// "*" is shown as is and a missing size stays null.
		row.add(chargeSpecialSizeForSales && (sizeCode == null || "*".equals(sizeCode)) ? multipleLabel : sizeCode);
		row.add(price.getPrice());
		row.add(price.getStartDate());
		row.add(price.getEndDate());
		if ( hasPriceRatification )
			row.add(price instanceof CustomerSalesPrice ? ((CustomerSalesPrice) price).getRatificationStartDate() : null);
		if ( hasMasterAccountManagement )
			row.add(plpc != null && plpc.getCustomer() != null ? plpc.getCustomer().getName() : null);
		row.add(userName(price.getSystemUserID()));
		row.add(price.getTimestamp());
		return row;
	}

	private String userName(long sysUserID)
	{
		// With no cache, or a user ID of 0 or less, the user column stays null and no lookup is
		// made.
		if ( appServerCache == null || sysUserID <= 0 )
			return null;
		try
		{
			return appServerCache.getSysUserName(sysUserID);
		}
		catch ( ServerArchipelException e)
		{
			// A failed lookup also yields null, so one unknown user does not stop the row from
			// being built.
			return null;
		}
	}

	public Language getLanguage()
	{
		return language;
	}
}
