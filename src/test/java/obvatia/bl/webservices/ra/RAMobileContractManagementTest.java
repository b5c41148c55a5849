/*
 * Checks both halves of the route assistant's contract handling against the database. On upload,
 * processAllContractTrans turns device transactions into ROUTETRANSACTION rows; on download,
 * setContractsData fills a MobileDeviceDataDTO with a customer's contract products and their
 * prices. Each test takes the bean from Main, calls initLogFilePlantAndSettings and sets
 * versionPDA before the call under test, then reads the result back through
 * Transaction.getConnection(). Rows both tests share are inserted once per class, while the second
 * test inserts its own rows through the test's transaction, which endSession ends with false.
 */
package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.dto.ra.TransactionDTO;

public class RAMobileContractManagementTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Plant 1241 is the upload test's plant. Transaction types 500 and 501 differ only in
		// APPROVEMANUALLY_YN, which the first test reads back as APPROVALSTATUS 1 and 0; type 502
		// gets no row here.
		RouteAssistantMobileWSTest.execute("INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (1241, 'RAC', 'Contract plant')",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, APPROVEMANUALLY_YN) VALUES (500, 'N')",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, APPROVEMANUALLY_YN) VALUES (501, 'Y')");
	}

	@AfterClass
	public static void removeSettings() throws Exception
	{
		// Drops the settings the tests added through BillingFixture.setting, such as
		// ONLYPLANTACTIVEPRODUCTSRA below.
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
		// Ends the test's transaction with false before the nested session is closed, the reverse
		// of startSession's order.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Builds one device transaction on route control 1242; only its type and the device's own
	 * transaction id change per call, and the ROUTETRANSACTION query orders by that id.
	 */
	private static TransactionDTO contractTransaction(int type, long deviceID)
	{
		TransactionDTO dto = new TransactionDTO();
		dto.setType(type);
		dto.setRouteID(1242L);
		dto.setTransactionDtoID(deviceID);
		// yyyyMMddHHmmss as a long: 20260302143005 is 2026-03-02 14:30:05, the value
		// PDACREATIONTIMESTAMP must hold.
		dto.setCreationTimestamp(20260302143005L);
		// 20260310081500 carries a time of 08:15:00, which the stored DATEVALUE1 drops, leaving
		// 2026-03-10 00:00:00.
		dto.setLongDate1(20260310081500L);
		// Negative on purpose, since NUMBERVALUE3 must come back as 3.
		dto.setLong3(-3L);
		return dto;
	}

	/** As the upload does it: the plant's settings, the device's app version, then the device's contract transactions. */
	@Test
	public void contractTransactionsAreStoredWithTheDevicesDatesAndTheirTypesApproval() throws Exception
	{
		RAMobileContractManagement contracts = Main.getBean(RAMobileContractManagement.class);
		// The plant's settings come before versionPDA and the transactions, in the order the
		// test's javadoc gives for the upload; the null goes where the invoicing tests pass an
		// RALogFile.
		contracts.initLogFilePlantAndSettings(new Plant(1241), null);
		contracts.versionPDA = "900";
		// Device ids 91, 92 and 93; only 91 and 92 are expected back.
		contracts.processAllContractTrans(Arrays.asList(contractTransaction(500, 91), contractTransaction(501, 92), contractTransaction(502, 93)));

		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select DEVICETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID, PDACREATIONTIMESTAMP, DATEVALUE1, NUMBERVALUE3,"
						+ " APPROVALSTATUS from ROUTETRANSACTION where ROUTECONTROL_ID = 1242 order by DEVICETRANSACTION_ID"))
		{
			assertTrue(rs.next());
			assertEquals(91, rs.getLong(1));
			assertEquals(500, rs.getLong(2));
			// the device's yyyyMMddHHmmss in its local time
			assertEquals(Timestamp.valueOf("2026-03-02 14:30:05"), rs.getTimestamp(3));
			// a date value keeps the day only
			assertEquals(Timestamp.valueOf("2026-03-10 00:00:00"), rs.getTimestamp(4));
			// the quantity is stored without its sign
			assertEquals(3, rs.getLong(5));
			// 1 for type 500, whose APPROVEMANUALLY_YN is N.
			assertEquals(1, rs.getInt(6));

			assertTrue(rs.next());
			assertEquals(92, rs.getLong(1));
			// its type is approved by hand: it waits
			assertEquals(0, rs.getInt(6));

			// type 502 is no contract transaction: not stored
			assertFalse(rs.next());
		}
	}

	/**
	 * The download's contract part for a route with a customer on a contract: the contract's
	 * products with the rent and wash prices of the contract's price lists on the route date.
	 */
	@Test
	public void aContractCustomersContractProductsComeWithTheirRentAndWashPrices() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// Ids 384000 to 384018 form one chain: plant, business unit, activity, the customer's
			// activity on that unit, product group and product, then contract 384006 with customer
			// 384003 and product 384008, both valid for all of 2026, and one price list of each
			// price type.
			for ( String sql : new String[] { "insert into PLANT (PLANT_ID, CODE, NAME) values (384000, 'I38C', 'Contract price plant')",
					"insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) values (384001, 'I38B', 384000)",
					"insert into ACTIVITY (ACTIVITY_ID) values (384002)",
					"insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID) values (384003, 384002, 384001)",
					"insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID) values (384004, 384002)",
					"insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (384005, 'I38P', 384004, 1)",
					"insert into CONTRACT (CONTRACT_ID, CODE, CATEGORY) values (384006, 'I38K', 1)",
					"insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (384007, 384006, 384003, DATE '2026-01-01', DATE '2026-12-31')",
					"insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, RELEASED)"
							+ " values (384008, 384006, 384005, 384009, 384010, DATE '2026-01-01', DATE '2026-12-31', 'Y')",
					"insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, BILLINGMETHOD) values (384008, 1)",
					// the rent list (type 2) and the wash list (type 1), each with a price that a later one replaces after the route date;
					// rent prices without a finishing method, as the price lists store them
					"insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, PRIORITY, PRICETYPE) values"
							+ " (384011, 384006, 384012, DATE '2026-01-01', DATE '2026-12-31', 1, 2), (384013, 384006, 384014, DATE '2026-01-01', DATE '2026-12-31', 1, 1)",
					"insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, PRICE) values"
							+ " (384015, 384012, 384005, 384009, null, DATE '2026-01-01', 1.25), (384016, 384012, 384005, 384009, null, DATE '2026-06-01', 9)",
					"insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICETYPE, STARTDATE, PRICE) values"
							+ " (384017, 384014, 384005, 384009, 384010, 1, DATE '2026-01-01', 0.4), (384018, 384014, 384005, 384009, 384010, 1, DATE '2026-06-01', 9)" })
				stmt.execute(sql);
		}
		// Set before initLogFilePlantAndSettings, which is called after it.
		BillingFixture.setting("ONLYPLANTACTIVEPRODUCTSRA", "N");
		RAMobileContractManagement contracts = Main.getBean(RAMobileContractManagement.class);
		contracts.initLogFilePlantAndSettings(new Plant(384000), null);
		contracts.versionPDA = "900";
		MobileDeviceDataDTO download = new MobileDeviceDataDTO();
		// Route date 2026-03-02 for customer 384003. Rent price 384015 (1.25, from 2026-01-01)
		// applies, while 384016 starts only on 2026-06-01; in the same way the wash price is 0.4,
		// not 9.
		contracts.setContractsData(download, Arrays.asList(384003L), java.sql.Date.valueOf("2026-03-02"), 384000, new java.util.ArrayList<>());

		List<RSContractsDTO> rsContracts = download.getRsContractList();
		assertEquals(1, rsContracts.size());
		assertEquals(384006, rsContracts.get(0).getContract_id());
		List<RSContractProdDTO> products = rsContracts.get(0).getRsContractProducList();
		assertEquals(1, products.size());
		assertEquals(384008, products.get(0).getContractProduct_id());
		assertEquals(Double.valueOf(1.25), products.get(0).getRentPrice());
		assertEquals(Double.valueOf(0.4), products.get(0).getWashPrice());
		// No sales price list is set up for the contract, and the sales price stays null rather
		// than zero.
		assertEquals(null, products.get(0).getSalesPrice());
	}
}
