/*
 * Runs IBillingMgr's route check-in queries against route control 23403 of plant 23400, built once
 * per class by committed inserts in startServer. Each test opens a nested session as clerk 23402
 * with that plant and business unit, and ends its transaction without committing. The tests cover
 * the contacts tab, contract adjustments, service transactions, the contact notes from approving
 * or rejecting wearer transfers, the rent prices of an order, and the reason codes of orders and
 * garment scans. The class settings are removed after the last test.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.util.SelectionCriteria;

/** The route check-in: the contacts tab, approved and rejected wearer transfers' contacts, contract adjustments with their product line, the service transactions. */
public class RouteCheckInTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// These four settings are added for the whole class and removed in removeSettings.
		BillingFixture.setting("INVOICELINEADJAPPROVERULE", "0");
		BillingFixture.setting("USEROUTECHECKINSCREEN", "Y");
		BillingFixture.setting("RCIARDEBTDAYSOVERDUE", "0");
		BillingFixture.setting("ARAGINGMETHOD", "0");
		for ( String sql : new String[] { "INSERT INTO PLANT (PLANT_ID, CODE, NAME) VALUES (23400, 'I23C', 'Check-in plant')",
				"INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, PLANT_ID) VALUES (23401, 'I23CBU', 23400)",
				"INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, FULLNAME) VALUES (23402, 'I23CLERK', 'Check-in clerk')",
				"INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) VALUES (23403, 23403, 23400, DATE '2026-03-02')",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) VALUES (23404, 23403, 23405, 1)",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) VALUES (23406, 23403, 23407, 2)",
				"INSERT INTO CONTACT (CONTACT_ID, CALLNUMBER, CUSTOMER_LINK_ID, STOP_ID, STATUS, CONTACTNOTES, TIMESTAMP)"
						+ " VALUES (23410, 1, 23405, 23404, 1, 'Move the mat', TIMESTAMP '2026-03-01 08:00:00')",
				"INSERT INTO CONTACT (CONTACT_ID, CALLNUMBER, CUSTOMER_LINK_ID, STOP_ID, STATUS, CONTACTNOTES, TIMESTAMP)"
						+ " VALUES (23411, 2, 23407, 23406, 1, 'Transfer wearer 7', TIMESTAMP '2026-03-01 08:00:00')",
				"INSERT INTO CONTACT (CONTACT_ID, CALLNUMBER, CUSTOMER_LINK_ID, STATUS, CONTACTNOTES, TIMESTAMP)"
						+ " VALUES (23412, 3, 23407, 1, 'Transfer wearer 8', TIMESTAMP '2026-03-01 08:00:00')",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID) SELECT 350 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 350)",
				"INSERT INTO ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, APPROVALSTATUS, NUMBERVALUE11)"
						+ " VALUES (23413, 23403, 350, 0, 23411)",
				"INSERT INTO ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, APPROVALSTATUS, NUMBERVALUE11)"
						+ " VALUES (23414, 23403, 350, 0, 23412)",
				"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) VALUES (23420, 23420, 'Contract customer', 23420)",
				"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) VALUES (23422, 23403, 23420, 3)",
				"INSERT INTO PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, DATEINACTIVE)"
						+ " VALUES (23423, 23420, 23421, DATE '2020-01-01', DATE '2099-12-31')",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, ROUTETRANSACTIONCATEGORY_ID) SELECT 504, 4 FROM DUAL"
						+ " WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 504)",
				"INSERT INTO ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, STOP_ID, CUSTOMER_LINK_ID, APPROVALSTATUS, NUMBERVALUE1)"
						+ " VALUES (23424, 23403, 504, 23422, 23420, 0, 23421)",
				"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID) SELECT 851 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 851)",
				"INSERT INTO ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, STOP_ID, APPROVALSTATUS) VALUES (23425, 23403, 851, 23422, 1)" })
			BillingFixture.executeCommitted(sql);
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
		Plant plant = new Plant(23400);
		plant.setCode("I23C");
		BusinessUnit businessUnit = new BusinessUnit(23401);
		businessUnit.setPlant(plant);
		// The clerk's id and user name are the values expected on the follow-up notes and as the
		// closing user.
		SysUserProfile clerk = new SysUserProfile(23402);
		clerk.setName("I23CLERK");
		clerk.setFullName("Check-in clerk");
		Session session = new Session();
		session.setCurrentLanguage(language);
		session.setPlant(plant);
		session.setBusinessUnit(businessUnit);
		session.setSysUserProfile(clerk);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Restricts the check-in queries to route control 23403.
	 */
	private static SelectionCriteria ofTheRoute()
	{
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("ROUTECONTROL_ID", SelectionCriteria.EQUAL, Long.valueOf(23403L), SelectionCriteria.AND);
		return conditions;
	}

	@Test
	public void theContactsTabShowsTheContactsOfTheRoutesStops() throws Exception
	{
		// Only contacts on the route's stops count, so 23410 and 23411 appear in id order and
		// stopless 23412 does not.
		DTORouteCheckInCounts counts = Main.getBean(IBillingMgr.class).getTabsCountsForRouteCheckInScreen(23403, "I23");
		assertEquals(2, counts.getNoOfContacts());
		assertEquals(Arrays.asList(23410L, 23411L), counts.getContacts().stream().map(contact -> ((Contact) contact).getID()).collect(Collectors.toList()));
		assertEquals("Move the mat", ((Contact) counts.getContacts().get(0)).getContactNotes());
	}

	@Test
	public void aContractAdjustmentShowsTheCustomersProductLineItChanges() throws Exception
	{
		// Only 23424 is expected, with its product line resolved to 23423, the customer's line for
		// the product in NUMBERVALUE1.
		ArrayList<RouteTransaction> adjustments = Main.getBean(IBillingMgr.class).getContractAdjustmentsTransactionsForCheckInScreen(ofTheRoute());
		assertEquals(1, adjustments.size());
		assertEquals(23424, adjustments.get(0).getID());
		assertEquals(23423, adjustments.get(0).getPlpc().getID());
	}

	@Test
	public void theServiceTransactionsAreTheRoutesUniqueItemServiceTransactions() throws Exception
	{
		ArrayList<?> services = Main.getBean(IBillingMgr.class).getServiceTransactionsForCheckInScreen(ofTheRoute());
		assertEquals(1, services.size());
		assertEquals(23425, ((RouteTransaction) services.get(0)).getID());
	}

	@Test
	public void anApprovedOrRejectedWearerTransferIsNotedOnItsContactAndARejectionClosesIt() throws Exception
	{
		IPDRouteTransaction pdRouteTransaction = Main.getBean(IPDRouteTransaction.class);
		ArrayList<RouteTransaction> transactions = new ArrayList<>();
		for ( long id : new long[] { 23413, 23414 })
		{
			RouteTransaction transaction = new RouteTransaction(id);
			pdRouteTransaction.loadInfo(transaction);
			transactions.add(transaction);
		}
		// 23413 (contact 23411) gets approval status 2 and is expected as "rejected"; 23414
		// (contact 23412) gets 1 and is expected as "approved".
		transactions.get(0).setApprovalStatus(2);
		transactions.get(1).setApprovalStatus(1);
		Main.getBean(IBillingMgr.class).storeAllRouteTransactions(transactions);

		// Reads on the transaction's own connection, so the store's uncommitted writes are
		// visible. The rejected contact moves to status 6 with the clerk as closing user; the
		// approved one stays at 1; each gets exactly one note.
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select C.CONTACT_ID, C.STATUS, C.CLOSEDBYUSER_ID, N.NOTE, N.CREATEDBYUSER_ID, N.CREATEDBYUSERNAME"
						+ " from CONTACT C join CONTACTFOLLOWUPNOTE N on N.CONTACT_ID = C.CONTACT_ID where C.CONTACT_ID in (23411, 23412) order by C.CONTACT_ID"))
		{
			assertTrue(rs.next());
			assertEquals(23411, rs.getLong(1));
			assertEquals(6, rs.getInt(2));
			assertEquals(23402, rs.getLong(3));
			assertEquals("Wearer transfer rejected", rs.getString(4));
			assertEquals(23402, rs.getLong(5));
			assertEquals("I23CLERK", rs.getString(6));
			assertTrue(rs.next());
			assertEquals(23412, rs.getLong(1));
			assertEquals(1, rs.getInt(2));
			assertEquals("Wearer transfer approved", rs.getString(4));
			assertFalse(rs.next());
		}
	}

	/** An order's rent prices on the check-in (calculatePLPCPrices): of the old and the new product line each the customer's rent price for the number of changes a week. */
	@Test
	public void anOrdersRentPricesAreThoseForItsNumberOfChangesAWeek() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			for ( String sql : new String[] { "INSERT INTO ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) VALUES (4800100, 4800100, 23400, DATE '2026-03-02')",
					"INSERT INTO CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) VALUES (4800101, 4800101, 'Rent customer', 4800101)",
					"INSERT INTO STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) VALUES (4800102, 4800100, 4800101, 1)",
					"INSERT INTO WEARERINVENTORY (WEARERINVENTORY_ID, CHANGESPERWEEK) VALUES (4800103, 2)",
					"INSERT INTO PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE, DATEINACTIVE)"
							+ " VALUES (4800104, 4800101, 4800105, 4800106, DATE '2020-01-01', DATE '2099-12-31'), (4800107, 4800101, 4800108, 4800106, DATE '2020-01-01', DATE '2099-12-31')",
					"INSERT INTO PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) VALUES (4800109, 4800101, 2, 1, DATE '2020-01-01', DATE '2099-12-31')",
					"INSERT INTO CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, CHANGESPERWEEK, STARTDATE, PRICE) VALUES (4800110, 4800104, 2, DATE '2020-01-01', 5),"
							+ " (4800111, 4800104, 3, DATE '2021-01-01', 7), (4800112, 4800107, 2, DATE '2020-01-01', 10), (4800113, 4800107, 3, DATE '2021-01-01', 14)",
					"INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, ROUTETRANSACTIONCATEGORY_ID) SELECT 301, 2 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID = 301)",
					"INSERT INTO ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, STOP_ID, WEARERINVENTORY_ID, OLDPLPC_ID, PLPC_ID, APPROVALSTATUS, NUMBERVALUE2)"
							+ " VALUES (4800114, 4800100, 301, 4800102, 4800103, 4800104, 4800107, 0, 3)" })
				stmt.execute(sql);
		}
		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("ROUTECONTROL_ID", SelectionCriteria.EQUAL, Long.valueOf(4800100L), SelectionCriteria.AND);
		// The flag that makes the order query compute the old and new line prices.
		conditions.addCondition("calculatePLPCPrices", SelectionCriteria.EQUAL, Boolean.TRUE, SelectionCriteria.AND);
		ArrayList<?> orders = Main.getBean(IBillingMgr.class).getOrderTransactionsForCheckInScreen(conditions);
		assertEquals(1, orders.size());
		RouteTransaction order = (RouteTransaction) orders.get(0);
		assertEquals(4800114, order.getID());
		// the prices the screen is handed (the transaction carries them to the client, no server code reads them)
		assertEquals(5.0, productPrice(order, "oldProductPrice"), 0.001);
		assertEquals(14.0, productPrice(order, "newProductPrice"), 0.001);
	}

	private static double productPrice(RouteTransaction order, String field) throws Exception
	{
		// Reads a declared double field by name through reflection; an unknown name throws
		// NoSuchFieldException.
		java.lang.reflect.Field price = RouteTransaction.class.getDeclaredField(field);
		price.setAccessible(true);
		return price.getDouble(order);
	}

	/** The reasons of the check-in's orders and garment scans: the route transaction types of category 2, then those of category 9. */
	@Test
	public void theOrdersAndGarmentScansReasonsAreTheTypesOfTheirCategories() throws Exception
	{
		BillingFixture.executeCommitted("INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, ROUTETRANSACTIONCATEGORY_ID, FACTORYDESCRIPTION) VALUES (121902, 9, 'Garment scan')");
		BillingFixture.executeCommitted("INSERT INTO ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, ROUTETRANSACTIONCATEGORY_ID, FACTORYDESCRIPTION) VALUES (121901, 2, 'Order')");
		try
		{
			// Dividing the id by 10 keeps only ids 121900 to 121909, so only the two inserted
			// types are compared, the category 2 description first.
			assertEquals(Arrays.asList("Order", "Garment scan"), Main.getBean(IBillingMgr.class).loadReasonCodesListForRouteTransactionOrdersAndGarmentScans().stream()
					.filter(type -> type.getID() / 10 == 12190).map(RouteTransactionType::getDescription).collect(Collectors.toList()));
		}
		finally
		{
			// Runs even when the assertion fails, because these inserts are committed.
			BillingFixture.executeCommitted("DELETE FROM ROUTETRANSACTIONTYPE WHERE ROUTETRANSACTIONTYPE_ID IN (121901, 121902)");
		}
	}
}
