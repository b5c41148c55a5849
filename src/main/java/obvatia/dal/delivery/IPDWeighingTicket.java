package obvatia.dal.delivery;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of weighing tickets, soil or clean, and their invoice links; getNotInvoicedTickets
 * takes the same customer, status, soil, business unit and date filters as getLinesToInvoice of
 * the line delegate.
 */
public interface IPDWeighingTicket extends IPersistenceDelegate<WeighingTicket>
{
	/** The number of the delivery note made from the ticket; 0 when none. */
	long getDeliveryNoteNumber(long weighingTicketID) throws ServerArchipelException;

	/** Loads what maintaining the ticket shows: its lines with their details. */
	void loadDetailsForMaintain(WeighingTicket weighingTicket) throws ServerArchipelException;

	/**
	 * The processed tickets of the customer not yet invoiced up to the invoice date: soil tickets
	 * (soil true) or clean tickets, of the business unit and with the status. withLines: with
	 * their lines loaded.
	 */
	List<WeighingTicket> getNotInvoicedTickets(long customerID, long statusID, boolean soil, long businessUnitID, Date invoiceDate, boolean withLines)
			throws ServerArchipelException;

	/** Links the tickets to the invoice. */
	void setWeighingTicketsToInvoiced(ArrayList<WeighingTicket> weighingTickets, InvoiceHeader invoiceHeader) throws ServerArchipelException;
}
