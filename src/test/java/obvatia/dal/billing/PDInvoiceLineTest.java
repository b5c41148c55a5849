/*
 * Checks invoice lines and the totals built from them. Four lines are put on one header, then the
 * test reads the sum of amounts and the sums of upward and downward adjustments, checks how a
 * blank code and a long description are stored, and writes header amounts and reads them back.
 * TAXDEFINITION is set to EU before the tests and the added settings are removed after them. Each
 * test runs in a session of user profile 5 and language 1.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDInvoiceLineTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		BillingFixture.setting("TAXDEFINITION", "EU");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		BillingFixture.removeAddedSettings();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/** A line of type 1; with an adjustment reason it is adjusted to the adjusted amount. */
	static InvoiceLine line(InvoiceHeader header, int number, double amount, boolean extend, double adjustedAmount)
	{
		InvoiceLine line = new InvoiceLine();
		line.setInvoiceHeader(header);
		line.setLineNumber(number);
		line.setInvoiceLineType(new InvoiceLineType(1));
		line.setCode("C" + number);
		line.setDescription("Line " + number);
		line.setAmount(amount);
		line.setExtend(extend);
		line.setAdjustmentAmount(adjustedAmount);
		if ( adjustedAmount != amount )
			line.setAdjustmentReason(new ReasonCode(1));
		return line;
	}

	@Test
	public void anInvoiceKeepsItsLinesAndItsTotalsCountOnlyTheExtendedOnes() throws Exception
	{
		IPDInvoiceHeader pdHeader = Main.getBean(IPDInvoiceHeader.class);
		IPDInvoiceLine pdLine = Main.getBean(IPDInvoiceLine.class);
		InvoiceHeader header = new InvoiceHeader();
		header.setInvoiceNumber(880101);
		header.setInvoiceDate(Date.valueOf("2026-03-02"));
		header.setCustomer(new Customer(611));
		header.setBillToCustomer(new Customer(611));
		long headerID = pdHeader.create(header);

		pdLine.create(line(header, 1, 100, true, 130));
		pdLine.create(line(header, 2, 50, true, 20));
		pdLine.create(line(header, 3, 999, false, 999));
		InvoiceLine unnamed = line(header, 4, 0, true, 0);
		unnamed.setCode(" ");
		unnamed.setDescription("A description that is longer than forty characters");
		long unnamedID = pdLine.create(unnamed);

		// the lines that are not extended are left out of the total; adjustments count up and down apart
		assertEquals(150, pdLine.getTotalInvoiceAmount(headerID), 0.001);
		assertEquals(30, pdLine.getSumOfInvoiceLinePlusAdjustments(headerID), 0.001);
		assertEquals(30, pdLine.getSumOfInvoiceLineMinusAdjustments(headerID), 0.001);

		// an empty code is stored as "-" and a description is cut to 40 characters
		InvoiceLine loaded = new InvoiceLine(unnamedID);
		pdLine.loadInfo(loaded);
		assertEquals(headerID, loaded.getInvoiceHeader().getID());
		assertEquals(4, loaded.getLineNumber());
		assertEquals("-", loaded.getCode());
		// The first 40 characters end with the space after "forty", so the stored text keeps that
		// trailing space.
		assertEquals("A description that is longer than forty ", loaded.getDescription());

		// The amounts are checked on a new header object with the same ID, filled through
		// loadInfo, not on an object the test had filled itself.
		pdHeader.updateInvoiceHeaderAmounts(181.5, 150, 30, 30, headerID, null, -1);
		InvoiceHeader read = new InvoiceHeader(headerID);
		pdHeader.loadInfo(read);
		assertEquals(181.5, read.getPayThisAmount(), 0.001);
		assertEquals(150, read.getTotalAmountExclVAT(), 0.001);
		assertEquals(30, read.getTotalMinusAdjustment(), 0.001);
		assertEquals(30, read.getTotalPlusAdjustment(), 0.001);
	}
}
