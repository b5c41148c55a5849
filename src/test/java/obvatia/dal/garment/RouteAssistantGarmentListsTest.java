/*
 * Checks three route-assistant download queries against fixture rows. The server is started once
 * for the class. Before each test a nested session with language 1 and user profile 22001 is
 * opened, and the rows are inserted on the current transaction's connection, so the queries under
 * test see them through that same transaction. After each test the transaction is ended with
 * false, and only then is the nested session closed.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryDateDTO;

/** The garment lists the route assistant downloads: the customers' standard inventories, the truck's stock and the wearers' accountability. */
public class RouteAssistantGarmentListsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into WEARERFUNCTION (WEARERFUNCTION_ID, CUSTOMER_ID, CODE) values (22951, 22951, 'I22BF'), (22952, 22952, 'I22BG')");
			// Wearer function 22951 belongs to customer 22951 and 22952 to customer 22952, so
			// asking for customer 22951 alone must leave out product 22953 of the second function.
			st.execute("insert into STANDARDINVENTORY (WEARERFUNCTION_ID, PRODUCT_ID) values (22951, 22951), (22951, 22952), (22952, 22953)");
			// the truck of route control 22951 has stock room 22951: two grades of one article, one of another
			st.execute("insert into V_STOCKROOMPERROUTE (ROUTECONTROL_ID, STOCKROOM_ID) values (22951, 22951)");
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (22951, 22951, 22951, 22951, 22951), (22952, 22951, 22952, 22951, 22951), (22953, 22952, 22951, 22951, 22951)");
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID) values (22951, 22951), (22952, 22951), "
					+ "(22953, 22952), (22954, 22953)");
			// Each grade adds its non-unique and unique quantity. Definition 22951 sums
			// (2+1)+(4+0)=7 over its two grades and 22952 gives 0+5=5. Row 22954 with 9+9 sits
			// under definition 22953, which is in stock room 22952 and not the truck's.
			st.execute("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, QTYNONUNIQUE, QTYUNIQUE) values (22951, 22951, 2, 1), "
					+ "(22952, 22952, 4, 0), (22953, 22953, 0, 5), (22954, 22954, 9, 9)");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID) values (22951, 22951)");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (22951, 22951)");
			// Only the delivery of 2026-05-04 lies within 30 days before the driving date
			// 2026-05-11, a window reaching back to 2026-04-11; the one of 2026-03-02 falls
			// outside.
			st.execute("insert into WEARERACCOUNTABILITYHIST (WEARERACCOUNTABILITYHIST_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, DELIVERYDATE, QUANTITYDELIVERED, "
					+ "QUANTITYRETURNED) values (22951, 22951, 22951, DATE '2026-05-04', 3, 1), (22952, 22951, 22951, DATE '2026-03-02', 2, 2)");
		}
	}

	@After
	public void endTransaction()
	{
		// The transaction is ended before the nested session that was opened around it.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void theStandardInventoriesOfTheRoutesCustomersAndTheTrucksStockPerArticle() throws Exception
	{
		List<?> standard = Main.getBean(IPDStandardInventory.class).getAllStandardInventoryForRA(Arrays.asList(22951L));
		assertEquals(2, standard.size());
		assertEquals(22952L, ((Number) ((Map<?, ?>) standard.get(1)).get("PRODUCT_ID")).longValue());

		List<?> stock = Main.getBean(IPDStockRoomProduct.class).getTruckStockForRA(22951);
		assertEquals(2, stock.size());
		assertEquals(7, ((Number) ((Map<?, ?>) stock.get(0)).get("QUANTITY")).intValue());
		assertEquals(5, ((Number) ((Map<?, ?>) stock.get(1)).get("QUANTITY")).intValue());
	}

	@Test
	public void theWearersAccountabilityOfTheLastDaysUpToTheDrivingDate() throws Exception
	{
		List<DeliveryDateDTO> history = Main.getBean(IPDWearerAccountabilityHist.class)
				.getWearerAccoutabilityHistForRa(Arrays.asList(22951L, 22952L), 30, Date.valueOf("2026-05-11"), 800);
		// Of customers 22951 and 22952 only the first has a wearer, and only that wearer's row of
		// 2026-05-04 is recent enough, hence one row with 3 delivered and 1 returned.
		assertEquals(1, history.size());
		assertEquals(22951, history.get(0).getWearerEmploymentID());
		assertEquals(3, history.get(0).getQuantityDelivered());
		assertEquals(1, history.get(0).getQuantityReturned());
	}
}
