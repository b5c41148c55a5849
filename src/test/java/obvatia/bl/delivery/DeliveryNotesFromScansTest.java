/*
 * Checks DeliveryService and DeliveryNoteGenerator as they make packing notes from delivery scans,
 * work orders, soil counts and product lists, and as they process those notes. Once per class,
 * startServer commits a note number sequence and any missing plant settings. Before each test,
 * startSession opens a session of business unit I22 and inserts reference data, customer 22001 and
 * distribution point 22001; start then adds route control 22001. Tests call the service and read
 * the rows with number, and endTransaction closes both afterwards.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

/** Delivery notes made from the delivery scans of a route control, through DeliveryService. */
public class DeliveryNotesFromScansTest
{
	/**
	 * Must be the same day as the DATE literals that route controls, scans and notes are inserted
	 * with, because the route controls passed to the service carry this date.
	 */
	private static final Date DRIVING = Date.valueOf("2026-03-04");

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
		// reference data and the note number sequence, read or made on connections of their own
		executeCommitted("create sequence if not exists SEQ_DELIVERYNOTE_I22 start with 1");
		executeCommitted("insert into SYSTEMSETTING (CODE, SETTINGVALUE) select 'BATCHADDTOEXISTINGNOTE', 'N' from DUAL "
				+ "where not exists (select 1 from SYSTEMSETTING where CODE = 'BATCHADDTOEXISTINGNOTE')");
		// Each setting of plant 22001 is added only if absent: SETTLEMENTACTIVE gets N and the
		// other four get 0.
		for (String code : new String[] { "DELIVERYDETERMINATION", "LINKTOINVOICEDRC", "SALESDNONINVOICEDROUTE", "ROUTECONTROLCREATION", "SETTLEMENTACTIVE" })
			executeCommitted("insert into PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) select 22001, '" + code + "', '"
					+ ("SETTLEMENTACTIVE".equals(code) ? "N" : "0") + "' from DUAL where not exists (select 1 from PLANTSYSTEMSETTING where PLANT_ID = 22001 and CODE = '"
					+ code + "')");
	}

	static int executeCommitted(String sql) throws Exception
	{
		// Commits on a connection of its own and closes it in finally, returning the count of
		// changed rows.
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

	static void execute(String sql) throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute(sql);
		}
	}

	static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			// Returns -1 when no row comes back. The asserts on queries ending in is not null use
			// this to show that no note is linked.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** A session of business unit 22001 (code I22) of plant 22001, with its rows, a customer and its distribution point 22001. */
	static void startSession() throws Exception
	{
		// The session carries plant 22001 and business unit 22001 with code I22. It is started
		// before the inserts, which go through the transaction connection.
		Plant plant = new Plant(22001);
		BusinessUnit bu = new BusinessUnit(22001);
		bu.setCode("I22");
		bu.setPlant(plant);
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		session.setPlant(plant);
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
		// Rows follow the rows they name: currency before country, plant before business unit and
		// department, and the customer before its department, delivery point and distribution
		// point.
		execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (22001, 'EUR', 2, 2, 1)");
		execute("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, CURRENCY_ID, DEFAULTCURRENCY_ID) values (22001, 'NL', 'Netherlands', 22001, 22001)");
		execute("insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (22001, 'EN', 'English')");
		execute("insert into PLANT (PLANT_ID, CODE, NAME, COUNTRY_ID) values (22001, 'I22', 'Plant 22', 22001)");
		execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (22001, 'I22', 'BU 22', 22001)");
		execute("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, DESCRIPTION, PLANT_ID, DEFAULTDEPARTMENT) values (22001, 'I22', 'Garments', 22001, 'Y')");
		execute("insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, DEFAULTTRANSPORTARTICLE) values (22001, 'I22', 'Y')");
		execute("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (22001, 'Main 22', '2200', 'Town')");
		// Customer 22001 uses 22001 for its debtor, master account, business unit, visit address,
		// currency, country and language; its print and export flags are N.
		execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, VISITADDRESS_ID, "
				+ "CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, EXPORTDELNOTEINFO) "
				+ "values (22001, 22001, 'Customer 22', 'CUST22', 'Y', 22001, 22001, 22001, 22001, 22001, 22001, 22001, 'N', 'N', 'N')");
		// Scans, stops and work orders name the customer through CUSTOMER_LINK_ID 22001.
		execute("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (22001, 22001, 22001, 'Customer 22')");
		execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (22001, 22001, 1, 'Dept', 'Y')");
		execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) values (22001, 22001, 'I22', 22001, 'Y')");
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
				+ "values (22001, 22001, 22001, 22001, 1, 'Ward 22', 'Y')");
		execute("insert into PRODUCT (PRODUCT_ID, CODE) values (22001, 'I22A'), (22002, 'I22B')");
		execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (22001, 'M')");
	}

	@Before
	public void start() throws Exception
	{
		startSession();
		// Route control 22001, with packing status 0, is the route control that the scans name.
		execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, ACTIVE) values (22001, 22001, 22001, 'Route 22', 'Y')");
		execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (22001, 22001, 22001, DATE '2026-03-04', 0)");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		// The nested session is ended after the transaction, the reverse of the order in which
		// they were opened.
		ServerSessionMgr.endNestedSession();
	}

	/** A delivery scan of the business unit for distribution point 22001 on route control 22001, without a delivery point of its own. */
	private static void scan(long id, long productID, int outscanNoDelivery) throws Exception
	{
		// The scan id also serves as the unique item link id, so each scan is a distinct item. A
		// scan with outscanNoDelivery 1 is left off the note.
		execute("insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, "
				+ "SIZEDEFINITION_LINK_ID, ROUTECONTROL_ID, PLANNEDDELIVERYDATE, OUTSCANNODELIVERY) values (" + id + ", " + id + ", 22001, 22001, 22001, "
				+ productID + ", 22001, 22001, DATE '2026-03-04', " + outscanNoDelivery + ")");
	}

	@Test
	public void theScansOfARouteControlBecomeOneNoteWithALinePerArticleAndAreNotMadeAgain() throws Exception
	{
		// Two scans of product 22001 and one of product 22002 are to be delivered.
		scan(22011, 22001, 0);
		scan(22012, 22001, 0);
		scan(22013, 22002, 0);
		// out scanned without delivery: no note
		scan(22014, 22002, 1);
		RouteControl rc = new RouteControl(22001);
		rc.setDrivingDate(DRIVING);
		DeliveryService service = Main.getBean(DeliveryService.class);
		// Only the route control's id and driving date are set; the first and last arguments are
		// null.
		service.processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(null, rc, null);

		assertEquals(1, number("select count(*) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = 22001"));
		long noteID = number("select PACKINGNOTE_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = 22001");
		// the delivery point of the distribution point, the default transport article and plant department
		assertEquals(22001, number("select DELIVERYPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
		assertEquals(22001, number("select TRANSPORTARTICLE_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
		assertEquals(22001, number("select PLANTDEPARTMENT_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
		// Product 22001 has two scans, giving delivered amount 2. Product 22002 has one scan,
		// because the out scan without delivery is not counted.
		assertEquals(2, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = " + noteID + " and PRODUCT_ID = 22001"));
		assertEquals(1, number("select SCANNEDQTY from PACKINGNOTELINE where PACKINGNOTE_ID = " + noteID + " and PRODUCT_ID = 22002"));
		// Three of the four scans are linked to the note. Scan 22014 has no note, so the is not
		// null query finds no row and number gives -1.
		assertEquals(3, number("select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = " + noteID));
		assertEquals(-1, number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 22014 and PACKINGNOTE_ID is not null"));
		// without BATCHADDTOEXISTINGNOTE the note is processed at once: its status, when and by whom
		assertEquals(number("select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'"),
				number("select STATUS_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
		assertEquals(1, number("select 1 from PACKINGNOTE where PACKINGNOTE_ID = " + noteID + " and PROCESSEDTIMESTAMP is not null"));
		assertEquals(22001, number("select PROCESSEDSYSTEMUSER_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));

		// the scans are processed: a second run makes no note
		service.processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(null, rc, null);
		// Scans already linked to a note are not taken again, so the count stays at 1.
		assertEquals(1, number("select count(*) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = 22001"));
	}

	@Test
	public void aScanWithoutCustomerGetsTheNoteOfItsDistributionPointsCustomerOnThatCustomersRoute() throws Exception
	{
		// Sets ROUTECODECHECK to 0 and SETTLEMENTACTIVE to N; removeAddedSettings in finally takes
		// them away again.
		obvatia.dal.billing.BillingFixture.setting("ROUTECODECHECK", "0");
		obvatia.dal.billing.BillingFixture.setting("SETTLEMENTACTIVE", "N");
		try
		{
			// Wednesday routes of plant 22001: customer 22001 on route 22001, customer 5900201 on route 5900201
			execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (5900203, 3, 'W592')");
			execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (5900201, 'W592', 1, 0)");
			// Route 22001 now drives on day 5900203 (day number 3) under weekly scheme 5900201, as
			// does route 5900201 below.
			execute("update ROUTE set DRIVINGDAY_ID = 5900203, DELIVERYSCHEME_ID = 5900201 where ROUTE_ID = 22001");
			execute("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, ACTIVE, DRIVINGDAY_ID, DELIVERYSCHEME_ID) "
					+ "values (5900201, 22001, 5900201, 'Route 592', 'Y', 5900203, 5900201)");
			execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (5900201, 5900201, 22001, DATE '2026-03-04', 0)");
			execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, VISITADDRESS_ID, "
					+ "CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, EXPORTDELNOTEINFO) "
					+ "values (5900201, 5900201, 'Customer 592', 'CUST592', 'Y', 5900201, 5900201, 22001, 22001, 22001, 22001, 22001, 'N', 'N', 'N')");
			execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (5900201, 5900201, 1, 'Dept 592', 'Y')");
			execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) values (5900201, 5900201, 'W592', 22001, 'Y')");
			execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (5900201, 5900201, 5900201, 5900201, 1, 'Ward 592', 'Y')");
			// Customer 22001 is stop 3 on route 22001 and customer 5900201 is stop 4 on route
			// 5900201; both stops are active over the driving date.
			execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, DATEACTIVE, DATEINACTIVE) values "
					+ "(5900201, 22001, 22001, 3, DATE '2026-01-01', DATE '2099-01-01'), (5900202, 5900201, 5900201, 4, DATE '2026-01-01', DATE '2099-01-01')");
			scan(5900211, 22001, 0);
			// the second distribution point's scan names no customer
			execute("insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, "
					+ "SIZEDEFINITION_LINK_ID, ROUTECONTROL_ID, PLANNEDDELIVERYDATE, OUTSCANNODELIVERY) values (5900212, 5900212, 22001, 5900201, 22001, 22001, 22001, "
					+ "DATE '2026-03-04', 0)");
			RouteControl rc = new RouteControl(22001);
			rc.setDrivingDate(DRIVING);
			DeliveryNoteGenerator generator = Main.getBean(DeliveryNoteGenerator.class);
			// The generator is initialized before generating, with properties built from null.
			generator.initialize(new obvatia.util.PropertiesChecked(null));
			DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
			po.setDeliveryDate(DRIVING);
			// po carries the delivery date, and the route control goes in as a one-element
			// ArrayList.
			generator.generateFromDeliveryScans(null, new java.util.ArrayList<>(java.util.List.of(rc)), null, null, null, 2, false, 0, null, null, po,
					new PackingNoteLineForDeliveryNoteGeneration(), null);

			// Customer 22001's scan stays on route control 22001. The scan without a customer gets
			// route control 5900201, on route 5900201, where its distribution point's customer has
			// its stop.
			assertEquals(22001, number("select ROUTECONTROL_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = 22001"));
			assertEquals(5900201, number("select ROUTECONTROL_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = 5900201"));
		}
		finally
		{
			obvatia.dal.billing.BillingFixture.removeAddedSettings();
		}
	}

	@Test
	public void theScheduledRunMakesTheNotesOfTheScansOfItsPlantsRouteControlsOnly() throws Exception
	{
		scan(22016, 22001, 0);
		// a scan of no route control waits for one
		execute("insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, "
				+ "SIZEDEFINITION_LINK_ID, PLANNEDDELIVERYDATE) values (22017, 22017, 22001, 22001, 22001, 22002, 22001, DATE '2026-03-04')");
		// A plant process of plant 22001 replaces the route control, so this run is scoped by
		// plant rather than by one route control.
		obvatia.bl.applicationaccess.PlantProcess process = new obvatia.bl.applicationaccess.PlantProcess();
		process.setPlant(new Plant(22001));
		Main.getBean(DeliveryService.class).processScheduledGenerateGarmentDeliveryNotesFromDeliveryScans(null, null, process);
		long noteID = number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 22016");
		assertEquals(22001, number("select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
		// Scan 22017 names no route control, so it stays without a note.
		assertEquals(-1, number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 22017 and PACKINGNOTE_ID is not null"));
	}

	@Test
	public void aSalesOrderWithoutDistributionPointGetsANoteAtTheCustomersFirstOneWithWhatIsStillToDeliver() throws Exception
	{
		// Work order 22021 of customer 22001 has origin 6 and no wearer employment, so the order
		// itself gives no distribution point.
		execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, ORIGIN, BUSINESSUNIT_ID) values (22021, 22021, 22001, 6, 22001)");
		// To deliver per line is ordered minus filled minus cancelled. Product 22001 gives 3-1-0 =
		// 2, product 22002 gives 2-0-0 = 2, and its second line gives 1-1-0 = 0, leaving nothing.
		execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED) "
				+ "values (22021, 22021, 22001, 22001, 3, 1, 0), (22022, 22021, 22002, 22001, 2, 0, 0), (22023, 22021, 22002, 22001, 1, 1, 0)");
		WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
		// setDeliveryDate returns an object that has setWorkOrder, so the two calls chain.
		wopo.setDeliveryDate(DRIVING).setWorkOrder(new obvatia.bl.garment.WorkOrder(22021));
		java.util.List<PackingNote> notes = Main.getBean(DeliveryService.class).generateDeliveryNotesFromWorkOrder(null, wopo, false);
		assertEquals(1, notes.size());
		long noteID = notes.get(0).getID();
		// Distribution point 22001 is the customer's only one, and the note takes its delivery
		// point 22001.
		assertEquals(22001, number("select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
		assertEquals(22001, number("select DELIVERYPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
		assertEquals(2, number("select TOBEDELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = " + noteID + " and PRODUCT_ID = 22001"));
		assertEquals(2, number("select TOBEDELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = " + noteID + " and PRODUCT_ID = 22002"));
	}

	@Test
	public void aWearersWorkOrderGetsItsNoteAtTheDistributionPointOfTheWearersEmployment() throws Exception
	{
		// A second distribution point, 31002, of customer 22001; the note can only land on it
		// through the wearer.
		execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
				+ "values (31002, 22001, 22001, 22001, 2, 'Ward 31', 'Y')");
		execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (31001, 22001, 1)");
		// Employment 31001 places wearer 31001 at distribution point 31002, and the work order
		// links to that employment through WEAREREMPLOYMENT_LINK_ID.
		execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (31001, 31001, 1, 31002)");
		execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, ORIGIN, BUSINESSUNIT_ID) "
				+ "values (31001, 31001, 22001, 31001, 1, 22001)");
		execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED) "
				+ "values (31001, 31001, 22001, 22001, 2, 0, 0)");
		WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
		wopo.setDeliveryDate(DRIVING).setWorkOrder(new obvatia.bl.garment.WorkOrder(31001));
		long noteID = Main.getBean(DeliveryService.class).generateDeliveryNotesFromWorkOrder(null, wopo, false).get(0).getID();
		// The employment's distribution point wins over 22001. Two ordered, with nothing filled or
		// cancelled, leaves 2 to deliver.
		assertEquals(31002, number("select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
		assertEquals(2, number("select TOBEDELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = " + noteID + " and PRODUCT_ID = 22001"));
	}

	/** A stop of customer 22001 on route control 22001 with a soil count of distribution point 22001: product 22001 counted. */
	private static void soilCount(long stopID, int counted) throws Exception
	{
		// The stop id is reused as the soil count id and the line id, so each call needs a fresh
		// id. The test must insert finishing method 31001 first.
		execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, STOPTYPE) values (" + stopID + ", 22001, 22001, 1, 0, 1)");
		execute("insert into SOILCOUNT (SOILCOUNT_ID, DISTRIBUTIONPOINT_LINK_ID, STOP_ID, COUNTDATE) values (" + stopID + ", 22001, " + stopID + ", DATE '2026-03-04')");
		execute("insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, SOILCOUNT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, COUNTED, PROCESSEDSOILCOUNT) "
				+ "values (" + stopID + ", " + stopID + ", 22001, 22001, 31001, " + counted + ", 0)");
	}

	@Test
	public void whatWasPickedUpIsDeliveredEvenOnAStraightEvenReturnNoteOfTheStopWhichTakesWhatIsCountedLater() throws Exception
	{
		execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (31001, 'I31')");
		soilCount(31011, 4);
		RouteControl rc = new RouteControl(22001);
		rc.setDrivingDate(DRIVING);
		DeliveryService service = Main.getBean(DeliveryService.class);
		// The deliveries and pick-ups of the route control are read first and then processed for
		// that same route control.
		service.processDeliveriesAndPickUps(rc, service.getAllDeliveriesAndPickUps(rc));
		// The note to check is the one on stop 31011 flagged STRAIGHTEVENRETURN Y.
		long noteID = number("select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = 31011 and STRAIGHTEVENRETURN = 'Y'");
		assertEquals(22001, number("select TRANSPORTARTICLE_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
		// Four counted gives four to deliver, summed over the note's lines.
		assertEquals(4, number("select sum(TOBEDELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = " + noteID));

		// two more counted: the open note of the stop takes them
		execute("update SOILCOUNTLINE set COUNTED = 6 where SOILCOUNTLINE_ID = 31011");
		// The list is read again after the update, so the second run sees 6 counted.
		service.processDeliveriesAndPickUps(rc, service.getAllDeliveriesAndPickUps(rc));
		assertEquals(1, number("select count(*) from PACKINGNOTE where STOP_ID = 31011"));
		// The same note id, so the existing note was extended rather than replaced.
		assertEquals(6, number("select sum(TOBEDELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = " + noteID));
	}

	/** A note of distribution point 22001 (origin, status code, customer note) with a line of product 22001 delivered or actually delivered. */
	private static void note(long id, int origin, String status, long customerNoteID, int delivered, int actualDelivery) throws Exception
	{
		// The note id also serves as note number and line id. The status is looked up by its code
		// among STATUS rows of type PN. A customerNoteID above 0 fills BULKPACKINGNOTE_ID;
		// otherwise that column is null.
		execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, "
				+ "TRANSPORTARTICLE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, ORIGIN, BULKPACKINGNOTE_ID, TIMESTAMP) values (" + id + ", " + id
				+ ", DATE '2026-03-04', (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '" + status + "'), 22001, 22001, 22001, 22001, 22001, 22001, "
				+ origin + ", " + (customerNoteID > 0 ? String.valueOf(customerNoteID) : "null") + ", TIMESTAMP '2026-03-04 08:00:00')");
		// The to-be-delivered and delivered amounts both take delivered; actual delivery is set
		// separately.
		execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TOBEDELIVEREDAMOUNT, "
				+ "DELIVEREDAMOUNT, ACTUALDELIVERY) values (" + id + ", " + id + ", 22001, 22001, 31001, " + delivered + ", " + delivered + ", " + actualDelivery + ")");
	}

	@Test
	public void aCustomerNoteDeliversWhatItsLinkedNotesActuallyDelivered() throws Exception
	{
		execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (31001, 'I31')");
		// Customer note 31021 has origin 16, with delivered and actual both 5. Notes 31022 and
		// 31023 have origin 2 and link to it, each with delivered 0 and actual deliveries of 2 and
		// 3.
		note(31021, 16, "20", -1, 5, 5);
		note(31022, 2, "20", 31021, 0, 2);
		note(31023, 2, "20", 31021, 0, 3);
		PackingNote customerNote = new PackingNote(31021);
		// The customer note is built from its id only and passed with plant 22001 and two false
		// flags.
		Main.getBean(DeliveryService.class).processCustomerDeliveryNote(customerNote, new Plant(22001), false, false);
		// Each linked line's delivered amount becomes its actual delivery, and the customer note's
		// line stays at 2 + 3 = 5.
		assertEquals(2, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 31022"));
		assertEquals(3, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 31023"));
		assertEquals(5, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 31021"));
	}

	@Test
	public void theRouteControlsStopGetsAPackingNoteWithALinePerArticleOfTheCustomersProductList() throws Exception
	{
		obvatia.dal.billing.BillingFixture.setting("ROUTECODECHECK", "0");
		obvatia.dal.billing.BillingFixture.setting("SETTLEMENTACTIVE", "N");
		try
		{
			execute("update CUSTOMER set CUSTOMERTYPE = 1 where CUSTOMER_ID = 22001");
			// Stop 5900031, number 9, of customer 22001 on route control 22001.
			execute("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, STOPTYPE) values (5900031, 22001, 22001, 9, 0, 1)");
			// Product 22002 is on the customer's product list over a range that covers the driving
			// date.
			execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, DATEACTIVE, DATEINACTIVE) "
					+ "values (5900041, 22002, 22001, 22001, DATE '2026-01-01', DATE '2099-01-01')");
			RouteControl rc = new RouteControl(22001);
			// Here the route control carries route 22001 as well as its id and driving date.
			rc.setRoute(new Route(22001));
			rc.setDrivingDate(DRIVING);
			DTOGeneratePackingNote dto = new DTOGeneratePackingNote();
			dto.setRouteControls(new java.util.ArrayList<>(java.util.List.of(rc)));
			// The delivery date goes in as a long, made from DRIVING by fromDateToLong.
			dto.setLdeliveryDate(obvatia.util.ABSDateUtils.fromDateToLong(DRIVING));
			Main.getBean(DeliveryService.class).generatePackingNotes(null, dto);
			long noteID = number("select PACKINGNOTE_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = 22001");
			assertEquals(22001, number("select ROUTECONTROL_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
			assertEquals(5900031, number("select STOP_ID from PACKINGNOTE where PACKINGNOTE_ID = " + noteID));
			// The note's lines come from the product list: product 22002 gets one line.
			assertEquals(1, number("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = " + noteID + " and PRODUCT_ID = 22002"));
		}
		finally
		{
			obvatia.dal.billing.BillingFixture.removeAddedSettings();
		}
	}

	@Test
	public void aWorkOrdersNoteOnTheCustomersRouteStopIsProcessedWithWhatItDelivers() throws Exception
	{
		obvatia.dal.billing.BillingFixture.setting("ROUTECODECHECK", "0");
		obvatia.dal.billing.BillingFixture.setting("SETTLEMENTACTIVE", "N");
		try
		{
			// Day number 3 with weekly scheme 5900001 makes route 22001 drive on the driving day,
			// where customer 22001 is stop 7.
			execute("insert into DAY (DAY_ID, DAYNUMBER, CODE) values (5900003, 3, 'W59')");
			execute("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (5900001, 'W59', 1, 0)");
			execute("update ROUTE set DRIVINGDAY_ID = 5900003, DELIVERYSCHEME_ID = 5900001 where ROUTE_ID = 22001");
			execute("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, DATEACTIVE, DATEINACTIVE) values (5900001, 22001, 22001, 7, DATE '2026-01-01', DATE '2099-01-01')");
			execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, ORIGIN, BUSINESSUNIT_ID) values (5900021, 5900021, 22001, 6, 22001)");
			execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED) "
					+ "values (5900021, 5900021, 22001, 22001, 3, 1, 0)");
			WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
			wopo.setDeliveryDate(DRIVING).setWorkOrder(new obvatia.bl.garment.WorkOrder(5900021));
			DeliveryService service = Main.getBean(DeliveryService.class);
			// One note is expected, and the first one is taken.
			PackingNote pn = service.generateDeliveryNotesFromWorkOrder(null, wopo, false).get(0);
			// the stop made on the route control for the customer's route stop
			assertEquals(22001, number("select ROUTECONTROL_ID from PACKINGNOTE where PACKINGNOTE_ID = " + pn.getID()));
			// The note sits on a STOP row of route control 22001 that carries the route stop's
			// number, 7.
			assertEquals(7, number("select STOPNUMBER from STOP where STOP_ID = (select STOP_ID from PACKINGNOTE where PACKINGNOTE_ID = " + pn.getID() + ")"));
			// The note is loaded through IPDPackingNote before it is handed to
			// processDeliveryNote.
			Main.getBean(obvatia.dal.delivery.IPDPackingNote.class).load(pn);
			service.processDeliveryNote(null, pn, new Plant(22001), false, false);
			// Processing sets the status with code 30 and a delivered amount of 3 ordered minus 1
			// filled, which is 2.
			assertEquals(number("select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'"),
					number("select STATUS_ID from PACKINGNOTE where PACKINGNOTE_ID = " + pn.getID()));
			assertEquals(2, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = " + pn.getID() + " and PRODUCT_ID = 22001"));
		}
		finally
		{
			obvatia.dal.billing.BillingFixture.removeAddedSettings();
		}
	}
}
