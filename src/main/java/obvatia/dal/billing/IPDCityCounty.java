package obvatia.dal.billing;

import obvatia.bl.billing.CityCounty;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of cities and counties (US tax authorities below state level). */
public interface IPDCityCounty extends IPersistenceDelegate<CityCounty>
{
	/** The city or county whose tax authority code is the given one; null when none. */
	CityCounty getCityCountyByTaxAuthority(String taxAuthorityCode) throws ServerArchipelException;
}
