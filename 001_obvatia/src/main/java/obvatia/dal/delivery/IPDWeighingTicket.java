package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicket;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDWeighingTicket extends IPersistenceDelegate<WeighingTicket>
{
	/** The number of the delivery note made from the ticket; 0 when none. */
	long getDeliveryNoteNumber(long weighingTicketID) throws ServerArchipelException;

	/** Loads what maintaining the ticket shows: its lines with their details. */
	void loadDetailsForMaintain(WeighingTicket weighingTicket) throws ServerArchipelException;
}
