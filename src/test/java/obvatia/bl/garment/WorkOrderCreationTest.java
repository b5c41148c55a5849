/*
 * Tests garment work orders and stock moves through the data layer and services. `startServer`
 * creates the work-order number sequence for business unit code I22W on a separate committed
 * connection. Each test then seeds a plant and two business units inside a nested session: 22101
 * (code I22W, with that sequence) and 22102 (code I22X, with none). Orders built by `workOrder`
 * carry number −999 and are written by `IPDWorkOrder.create`. The tests check that orders are
 * numbered from the sequence, that filled quantities add up, and that creation fails for a unit
 * with no sequence. Two further tests seed stock rows directly, then check a customer-owned stock
 * move and emblem reservations.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.exceptions.ServerArchipelException;

/** The work orders the generators build (number -999, lines held) as the delegate writes them, and issues filling their lines. */
public class WorkOrderCreationTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// work order numbers run per business unit; a sequence is made on a connection of its own
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			// `if not exists` lets the class run again against the same database without failing.
			// Committing makes the sequence visible outside this connection.
			st.executeUpdate("create sequence if not exists SEQ_WORKORDER_I22W start with 2201");
			con.commit();
		}
		finally
		{
			// The connection is closed with `false` even if creating the sequence throws.
			Main.getConnectionHelper().closeConn(con, false);
		}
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
			st.execute("insert into PLANT (PLANT_ID, CODE, NAME) values (22101, 'I22W', 'Plant 22')");
			// Business unit 22102 shares the plant but has no matching sequence, which the failure
			// test relies on.
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (22101, 'I22W', 'BU 22', 22101), (22102, 'I22X', 'No sequence', 22101)");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * `number` returns column 1 of the first row as a `long`, or −1 when there is no row. A SQL
	 * NULL, such as `sum` over no rows, reads as 0 through `getLong`.
	 */
	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/**
	 * `workOrder` builds one order line per quantity, on products 22101, 22102 and so on. For
	 * example, `workOrder(22101, 3, 1)` gives product 22101 × 3 and product 22102 × 1. Number −999
	 * and origin 1 are set on every order it builds.
	 */
	private static WorkOrder workOrder(long businessUnitID, int... quantities)
	{
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(-999L);
		wo.setOrigin(1);
		wo.setBusinessUnit(new BusinessUnit(businessUnitID));
		List<WorkOrderLine> lines = new ArrayList<>();
		for (int i = 0; i < quantities.length; i++)
		{
			WorkOrderLine line = new WorkOrderLine();
			line.setProduct(new Product(22101 + i));
			line.setQuantityOrdered(quantities[i]);
			lines.add(line);
		}
		wo.setAllWorkOrderLines(lines);
		return wo;
	}

	@Test
	public void aGeneratedWorkOrderTakesTheNextNumberOfItsBusinessUnitAndIsWrittenWithItsLinesWhichIssuesFill() throws Exception
	{
		IPDWorkOrder pd = Main.getBean(IPDWorkOrder.class);
		// `create` returns the new `WORKORDER_ID`, which is used below to read back the stored
		// number and lines.
		long id = pd.create(workOrder(22101, 3, 1));
		long first = number("select WORKORDERNUMBER from WORKORDER where WORKORDER_ID = " + id);
		assertEquals(2, number("select count(*) from WORKORDERLINE where WORKORDER_ID = " + id));
		assertEquals(3, number("select QUANTITYORDERED from WORKORDERLINE where WORKORDER_ID = " + id + " and PRODUCT_LINK_ID = 22101"));
		long second = pd.create(workOrder(22101, 2));
		// Both orders draw from the same business unit's sequence, so the second number is the
		// first plus 1.
		assertEquals(first + 1, number("select WORKORDERNUMBER from WORKORDER where WORKORDER_ID = " + second));

		// each issue adds to the filled quantity, the ordered one stays
		long lineID = number("select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = " + id + " and PRODUCT_LINK_ID = 22101");
		IPDWorkOrderLine pdLine = Main.getBean(IPDWorkOrderLine.class);
		// Issues of 1 and then 2 should add up to a filled quantity of 3. The ordered quantity of
		// 3 is read back afterwards to show it is unchanged.
		pdLine.updateQuantity(lineID, 1);
		pdLine.updateQuantity(lineID, 2);
		assertEquals(3, number("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = " + lineID));
		assertEquals(3, number("select QUANTITYORDERED from WORKORDERLINE where WORKORDERLINE_ID = " + lineID));
	}

	@Test
	public void aBusinessUnitWithoutAWorkOrderSequenceGetsNoWorkOrder() throws Exception
	{
		try
		{
			// Only `ServerArchipelException` is caught; any other exception fails the test. The
			// count in the catch shows the failed create wrote no order for 22102.
			Main.getBean(IPDWorkOrder.class).create(workOrder(22102, 1));
			fail("a work order without a number sequence");
		}
		catch (ServerArchipelException e)
		{
			assertEquals(0, number("select count(*) from WORKORDER where BUSINESSUNIT_ID = 22102"));
		}
	}

	@Test
	public void aBoughtOutGarmentOnStockMovesFromTheStockNotCustomerOwnedToTheCustomersOwnedStock() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, UNIQUEID) values (35201, 35201, 'S4L')");
		}
		StockRoomService service = Main.getBean(StockRoomService.class);
		// A stock definition and a reservation per grade are created for the 35201 test IDs, and a
		// stock quantity of 1 is stored on them. `related` is the reservation the garment should
		// leave.
		long related = service.createOrGetStockReservationPerGrade(service.createOrGetStockDefinitionPerItem(35201, 35201, 35201, -1, false, true), 35201, true);
		service.createOrStoreStockQuantity(related, 35201, 1, true);
		obvatia.bl.scan.UniqueItem item = new obvatia.bl.scan.UniqueItemPool(35201);
		item.setProduct(new Product(35201));
		item.setSizeDefinition(new obvatia.bl.product.SizeDefinition(35201));
		item.setUniqueItemFixedInfo(new obvatia.bl.scan.UniqueItemFixedInfo(35201));
		item.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(35201));
		item.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(35201));
		// the buy-out makes the garment customer owned before it moves its stock
		item.setCustomerOwned(true);
		// The garment is moved for customer 35201, the same customer the customer-owned definition
		// is checked for below.
		service.moveUIFromCustomerRelatedStockToCustomerOwnedStock(item, 35201);
		// The old reservation drops from 1 to 0 unique pieces.
		assertEquals(0, number("select QTYUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = " + related));
		// The single piece must show up at the same location, under a definition flagged
		// `CUSTOMEROWNED` 'Y' for customer 35201.
		assertEquals(1, number("select Q.QTYUNIQUE from STOCKQUANTITY Q, STOCKRESERVATIONPERGRADE G, STOCKDEFINITIONPERITEM D where Q.STOCKROOMLOCATION_ID = 35201 "
				+ "and G.STOCKRESERVATIONPERGRADE_ID = Q.STOCKRESERVATIONPERGRADE_ID and D.STOCKDEFINITIONPERITEM_ID = G.STOCKDEFINITIONPERITEM_ID "
				+ "and D.CUSTOMEROWNED = 'Y' and D.CUSTOMER_ID = 35201"));
	}

	@Test
	public void reservingAWorkOrderLineReservesItsEmblemsInTheStockRoomServingTheBusinessUnit() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE) values (38521, 'I38S')");
			// Stockroom 38521 is linked to business unit 22101 with priority 1, and the work order
			// belongs to that unit.
			st.execute("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY) values (22101, 38521, 1)");
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, DELIVERFROM) values (38521, 38521, 22101, 2)");
			st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, QUANTITYORDERED, "
					+ "QUANTITYFILLED, QUANTITYCANCELLED) values (38521, 38521, 38521, 38521, 38521, 1, 0, 0)");
			// The emblem requests 2 pieces of product 38522 in size 38522 for the order line, with
			// none issued yet.
			st.execute("insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, WORKORDERLINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, QTYREQUESTED, QTYISSUED) "
					+ "values (38521, 38521, 38522, 38522, 2, 0)");
			// The stock definition is for the emblem's product and size in the serving stockroom.
			// It is not customer owned, and its grade 38521 matches the order line's quality
			// grade. Five non-unique pieces are on hand.
			st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED) "
					+ "values (38521, 38521, 38522, 38522, 'N')");
			st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) "
					+ "values (38521, 38521, 38521, 5)");
		}
		Main.getBean(GarmentService.class).makeReservations(38521, 2);
		// The emblem reservation totals 2, the requested amount, taken from the 5 on hand. The
		// grade's reserved quantity below rises to match.
		assertEquals(2, number("select sum(QUANTITY) from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = 38521 and STOCKRESERVATIONPERGRADE_ID = 38521"));
		assertEquals(2, number("select QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 38521"));
	}
}
