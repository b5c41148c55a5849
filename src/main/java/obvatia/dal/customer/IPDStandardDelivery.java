package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for StandardDelivery records.
 */
public interface IPDStandardDelivery extends IPersistenceDelegate<StandardDelivery>
{
	/**
	 * Returns a raw ArrayList, so callers must cast its elements themselves.
	 */
	public ArrayList getAllSequences(long distributionPointID) throws ServerArchipelException;
	/**
	 * The sequence is a byte, so only values from -128 to 127 can be asked for.
	 */
	public StandardDelivery getDeliveryStandard(long distributionPointID, byte sequence) throws ServerArchipelException;
	/**
	 * Returns a long ID rather than a loaded StandardDelivery.
	 */
	public long getDeliveryStandardForDistributionPoint(long distributionPointID) throws ServerArchipelException;
	public StandardDelivery getStandardDeliveryMinInfoForWeb(long standardDeliveryID) throws ServerArchipelException;
	/**
	 * Fills the passed standard delivery in place and returns nothing.
	 */
	public void loadDetailsForConsumptionPoint(StandardDelivery standardDelivery, long customerID) throws ServerArchipelException;
	/**
	 * Returns a StandardDeliveryLine, which callers use in place of the one passed in.
	 */
	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine standardDeliveryLine) throws ServerArchipelException;
	/**
	 * Returns an int count; the standard delivery ID is passed alongside the customer and
	 * transportation number.
	 */
	public int noOfCPSameCombinedTransportationNr(long customerID, int combinedTransportationNr, long standardDeliveryID) throws ServerArchipelException;

	/** The standard deliveries of the customer's distribution points (only the active ones when onlyActive). */
	public ArrayList<StandardDelivery> getCollection(long customerID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * As getCollection(customerID, onlyActive); activeDeps only of active departments, a web user
	 * (not -1) only of its departments; fromWeb tells the web origin of the call (-1 none).
	 */
	public ArrayList<StandardDelivery> getCollection(long customerID, boolean onlyActive, boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException;

	/** The details (one row of the visible columns per line) of the customer's standard deliveries that match the selection. */
	public java.util.List dynamicGetCollection(long customerID, boolean onlyActive, boolean activeDeps, long webUserID, int fromWeb, obvatia.util.SelectionCriteria sc,
			String visibleColumns) throws ServerArchipelException;
}
