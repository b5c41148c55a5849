/*
 * Extends the generic GeneralBgProtectionPrice delegate with contract lookups driven by a
 * BudgetProtectionPriceDTO. One returns a single GenericPrice, one returns all prices for the
 * contract product, and one returns an info collection for one general price list filtered by
 * SelectionCriteria.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.BudgetProtectionPriceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for GeneralBgProtectionPrice records.
 */
public interface IPDGeneralBgProtectionPrice extends IPersistenceDelegate<GeneralBgProtectionPrice>
{
	/**
	 * Returns one GenericPrice rather than the GeneralBgProtectionPrice type this delegate
	 * handles.
	 */
	public GenericPrice findContractGeneralBudgetProtectionPrice(BudgetProtectionPriceDTO dto) throws ServerArchipelException;
	public ArrayList<GenericPrice> getAllGeneralBgProtectionPricesForContractProduct(BudgetProtectionPriceDTO dto) throws ServerArchipelException;
	public List<GeneralBgProtectionPrice> getInfoCollection(SelectionCriteria sc, long generalPriceListID) throws ServerArchipelException;
}
