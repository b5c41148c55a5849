/*
 * Stores a soil ticket and a clean weighing ticket for customer 21, each with one line. It then
 * checks loading, the clean return weight of the container, both invoice selections, and that
 * marking the soil ticket invoiced removes it from the not-invoiced list. ticket builds every
 * ticket the same way apart from the soil flag, date and weights, so both share customer 21,
 * status 3, business unit 1 and container 61.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;

public class PDWeighingTicketTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	private static WeighingTicket ticket(boolean soil, String date, double gross, double tare)
	{
		WeighingTicket wt = new WeighingTicket();
		wt.setCustomer(new Customer(21));
		wt.setStatus(new Status(3));
		wt.setInvoiceBU(new BusinessUnit(1));
		wt.setSoilTicket(soil);
		wt.setWeighingDate(Date.valueOf(date));
		WeighingTicketLine line = new WeighingTicketLine();
		line.setContainer(new Container(61));
		line.setGrossWeight(gross);
		line.setTareWeight(tare);
		// Each line carries db flag 'I'. After create, loading the ticket returns its one line.
		line.setDbFlag('I');
		List<WeighingTicketLine> lines = new ArrayList<>();
		lines.add(line);
		wt.setWeighingTicketLines(lines);
		return wt;
	}

	@Test
	public void ticketsAreStoredWithTheirLinesAndLeaveTheInvoiceSelectionWhenInvoiced() throws Exception
	{
		IPDWeighingTicket pd = Main.getBean(IPDWeighingTicket.class);
		IPDWeighingTicketLine pdLine = Main.getBean(IPDWeighingTicketLine.class);
		WeighingTicket soil = ticket(true, "2026-03-02", 80.4, 20);
		soil.setID(pd.create(soil));
		WeighingTicket clean = ticket(false, "2026-03-03", 55, 15);
		clean.setID(pd.create(clean));

		WeighingTicket loaded = new WeighingTicket(soil.getID());
		pd.load(loaded);
		assertEquals(1, loaded.getWeighingTicketLines().size());
		// For container 61 the clean ticket weighs 55 gross less 15 tare, which gives the 40 read
		// as the second number. The soil ticket's 80.4 less 20 would give 60.4.
		assertEquals(40, pdLine.getCleanReturnWeight(61).getNumber2());

		Date invoiceDate = Date.valueOf("2026-03-31");
		// With the soil flag true, the ticket list holds the one soil ticket. The line selection
		// with false holds the one clean line.
		assertEquals(1, pd.getNotInvoicedTickets(21, 3, true, 1, invoiceDate, true).size());
		assertEquals(1, pdLine.getLinesToInvoice(21, 3, false, 1, invoiceDate).size());

		ArrayList<WeighingTicket> invoiced = new ArrayList<>();
		invoiced.add(soil);
		// After the soil ticket is invoiced on header 901, the same query with its last flag false
		// returns nothing.
		pd.setWeighingTicketsToInvoiced(invoiced, new InvoiceHeader(901));
		assertEquals(0, pd.getNotInvoicedTickets(21, 3, true, 1, invoiceDate, false).size());
	}
}
