/*
 * Tests the route-control status call and the invoice-start call of
 * AutomatedRouteDocumentGeneratorService against committed fixture rows. The fixture is one plant
 * with route 12 and three route controls on consecutive driving days, each in a different state.
 * Before the tests, three system settings are saved as code=value strings and replaced with fixed
 * values. After all tests they are deleted and the saved ones are inserted again. Refusals arrive
 * as RestWebServicesException, carrying a gateway error code and an HTTP status.
 */
package obvatia.rest.gateway.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.rest.RouteDocumentGeneratorGetStatusResponseDTO;
import obvatia.bl.rest.RouteDocumentGeneratorRequestDTO;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.rest.exceptions.gateway.RestWebServicesException;

public class AutomatedRouteDocumentGeneratorServiceTest
{
	/**
	 * One IN list shared by the save, delete and restore statements, so all three always cover the
	 * same codes.
	 */
	private static final String SETTINGS = "('SETTLEMENTACTIVE', 'FULLUSEDELIVERYNOTE', 'PACKINGNOTEOBLIGATED')";

	/** the settings this class sets, as they were before (code=value) */
	private static List<Object> previousSettings;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Read before anything changes; each entry is one string, for example a setting with value
		// 1 becomes "SETTLEMENTACTIVE=1".
		previousSettings = BillingFixture.queryCommitted("SELECT CODE || '=' || SETTINGVALUE FROM SYSTEMSETTING WHERE CODE IN " + SETTINGS);
		// Committed through execute, so these rows exist before the service is called; the
		// settings are deleted and re-inserted last, after the route controls.
		execute("INSERT INTO CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) VALUES (1231, 'EUR', 2, 2)",
				"INSERT INTO COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) VALUES (1232, 'NL', 1231)",
				"INSERT INTO PLANT (PLANT_ID, CODE, NAME, COUNTRY_ID) VALUES (1233, 'RDG', 'Documents plant', 1232)",
				"INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) VALUES (1234, 1233, 12, 'Route 12')",
				// day 1: invoices generated with tax status 2, soil tickets not printed, a finalization started and not ended
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, INVOICESGENERATED,"
						+ " SETTLEMENTSTATUS, PACKINGSTATUS, POCKETPCSTATUS, SOILTICKETSPRINTED)"
						+ " VALUES (1235, 1234, 1233, DATE '2026-03-02', DATE '2026-03-02', 3, 1, 2, 4, 'N')",
				"INSERT INTO ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, TAXSTATUS, FINALIZATIONSTATUS) VALUES (1235, 2, 1)",
				"INSERT INTO ROUTECONTROLFINALIZATION (ROUTECONTROLFINALIZATION_ID, ROUTECONTROL_ID, STARTFINALIZATIONTIMESTAMP)"
						+ " VALUES (1236, 1235, TIMESTAMP '2026-03-02 18:00:00')",
				// day 2: not settled yet; day 3: settled, invoices already generated
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, INVOICESGENERATED,"
						+ " SETTLEMENTSTATUS, PACKINGSTATUS, POCKETPCSTATUS, SOILTICKETSPRINTED)"
						+ " VALUES (1237, 1234, 1233, DATE '2026-03-03', DATE '2026-03-03', 0, 0, 2, 0, 'Y')",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, INVOICESGENERATED,"
						+ " SETTLEMENTSTATUS, PACKINGSTATUS, POCKETPCSTATUS, SOILTICKETSPRINTED)"
						+ " VALUES (1238, 1234, 1233, DATE '2026-03-04', DATE '2026-03-04', 2, 1, 2, 0, 'Y')",
				"DELETE FROM SYSTEMSETTING WHERE CODE IN " + SETTINGS,
				"INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('SETTLEMENTACTIVE', '1')",
				"INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('FULLUSEDELIVERYNOTE', '0')",
				"INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('PACKINGNOTEOBLIGATED', '0')");
	}

	@AfterClass
	public static void restoreSettings() throws Exception
	{
		execute("DELETE FROM SYSTEMSETTING WHERE CODE IN " + SETTINGS);
		// Each saved string becomes a VALUES list by replacing "=" with "', '", so
		// "SETTLEMENTACTIVE=1" gives ('SETTLEMENTACTIVE', '1').
		for ( Object setting : previousSettings)
			execute("INSERT INTO SYSTEMSETTING (CODE, SETTINGVALUE) VALUES ('" + ((String) setting).replace("=", "', '") + "')");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	/**
	 * Runs the statements in order on one connection and commits once after the last one; if a
	 * statement throws, the later ones and the commit are skipped, and the connection is closed in
	 * finally.
	 */
	private static void execute(String... sqls) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement stmt = con.createStatement())
		{
			for ( String sql : sqls)
				stmt.execute(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/**
	 * The driving date is passed as one number of the form year, month, day, matching the
	 * fixture's DRIVINGDATE values.
	 */
	private static RouteDocumentGeneratorRequestDTO request(int routeNumber, long drivingDate)
	{
		RouteDocumentGeneratorRequestDTO request = new RouteDocumentGeneratorRequestDTO();
		request.setPlantCode("RDG");
		request.setRouteNumber(routeNumber);
		request.setDrivingDate(drivingDate);
		return request;
	}

	/**
	 * Expects startInvoiceProcessService to refuse, checks the HTTP status and returns the error
	 * code; the return after fail only satisfies the compiler, because fail throws.
	 */
	private static String invoiceRefusal(RouteDocumentGeneratorRequestDTO request, int httpStatus) throws Exception
	{
		try
		{
			Main.getBean(AutomatedRouteDocumentGeneratorService.class).startInvoiceProcessService(request);
			fail("the invoice generation is refused");
			return null;
		}
		catch ( RestWebServicesException e)
		{
			assertEquals(httpStatus, e.getHttpStatus());
			return e.getErrorCode();
		}
	}

	@Test
	public void theStatusOfTheRouteOfTheDayIsReportedInTheGatewaysCodes() throws Exception
	{
		RouteDocumentGeneratorGetStatusResponseDTO status = Main.getBean(AutomatedRouteDocumentGeneratorService.class)
				.getRouteControlStatusService(request(12, 20260302));
		assertEquals("OK", status.getErrorCode());
		// Packing status 2 and pocket PC status 4 of the first day are reported as stored.
		assertEquals(2, status.getPutUpDocStatus());
		// invoices generated (3) with tax status 2
		assertEquals(5, status.getInvoiceGenerationStatus());
		assertEquals(4, status.getPdaStatus());
		// soil tickets not printed
		assertEquals(1, status.getSoilTicketsPrinted());
		// a finalization started and not ended is in progress, whatever status is stored
		assertEquals(3, status.getFinalizationStatus());
	}

	@Test
	public void theStatusOfAnUnknownRouteIsRefusedWithRSC017() throws Exception
	{
		try
		{
			// The fixture has no route 13, so no route control is found.
			Main.getBean(AutomatedRouteDocumentGeneratorService.class).getRouteControlStatusService(request(13, 20260302));
			fail("the status of an unknown route is refused");
		}
		catch ( RestWebServicesException e)
		{
			assertEquals("RSC017", e.getErrorCode());
			assertEquals(412, e.getHttpStatus());
		}
	}

	@Test
	public void invoicesAreGeneratedOnlyForAKnownSettledRouteWithoutInvoices() throws Exception
	{
		// Route 13 and a day with no route control give RSC017 with 412, the unsettled second day
		// gives RSC018 with 412, and the settled third day with invoices already generated gives
		// RSC016 with 409.
		assertEquals("RSC017", invoiceRefusal(request(13, 20260302), 412));
		assertEquals("RSC017", invoiceRefusal(request(12, 20260305), 412));
		assertEquals("RSC018", invoiceRefusal(request(12, 20260303), 412));
		assertEquals("RSC016", invoiceRefusal(request(12, 20260304), 409));
	}
}
