/*
 * Checks which of a customer's down payments the delegate offers for invoicing on a date, and how
 * it detects a period overlapping another down payment. Down payments are built by a helper and
 * stored through the delegate. An invoice line record, stored through its own delegate, marks a
 * down payment as charged for a date.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.Transaction;

public class PDCustomerDownPaymentTest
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

	/**
	 * Builds a down payment that is not yet stored; a null end date leaves it without an end.
	 */
	private static CustomerDownPayment downPayment(long customerID, double amount, String start, String end)
	{
		CustomerDownPayment downPayment = new CustomerDownPayment();
		downPayment.setCustomer(new Customer(customerID));
		downPayment.setAmount(amount);
		downPayment.setStartDate(Date.valueOf(start));
		downPayment.setEndDate(end != null ? Date.valueOf(end) : null);
		return downPayment;
	}

	@Test
	public void aDownPaymentIsDueWhileItRunsAndOncePerDownPaymentsDate() throws Exception
	{
		IPDCustomerDownPayment pd = Main.getBean(IPDCustomerDownPayment.class);
		CustomerDownPayment running = downPayment(7101, 250, "2026-01-01", null);
		// The stored id is set back on the object so the invoice line record below refers to the
		// stored row.
		running.setID(pd.create(running));
		pd.create(downPayment(7101, 100, "2026-01-01", "2026-02-28"));
		pd.create(downPayment(7101, 80, "2026-06-01", null));

		// On 2026-03-01 only the 250 payment is due: the 100 payment ended on 2026-02-28, and the
		// 80 payment starts on 2026-06-01.
		Date march = Date.valueOf("2026-03-01");
		assertEquals(1, pd.getDownPaymentsToInvoice(7101, march).size());
		assertEquals(250, pd.getDownPaymentsToInvoice(7101, march).get(0).getAmount(), 0);

		CustomerDownPaymentInvLine charged = new CustomerDownPaymentInvLine();
		charged.setCustomerDownPayment(running);
		charged.setInvoiceLine(new InvoiceLine(1));
		charged.setDownPaymentsDate(march);
		charged.setAmount(250);
		Main.getBean(IPDCustomerDownPaymentInvLine.class).create(charged);
		// Once charged for the March date, the payment is no longer due for March, yet it is due
		// again for 2026-04-01.
		assertTrue(pd.getDownPaymentsToInvoice(7101, march).isEmpty());
		assertEquals(1, pd.getDownPaymentsToInvoice(7101, Date.valueOf("2026-04-01")).size());
	}

	@Test
	public void overlapIsCheckedPerCostCenterAgainstTheOtherDownPayments() throws Exception
	{
		IPDCustomerDownPayment pd = Main.getBean(IPDCustomerDownPayment.class);
		long id = pd.create(downPayment(7102, 100, "2026-01-01", "2026-03-31"));
		// 2026-03-01 to 2026-05-31 overlaps the stored 2026-01-01 to 2026-03-31, while an open
		// period from 2026-04-01 does not. Passing the stored row's id as the first argument turns
		// the same March period into no overlap.
		assertTrue(pd.existsCustomerDownPaymentOverlap(-1, 7102, -1, Date.valueOf("2026-03-01"), Date.valueOf("2026-05-31")));
		assertFalse(pd.existsCustomerDownPaymentOverlap(-1, 7102, -1, Date.valueOf("2026-04-01"), null));
		assertFalse(pd.existsCustomerDownPaymentOverlap(id, 7102, -1, Date.valueOf("2026-03-01"), Date.valueOf("2026-05-31")));
	}
}
