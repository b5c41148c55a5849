/*
 * Tests work order generation against committed rows. startServer creates, over plain JDBC, a
 * plant, a business unit, a customer, one wearer with two inventory lines, and delivery days, all
 * with ids around 22560; removeRows deletes them once after all tests. Each test runs in a nested
 * session on plant and business unit 22560 and adds its own committed rows and any missing system
 * settings. It then calls a generator bean and checks the outcome with number, on rows read
 * through connections of their own. Its finally block ends the transaction and deletes only what
 * that test added.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOWoGeneration;
import obvatia.dto.garment.DTOWoReplacement;

/**
 * A wearer's work order generated from the wearer inventory (committed: the generator commits its
 * own transaction): numbered by the business unit, a line per inventory line still to be issued.
 */
public class WorkOrderGeneratorTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// Opens a connection of its own from the connection helper; the whole fixture is committed
		// on it once, at the end.
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			// Named after business unit code I22BW, as the other tests name theirs after their own
			// unit codes. The first test expects work order number 2201, this start value.
			st.executeUpdate("create sequence if not exists SEQ_WORKORDER_I22BW start with 2201");
			st.executeUpdate("insert into PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) values (22560, 'ACTIVATEMAINORDER', '0'), (22560, 'SWINGSUITMETHOD', '0')");
			st.executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME) values (22560, 'I22BW', 'Plant 22B')");
			st.executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (22560, 'I22BW', 'BU 22B', 22560)");
			st.executeUpdate("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (22560, 'I22BQ')");
			// The customer's default business unit and quality grade are the rows just inserted;
			// debtor and master account use the customer's own id.
			st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, QUALITYGRADE_ID, "
					+ "DEBTOR_ID, MASTERACCOUNT_ID) values (22560, 22560, 'Customer 22B', 'Y', 22560, 22560, 22560, 22560)");
			st.executeUpdate("insert into FABRIC (FABRIC_ID, CODE) values (22560, 'I22BC')");
			st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, FABRIC_ID) values (22560, 'I22BA', 22560), (22561, 'I22BB', 22560)");
			st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (22560, 'I22BL')");
			st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (22560, 'I22BF')");
			// Both products are on the customer's list in size 22560 and finishing 22560, active
			// from 2020 to 2099, so they are active on any run date between those years.
			st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "DATEACTIVE, DATEINACTIVE) values (22560, 22560, 22560, 22560, 22560, DATE '2020-01-01', DATE '2099-12-31'), "
					+ "(22561, 22560, 22561, 22560, 22560, DATE '2020-01-01', DATE '2099-12-31')");
			st.executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, DATEACTIVE, DATEINACTIVE) values (22560, 22560, 1, DATE '2020-01-01', DATE '2099-12-31')");
			st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (22560, 22560, 1, 'Dept', 'Y')");
			st.executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (22560, 'Main 22', '2200', 'Town')");
			st.executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) values (22560, 22560, 'I22BD', 22560, 'Y')");
			st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (22560, 22560, 22560, 22560, 1, 'Distribution point', 'Y')");
			// The wearer's only employment, sequence 1, at distribution and delivery point 22560;
			// the inventory lines below belong to it.
			st.executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID) values (22560, 22560, 1, 22560, 22560)");
			// three of the first article and one of the second to be issued, none in circulation
			st.executeUpdate("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
					+ "MAXINVENTORY, CIRCINVENTORY, PERSONALIZEDGARMENT, DATEACTIVE, DATEINACTIVE, TIMESTAMP) values "
					+ "(22560, 22560, 22560, 22560, 22560, 3, 0, 'Y', DATE '2020-01-01', DATE '2099-12-31', TIMESTAMP '2026-01-01 00:00:00'), "
					+ "(22561, 22560, 22561, 22560, 22560, 1, 0, 'Y', DATE '2020-01-01', DATE '2099-12-31', null)");
			// delivered every day of the week
			st.executeUpdate("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (22560, 'I22BS', 1, 0)");
			// A route stop for the customer, to which the delivery scheme is attached for each day
			// below.
			st.executeUpdate("insert into ROUTESTOP (ROUTESTOP_ID, CUSTOMER_ID, STOPTYPE) values (22560, 22560, 1)");
			// Days 1 to 7 get DAY_IDs 22571 to 22577, the range that removeRows deletes. For each
			// day the stop uses scheme 22560 and the customer gets a delivery day row.
			for (int day = 1; day <= 7; day++)
			{
				st.executeUpdate("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (" + (22570 + day) + ", " + day + ", 'I22B" + day + "')");
				st.executeUpdate("insert into DELIVERYSCHEMESPERSTOP (ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (22560, 22560, " + (22570 + day) + ", 22560)");
				st.executeUpdate("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (22560, " + (22570 + day) + ", 2, 'D')");
			}
			// The inserts above become visible to other connections only once this commit runs.
			con.commit();
		}
		finally
		{
			// The connection is closed whether or not the inserts succeeded.
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/** The committed rows of this test, reference rows among them (days, grade, products), are taken out again. */
	@AfterClass
	public static void removeRows() throws Exception
	{
		// Lines are removed before their work orders, including the order the first test leaves
		// for business unit 22560.
		executeCommitted("delete from WORKORDERLINE where WORKORDER_ID in (select WORKORDER_ID from WORKORDER where BUSINESSUNIT_ID = 22560)");
		executeCommitted("delete from WORKORDER where BUSINESSUNIT_ID = 22560");
		executeCommitted("delete from DELIVERYSCHEMESPERSTOP where CUSTOMER_ID = 22560");
		executeCommitted("delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = 22560");
		executeCommitted("delete from DAY where DAY_ID between 22571 and 22577");
		executeCommitted("delete from PLANTSYSTEMSETTING where PLANT_ID = 22560");
		executeCommitted("delete from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 22560");
		executeCommitted("delete from PRODUCT where PRODUCT_ID in (22560, 22561)");
		executeCommitted("delete from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 22560");
		// Each row is deleted through the column named after its table plus _ID, so this loop only
		// fits tables named that way, all with id 22560.
		for (String table : new String[] { "WEAREREMPLOYMENT", "WEARER", "DISTRIBUTIONPOINT", "DELIVERYPOINT", "ADDRESS", "DEPARTMENT", "CUSTOMER", "ROUTESTOP",
				"DELIVERYSCHEME", "QUALITYGRADE", "SIZEDEFINITION", "FINISHINGMETHOD", "FABRIC", "BUSINESSUNIT", "PLANT" })
			executeCommitted("delete from " + table + " where " + table + "_ID = 22560");
	}

	/**
	 * Each test runs in a nested session for plant and business unit 22560 (code I22BW), language
	 * 1 with code EN, and user profile 22001; endSession ends it again.
	 */
	@Before
	public void startSession() throws Exception
	{
		Plant plant = new Plant(22560);
		plant.setCode("I22BW");
		BusinessUnit bu = new BusinessUnit(22560);
		bu.setCode("I22BW");
		bu.setPlant(plant);
		Language language = new Language(1);
		language.setCode("EN");
		Session session = new Session();
		session.setCurrentLanguage(language);
		session.setSysUserProfile(new SysUserProfile(22001));
		session.setPlant(plant);
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession()
	{
		// Ends any transaction the test left open, before the nested session it ran in is closed.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Runs a query on its own connection and returns the first column of the first row as a long,
	 * or -1 when there is no row. A missing row therefore shows up in an assertion as -1.
	 */
	private static long number(String sql) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (ResultSet rs = con.createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getLong(1) : -1;
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/**
	 * Runs one update on its own connection and commits it at once. The returned row count lets
	 * callers tell whether a conditional insert added a row.
	 */
	private static int executeCommitted(String sql) throws Exception
	{
		Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			int rows = st.executeUpdate(sql);
			con.commit();
			return rows;
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	/** The system settings the generator reads, added (committed) where absent; the codes added. */
	private static List<String> addSettings(String... codesAndValues) throws Exception
	{
		List<String> added = new ArrayList<>();
		// Arguments are read in pairs, code then value, and an odd count throws on the last code.
		// The insert selects from DUAL only when no row has the code, so an existing setting keeps
		// its value and is left off the list. The tests' cleanup then removes only the codes
		// returned.
		for (int i = 0; i < codesAndValues.length; i += 2)
			if (executeCommitted("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select '" + codesAndValues[i] + "', '" + codesAndValues[i + 1] + "' from DUAL "
					+ "where not exists (select 1 from SYSTEMSETTING where CODE = '" + codesAndValues[i] + "')") > 0)
				added.add(codesAndValues[i]);
		return added;
	}

	@Test
	public void theWearersWorkOrderIsNumberedByItsBusinessUnitWithALinePerArticleToIssue() throws Exception
	{
		// Request and needed date are both today, with reason code 22560; business unit 22560 and
		// stock room -1 are set below.
		DTOWoReplacement dto = new DTOWoReplacement(null, new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), new ReasonCode(22560));
		dto.setBusinessUnit(new BusinessUnit(22560));
		dto.setStockroomID(-1);
		List<String> added = addSettings("WORKORDERRESERVATION", "0", "WEBWORKORDERRESERVATION", "0", "MAKECIRC=MAXONCHANGEMAX", "0");
		// A size with code '*' is added as 22569 only if none exists, and only in that case is it
		// deleted in finally.
		boolean sizeStarAdded = executeCommitted("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 22569, '*' from DUAL "
				+ "where not exists (select 1 from SIZEDEFINITION where CODE = '*')") > 0;
		try
		{
			// Uses wearer 22560 from the class fixture. The committed order is left in place for
			// removeRows, which deletes by business unit 22560.
			WorkOrderGenerationResult result = Main.getBean(WorkOrderGenerator.class).generateWorkOrders(null, new Wearer(22560), 0, dto, new DTOWoGeneration());
			// On failure the assertion shows the result's error message.
			assertEquals(result.getErrorMessage(), 1, result.getWorkOrderList().size());
			long id = result.getWorkOrderList().get(0).getID();
			// 2201 is the start value of SEQ_WORKORDER_I22BW, so this is the first number drawn
			// from it.
			assertEquals(2201, number("select WORKORDERNUMBER from WORKORDER where WORKORDER_ID = " + id));
			// One line per inventory line: 3 ordered for product 22560 and 1 for 22561, the maxima
			// set up with none in circulation.
			assertEquals(3, number("select QUANTITYORDERED from WORKORDERLINE where WORKORDER_ID = " + id + " and PRODUCT_LINK_ID = 22560"));
			assertEquals(1, number("select QUANTITYORDERED from WORKORDERLINE where WORKORDER_ID = " + id + " and PRODUCT_LINK_ID = 22561"));
		}
		finally
		{
			for (String code : added)
				executeCommitted("delete from SYSTEMSETTING where CODE = '" + code + "'");
			if (sizeStarAdded)
				executeCommitted("delete from SIZEDEFINITION where SIZEDEFINITION_ID = 22569");
		}
	}

	/** A wearer with two employments, each with a line to issue: the work orders of both come back, one per employment or per inventory line. */
	@Test
	public void theWorkOrdersOfEveryEmploymentOfTheWearerAreReturned() throws Exception
	{
		// A business unit of its own, code I22BY, with a sequence named after that code, as
		// startServer does for I22BW.
		executeCommitted("create sequence if not exists SEQ_WORKORDER_I22BY start with 1");
		executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (22567, 'I22BY', 'BU 22BY', 22560)");
		// Wearers 22562 and 22564 (step 2) each get employments wearer and wearer + 1 with
		// sequence numbers 1 and 2; for example 22564 gets 22564 and 22565. Each employment gets
		// one inventory line of the same id for product 22560, with maximum 2 and none in
		// circulation.
		for (long wearer = 22562; wearer <= 22564; wearer += 2)
		{
			executeCommitted("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, DATEACTIVE, DATEINACTIVE) values (" + wearer + ", 22560, " + wearer
					+ ", DATE '2020-01-01', DATE '2099-12-31')");
			for (long employment = wearer; employment <= wearer + 1; employment++)
			{
				executeCommitted("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID) values ("
						+ employment + ", " + wearer + ", " + (employment - wearer + 1) + ", 22560, 22560)");
				executeCommitted("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
						+ "MAXINVENTORY, CIRCINVENTORY, PERSONALIZEDGARMENT, DATEACTIVE, DATEINACTIVE) values (" + employment + ", " + employment
						+ ", 22560, 22560, 22560, 2, 0, 'Y', DATE '2020-01-01', DATE '2099-12-31')");
			}
		}
		List<String> added = addSettings("WORKORDERRESERVATION", "0", "WEBWORKORDERRESERVATION", "0", "MAKECIRC=MAXONCHANGEMAX", "0");
		boolean sizeStarAdded = executeCommitted("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 22569, '*' from DUAL "
				+ "where not exists (select 1 from SIZEDEFINITION where CODE = '*')") > 0;
		try
		{
			for (long wearer = 22562; wearer <= 22564; wearer += 2)
			{
				// A fresh replacement DTO and generation DTO for each wearer, both for business
				// unit 22567.
				DTOWoReplacement dto = new DTOWoReplacement(null, new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), new ReasonCode(22560));
				dto.setBusinessUnit(new BusinessUnit(22567));
				dto.setStockroomID(-1);
				DTOWoGeneration dtoGen = new DTOWoGeneration();
				// Wearer 22562 runs with the default and wearer 22564 with a work order per
				// inventory line. Either way two orders are expected, because each wearer has two
				// employments with one line each.
				dtoGen.setCreateWoPerInventoryLine(wearer == 22564);
				WorkOrderGenerationResult result = Main.getBean(WorkOrderGenerator.class).generateWorkOrders(null, new Wearer(wearer), 0, dto, dtoGen);
				assertEquals(result.getErrorMessage(), 2, result.getWorkOrderList().size());
				// Both returned orders must have lines, so the distinct order ids among the lines
				// of the two ids must number 2.
				assertEquals(2, number("select count(distinct WORKORDER_ID) from WORKORDERLINE where WORKORDER_ID in ("
						+ result.getWorkOrderList().get(0).getID() + ", " + result.getWorkOrderList().get(1).getID() + ")"));
			}
		}
		finally
		{
			// The transaction is ended before the committed cleanup.
			Transaction.end(false);
			for (String code : added)
				executeCommitted("delete from SYSTEMSETTING where CODE = '" + code + "'");
			if (sizeStarAdded)
				executeCommitted("delete from SIZEDEFINITION where SIZEDEFINITION_ID = 22569");
			executeCommitted("delete from WORKORDERLINE where WORKORDER_ID in (select WORKORDER_ID from WORKORDER where BUSINESSUNIT_ID = 22567)");
			executeCommitted("delete from WORKORDER where BUSINESSUNIT_ID = 22567");
			// Ids 22562 to 22565 cover all four inventory lines and employments of the two
			// wearers.
			executeCommitted("delete from WEARERINVENTORY where WEARERINVENTORY_ID between 22562 and 22565");
			executeCommitted("delete from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID between 22562 and 22565");
			executeCommitted("delete from WEARER where WEARER_ID in (22562, 22564)");
			executeCommitted("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 22567");
		}
	}

	@Test
	public void garmentsReturnedToStockGetTheirReplacementWorkOrdersForTheirWearerActiveSince2020() throws Exception
	{
		// Business unit 22566 (code I22BX), with a sequence of its own, holds the two garments.
		executeCommitted("create sequence if not exists SEQ_WORKORDER_I22BX start with 1");
		executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (22566, 'I22BX', 'BU 22BX', 22560)");
		for (long id = 22565; id <= 22566; id++)
		{
			executeCommitted("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, BUSINESSUNIT_ID, "
					+ "STATUS_ID, STAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + id + ", 'I22BG" + id + "', 2, 22560, 22560, 22560, 22566, 119, 201, 22001, TIMESTAMP '2026-01-01 00:00:00')");
			executeCommitted("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (" + id + ", 22560, 22560, 22001, TIMESTAMP '2026-01-01 00:00:00')");
			executeCommitted("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (" + id + ")");
		}
		// ACTIVATEREPLACEMENTFLAG is added besides the settings the other tests add.
		List<String> added = addSettings("WORKORDERRESERVATION", "0", "WEBWORKORDERRESERVATION", "0", "MAKECIRC=MAXONCHANGEMAX", "0", "ACTIVATEREPLACEMENTFLAG", "0");
		// the flags a replacement puts on garments: shown before replacement (20), returned to stock (7), to replace (4)
		List<Integer> flags = new ArrayList<>();
		// Automatic flag n is mapped to flag 22540 + n (20 to 22560, 7 to 22547, 4 to 22544), but
		// only if that automatic flag is absent. Only then is the FLAG row added and remembered
		// for cleanup.
		for (int automatic : new int[] { 20, 7, 4 })
			if (executeCommitted("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID) select " + automatic + ", " + (22540 + automatic) + " from DUAL "
					+ "where not exists (select 1 from AUTOMATICFLAG where AUTOMATICFLAG_ID = " + automatic + ")") > 0)
			{
				flags.add(22540 + automatic);
				executeCommitted("insert into FLAG (FLAG_ID, CODE, FLAGTYPE) values (" + (22540 + automatic) + ", 'I22B" + automatic + "', 1)");
			}
		try
		{
			// One date serves the template's request and needed dates and the replacement DTO.
			Date today = new Date(System.currentTimeMillis());
			for (long id = 22565; id <= 22566; id++)
			{
				// A template replacement order, dated today with processing stock room -1,
				// attached to the garment below.
				WorkOrder template = new WorkOrder();
				template.setRequestDate(today);
				template.setNeededDate(today);
				template.setProcessingStockRoom(new StockRoom(-1));
				// The garment object carries the employment, inventory line, product, customer and
				// business unit for the procedure; it is wrapped in the return-to-stock DTO.
				obvatia.bl.scan.UniqueItemNonPool ui = new obvatia.bl.scan.UniqueItemNonPool(id);
				ui.setReplacementWorkOrder(template);
				ui.setWearerEmployment(new WearerEmployment(22560));
				ui.setWearerInventory(new WearerInventory(22560));
				ui.setProduct(new obvatia.bl.product.Product(22560));
				ui.setCustomer(new obvatia.bl.customer.Customer(22560));
				ui.setBusinessUnit(new BusinessUnit(22566));
				obvatia.dto.scan.DTOUniqueItemReturnToStock returned = new obvatia.dto.scan.DTOUniqueItemReturnToStock();
				returned.setUniqueItem(ui);
				List<WorkOrder> result = Main.getBean(obvatia.dal.garment.ReplacementRenewalProcedure.class).generateWOReplForItemReturnToStockInBatch(
						new ReasonCode(22560), null, null, returned, null, new DTOWoReplacement(null, today, today, null));
				// One order per garment. The next check joins the garment's
				// REPLACEMENTWORKORDERLINE_ID to a line of that order, so number gives -1 if the
				// garment points at no such line.
				assertEquals(1, result.size());
				// the garment waits for the line that replaces it
				assertEquals(1, number("select WOL.QUANTITYORDERED from WORKORDERLINE WOL join UNIQUEITEMNONPOOL UINP on UINP.REPLACEMENTWORKORDERLINE_ID = WOL.WORKORDERLINE_ID "
						+ "where WOL.WORKORDER_ID = " + result.get(0).getID() + " and UINP.UNIQUEITEM_ID = " + id));
			}
		}
		finally
		{
			Transaction.end(false);
			for (String code : added)
				executeCommitted("delete from SYSTEMSETTING where CODE = '" + code + "'");
			for (int flag : flags)
			{
				// Automatic flags are deleted before the FLAG rows they point to, and only for the
				// flags this test added.
				executeCommitted("delete from AUTOMATICFLAG where FLAG_ID = " + flag);
				executeCommitted("delete from FLAG where FLAG_ID = " + flag);
			}
			// Flag rows the run put on the two garments go before the garments themselves.
			executeCommitted("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID in (22565, 22566)");
			executeCommitted("delete from WORKORDERLINE where WORKORDER_ID in (select WORKORDER_ID from WORKORDER where BUSINESSUNIT_ID = 22566)");
			executeCommitted("delete from WORKORDER where BUSINESSUNIT_ID = 22566");
			for (String table : new String[] { "UNIQUEITEMFIXEDINFO", "UNIQUEITEMNONPOOL", "UNIQUEITEM" })
				executeCommitted("delete from " + table + " where UNIQUEITEM_ID in (22565, 22566)");
			executeCommitted("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 22566");
		}
	}

	/**
	 * A website order with central stock for a wearer whose two lines are kept in different stock rooms: a work order per stock room,
	 * each processed by the stock room of its own line.
	 */
	@Test
	public void aWebsiteOrderWithCentralStockGivesEachWorkOrderTheStockRoomOfItsOwnLines() throws Exception
	{
		// Business unit 46560 (code I46W) with its own sequence, plus a reason code and a product
		// group. Through CUSTOMERACTIVITIES, the group's activity for customer 22560 has this unit
		// as its process business unit.
		executeCommitted("create sequence if not exists SEQ_WORKORDER_I46W start with 1");
		executeCommitted("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (46560, 'I46W', 'BU 46W', 22560)");
		executeCommitted("insert into REASONCODE (REASONCODE_ID, CODE) values (46560, 'I46R')");
		executeCommitted("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (46560, 'I46G', 46560)");
		executeCommitted("insert into CUSTOMERACTIVITIES (ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID) values (46560, 22560, 46560)");
		// Two non-fixed stock rooms serve unit 46560: 46561 with priority 1 and 46562 with
		// priority 2.
		executeCommitted("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, FIXEDSTOCKROOM) values (46561, 'I46S1', 'Stock room 1', 'N'), (46562, 'I46S2', 'Stock room 2', 'N')");
		executeCommitted("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY) values (46560, 46561, 1), (46560, 46562, 2)");
		// Products 46560 and 46561 go in the group and on the customer's list. Each has a stock
		// definition whose id is the product id and whose stock room is product + 1.
		for (long product = 46560; product <= 46561; product++)
		{
			executeCommitted("insert into PRODUCT (PRODUCT_ID, CODE, FABRIC_ID, PRODUCTGROUP_ID) values (" + product + ", 'I46P" + product + "', 22560, 46560)");
			executeCommitted("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (" + product + ", 22560, " + product + ", 22560, 22560, DATE '2020-01-01', DATE '2099-12-31')");
			// the first article is kept in the first stock room, the second in the second
			executeCommitted("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (" + product + ", "
					+ (product + 1) + ", " + product + ", 22560)");
		}
		// Wearer 46560 sits at distribution point 46560 of department 46560, both under cost
		// center 46560, and has one inventory line of 1 for each product.
		executeCommitted("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, DATEACTIVE, DATEINACTIVE) values (46560, 22560, 46560, DATE '2020-01-01', DATE '2099-12-31')");
		executeCommitted("insert into COSTCENTER (COSTCENTER_ID, CODE, CUSTOMER_ID, DESCRIPTION) values (46560, 'I46C', 22560, 'Cost centre')");
		executeCommitted("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) values (46560, 22560, 46560, 'Dept 46', 'Y', 46560)");
		executeCommitted("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COSTCENTER_ID) "
				+ "values (46560, 46560, 22560, 22560, 46560, 'Distribution point 46', 'Y', 46560)");
		executeCommitted("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID) values (46560, 46560, 1, 46560, 22560)");
		executeCommitted("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
				+ "MAXINVENTORY, CIRCINVENTORY, PERSONALIZEDGARMENT, DATEACTIVE, DATEINACTIVE) values "
				+ "(46560, 46560, 46560, 22560, 22560, 1, 0, 'Y', DATE '2020-01-01', DATE '2099-12-31'), "
				+ "(46561, 46560, 46561, 22560, 22560, 1, 0, 'Y', DATE '2020-01-01', DATE '2099-12-31')");
		List<String> added = addSettings("WORKORDERRESERVATION", "0", "WEBWORKORDERRESERVATION", "0", "MAKECIRC=MAXONCHANGEMAX", "0");
		boolean sizeStarAdded = executeCommitted("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 22569, '*' from DUAL "
				+ "where not exists (select 1 from SIZEDEFINITION where CODE = '*')") > 0;
		try
		{
			WorkOrderGenerator generator = Main.getBean(WorkOrderGenerator.class);
			// central stock on for this generator only (the bean is a proxy of its own instance)
			Object target = generator;
			// The bean may be wrapped in several proxies, so the loop unwraps until the target
			// object and sets its hasCentralStock field directly. A field set on a proxy would not
			// reach the target.
			while (AopUtils.isAopProxy(target))
				target = ((Advised) target).getTargetSource().getTarget();
			((WorkOrderGenerator) target).hasCentralStock = true;
			WorkOrderGenerationResult result = generator.generateWorkOrderFromWEBSiteOnlyOnTrans(true, 46560, 46560, new Date(System.currentTimeMillis()),
					"I46", null, false, false, null, null, -1, false, -1);
			// Two work orders are expected, one per stock room; on failure the error message is
			// shown.
			assertEquals(result.getErrorMessage(), 2, result.getWorkOrderList().size());
			// For each product, the order holding its line must be processed by stock room product
			// + 1; for example, the line of 46560 by stock room 46561.
			for (long product = 46560; product <= 46561; product++)
				assertEquals(product + 1, number("select WO.PROCESSINGSTOCKROOM_ID from WORKORDER WO join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID "
						+ "where WO.BUSINESSUNIT_ID = 46560 and WOL.PRODUCT_LINK_ID = " + product));
		}
		finally
		{
			Transaction.end(false);
			for (String code : added)
				executeCommitted("delete from SYSTEMSETTING where CODE = '" + code + "'");
			if (sizeStarAdded)
				executeCommitted("delete from SIZEDEFINITION where SIZEDEFINITION_ID = 22569");
			// Cleanup runs from work orders and wearer rows down to stock definitions, stock
			// rooms, activities, group, reason code and business unit.
			executeCommitted("delete from WORKORDERLINE where WORKORDER_ID in (select WORKORDER_ID from WORKORDER where BUSINESSUNIT_ID = 46560)");
			executeCommitted("delete from WORKORDER where BUSINESSUNIT_ID = 46560");
			executeCommitted("delete from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 46560");
			executeCommitted("delete from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = 46560");
			executeCommitted("delete from WEARER where WEARER_ID = 46560");
			for (String table : new String[] { "DISTRIBUTIONPOINT", "DEPARTMENT", "COSTCENTER" })
				executeCommitted("delete from " + table + " where " + table + "_ID = 46560");
			executeCommitted("delete from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID in (46560, 46561)");
			executeCommitted("delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID in (46560, 46561)");
			executeCommitted("delete from PRODUCT where PRODUCT_ID in (46560, 46561)");
			executeCommitted("delete from STOCKROOMSSERVICINGBU where BUSINESSUNIT_ID = 46560");
			executeCommitted("delete from STOCKROOM where STOCKROOM_ID in (46561, 46562)");
			executeCommitted("delete from CUSTOMERACTIVITIES where ACTIVITY_ID = 46560");
			executeCommitted("delete from PRODUCTGROUP where PRODUCTGROUP_ID = 46560");
			executeCommitted("delete from REASONCODE where REASONCODE_ID = 46560");
			executeCommitted("delete from BUSINESSUNIT where BUSINESSUNIT_ID = 46560");
		}
	}
}
