/*
 * Adds two calls to the CurrencyExchangeRate delegate: a list of rates for a currency pair on a
 * date, and a numeric rate for one given rate record.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.List;
import obvatia.bl.customer.CurrencyExchangeRate;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CurrencyExchangeRate records.
 */
public interface IPDCurrencyExchangeRate extends IPersistenceDelegate<CurrencyExchangeRate>
{
	/**
	 * Takes a java.sql.Date and returns a typed List rather than a single rate.
	 */
	public List<CurrencyExchangeRate> getExchangeRateForCurrenciesAndDate(long currencyID, long toCurrencyID, Date date) throws ServerArchipelException;
	public double getExchangeRateForCurrency(CurrencyExchangeRate currencyExchangeRate) throws ServerArchipelException;
}
