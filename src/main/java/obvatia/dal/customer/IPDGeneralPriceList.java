/*
 * Extends the generic GeneralPriceList delegate for price lists keyed by an int price type. It has
 * a ratification flow, where getGeneralPricesForRatificationDialog feeds rows to
 * confirmRatification or deleteForRatification. It also has combo and grid reads, checks on
 * currency, volume pricing and defined prices, lookups tied to a contract, and inactivation of a
 * contract price list with an end date.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for GeneralPriceList records.
 */
public interface IPDGeneralPriceList extends IPersistenceDelegate<GeneralPriceList>
{
	public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException;
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList for a combo, filtered by price type, contract and currency.
	 */
	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID, long currencyID) throws ServerArchipelException;
	public ArrayList getCollectionForCombo_MAManagement(SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * visibleColumn is a String naming the column to show, and a raw ArrayList comes back.
	 */
	public ArrayList getCollectionForGrid(String visibleColumn, SelectionCriteria sc) throws ServerArchipelException;
	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException;
	/**
	 * Returns the highest numeric code as a String rather than a number.
	 */
	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException;
	public List<String> getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException;
	public boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID, long generalPriceListID) throws ServerArchipelException;
	public boolean hasGeneralPriceListWithVolumePricing(long customerID, long productID, long sizeID) throws ServerArchipelException;
	public List<GeneralPriceList> loadBothPricelists(SelectionCriteria sc, long contractID) throws ServerArchipelException;
	/**
	 * Takes the contract id as a boxed Long while every other id here is a primitive long, so a
	 * caller can pass null.
	 */
	public GeneralPriceList loadDetailsWithContract(GeneralPriceList generalPriceList, Long contractID) throws ServerArchipelException;
	public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Overload that adds an isForCurrentCustomerOnly flag to the selection.
	 */
	public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException;
	/**
	 * putEndDateOnCustomerPriceList chooses whether the end date is also written to the customer's
	 * price list.
	 */
	public void inactivateContractPriceList(long contractPriceListID, long contractID, long generalPriceListID, Date endDate, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException;
}
