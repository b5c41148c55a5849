package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;

/**
 * Persistence of weighing ticket lines; getLinesToInvoice selects by the same filters as
 * getNotInvoicedTickets, returning lines instead of tickets.
 */
public interface IPDWeighingTicketLine extends IPersistenceDelegate<WeighingTicketLine>
{
	/** The clean return weighing of the container: the weight as number2. */
	DTONumber2 getCleanReturnWeight(long containerID) throws ServerArchipelException;

	/** The lines of the customer's not invoiced soil (soil true) or clean tickets with the status, of the business unit, up to the invoice date. */
	List<WeighingTicketLine> getLinesToInvoice(long customerID, long statusID, boolean soil, long businessUnitID, Date invoiceDate) throws ServerArchipelException;
}
