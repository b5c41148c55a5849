/*
 * Adds to the generic delegate one existence check tied to a season type.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SeasonType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SeasonType records.
 */
public interface IPDSeasonType extends IPersistenceDelegate<SeasonType>
{
	/**
	 * Takes only the season type ID.
	 */
	public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException;
}
