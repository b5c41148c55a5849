/*
 * Tests route control invoicing in BillingMgr: one invoice per customer for a route day,
 * cancelling and deleting them, sample and direct EU runs, finalizing days with late delivery
 * notes, web adjustments, settlement, the device download, rent and loss charges and the route
 * planning export. Most tests build a route day through InvoicingFixture, hand it to the manager
 * in the DTO that parameters builds, and read the outcome back with SQL. Several tests save and
 * restore system settings or delete their own rows in finally blocks, and some assertions allow
 * for charges other tests left without an invoice.
 */
package obvatia.bl.invgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/** Invoices of a settled route: generated, and cancelled again. */
public class RouteControlInvoicesTest
{
	/**
	 * Starts the server, then builds the shared invoicing fixture once for the class.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		InvoicingFixture.make();
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		InvoicingFixture.removeSettings();
	}

	@Before
	public void startSession()
	{
		InvoicingFixture.startSession();
	}

	/**
	 * Runs after every test: ends the transaction first, then the nested session startSession
	 * opened.
	 */
	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/** The route control as the screen hands it, loaded. */
	private static InvoiceParametersForDirectDTO parameters(long routeControlID) throws Exception
	{
		// loadInfo fills the route control with its stored data before it goes into the DTO.
		RouteControl routeControl = new RouteControl(routeControlID);
		Main.getBean(IPDRouteControl.class).loadInfo(routeControl);
		// the manager's call is a transaction of its own, as from the screen
		Transaction.end(false);
		// The DTO holds just the one route control; sort type 1 and the invoices flag are passed
		// as they stand.
		InvoiceParametersForDirectDTO dto = new InvoiceParametersForDirectDTO();
		dto.setCallbackobject(new CallbackObject("I19"));
		dto.setRouteControls(new ArrayList<>(Arrays.asList(routeControl)));
		dto.setSorttype(1);
		dto.setInvoices(true);
		return dto;
	}

	@Test
	public void theRoutePlanningExportListsTheRouteDaysWithTheirStops() throws Exception
	{
		// One route day whose week is the first of the two weeks exported below.
		InvoicingFixture.routeControl(19861, "2033-03-09");
		// The export folder is pointed at the JVM temp directory and read back from SYSTEMSETTING,
		// so the file is looked for in the folder the setting now holds.
		BillingFixture.setting("PDFEXPORTPATH", System.getProperty("java.io.tmpdir"));
		String folder = (String) InvoicingFixture.select("select SETTINGVALUE from SYSTEMSETTING where CODE = 'PDFEXPORTPATH'");

		// The arguments are the year and the first and last week; the expected file name repeats
		// all three.
		Main.getBean(BillingMgr.class).exportRoutePlanningInfo(new CallbackObject("I19"), 2033, 10, 11);

		// The lines are read as semicolon-separated rows.
		java.util.List<String> lines = Files.readAllLines(new File(folder, "RoutePlanning_2033_10_11.csv").toPath());
		// The route day's week lists route control 19861 with 2, while the second week, with no
		// route day, lists -1 and 0; the whole file content is the failure message.
		assertTrue(lines.toString(), lines.contains("2033;10;09-03-2033;19001;Route;19861;2") && lines.contains("2033;11;16-03-2033;19001;Route;-1;0"));
	}

	@Test
	public void aSettledRouteGetsAnInvoicePerCustomerWithItsChargesNumberedAndTotalled() throws Exception
	{
		// A route day with three charges: A has 30 and 12.5, B has 45.
		InvoicingFixture.routeControl(19101, "2026-02-04");
		InvoicingFixture.miscellaneousCharge(19111, InvoicingFixture.CUSTOMER_A, "2026-02-02", 30);
		InvoicingFixture.miscellaneousCharge(19112, InvoicingFixture.CUSTOMER_A, "2026-02-03", 12.5);
		InvoicingFixture.miscellaneousCharge(19113, InvoicingFixture.CUSTOMER_B, "2026-02-04", 45);

		// The run must report success for the loaded route control.
		assertTrue(Main.getBean(BillingMgr.class).generateRCInvoices(parameters(19101)));

		// INVOICESGENERATED stands at 3 after the run; the cancel, delete and finalize tests
		// compare against this value.
		assertEquals(3, ((Number) InvoicingFixture.select("select INVOICESGENERATED from ROUTECONTROL where ROUTECONTROL_ID = 19101")).intValue());
		// Each row holds customer, total excluding VAT and line count: 30 + 12.5 = 42.5 on two
		// lines for A, 45 on one line for B.
		for ( Object[] expected : new Object[][] { { InvoicingFixture.CUSTOMER_A, 42.5, 2 }, { InvoicingFixture.CUSTOMER_B, 45.0, 1 } })
		{
			// One header of this route control per customer.
			Object headerID = InvoicingFixture.select("select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = 19101 and DELTOCUSTOMER_LINK_ID = ?", expected[0]);
			assertNotNull("invoice of customer " + expected[0], headerID);
			assertEquals((Double) expected[1], ((Number) InvoicingFixture.select("select TOTALAMOUNTEXCLVAT from INVOICEHEADER where INVOICEHEADER_ID = ?", headerID)).doubleValue(), 0.001);
			assertEquals(((Number) expected[2]).longValue(), ((Number) InvoicingFixture.select("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", headerID)).longValue());
			// Each header has status code 1 and an invoice number of at least 1900001.
			assertEquals("1", InvoicingFixture.select("select S.CODE from INVOICEHEADER IH join STATUS S on S.STATUS_ID = IH.STATUS_ID where IH.INVOICEHEADER_ID = ?", headerID));
			assertTrue(((Number) InvoicingFixture.select("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", headerID)).longValue() >= 1900001);
			// The customer's charges now carry the new header's id, so the run linked them to
			// their invoice.
			assertEquals(headerID, InvoicingFixture.select("select max(INVOICEHEADER_ID) from MISCELLANEOUSCHARGE where CUSTOMER_ID = ?", expected[0]));
		}
	}

