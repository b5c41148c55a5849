package obvatia.dal.customer;

import java.sql.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CurrencyExchangeRate;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The exchange rates of a currency to another from a start date on (table CURRENCYEXCHANGERATE). */
@Repository
public class PDCurrencyExchangeRate extends PersistenceDelegate<CurrencyExchangeRate> implements IPDCurrencyExchangeRate
{
	public PDCurrencyExchangeRate()
	{
		TABLENAME = "CURRENCYEXCHANGERATE";
		TABLENAME_ID = "CURRENCYEXCHANGERATE_ID";
	}

	/** The rates of the currency to the other one that are in force on the date (the latest started first). */
	@Override
	public List<CurrencyExchangeRate> getExchangeRateForCurrenciesAndDate(long currencyID, long toCurrencyID, Date date) throws ServerArchipelException
	{
		// Only rates already started on the date qualify. The first element is the one in force
		// and the rest are older.
		return PDQueries.query("select CURRENCYEXCHANGERATE_ID, EXCHANGERATE, STARTDATE from CURRENCYEXCHANGERATE where CURRENCY_ID = ? and TOCURRENCY_ID = ? "
				+ "and STARTDATE <= ? order by STARTDATE desc", rs -> {
					CurrencyExchangeRate rate = new CurrencyExchangeRate(rs.getLong(1));
					// The currency is set by id only, not loaded. The target currency is not set
					// on the rate.
					rate.setCurrency(new Currency(currencyID));
					rate.setExchangeRate(rs.getDouble(2));
					rate.setStartDate(rs.getDate(3));
					return rate;
				}, currencyID, toCurrencyID, date);
	}

	/** The rate of the object's currency in force on its start date (today without one); 0 when none is. */
	@Override
	public double getExchangeRateForCurrency(CurrencyExchangeRate currencyExchangeRate) throws ServerArchipelException
	{
		// Without a start date, the rate in force now is asked for.
		java.util.Date date = currencyExchangeRate.getStartDate() != null ? currencyExchangeRate.getStartDate() : new java.util.Date();
		List<Double> rates = PDQueries.query("select EXCHANGERATE from CURRENCYEXCHANGERATE where CURRENCY_ID = ? and STARTDATE <= ? order by STARTDATE desc",
				rs -> rs.getDouble(1), currencyExchangeRate.getCurrency().getID(), new Date(date.getTime()));
		return rates.isEmpty() ? 0 : rates.get(0);
	}
}
