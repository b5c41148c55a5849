package obvatia.bl.customer;

import java.util.ArrayList;

import obvatia.bl.session.AppServerCache;
import obvatia.util.ITableRowHelper;

/**
 * The table row of a product in service at a customer (a product per customer): id, product,
 * size and finishing method codes, billing method, inventory in circulation, active and inactive
 * date; with displayPrices its current wash, rent and (with under use) fixed rent price and with
 * COG the COG wash price; with displayDiscounts its wash and rent discounts.
 */
public class ProductsInServiceTableRowHelper implements ITableRowHelper
{
	private final AppServerCache appServerCache;
	private final Language language;
	private final boolean hasUnderUse;
	private final boolean recordOnSite;
	private final boolean cogEnabled;
	private final boolean displayPrices;
	private final boolean displayDiscounts;

	public ProductsInServiceTableRowHelper(AppServerCache appServerCache, Language language, boolean hasUnderUse, boolean recordOnSite, boolean cogEnabled,
			boolean displayPrices, boolean displayDiscounts)
	{
		this.appServerCache = appServerCache;
		this.language = language;
		this.hasUnderUse = hasUnderUse;
		this.recordOnSite = recordOnSite;
		this.cogEnabled = cogEnabled;
		this.displayPrices = displayPrices;
		this.displayDiscounts = displayDiscounts;
	}

	/**
	 * Columns are appended in a fixed order. The price and discount columns exist only when their
	 * flags are set, so the row width and the later column indexes depend on the same flags the
	 * reader uses.
	 */
	public ArrayList mapObjectToRow(Object obj)
	{
		ProductListPerCustomer plpc = (ProductListPerCustomer) obj;
		ArrayList row = new ArrayList();
		row.add(plpc.getID());
		row.add(plpc.getProduct() != null ? plpc.getProduct().getCode() : null);
		row.add(plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getCode() : null);
		row.add(plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getCode() : null);
		row.add(plpc.getBillingMethod());
		// The column is always added so the later columns keep their index. It holds null unless
		// on-site recording is on.
		row.add(recordOnSite ? Integer.valueOf(plpc.getInventoryInCirc()) : null);
		row.add(plpc.getDateActive());
		row.add(plpc.getDateInactive());
		if ( displayPrices )
		{
			row.add(price(plpc, 1));
			row.add(price(plpc, 2));
			if ( hasUnderUse )
				row.add(price(plpc, 104));
			if ( cogEnabled )
				row.add(price(plpc, 100));
		}
		if ( displayDiscounts )
		{
			// The discount value is read only when a current discount exists; otherwise the cell
			// is null, not 0.
			row.add(plpc.getCurrentDiscount(1) == null ? null : Double.valueOf(plpc.getCurrentDiscountValue(1)));
			row.add(plpc.getCurrentDiscount(2) == null ? null : Double.valueOf(plpc.getCurrentDiscountValue(2)));
		}
		return row;
	}

	/** The current price of the type, null when there is none. */
	private static Double price(ProductListPerCustomer plpc, int priceType)
	{
		GenericPrice price = plpc.getCurrentPrice(priceType);
		return price == null ? null : Double.valueOf(price.getPrice());
	}

	public AppServerCache getAppServerCache()
	{
		return appServerCache;
	}

	public Language getLanguage()
	{
		return language;
	}
}