	@Test
	public void cancellingTheRoutesInvoicesMarksThemCancelledWithoutLinesAndFreesTheirCharges() throws Exception
	{
		// A route day with a charge of 20 for A and 25 for B.
		InvoicingFixture.routeControl(19201, "2026-02-11");
		InvoicingFixture.miscellaneousCharge(19211, InvoicingFixture.CUSTOMER_A, "2026-02-10", 20);
		InvoicingFixture.miscellaneousCharge(19212, InvoicingFixture.CUSTOMER_B, "2026-02-10", 25);
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// Generation itself is not asserted; the count below checks that both headers exist.
		billingMgr.generateRCInvoices(parameters(19201));
		assertEquals(2L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where ROUTECONTROL_ID = 19201")).longValue());

		// parameters is called again to get the route control loaded after the run, and only the
		// route control is taken from the DTO.
		RouteControl routeControl = parameters(19201).getRouteControls().get(0);
		// 0 is the result of a successful cancel; an empty list gives -1, as
		// cancellingWithoutARouteSelectedIsRefused shows.
		assertEquals(0, billingMgr.cancelGeneratedInvoices(new CallbackObject("I19"), new ArrayList<>(Arrays.asList(routeControl)), "I19"));

		// Both headers remain, now with status code 3.
		assertEquals(2L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER IH join STATUS S on S.STATUS_ID = IH.STATUS_ID "
				+ "where IH.ROUTECONTROL_ID = 19201 and S.CODE = '3'")).longValue());
		// No lines are left on any header of the route control.
		assertEquals(0L, ((Number) InvoicingFixture.select("select count(*) from INVOICELINE where INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER "
				+ "where ROUTECONTROL_ID = 19201)")).longValue());
		// Neither charge keeps a header link, so a later run can take them up again.
		assertEquals(0L, ((Number) InvoicingFixture.select("select count(*) from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID in (19211, 19212) "
				+ "and INVOICEHEADER_ID is not null")).longValue());
		// INVOICESGENERATED goes back from 3 to 1.
		assertEquals(1, ((Number) InvoicingFixture.select("select INVOICESGENERATED from ROUTECONTROL where ROUTECONTROL_ID = 19201")).intValue());
	}

	/** An invoice of a route day deleted: the route control's totals count only the invoice left, and its invoices status is reset. */
	@Test
	public void deletingAnInvoiceOfARouteTakesItOutOfTheRouteControlsTotalsAndStatus() throws Exception
	{
		// A route day with a charge of 40 for A and 25 for B.
		InvoicingFixture.routeControl(19871, "2039-02-02");
		InvoicingFixture.miscellaneousCharge(19882, InvoicingFixture.CUSTOMER_A, "2039-02-02", 40);
		InvoicingFixture.miscellaneousCharge(19883, InvoicingFixture.CUSTOMER_B, "2039-02-02", 25);
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// The route control's total adds its COD and charge pay-this totals, compared below with
		// the headers' pay-this amounts.
		String rcTotal = "select TOTALCODPAYTHISAMNT + TOTALCHARGEPAYTHISAMNT from ROUTECONTROL where ROUTECONTROL_ID = 19871";
		// Finds the route control's header of the customer bound to the placeholder.
		String invoices = "select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = 19871 and DELTOCUSTOMER_LINK_ID = ?";
		try
		{
			billingMgr.generateRCInvoices(parameters(19871));
			Object b = InvoicingFixture.select(invoices, InvoicingFixture.CUSTOMER_B);
			// A's invoice saved: the route control's totals count both invoices
			InvoiceHeader a = (InvoiceHeader) billingMgr.getInvoiceHeader(((Number) InvoicingFixture.select(invoices, InvoicingFixture.CUSTOMER_A)).longValue());
			// A's header is read and stored back without a change, after which the route control
			// total must equal the sum of both headers.
			billingMgr.updateInvoiceHeader(a);
			assertEquals(((Number) InvoicingFixture.select("select sum(PAYTHISAMOUNT) from INVOICEHEADER where ROUTECONTROL_ID = 19871")).doubleValue(),
					((Number) InvoicingFixture.select(rcTotal)).doubleValue(), 0.001);

			// The header is deleted through a new object holding only A's id.
			billingMgr.deleteInvoiceHeader(new InvoiceHeader(a.getID()));

			// Afterwards the route control total equals B's pay-this alone.
			assertEquals(((Number) InvoicingFixture.select("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", b)).doubleValue(),
					((Number) InvoicingFixture.select(rcTotal)).doubleValue(), 0.001);
			// INVOICESGENERATED drops to 0 once an invoice of the day is deleted.
			assertEquals(0, ((Number) InvoicingFixture.select("select INVOICESGENERATED from ROUTECONTROL where ROUTECONTROL_ID = 19871")).intValue());
		}
		finally
		{
			// The cleanup runs even after a failed assertion: headers still found are deleted
			// through the manager, the null check skipping A's already deleted one, then the
			// charges, the stops and the route control itself go.
			for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
				if ( InvoicingFixture.select(invoices, customer) != null )
					billingMgr.deleteInvoiceHeader(new InvoiceHeader(((Number) InvoicingFixture.select(invoices, customer)).longValue()));
			InvoicingFixture.update("delete from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID in (19882, 19883)");
			InvoicingFixture.update("delete from STOP where ROUTECONTROL_ID = 19871");
			InvoicingFixture.update("delete from ROUTECONTROL where ROUTECONTROL_ID = 19871");
		}
	}

	@Test
	public void cancellingWithoutARouteSelectedIsRefused() throws Exception
	{
		// An empty route control list is refused with -1.
		assertEquals(-1, Main.getBean(BillingMgr.class).cancelGeneratedInvoices(new CallbackObject("I19"), new ArrayList<>(), "I19"));
	}

	@Test
	public void sampleInvoicesAreMadeForTheCustomersOfTheRoutesNotInvoicedYet() throws Exception
	{
		InvoicingFixture.routeControl(19501, "2026-02-18");
		// not invoiced yet
		InvoicingFixture.update("update ROUTECONTROL set INVOICESGENERATED = 1 where ROUTECONTROL_ID = 19501");
		// A has 15 and B 35 on the route day.
		InvoicingFixture.miscellaneousCharge(19511, InvoicingFixture.CUSTOMER_A, "2026-02-17", 15);
		InvoicingFixture.miscellaneousCharge(19512, InvoicingFixture.CUSTOMER_B, "2026-02-17", 35);

		// Customers A to B form the range; the two zeros are passed as they stand and the date is
		// the route day's.
		assertTrue(Main.getBean(BillingMgr.class).generateSampleInvoices(new CallbackObject("I19"), InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B, 0, 0,
				ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2026-02-18"))));

		// one sample invoice for each customer, with its charges (charges freed by other tests may join them)
		assertEquals(2L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where ROUTECONTROL_ID = 19501 and INVOICETYPE = 9")).longValue());
		// Both customers appear, each at 15 or more, the smaller of the two charges; charges left
		// free by other tests can only raise a total.
		assertEquals(2L, ((Number) InvoicingFixture.select("select count(distinct DELTOCUSTOMER_LINK_ID) from INVOICEHEADER where ROUTECONTROL_ID = 19501 "
				+ "and INVOICETYPE = 9 and TOTALAMOUNTEXCLVAT >= 15")).longValue());
	}

	@Test
	public void theDirectEUInvoiceRunInvoicesTheRouteLikeTheRouteControlRun() throws Exception
	{
		// A route day with a charge of 11 for A and 22 for B.
		InvoicingFixture.routeControl(19601, "2026-02-25");
		InvoicingFixture.miscellaneousCharge(19611, InvoicingFixture.CUSTOMER_A, "2026-02-24", 11);
		InvoicingFixture.miscellaneousCharge(19612, InvoicingFixture.CUSTOMER_B, "2026-02-24", 22);
		// The route control is loaded the same way as for the route control run, then passed on
		// its own in a list.
		RouteControl routeControl = parameters(19601).getRouteControls().get(0);

		// Business unit, route list, sort value 1 and false are passed as they stand; the method
		// returns the invoices it made.
		ArrayList invoices = Main.getBean(BillingMgr.class).generateDirectEUInvoices(new CallbackObject("I19"), new BusinessUnit(InvoicingFixture.BU),
				new ArrayList<>(Arrays.asList(routeControl)), 1, false, "I19");

		// One invoice per customer.
		assertEquals(2, invoices.size());
		// Each charge sits on the header of its own customer on this route control, the same links
		// generateRCInvoices makes.
		assertEquals(2L, ((Number) InvoicingFixture.select("select count(*) from MISCELLANEOUSCHARGE MC join INVOICEHEADER IH on IH.INVOICEHEADER_ID = MC.INVOICEHEADER_ID "
				+ "where MC.MISCELLANEOUSCHARGE_ID in (19611, 19612) and IH.ROUTECONTROL_ID = 19601 and IH.DELTOCUSTOMER_LINK_ID = MC.CUSTOMER_ID")).longValue());
		// INVOICESGENERATED reaches 3, as after the route control run.
		assertEquals(3, ((Number) InvoicingFixture.select("select INVOICESGENERATED from ROUTECONTROL where ROUTECONTROL_ID = 19601")).intValue());
	}

	/** A route day of route 19001 (its number not the route control's id) invoiced, with a late delivery note of customer A, waiting for its finalization. */
	private static void invoicedRouteDayWithALateNote(long id, String date) throws Exception
	{
		// Route control and charges use the given id; A's charge is id + 11 and B's id + 12, which
		// the finalization test reads back.
		InvoicingFixture.routeControl(id, date);
		InvoicingFixture.miscellaneousCharge(id + 11, InvoicingFixture.CUSTOMER_A, date, 30);
		InvoicingFixture.miscellaneousCharge(id + 12, InvoicingFixture.CUSTOMER_B, date, 20);
		// The day is invoiced before the late note exists, so the note is on none of its invoices.
		Main.getBean(BillingMgr.class).generateRCInvoices(parameters(id));
		// POCKETPCSTATUS 0 and an extra-info row with tax status 2 and finalization status 0 set
		// up the day; the finalization test waits for that status to become 2.
		InvoicingFixture.update("update ROUTECONTROL set POCKETPCSTATUS = 0 where ROUTECONTROL_ID = ?", id);
		InvoicingFixture.update("insert into ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, TAXSTATUS, FINALIZATIONSTATUS) values (?, 2, 0)", id);
		// Department, distribution point, delivery point and note all reuse the id, tying the note
		// to customer 19011.
		InvoicingFixture.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (?, 19011, 28, 'Y')", id);
		InvoicingFixture.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?, ?, 19011, 28, 'Y')", id, id);
		InvoicingFixture.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) values (?, 19011, 'I34', 19001, 'Y')", id);
		// The note gets the lowest status id of code 30, the route day's date, invoice status 0
		// and no route control; finalization must assign it.
		InvoicingFixture.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, ORIGIN, "
				+ "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INVOICESTATUS) values (?, ?, DATE '" + date + "', (select min(STATUS_ID) from STATUS "
				+ "where STATUSTYPE = 'PN' and CODE = '30'), ?, ?, 1, 19001, 19001, 0)", id, id, id, id);
	}

	/** Route days with a late note, finalized by the scheduler and over the REST gateway: A's invoice cancelled, the note assigned, the day invoiced again and finalized. */
	@Test
	public void finalizingARouteDayWithALateNoteInvoicesItAgainScheduledAndOverTheGateway() throws Exception
	{
		// Three settings are set to 0 for both finalizations.
		for ( String setting : new String[] { "AUTOMATICPUTUPDOCFINALISE", "ROUTECODECHECK", "DELETENOTVISITEDSTOPS" })
			obvatia.dal.billing.BillingFixture.setting(setting, "0");
		invoicedRouteDayWithALateNote(934100, "2026-08-05");
		// Gives country 19001 its currency as default only where it has none.
		InvoicingFixture.update("update COUNTRY set DEFAULTCURRENCY_ID = CURRENCY_ID where COUNTRY_ID = 19001 and DEFAULTCURRENCY_ID is null");
		// The process row carries code ProcessRouteFinalization; plant process 934100 links it to
		// plant 19001 and a system user, inactive, and runPlantProcess is called with that id.
		InvoicingFixture.update("insert into PROCESS (PROCESS_ID, CODE, DESCRIPTION) values (934100, 'ProcessRouteFinalization', 'I34')");
		InvoicingFixture.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, FULLNAME) values (934100, 'I34USER', 'I34 scheduler user')");
		InvoicingFixture.update("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, ACTIVE, SYSTEMUSER_ID) values (934100, 19001, 934100, 'N', 934100)");
		// The current value of AUTOASSIGNLATEPACKINGNOTE is saved so finally can put it back after
		// it is set to 1.
		Object autoAssign = InvoicingFixture.select("select SETTINGVALUE from SYSTEMSETTING where CODE = 'AUTOASSIGNLATEPACKINGNOTE'");
		InvoicingFixture.update("update SYSTEMSETTING set SETTINGVALUE = '1' where CODE = 'AUTOASSIGNLATEPACKINGNOTE'");
		try
		{
			// The first route day is finalized through the scheduler call.
			Main.getBean(obvatia.server.ProcessScheduler.class).runPlantProcess(934100);
			// The second route day is built only after the first finalization has run.
			invoicedRouteDayWithALateNote(934200, "2026-08-12");
			// The gateway request names plant code, route number 19001 and the driving date as an
			// eight-digit number matching the second route day.
			obvatia.bl.rest.RouteDocumentGeneratorRequestDTO request = new obvatia.bl.rest.RouteDocumentGeneratorRequestDTO();
			request.setPlantCode("I19");
			request.setRouteNumber(19001);
			request.setDrivingDate(20260812);
			// The service must answer OK; the loop below then waits for the finalization to be
			// done.
			assertEquals("OK", Main.getBean(obvatia.rest.gateway.service.AutomatedRouteDocumentGeneratorService.class).startRouteFinalizationProcessService(request)
					.getErrorCode());
			// Polls up to 100 times at 100 ms, about ten seconds, until the second day reaches
			// finalization status 2; a timeout is left for the assertions to catch.
			for ( int i = 0; i < 100 && InvoicingFixture.select("select 1 from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 934200 and FINALIZATIONSTATUS = 2") == null; i++)
				Thread.sleep(100);
		}
		finally
		{
			// Restores the saved setting even when an exception left the try block.
			InvoicingFixture.update("update SYSTEMSETTING set SETTINGVALUE = ? where CODE = 'AUTOASSIGNLATEPACKINGNOTE'", autoAssign);
		}

		// Both days must end the same way.
		for ( long id : new long[] { 934100, 934200 })
		{
			// The late note, whose id equals the route control's, is assigned to its route day.
			assertEquals(id, ((Number) InvoicingFixture.select("select ROUTECONTROL_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", id)).longValue());
			// INVOICESGENERATED is 3 again.
			assertEquals(3, ((Number) InvoicingFixture.select("select INVOICESGENERATED from ROUTECONTROL where ROUTECONTROL_ID = ?", id)).intValue());
			// Finalization status has reached 2 on both days.
			assertEquals(2, ((Number) InvoicingFixture.select("select FINALIZATIONSTATUS from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ?", id)).intValue());
			// A's charge on a new invoice of the route day, B's invoice left as it was
			assertEquals("1", InvoicingFixture.select("select S.CODE from MISCELLANEOUSCHARGE MC join INVOICEHEADER IH on IH.INVOICEHEADER_ID = MC.INVOICEHEADER_ID "
					+ "join STATUS S on S.STATUS_ID = IH.STATUS_ID where MC.MISCELLANEOUSCHARGE_ID = ? and IH.ROUTECONTROL_ID = ?", id + 11, id));
			// B (19012) still has exactly one invoice on the day, so only A's was invoiced again.
			assertEquals(1L, ((Number) InvoicingFixture.select("select count(*) from INVOICEHEADER where ROUTECONTROL_ID = ? and DELTOCUSTOMER_LINK_ID = 19012", id))
					.longValue());
		}
	}

	/** A route day invoiced with automatic finalizing and assigning of late notes: its new late note is finalized, then assigned to the route day. */
	@Test
	public void invoicingARouteDayFinalizesItsLateNoteAndAssignsItToTheRouteDay() throws Exception
	{
		// One id keys every row of this test, and finally deletes by it.
		long id = 5000200;
		// Four settings are set to 0 before the automatic ones are switched on below.
		for ( String setting : new String[] { "AUTOMATICPUTUPDOCFINALISE", "ROUTECODECHECK", "DELETENOTVISITEDSTOPS", "UPDATEPACKINGSTATUS" })
			obvatia.dal.billing.BillingFixture.setting(setting, "0");
		// A route day for the note to be assigned to.
		InvoicingFixture.routeControl(id, "2026-09-02");
		InvoicingFixture.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (?, 19011, 28, 'Y')", id);
		InvoicingFixture.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?, ?, 19011, 28, 'Y')", id, id);
		InvoicingFixture.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) values (?, 19011, 'I50', 19001, 'Y')", id);
		InvoicingFixture.update("insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, DEFAULTTRANSPORTARTICLE) values (?, 'I50', 'N')", id);
		InvoicingFixture.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, DESCRIPTION, PLANT_ID, DEFAULTDEPARTMENT) values (?, 'I50', 'Garments', 19001, 'N')", id);
		// The note starts at status code 10, with its own plant department and transport article
		// and no route control; its timestamp lies before the route day.
		InvoicingFixture.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, "
				+ "TRANSPORTARTICLE_ID, ORIGIN, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INVOICESTATUS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, DATE '2026-09-02', "
				+ "(select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), ?, ?, ?, ?, 1, 19001, 19001, 0, 5, TIMESTAMP '2026-09-01 08:00:00')", id, id, id, id, id, id);
		// Both settings are saved before being set to 1 and restored in finally.
		String settings = "select SETTINGVALUE from SYSTEMSETTING where CODE = ?";
		Object autoAssign = InvoicingFixture.select(settings, "AUTOASSIGNLATEPACKINGNOTE");
		Object finalise = InvoicingFixture.select(settings, "AUTOMATICPUTUPDOCFINALISE");
		InvoicingFixture.update("update SYSTEMSETTING set SETTINGVALUE = '1' where CODE in ('AUTOASSIGNLATEPACKINGNOTE', 'AUTOMATICPUTUPDOCFINALISE')");
		try
		{
			// With both settings at 1, invoicing the day must finalize and assign the note.
			Main.getBean(BillingMgr.class).generateRCInvoices(parameters(id));

			// The note's status moved from code 10 to 30.
			assertEquals("30", InvoicingFixture.select("select S.CODE from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID where PN.PACKINGNOTE_ID = ?", id));
			// The note now points at the route control.
			assertEquals(id, ((Number) InvoicingFixture.select("select ROUTECONTROL_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", id)).longValue());
		}
		finally
		{
			InvoicingFixture.update("update SYSTEMSETTING set SETTINGVALUE = ? where CODE = 'AUTOASSIGNLATEPACKINGNOTE'", autoAssign);
			InvoicingFixture.update("update SYSTEMSETTING set SETTINGVALUE = ? where CODE = 'AUTOMATICPUTUPDOCFINALISE'", finalise);
			// Deletes by the convention that each key column is the table name plus _ID, starting
			// with the note, which refers to the other rows.
			for ( String table : new String[] { "PACKINGNOTE", "PLANTDEPARTMENT", "TRANSPORTARTICLE", "DELIVERYPOINT", "DISTRIBUTIONPOINT", "DEPARTMENT" })
				InvoicingFixture.update("delete from " + table + " where " + table + "_ID = ?", id);
		}
	}

	/** A route day's invoices listed for the web's invoice adjustments with their lines; a line adjusted there and its adjustment changed, the invoice following. */
	@Test
	public void aRouteDaysInvoicesAreAdjustedFromTheWebAndTheInvoiceFollows() throws Exception
	{
		// The route code check is switched off for this test.
		obvatia.dal.billing.BillingFixture.setting("ROUTECODECHECK", "0");
		// A has a charge of 30 and B one of 20 on route day 934300.
		InvoicingFixture.routeControl(934300, "2026-08-19");
		InvoicingFixture.miscellaneousCharge(934311, InvoicingFixture.CUSTOMER_A, "2026-08-19", 30);
		InvoicingFixture.miscellaneousCharge(934312, InvoicingFixture.CUSTOMER_B, "2026-08-19", 20);
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		billingMgr.generateRCInvoices(parameters(934300));

		// The web list returns one header per customer.
		java.util.List<obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj> invoices = billingMgr.getInvoiceHeaderForInvoiceAdjustmentsFromWebX(934300);
		assertEquals(2, invoices.size());
		// by stop number: customer A's first
		long invoiceID = invoices.get(0).getID();
		// Stop 934301 is expected first in the list.
		assertEquals(934301, invoices.get(0).getStopID());
		// its lines (charges freed by other tests may join A's 30)
		java.util.List<obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj> lines = billingMgr.getInvoiceLinesForInvoiceAdjustmentsFromWebX(invoiceID, false, false);
		// The line count matches the database, so freed charges joining the invoice still pass,
		// and one line must carry A's 30.
		assertEquals(((Number) InvoicingFixture.select("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", invoiceID)).intValue(), lines.size());
		assertTrue(lines.stream().anyMatch(line -> Math.abs(line.getAmount() - 30) < 0.001));
		// Pay-this before any adjustment, the base of the checks below.
		double payThis = ((Number) InvoicingFixture.select("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)).doubleValue();

		// An adjustment of type 701 on the first listed line of A's invoice, value -10, approval
		// status 1.
		obvatia.bl.billing.RouteTransaction adjustment = new obvatia.bl.billing.RouteTransaction();
		adjustment.setRouteControl(new RouteControl(934300));
		adjustment.setStop(new obvatia.bl.billing.Stop(934301));
		adjustment.setInvoiceHeader(new obvatia.bl.billing.InvoiceHeader(invoiceID));
		adjustment.setInvoiceLine(new obvatia.bl.billing.InvoiceLineProduct());
		adjustment.getInvoiceLine().setID(lines.get(0).getID());
		adjustment.setRouteTransactionType(new obvatia.bl.billing.RouteTransactionType(701));
		adjustment.setDoubleValue1(-10);
		adjustment.setApprovalStatus(1);
		// Creating it returns the new id and must lower pay-this by 10.
		long adjustmentID = billingMgr.createRouteTransactionFromWebX(adjustment, -1);
		assertEquals(payThis - 10, ((Number) InvoicingFixture.select("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)).doubleValue(), 0.001);

		// Storing the same transaction with -5 replaces the -10 instead of adding to it: pay-this
		// ends 5 below the start, not 15.
		adjustment.setID(adjustmentID);
		adjustment.setDoubleValue1(-5);
		billingMgr.storeRouteTransactionFromWebX(adjustment, -1);
		assertEquals(payThis - 5, ((Number) InvoicingFixture.select("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)).doubleValue(), 0.001);
		// With the first flag true, the first line reports the adjustment value -5.
		assertEquals(-5, billingMgr.getInvoiceLinesForInvoiceAdjustmentsFromWebX(invoiceID, true, false).get(0).getAdjValue(), 0.001);
	}

	/** A plant using the special charge line type (16): a line adjusted from the web on the header as the web hands it (its id alone), the invoice following. */
	@Test
	public void aWebAdjustmentOnTheHeaderAsTheWebHandsItPassesTheSpecialChargesOfThePlant() throws Exception
	{
		obvatia.dal.billing.BillingFixture.setting("ROUTECODECHECK", "0");
		// Line type 16 is added only when missing.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 938016, 16, 'Special charge', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 16)");
		// The plant link uses SEQUENCENUMBER 938016 so finally can find this row again.
		InvoicingFixture.update("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) select 19001, min(INVOICELINETYPE_ID), 938016 "
				+ "from INVOICELINETYPE where TYPE = 16");
		try
		{
			// A route day with one charge of 30 for A.
			InvoicingFixture.routeControl(938100, "2038-01-06");
			InvoicingFixture.miscellaneousCharge(938111, InvoicingFixture.CUSTOMER_A, "2038-01-06", 30);
			BillingMgr billingMgr = Main.getBean(BillingMgr.class);
			billingMgr.generateRCInvoices(parameters(938100));
			// Only A has an invoice, so the first listed header is A's.
			long invoiceID = billingMgr.getInvoiceHeaderForInvoiceAdjustmentsFromWebX(938100).get(0).getID();
			double payThis = ((Number) InvoicingFixture.select("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)).doubleValue();

			obvatia.bl.billing.RouteTransaction adjustment = new obvatia.bl.billing.RouteTransaction();
			adjustment.setRouteControl(new RouteControl(938100));
			adjustment.setStop(new obvatia.bl.billing.Stop(938101));
			// The header holds only its id, the way the web hands it.
			adjustment.setInvoiceHeader(new obvatia.bl.billing.InvoiceHeader(invoiceID));
			adjustment.setInvoiceLine(new obvatia.bl.billing.InvoiceLineProduct());
			// The first line listed for the invoice is the one adjusted.
			adjustment.getInvoiceLine().setID(billingMgr.getInvoiceLinesForInvoiceAdjustmentsFromWebX(invoiceID, false, false).get(0).getID());
			adjustment.setRouteTransactionType(new obvatia.bl.billing.RouteTransactionType(701));
			adjustment.setDoubleValue1(-10);
			adjustment.setApprovalStatus(1);
			billingMgr.createRouteTransactionFromWebX(adjustment, -1);

			// Pay-this drops by the adjustment's 10 with line type 16 set up for the plant.
			assertEquals(payThis - 10, ((Number) InvoicingFixture.select("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)).doubleValue(), 0.001);
		}
		finally
		{
			// Removes the plant link and the line type row with id 938016; a type 16 row that
			// existed under another id stays.
			InvoicingFixture.update("delete from PLANTINVOICELINETYPE where SEQUENCENUMBER = 938016");
			InvoicingFixture.update("delete from INVOICELINETYPE where INVOICELINETYPE_ID = 938016");
		}
	}

	/** A line added to a route day's invoice from the web and rejected there: the invoice's totals, with and without VAT, are back as invoiced. */
	@Test
	public void aWebAdjustmentRejectedLeavesTheInvoiceTotalsAsInvoiced() throws Exception
	{
		// A route day with one charge of 30 for A.
		InvoicingFixture.routeControl(41500, "2041-04-03");
		InvoicingFixture.miscellaneousCharge(41511, InvoicingFixture.CUSTOMER_A, "2041-04-03", 30);
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		billingMgr.generateRCInvoices(parameters(41500));
		long invoiceID = ((Number) InvoicingFixture.select("select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = 41500 and DELTOCUSTOMER_LINK_ID = 19011")).longValue();
		// The select joins pay-this and total excluding VAT into one string, so one comparison
		// covers both totals.
		String totals = "select PAYTHISAMOUNT || '/' || TOTALAMOUNTEXCLVAT from INVOICEHEADER where INVOICEHEADER_ID = ?";
		Object invoiced = InvoicingFixture.select(totals, invoiceID);

		// Type 702 adds a line of 15 whose line type, given in NumberValue10, is the lowest id of
		// type 13.
		obvatia.bl.billing.RouteTransaction added = new obvatia.bl.billing.RouteTransaction();
		added.setRouteControl(new RouteControl(41500));
		added.setStop(new obvatia.bl.billing.Stop(41501));
		added.setInvoiceHeader(new obvatia.bl.billing.InvoiceHeader(invoiceID));
		added.setRouteTransactionType(new obvatia.bl.billing.RouteTransactionType(702));
		added.setNumberValue10(((Number) InvoicingFixture.select("select min(INVOICELINETYPE_ID) from INVOICELINETYPE where TYPE = 13")).longValue());
		added.setDoubleValue1(15);
		added.setApprovalStatus(1);
		// The created id is set back on the object so the update below finds the transaction.
		added.setID(billingMgr.createRouteTransactionFromWebX(added, -1));
		// Old approval 1 and new approval 2 move the transaction out of its approved status.
		added.setOldApprovalStatus(1);
		added.setApprovalStatus(2);
		billingMgr.updateRouteTransactionsFromWebX(null, new ArrayList<>(Arrays.asList(added)));

		// Both totals must read as before the line was added.
		assertEquals(invoiced, InvoicingFixture.select(totals, invoiceID));
	}

	/** Customer A with a minimum invoice amount of 100, its charges of a line type counting for the minimum: they count on the run's invoice, so does a line added from the web. */
	@Test
	public void aLineTypeCountingForTheMinimumCountsOnTheInvoiceAndOnItsWebAdjustments() throws Exception
	{
		// Line type 17, with id 17, is added only when missing; the assertion below finds the
		// minimum line by this type.
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 17, 17, 'Minimum', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 17)");
		// Reason code 934400 is linked to types 701 and 702 only where they have none.
		for ( int type : new int[] { 701, 702 })
			InvoicingFixture.update("insert into ROUTETRANSTYPEREASONCODE (REASONCODE_ID, ROUTETRANSACTIONTYPE_ID, SEQUENCENUMBER) select 934400, ?, 1 from DUAL "
					+ "where not exists (select 1 from ROUTETRANSTYPEREASONCODE where ROUTETRANSACTIONTYPE_ID = ?)", type, type);
		InvoicingFixture.routeControl(934400, "2026-08-26");
		InvoicingFixture.miscellaneousCharge(934411, InvoicingFixture.CUSTOMER_A, "2026-08-26", 30);
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		try
		{
			// Customer 19011 gets a minimum of 100, and line type 13 counts towards it; finally
			// clears both.
			InvoicingFixture.update("update CUSTOMER set MINIMUMINVOICEAMOUNT = 100 where CUSTOMER_ID = 19011");
			InvoicingFixture.update("update INVOICELINETYPE set INCLUDEINMINIMUMCALC = 'Y' where TYPE = 13");
			billingMgr.generateRCInvoices(parameters(934400));
			Object invoiceID = InvoicingFixture.select("select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = 934400 and DELTOCUSTOMER_LINK_ID = 19011");
			// Pay-this is the minimum of 100, not the charge's 30.
			assertEquals(100, ((Number) InvoicingFixture.select("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)).doubleValue(), 0.001);

			// a line of 20 added: the minimum line goes down by as much
			obvatia.bl.billing.RouteTransaction added = new obvatia.bl.billing.RouteTransaction();
			added.setRouteControl(new RouteControl(934400));
			added.setStop(new obvatia.bl.billing.Stop(934401));
			added.setInvoiceHeader(new obvatia.bl.billing.InvoiceHeader(((Number) invoiceID).longValue()));
			added.setRouteTransactionType(new obvatia.bl.billing.RouteTransactionType(702));
			added.setNumberValue10(((Number) InvoicingFixture.select("select min(INVOICELINETYPE_ID) from INVOICELINETYPE where TYPE = 13")).longValue());
			// 20 of line type 13, a type that counts for the minimum.
			added.setDoubleValue1(20);
			added.setApprovalStatus(1);
			billingMgr.createRouteTransactionFromWebX(added, -1);
			// Pay-this stays at 100 after the added line.
			assertEquals(100, ((Number) InvoicingFixture.select("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)).doubleValue(), 0.001);
			// The route transaction on the type 17 line carries -20, the added amount taken off
			// the minimum line.
			assertEquals(-20, ((Number) InvoicingFixture.select("select RT.DOUBLEVALUE1 from ROUTETRANSACTION RT join INVOICELINE IL on IL.INVOICELINE_ID = RT.INVOICELINE_ID "
					+ "join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID where RT.INVOICEHEADER_ID = ? and ILT.TYPE = 17", invoiceID)).doubleValue(), 0.001);
		}
		finally
		{
			// Resets the minimum and the line type's flag to null even when an assertion failed.
			InvoicingFixture.update("update CUSTOMER set MINIMUMINVOICEAMOUNT = null where CUSTOMER_ID = 19011");
			InvoicingFixture.update("update INVOICELINETYPE set INCLUDEINMINIMUMCALC = null where TYPE = 13");
		}
	}

	/** A route day's invoice is pre-billed at its amount: a stop set undeliverable and then delivered again on the check-in screen pays it again. */
	@Test
	public void aStopDeliveredAgainPaysItsInvoiceAsPreBilled() throws Exception
	{
		// A route day with one charge of 30 for A.
		InvoicingFixture.routeControl(121600, "2026-09-23");
		InvoicingFixture.miscellaneousCharge(121611, InvoicingFixture.CUSTOMER_A, "2026-09-23", 30);
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		billingMgr.generateRCInvoices(parameters(121600));
		long invoiceID = ((Number) InvoicingFixture.select("select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = 121600 and DELTOCUSTOMER_LINK_ID = 19011")).longValue();
		// Stop 121601 of the route day, given its headers afresh on each pass.
		obvatia.bl.billing.Stop stop = new obvatia.bl.billing.Stop(121601);
		// First undeliverable, then delivered again, pay-this checked after each.
		for ( boolean undeliverable : new boolean[] { true, false })
		{
			// The stop carries A's header as loaded now, so the second pass sees what the first
			// pass changed.
			stop.setInvoiceHeaders(new ArrayList<>(Arrays.asList(billingMgr.getInvoiceHeader(invoiceID))));
			// The transaction is ended before the manager call, as parameters does.
			Transaction.end(false);
			// Reason code 121620 and route control 121600 go with the visit change.
			billingMgr.changeVisitStatusForStop(stop, undeliverable, new obvatia.bl.garment.ReasonCode(121620), 121600);
			// Pay-this is 0 while undeliverable and 30, the pre-billed amount, once delivered
			// again.
			assertEquals(undeliverable ? 0 : 30, ((Number) InvoicingFixture.select("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)).doubleValue(), 0.001);
		}
	}

	/** A route day's invoices settled from the web: the route's pay-this totals, COD and type 2 cash as their collection types say, the settlement's log. */
	@Test
	public void settlingARouteDayStoresItsTotalsAndBooksTheCashByCollectionType() throws Exception
	{
		// A route day that gets hand-made invoices below instead of a run.
		InvoicingFixture.routeControl(927200, "2026-07-01");
		// Eight settings are set to 0 for the settlement.
		for ( String setting : new String[] { "USEROUTECHECKINSCREEN", "USETURNOVERGROUP", "INVOICELINEADJAPPROVERULE", "ARTRANSFORZEROINVOICE", "PROCESSLOSSINSETTLEMENT", "WEEKSLOSSGRACEPERIOD", "FILLARTRANSDATESETTLEMENT", "CREATEPDFINVOICE" })
			obvatia.dal.billing.BillingFixture.setting(setting, "0");
		// AR transaction types debit 1 and credit 5 are added only where none exist.
		InvoicingFixture.update("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 927201, 'D', 1 from DUAL "
				+ "where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'D' and TYPENUMBER = 1)");
		InvoicingFixture.update("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER) select 927202, 'C', 5 from DUAL "
				+ "where not exists (select 1 from ARTRANSACTIONTYPE where DEBITCREDIT = 'C' and TYPENUMBER = 5)");
		for ( long customer : new long[] { InvoicingFixture.CUSTOMER_A, InvoicingFixture.CUSTOMER_B })
		{
			// Ids are 927200 + customer - 19010, so 19011 gets 927201; the invoices' stop ids use
			// the same formula.
			InvoicingFixture.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (?, ?, 27, 'Y')", 927200 + customer - 19010, customer);
			InvoicingFixture.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?, ?, ?, 27, 'Y')",
					927200 + customer - 19010, 927200 + customer - 19010, customer);
		}
		// customer A's invoice cash on delivery (collection type 1), B's type 2, both paid in cash; A's finalized
		for ( Object[] invoice : new Object[][] { { 927211L, InvoicingFixture.CUSTOMER_A, 1, 55 }, { 927212L, InvoicingFixture.CUSTOMER_B, 2, 40 } })
			InvoicingFixture.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICETYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, "
					+ "BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, CURRENCY_ID, ROUTECONTROL_ID, STOP_ID, STATUS_ID, REALCOLLECTIONTYPE, PAYTHISAMOUNT, PREBILLAMOUNT, "
					+ "CASHCOLLECTED, FINALIZATIONTIMESTAMP) values (?, ?, 1, 1, DATE '2026-07-01', ?, ?, 19001, 19001, 927200, ?, (select min(STATUS_ID) from STATUS "
					+ "where STATUSTYPE = 'IN' and CODE = '1'), ?, ?, ?, ?, ?)", invoice[0], invoice[0], invoice[1], invoice[1], 927200 + (long) invoice[1] - 19010,
					invoice[2], invoice[3], invoice[3], invoice[3], (int) invoice[2] == 1 ? java.sql.Timestamp.valueOf("2026-07-01 12:00:00") : null);

		// Settles the route day from the web under code I27 and returns its log.
		java.util.List<?> log = Main.getBean(BillingMgr.class).completeSettlementForWebX(927200, "I27");

		assertTrue(log.size() > 0);
		// A's 55 counts as COD pay-this, following its collection type 1.
		assertEquals(55, ((Number) InvoicingFixture.select("select TOTALCODPAYTHISAMNT from ROUTECONTROL where ROUTECONTROL_ID = 927200")).doubleValue(), 0.001);
		// B's 40 counts as charge pay-this, following its collection type 2.
		assertEquals(40, ((Number) InvoicingFixture.select("select TOTALCHARGEPAYTHISAMNT from ROUTECONTROL where ROUTECONTROL_ID = 927200")).doubleValue(), 0.001);
		// A's debit has payment type 0.
		assertEquals(0, ((Number) InvoicingFixture.select("select PAYMENTTYPE from ARTRANSACTION where INVOICEHEADER_ID = 927211 and DEBITCREDIT = 'D'")).intValue());
		// B's credit is booked into a remit batch.
		assertNotNull(InvoicingFixture.select("select REMITBATCH_ID from ARTRANSACTION where INVOICEHEADER_ID = 927212 and DEBITCREDIT = 'C'"));
		// the route's invoices to export as PDF: its finalized one
		java.util.List<?> toExport = Main.getBean(obvatia.dal.billing.IPDInvoiceHeader.class).getInvoicesToExportToPDF(927200, false);
		// Only 927211, the invoice with a finalization timestamp, is listed.
		assertEquals(1, toExport.size());
		assertEquals(927211, ((obvatia.bl.billing.InvoiceHeader) toExport.get(0)).getID());
	}

	/** The route assistant's stop invoices (module RAS: its refusal in RouteAssistantDownloadTest), as the device gets them for its version. */
	@Test
	public void aStopsInvoicesGoToTheDeviceWithTheirPreBilledAmount() throws Exception
	{
		// A header pre-billed at 100 for stop 927002, with no route control or status.
		InvoicingFixture.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICETYPE, INVOICEDATE, DELTOCUSTOMER_LINK_ID, "
				+ "BILLTOCUSTOMER_LINK_ID, STOP_ID, PREBILLAMOUNT, PAYTHISAMOUNT) values (927001, 927001, 1, 1, DATE '2026-06-03', 19011, 19011, 927002, 100, 100)");

		// The false flag and 900 are passed as they stand.
		java.util.List<obvatia.dto.ra.InvoiceDTO> invoices = Main.getBean(obvatia.dal.billing.IPDInvoiceHeader.class)
				.getInvoiceDTOsForPDAStop(new obvatia.bl.billing.Stop(927002), false, 900);

		assertEquals(1, invoices.size());
		// The DTO carries the invoice number, the date as an eight-digit number and the pre-billed
		// amount.
		assertEquals(927001, invoices.get(0).getInvoiceNumber());
		assertEquals(20260603, invoices.get(0).getInvoiceDate());
		assertEquals(100, invoices.get(0).getPrebilledAmount(), 0.001);
	}

	/** Customer A's route day: the rent of a linen product on its delivered quantity (billing method 2) and the loss of the garments of a wearer gone, charged and marked. */
	@Test
	public void aRouteDaysInvoiceChargesTheRentDeliveredAndTheLossOfAWearersGarments() throws Exception
	{
		// Customer 19011 gets a linen product rented on its delivered quantity and a washed
		// garment, their prices, a printed note of 12 linen and a wearer gone with two garments
		// out; all ids lie between 5100000 and 5199999.
		String[] rows = { "insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 5100001, 1, 'Rent', 0 from DUAL where not exists (select 1 from INVOICELINETYPE where TYPE = 1)",
				"insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 5100009, 9, 'Loss', 0 from DUAL where not exists (select 1 from INVOICELINETYPE where TYPE = 9)",
				"insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (5100001, 'H11', 19011)",
				"insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (19011, 5100001, 'Y')",
				"insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (5100001, 'H11', 5100001, 1, 'Y'), (5100002, 'H11G', 5100001, 2, 'Y')",
				"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5100001, 'H11')",
				"insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE, PRICEFACTOR) values (5100001, 'H11', 'Y', 1)",
				// the linen rented on what is delivered (no minimum), the garments washed (billing method 4)
				"insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, "
						+ "BILLINGMETHOD, MINIMUMFREQUENCY) values (5100001, 19011, 5100001, 5100001, 5100001, DATE '2051-03-01', DATE '2051-03-02', 2, 3), "
						+ "(5100002, 19011, 5100002, 5100001, 5100001, DATE '2051-03-01', DATE '2051-03-02', 4, 3)",
				"insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) values "
						+ "(5100002, 19011, 2, 1, DATE '2050-01-01', DATE '2052-01-01'), (5100003, 19011, 3, 1, DATE '2050-01-01', DATE '2052-01-01')",
				"insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, PRICE) values (5100001, 5100001, DATE '2050-01-01', 1.5)",
				"insert into CUSTOMERREPLACEMENTPRICE (CUSTOMERREPLACEMENTPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, PRICE) values (5100002, 19011, 5100002, 5100001, DATE '2050-01-01', 25)",
				"insert into COSTCENTER (COSTCENTER_ID, CODE, CUSTOMER_ID) values (5100001, 'H11', 19011)",
				"insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (5100001, 19011, 51, 'Y')",
				"insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE, COSTCENTER_ID) values (5100001, 5100001, 19011, 51, 'Y', 5100001)",
				"insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, ORIGIN, INVOICEBUSINESSUNIT_ID) values (5100001, 5100001, "
						+ "DATE '2051-03-01', (select min(STATUS_ID) from STATUS where STATUSTYPE = 'PN' and CODE = '30'), 5100001, 1, 19001)",
				"insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) values (5100001, 5100001, 5100001, 5100001, 5100001, 12)",
				// a wearer gone since January with two garments still out
				"insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DATEACTIVE, DATEINACTIVE) values (5100001, 19011, 5100001, 'Wearer', DATE '2050-01-01', DATE '2051-01-04')",
				"insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (5100001, 5100001, 1, 5100001)",
				"insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CHANGESPERWEEK, MAXINVENTORY, CIRCINVENTORY, "
						+ "RETURNEDQTY, DATEACTIVE, DATEINACTIVE) values (5100001, 5100001, 5100002, 5100001, 5100001, 1, 2, 2, 0, DATE '2050-01-01', DATE '2051-01-04')",
				"insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, ISSUEDATE, FREEITEM, CHARGEDFORLOSS) values (5100001, 5100001, DATE '2050-01-01', 'N', 'N'), "
						+ "(5100002, 5100001, DATE '2050-01-01', 'N', 'N')",
				"update CUSTOMER set CHARGELOSSCHARGE = 'Y' where CUSTOMER_ID = 19011" };
		// Runs the rows in order, since later rows refer to ids made by earlier ones.
		for ( String row : rows)
			InvoicingFixture.update(row);
		InvoicingFixture.routeControl(5100000, "2051-03-01");
		// RENTALCHARGEFORLOSTGRMT is set to 0 before the run.
		BillingFixture.setting("RENTALCHARGEFORLOSTGRMT", "0");
		try
		{
			// Expected rows: rent type 1 bills 12 at 1.5 = 18, loss type 9 bills 2 garments at 25
			// = 50; the loop picks the column by index 1 to 3, index 0 being unused.
			assertTrue(Main.getBean(BillingMgr.class).generateRCInvoices(parameters(5100000)));

			// per line type: quantity, price and amount of customer A's line
			for ( double[] expected : new double[][] { { 1, 12, 1.5, 18 }, { 9, 2, 25, 50 } })
				for ( int column = 1; column <= 3; column++)
					assertEquals(expected[column], ((Number) InvoicingFixture.select("select " + new String[] { "", "IL.BILLEDQTY", "IL.PRICE", "IL.AMOUNT" }[column]
							+ " from INVOICELINE IL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = "
							+ "IL.INVOICELINETYPE_ID where IH.ROUTECONTROL_ID = 5100000 and IH.DELTOCUSTOMER_LINK_ID = 19011 and ILT.TYPE = ?", (int) expected[0])).doubleValue(), 0.001);
			// Both of the wearer's garments are now marked as charged for loss.
			assertEquals(2L, ((Number) InvoicingFixture.select("select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = 5100001 and CHARGEDFORLOSS = 'Y'")).longValue());
		}
		finally
		{
			// Clears the flag, then deletes every row in the test's id range by the
			// table-name-plus-_ID key convention; PRODUCTGROUPPERCUSTOMER is deleted by its group
			// id instead.
			InvoicingFixture.update("update CUSTOMER set CHARGELOSSCHARGE = null where CUSTOMER_ID = 19011");
			for ( String table : new String[] { "INVOICELINETYPE", "PRODUCTLISTPERCUSTOMER", "PRICELISTPERCUSTOMER", "PACKINGNOTE", "PACKINGNOTELINE", "WEARER", "WEAREREMPLOYMENT",
					"WEARERINVENTORY", "NONUNIQUEITEM" })
				InvoicingFixture.update("delete from " + table + " where " + table + "_ID between 5100000 and 5199999");
			InvoicingFixture.update("delete from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUP_ID = 5100001");
		}
	}

	@Test
	public void invoicingWithoutARouteSelectedIsRefused() throws Exception
	{
		// A DTO with an empty route control list.
		InvoiceParametersForDirectDTO dto = new InvoiceParametersForDirectDTO();
		dto.setCallbackobject(new CallbackObject("I19"));
		dto.setRouteControls(new ArrayList<>());
		// Counts process log jobs still open before the run, to compare after the refusal.
		String open = "select count(*) from ABSLOGPROCESSJOB where ENDTIMESTAMP is null";
		Object openBefore = InvoicingFixture.select(open);
		try
		{
			// The call must throw ServerArchipelException; reaching fail means it returned
			// instead.
			Main.getBean(BillingMgr.class).generateRCInvoices(dto);
			fail("a run without route controls is started");
		}
		catch ( ServerArchipelException e)
		{
			// The refusal carries this exact message.
			assertEquals("No Route Control selected !", e.getMessage());
		}
		// the refused run's log job is ended
		assertEquals(openBefore, InvoicingFixture.select(open));
	}
}
