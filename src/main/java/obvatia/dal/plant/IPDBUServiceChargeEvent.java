package obvatia.dal.plant;

import obvatia.bl.plant.BUServiceChargeEvent;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for BUServiceChargeEvent. */
public interface IPDBUServiceChargeEvent extends IPersistenceDelegate<BUServiceChargeEvent>
{
	/** The service the business unit charges for the event type, or null when it charges none. */
	BUServiceChargeEvent getBUServiceCharge(long businessUnitID, long eventType) throws ServerArchipelException;
}
