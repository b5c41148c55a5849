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
		// TAXDEFINITION is EU for the whole class, and removeSettings drops it afterwards.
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

	/**
	 * One order for one line of invoice 23203. The caller picks the device id, the line and the
	 * ordered quantity, which goes in long1; reason code 23206 and the creation time 2026-03-02
	 * 10:15:00 are fixed.
	 */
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
		// The map keys the transactions by invoice id and holds them in an ArrayList rather than
		// the unmodifiable List.of. False is the argument that the approved-on-upload test sets to
		// true.
		invoicing.processAllInvoicesAdjAndSettleTransactionsDuringUpload(Map.of(23203L, new ArrayList<>(List.of(order))), false);
	}

	@Test
	public void aOneTimeOrderAtTheStopKeepsItsInvoiceLineAdjustment() throws Exception
	{
		// Unwrapped so that versionPDA is set on the object that holds the injected fields, not on
		// the proxy.
		RAMobileInvoicing invoicing = RouteAssistantContactsTest.target(Main.getBean(RAMobileInvoicing.class));
		invoicing.initLogFilePlantAndSettings(new Plant(23200), new RALogFile(new Plant(23200), "I23PDA", "driver", null, "test", "invoiceLineAdjust"));
		invoicing.versionPDA = "900";
		// the reason code only in this test's transaction: a committed one would be every other test's first reason code
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// Inserted inside the test, after the bean is set up and before the first upload.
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
			// 8 comes from device transaction 2322; it is neither 6 nor 6 + 8.
			assertEquals(8, rs.getLong(2));
			assertEquals(23206, rs.getLong(3));
			// without the customer's delivery days a week after the invoice date, and an indefinite reason ends a week later
			assertEquals(Date.valueOf("2026-03-09"), rs.getDate(4));
			assertEquals(Date.valueOf("2026-03-16"), rs.getDate(5));
			assertFalse(rs.next());
		}
	}

	/** Approved on upload: the driver's adjustments of a line change the line and the invoice's amounts, the settle transaction its payment. */
	@Test
	public void adjustmentsApprovedOnUploadChangeTheLineAndTheSettleTransactionPaysTheInvoice() throws Exception
	{
		RAMobileInvoicing invoicing = RouteAssistantContactsTest.target(Main.getBean(RAMobileInvoicing.class));
		invoicing.initLogFilePlantAndSettings(new Plant(23200), new RALogFile(new Plant(23200), "I23PDA", "driver", null, "test", "settleUpload"));
		invoicing.versionPDA = "900";
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// A second route control and invoice keep this test's rows apart from invoice 23203.
			// The invoice has one line of 10 at 4 for 40, and the header's PREBILLAMOUNT and
			// PAYTHISAMOUNT are also 40.
			stmt.execute("INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, SETTLEMENTSTATUS, POCKETPCSTATUS) VALUES (5300002, 23202, 23200, DATE '2026-03-03', 0, 0)");
			stmt.execute("INSERT INTO INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, ROUTECONTROL_ID, STATUS_ID, PREBILLAMOUNT, PAYTHISAMOUNT, TIMESTAMP) SELECT 5300003, 5300003,"
					+ " DATE '2026-03-03', 5300002, STATUS_ID, 40, 40, TIMESTAMP '2026-01-01 00:00:00' FROM STATUS WHERE STATUSTYPE = 'IN' AND CODE = '1'");
			stmt.execute("INSERT INTO INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, BILLEDQTY, PRICE, AMOUNT, EXTEND, TIMESTAMP)"
					+ " VALUES (5300004, 5300003, 23207, 1, 10, 4, 40, 'Y', TIMESTAMP '2026-01-01 00:00:00')");
			stmt.execute("INSERT INTO INVOICELINEVARIOUS (INVOICELINE_ID) VALUES (5300004)");
		}
		List<TransactionDTO> transactions = new ArrayList<>();
		// Each row holds device id, transaction type, quantity and amount. Type 704 adds 1 for 4,
		// type 701 takes off 3 for 12, and type 700 has neither.
		for ( double[] adjustment : new double[][] { { 5301, 704, 1, 4 }, { 5302, 701, -3, -12 }, { 5303, 700, 0, 0 } })
		{
			TransactionDTO dto = oneTimeOrder((long) adjustment[0], adjustment[1] == 700 ? -1 : 5300004, (long) adjustment[2]);
			dto.setType((int) adjustment[1]);
			dto.setRouteID(5300002L);
			dto.setInvoiceID(5300003L);
			// Clears the reason code 23206 that oneTimeOrder set.
			dto.setReasonCodeID(null);
			dto.setDouble1(adjustment[3]);
			transactions.add(dto);
		}
		// The check number and the 32.0 go on the 700 transaction only.
		transactions.get(2).setString2("CHK1");
		transactions.get(2).setDouble2(32.0);
		invoicing.processAllInvoicesAdjAndSettleTransactionsDuringUpload(Map.of(5300003L, transactions), true);

		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select IL.ADJUSTMENTBILLEDQTY, IL.ADJUSTEDAMOUNT, IH.PAYTHISAMOUNT, IH.TOTALPLUSADJUSTMENT, IH.TOTALMINUSADJUSTMENT, IH.CASHCOLLECTED,"
						+ " (select CHECKNUMBER from INVOICEHEADERPAYMENT where INVOICEHEADER_ID = IH.INVOICEHEADER_ID),"
						+ " (select count(*) from ROUTETRANSACTION where INVOICEHEADER_ID = IH.INVOICEHEADER_ID and ROUTETRANSACTIONTYPE_ID = 700)"
						+ " from INVOICEHEADER IH join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID where IH.INVOICEHEADER_ID = 5300003"))
		{
			assertTrue(rs.next());
			// Billed quantity change 1 + (-3) = -2.
			assertEquals(-2, rs.getDouble(1), 0.001);
			// Amount 40 + 4 - 12 = 32, which is also the new PAYTHISAMOUNT.
			assertEquals(32, rs.getDouble(2), 0.001);
			assertEquals(32, rs.getDouble(3), 0.001);
			// The plus and minus adjustments are kept apart as 4 and 12, with the minus one
			// unsigned.
			assertEquals(4, rs.getDouble(4), 0.001);
			assertEquals(12, rs.getDouble(5), 0.001);
			// CASHCOLLECTED is the 32.0 set as double2 on the 700 transaction.
			assertEquals(32, rs.getDouble(6), 0.001);
			assertEquals("CHK1", rs.getString(7));
			// Exactly one ROUTETRANSACTION row of type 700 for the invoice.
			assertEquals(1, rs.getInt(8));
		}
	}
}
