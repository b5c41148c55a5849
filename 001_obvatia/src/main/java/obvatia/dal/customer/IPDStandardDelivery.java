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
	public ArrayList getAllSequences(long distributionPointID) throws ServerArchipelException;
	public StandardDelivery getDeliveryStandard(long distributionPointID, byte sequence) throws ServerArchipelException;
	public long getDeliveryStandardForDistributionPoint(long distributionPointID) throws ServerArchipelException;
	public StandardDelivery getStandardDeliveryMinInfoForWeb(long standardDeliveryID) throws ServerArchipelException;
	public void loadDetailsForConsumptionPoint(StandardDelivery standardDelivery, long customerID) throws ServerArchipelException;
	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine standardDeliveryLine) throws ServerArchipelException;
	public int noOfCPSameCombinedTransportationNr(long customerID, int combinedTransportationNr, long standardDeliveryID) throws ServerArchipelException;
}
