/*
 * Drives three start calls of the REST gateway against committed fixture rows: route finalization,
 * an invoice run and put-up documents. Each test waits for the resulting work by polling the
 * database through count, up to a limit, and then asserts the final state. Setup adds a plant with
 * business unit, customer, route, one route control and a stop. It also adds three system settings
 * as '0', but only those not yet present, and records them so the class cleanup deletes just
 * those. The invoice test also checks that the worker released a business-unit sequence lock, and
 * the put-up test releases four starts at once through a latch.
 */
package obvatia.rest.gateway.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.invgen.InvoicingFixture;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.bl.rest.RouteDocumentGeneratorRequestDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.BillingFixture;

/** A start over the REST gateway answers OK and its worker does the work in a session of the route's plant. */
public class RouteDocumentGeneratorStartTest
{
	/**
	 * Filled by startServer with only the settings it inserted, so cleanup leaves settings that
	 * existed before untouched.
	 */
	private static final List<String> addedSettings = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Route control 16200 is route 16 of plant 16200, with invoices status 3, settlement
		// status 1, tax status 2 and finalization status 0; its single stop belongs to customer
		// 16200.
		execute("INSERT INTO LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) VALUES (16200, 'en_US', 'I16 English')",
				"INSERT INTO CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) VALUES (16200, 'I16', 2, 2)",
				"INSERT INTO COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) VALUES (16200, 'I16', 16200)",
				"INSERT INTO PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, COUNTRY_ID) VALUES (16200, 'I16R', 'I16 REST plant', 16200, 16200)",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) VALUES (16200, 'I16RBU', 'I16 REST business unit', 16200)",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, DEBTOR_ID) VALUES (16200, 16200, 'I16 REST customer', 16200, 16200, 16200)",
				"INSERT INTO CUSTOMERACTIVITIES (CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) VALUES (16200, 16200, 16200)",
				"INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) VALUES (16200, 16200, 16, 'I16 route')",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, INVOICESGENERATED, SETTLEMENTSTATUS, PACKINGSTATUS,"
						+ " POCKETPCSTATUS, SOILTICKETSPRINTED) VALUES (16200, 16200, 16200, DATE '2026-05-04', DATE '2026-05-04', 3, 1, 2, 0, 'Y')",
				"INSERT INTO ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, TAXSTATUS, FINALIZATIONSTATUS) VALUES (16200, 2, 0)",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) VALUES (16200, 16200, 16200, 0)");
		// A setting is inserted only when absent, so an existing value is neither changed here nor
		// removed afterwards.
		for (String setting : new String[] { "SETTLEMENTACTIVE", "FULLUSEDELIVERYNOTE", "PACKINGNOTEOBLIGATED" })
			if (count("SELECT COUNT(*) FROM SYSTEMSETTING WHERE CODE = '" + setting + "'") == 0)
			{
				execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('" + setting + "', '0')");
				addedSettings.add(setting);
			}
	}

	/** the settings this class added are taken out again */
	@AfterClass
	public static void removeSettings() throws Exception
	{
		for (String setting : addedSettings)
			execute("DELETE FROM SYSTEMSETTING WHERE CODE = '" + setting + "'");
	}

	@Test
	public void aRouteFinalizationStartedOverTheGatewayFinalizesTheRoute() throws Exception
	{
		RouteDocumentGeneratorRequestDTO request = new RouteDocumentGeneratorRequestDTO();
		request.setPlantCode("I16R");
		request.setRouteNumber(16);
		request.setDrivingDate(20260504);
		assertEquals("OK", Main.getBean(AutomatedRouteDocumentGeneratorService.class).startRouteFinalizationProcessService(request).getErrorCode());
		String ended = "SELECT COUNT(*) FROM ROUTECONTROLFINALIZATION WHERE ROUTECONTROL_ID = 16200 AND ENDFINALIZATIONTIMESTAMP IS NOT NULL";
		// Polls up to 100 times, 100 ms apart (about ten seconds), until a finalization row with
		// an end time exists; the assertion after it fails if none appears.
		for (int i = 0; i < 100 && count(ended) == 0; i++)
			Thread.sleep(100);
		assertEquals(1, count(ended));
		// The finalization status is expected to have moved away from the 0 set in setup.
		assertEquals(1, count("SELECT COUNT(*) FROM ROUTECONTROLEXTRAINFO WHERE ROUTECONTROL_ID = 16200 AND FINALIZATIONSTATUS <> 0"));
	}

	@Test
	public void anInvoiceRunStartedOverTheGatewayInvoicesTheSettledRoutesCharges() throws Exception
	{
		// The request below uses plant "I19" and route 19001 with route control 16600, set up
		// through InvoicingFixture.
		InvoicingFixture.make();
		// with a wash line type the run collects the customer's product lines in its plant's language
		InvoicingFixture.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION, TAXTYPE) select 19002, 2, 'Wash', 0 from DUAL "
				+ "where not exists (select 1 from INVOICELINETYPE where TYPE = 2)");
		BillingFixture.setting("DELETENOTVISITEDSTOPS", "0");
		BillingFixture.setting("ROUTECODECHECK", "0");
		InvoicingFixture.routeControl(16600, "2026-06-03");
		InvoicingFixture.miscellaneousCharge(16611, InvoicingFixture.CUSTOMER_A, "2026-06-02", 30);
		// The current value is saved before the update below sets it to '1', and is written back
		// in finally.
		String settlementActive = (String) InvoicingFixture.select("SELECT SETTINGVALUE FROM SYSTEMSETTING WHERE CODE = 'SETTLEMENTACTIVE'");
		// the gateway finds the route control through its plant's country's default currency, which the invoicing fixture leaves out
		execute("UPDATE COUNTRY SET DEFAULTCURRENCY_ID = CURRENCY_ID WHERE COUNTRY_ID = 19001 AND DEFAULTCURRENCY_ID IS NULL",
				"UPDATE SYSTEMSETTING SET SETTINGVALUE = '1' WHERE CODE = 'SETTLEMENTACTIVE'",
				"UPDATE SYSTEMSETTING SET SETTINGVALUE = '0' WHERE CODE IN ('FULLUSEDELIVERYNOTE', 'PACKINGNOTEOBLIGATED')");
		try
		{
			RouteDocumentGeneratorRequestDTO request = new RouteDocumentGeneratorRequestDTO();
			request.setPlantCode("I19");
			request.setRouteNumber(19001);
			request.setDrivingDate(20260603);
			// the gateway's call to the manager, in the session of its user
			Session session = new Session();
			session.setSysUserProfile(new SysUserProfile(16600));
			ServerSessionMgr.startNestedSession(session);
			try
			{
				assertEquals("OK", Main.getBean(BillingMgr.class).startInvoiceProcess(request).getErrorCode());
			}
			finally
			{
				// Ended in finally, so a failed assertion does not leave the nested session open
				// on this thread.
				ServerSessionMgr.endNestedSession();
			}
			String invoiced = "SELECT COUNT(*) FROM ROUTECONTROL WHERE ROUTECONTROL_ID = 16600 AND INVOICESGENERATED = 3";
			// The same polling as above, until route control 16600 reaches INVOICESGENERATED 3.
			for (int i = 0; i < 100 && count(invoiced) == 0; i++)
				Thread.sleep(100);
			assertEquals(1, count(invoiced));
			// Exactly one invoice header must link charge 16611 to route control 16600, user 16600
			// and CUSTOMER_A.
			assertEquals(1, count("SELECT COUNT(*) FROM INVOICEHEADER IH JOIN MISCELLANEOUSCHARGE MC ON MC.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
					+ " WHERE MC.MISCELLANEOUSCHARGE_ID = 16611 AND IH.ROUTECONTROL_ID = 16600 AND IH.SYSTEMUSER_ID = 16600 AND IH.DELTOCUSTOMER_LINK_ID = "
					+ InvoicingFixture.CUSTOMER_A));
			// the worker's thread has ended its transaction: the business unit's numbers are free for the next run
			Thread next = new Thread(() -> {
				PlantService.lockBUSequence(new BusinessUnit(InvoicingFixture.BU), "SEQ_CONSIGNMENT");
				PlantService.unlockBUSequence(new BusinessUnit(InvoicingFixture.BU), "SEQ_CONSIGNMENT");
			});
			// If the lock were still held, the thread would stay blocked; marking it as a daemon
			// keeps it from holding the JVM open.
			next.setDaemon(true);
			next.start();
			// join waits at most ten seconds, after which isAlive tells whether lock and unlock
			// both completed.
			next.join(10000);
			assertFalse(next.isAlive());
		}
		finally
		{
			execute("UPDATE SYSTEMSETTING SET SETTINGVALUE = '" + settlementActive + "' WHERE CODE = 'SETTLEMENTACTIVE'");
			InvoicingFixture.removeSettings();
		}
	}

	@Test
	public void putUpDocumentsRunsStartedOverTheGatewayForFourRoutesAtOnceEachMakeTheirRouteDaysPackingNotes() throws Exception
	{
		// Set through BillingFixture, which removeAddedSettings undoes in finally.
		for (String setting : new String[] { "RESTRICTGENERATEPN", "PNSPLITBYDVREFERENCE", "SETDFWSPLANTDEPALLDIALOGS", "AUTOMATICPUTUPDOCFINALISE", "BATCHADDTOEXISTINGNOTE" })
			BillingFixture.setting(setting, "0");
		execute("CREATE SEQUENCE IF NOT EXISTS SEQ_DELIVERYNOTE_I16RBU START WITH 1",
				"INSERT INTO PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) VALUES (16200, 'DELIVERYDETERMINATION', '0'), (16200, 'LINKTOINVOICEDRC', '0'),"
						+ " (16200, 'SALESDNONINVOICEDROUTE', '0'), (16200, 'ROUTECONTROLCREATION', '0')",
				"INSERT INTO ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) VALUES (16810, 'Main 16', '1600', 'Town')",
				"INSERT INTO PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, DESCRIPTION, PLANT_ID, DEFAULTDEPARTMENT) VALUES (16810, 'I16R', 'I16 garments', 16200, 'Y')",
				"INSERT INTO TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, DEFAULTTRANSPORTARTICLE) VALUES (16810, 'I16R', 'Y')");
		// four routes of the plant, each with a stop of its own customer on the same driving day
		for (long id = 26210; id < 26214; id++)
			execute("INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, DEBTOR_ID, VISITADDRESS_ID, COUNTRY_ID, CUSTOMERTYPE,"
					+ " LANGUAGE_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, EXPORTDELNOTEINFO) VALUES (" + id + ", " + id + ", 'I26 put-up customer', 16200, " + id + ", "
					+ id + ", 16810, 16200, 0, 16200, 'N', 'N', 'N')",
					"INSERT INTO CUSTOMERACTIVITIES (CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) VALUES (" + id + ", 16200, 16200)",
					"INSERT INTO DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) VALUES (" + id + ", " + id + ", 1, 'Y')",
					"INSERT INTO DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) VALUES (" + id + ", " + id + ", 'I26R', 16810, 'Y')",
					"INSERT INTO DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE)"
							+ " VALUES (" + id + ", " + id + ", " + id + ", " + id + ", 1, 'Y')",
					"INSERT INTO PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE)"
							+ " VALUES (" + id + ", " + id + ", 16810, 16810, 16810, DATE '2020-01-01')",
					"INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) VALUES (" + id + ", 16200, " + id + ", 'I26 route')",
					"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, INVOICESGENERATED, SETTLEMENTSTATUS, PACKINGSTATUS)"
							+ " VALUES (" + id + ", " + id + ", 16200, DATE '2026-05-11', DATE '2026-05-11', 0, 0, 0)",
					"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) VALUES (" + id + ", " + id + ", " + id + ", 0)");
		try
		{
			// One thread per route, so all four starts can be in progress at the same time.
			ExecutorService callers = Executors.newFixedThreadPool(4);
			// Each caller counts down and then waits until all four have done so, so the four
			// calls begin together rather than in the pool's order.
			CountDownLatch together = new CountDownLatch(4);
			List<Future<String>> answers = new ArrayList<>();
			for (int routeNumber = 26210; routeNumber < 26214; routeNumber++)
			{
				// A new request object per iteration, so each lambda captures its own route
				// number.
				RouteDocumentGeneratorRequestDTO request = new RouteDocumentGeneratorRequestDTO();
				request.setPlantCode("I16R");
				request.setRouteNumber(routeNumber);
				request.setDrivingDate(20260511);
				answers.add(callers.submit(() -> {
					together.countDown();
					together.await();
					return Main.getBean(AutomatedRouteDocumentGeneratorService.class).startPutUpDocsProcessService(request).getErrorCode();
				}));
			}
			// get waits for each answer and rethrows a failed call wrapped in ExecutionException.
			for (Future<String> answer : answers)
				assertEquals("OK", answer.get());
			callers.shutdown();
			// Counts route controls that have a packing note with a line for product 16810; the
			// distribution point ID must equal the route control ID, which holds because each
			// route's customer rows all share one ID.
			String made = "SELECT COUNT(DISTINCT PN.ROUTECONTROL_ID) FROM PACKINGNOTE PN JOIN PACKINGNOTELINE PNL ON PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
					+ " WHERE PN.DISTRIBUTIONPOINT_ID = PN.ROUTECONTROL_ID AND PN.ROUTECONTROL_ID BETWEEN 26210 AND 26213 AND PNL.PRODUCT_ID = 16810";
			// Polls up to 600 times, 100 ms apart (about a minute), until all four route controls
			// have their notes.
			for (int i = 0; i < 600 && count(made) < 4; i++)
				Thread.sleep(100);
			assertEquals(4, count(made));
		}
		finally
		{
			execute("DELETE FROM TRANSPORTARTICLE WHERE TRANSPORTARTICLE_ID = 16810");
			BillingFixture.removeAddedSettings();
		}
	}

	/**
	 * Runs the statements in order on one connection, commits once after all of them and closes
	 * the connection in finally.
	 */
	private static void execute(String... sqls) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			for (String sql : sqls)
				stmt.execute(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/**
	 * Returns the first column of the first row on a connection opened and closed for each call;
	 * every query used here is a COUNT, so one row always exists.
	 */
	private static long count(String sql) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}
}
