/*
 * Declares the persistence operations for delivery schemes on top of the generic delegate for
 * DeliveryScheme: lookups by route stop, code, frequency and offset, date calculation for exchange
 * method 4, and comparison of two schemes. Every method reports failure through
 * ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.delivery.DTODayOfWeekDeliveryScheme;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public interface IPDDeliveryScheme extends IPersistenceDelegate<DeliveryScheme>
{
	public ArrayList getDeliverySchemesPerRouteStop(long routeStopDayID) throws ServerArchipelException;
	
	/**
	 * Takes the schedule start as a Calendar but returns a java.sql.Date.
	 */
	public Date getDeliveryDateExchangeMethod4(long customerDayID, long frequencyID, Date date, Calendar deliveryScheduleStartDate) throws ServerArchipelException;
	
	/**
	 * Adds a route stop day and a distribution point to the shorter overload's inputs.
	 */
	public Date getDeliveryDateExchangeMethod4(long routeStopDayID, long customerDayID, long frequencyID, Date date, Calendar deliveryScheduleStartDate, long distributionPointID) 
		throws ServerArchipelException;
	
	/**
	 * Maps a string scheme code to its int frequency.
	 */
	public int getDeliverySchemeFrequencyForCode(String deliverySchemeCode) throws ServerArchipelException;
	
	public boolean matchDeliveryScheme(DeliveryScheme deliveryScheme1, DeliveryScheme deliveryScheme2) throws ServerArchipelException;
	
	/**
	 * Returns the scheme's id, not the scheme itself.
	 */
	public long getDeliverySchemeWithHighFrequency() throws ServerArchipelException;
	
	public List<Route> getDeliverySchemesAndRoutesForCustomerScreen(long mainCustomerId, DeliveryScheme interval, boolean countFirstDelivery, long routeId, long distributionPointId) 
		throws ServerArchipelException;
	
	/**
	 * Takes the user's language alongside the criteria; the raw list leaves element types to
	 * callers.
	 */
	public ArrayList getCollection(SelectionCriteria selectionCriteria, Language userLanguage) throws ServerArchipelException;
	
	public ArrayList getDeliverySchemesThroughPLPDP(long priceListDistributionPointID, long articleNrID, 
			long customerDayID, long distributionPointID) throws ServerArchipelException;
	
	public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long deliveryPointID, long articleNrID, 
				long managementGroupID, long portfolioStructureID) throws ServerArchipelException;
				
	/**
	 * Reverse lookup that returns a scheme id from a frequency and offset pair.
	 */
	public long getDeliverySchemeIDForFrequencyAndOffset(int frequency, int offset) throws ServerArchipelException;
	
	public ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException;
	
	public List<Integer> getAllDeliveryFrequencies() throws ServerArchipelException;
	
	/**
	 * @param weeklySchemeId The id of the weekly delivery scheme
	 * @return The list of next possible deliveries based on the given weekly delivery scheme
	 * @throws ServerArchipelException if error occurred during loading
	 */
	public List<DTODayOfWeekDeliveryScheme> getNextPossibleDeliveriesBasedOnDayOfWeekAndDeliveryScheme(long weeklySchemeId)throws ServerArchipelException;
	
	/**
	 * Results are keyed by Long, so callers can look schemes up by key.
	 */
	public Map<Long, DeliveryScheme> getDeliverySchemesMinInfo() throws ServerArchipelException;
}
