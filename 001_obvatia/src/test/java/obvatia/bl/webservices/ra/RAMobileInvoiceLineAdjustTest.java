package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dto.ra.TransactionDTO;

/** Behind the module gate, as the upload runs it: a one-time order the driver takes at the stop adjusts its invoice line. */
public class RAMobileInvoiceLineAdjustTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		BillingFixture.setting("TAXDEFINITION", "EU");
		RouteAssistantMobileWSTest.execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (23200, 'I23I', 'Adjusting plant')",
				"INSERT INTO ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) VALUES (23202, 23200, 232, 'Route 232')",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, SETTLEMENTSTATUS, POCKETPCSTATUS) VALUES (23202, 23202, 23200, DATE '2026-03-02', 0, 0)",
				"INSERT INTO INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, ROUTECONTROL_ID, STATUS_ID) SELECT 23203, 23203, DATE '2026-03-02', 23202, STATUS_ID"
						+ " FROM STATUS WHERE STATUSTYPE = 'IN' AND CODE = '1'",
				"INSERT INTO INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION) VALUES (23207, 5, 'Adjusted line type')",
				"INSERT INTO INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, BILLEDQTY) VALUES (23204, 23203, 23207, 1, 10)",
				"INSERT INTO INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, BILLEDQTY) VALUES (23205, 23203, 23207, 2, 4)",
				"INSERT INTO INVOICELINEVARIOUS (INVOICELINE_ID) VALUES (23204), (23205)");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		BillingFixture.removeAddedSettings();
	}

	@Before
	public void startSession()
	{
		Language language = new Language(1);
		language.setCode("EN");
		Session session = new Session();
		session.setCurrentLanguage(language);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static TransactionDTO oneTimeOrder(long deviceID, long invoiceLineID, long quantity)
	{
		TransactionDTO dto = new TransactionDTO();
		dto.setType(310);
		dto.setTransactionDtoID(deviceID);
		dto.setRouteID(23202L);
		dto.setInvoiceID(23203L);
		dto.setInvoiceLineID(invoiceLineID);
		dto.setReasonCodeID(23206L);
		dto.setLong1(quantity);
		dto.setCreationTimestamp(20260302101500L);
		return dto;
	}

	/** The upload of the invoice's transactions, as the route assistant's upload hands them over. */
	private static void upload(RAMobileInvoicing invoicing, TransactionDTO order) throws Exception
	{
		invoicing.processAllInvoicesAdjAndSettleTransactionsDuringUpload(Map.of(23203L, new ArrayList<>(List.of(order))), false);
	}

	@Test
	public void aOneTimeOrderAtTheStopKeepsItsInvoiceLineAdjustment() throws Exception
	{
		RAMobileInvoicing invoicing = RouteAssistantContactsTest.target(Main.getBean(RAMobileInvoicing.class));
		invoicing.initLogFilePlantAndSettings(new Plant(23200), new RALogFile(new Plant(23200), "I23PDA", "driver", null, "test", "invoiceLineAdjust"));
		invoicing.versionPDA = "900";
		// the reason code only in this test's transaction: a committed one would be every other test's first reason code
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			stmt.execute("INSERT INTO REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) VALUES (23206, 'I23EXTRA', 3)");
		}
		upload(invoicing, oneTimeOrder(2321, 23204, 6));
		// a second upload of the same line's order changes the adjustment it has
		upload(invoicing, oneTimeOrder(2322, 23204, 8));

		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select INVOICELINE_ID, QUANTITY, REASONCODE_ID, STARTDATE, ENDDATE from INVOICELINEADJUST"
						+ " where INVOICELINE_ID in (23204, 23205)"))
		{
			assertTrue(rs.next());
			assertEquals(23204, rs.getLong(1));
			assertEquals(8, rs.getLong(2));
			assertEquals(23206, rs.getLong(3));
			// without the customer's delivery days a week after the invoice date, and an indefinite reason ends a week later
			assertEquals(Date.valueOf("2026-03-09"), rs.getDate(4));
			assertEquals(Date.valueOf("2026-03-16"), rs.getDate(5));
			assertFalse(rs.next());
		}
	}
}
