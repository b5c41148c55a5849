/*
 * Extends IPDPOChild for Season with season lists per customer, product, size and finishing
 * method, a minimal load into an existing Season, and a current-season lookup by season type.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.bl.customer.Season;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for Season records.
 */
public interface IPDSeason extends IPDPOChild<Season>
{
	public List<Season> getSeasonsForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException;
	/**
	 * The overloads add filterDate and then checkSize; this four-argument form takes neither flag.
	 */
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate) throws ServerArchipelException;
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException;
	/**
	 * Returns nothing and works on the Season passed in.
	 */
	public void loadSeasonMinInfo(Season season) throws ServerArchipelException;
	/**
	 * Returns a season ID as a long, not a Season.
	 */
	public long getCurrentSeasonFromSeasonType(long seasonTypeID) throws ServerArchipelException;
}
