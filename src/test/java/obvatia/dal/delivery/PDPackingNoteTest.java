/*
 * Checks that a packing note is created with its lines. It also checks the queries that find notes
 * by customer, route and date, or that pick an open note to add to. Before each test a nested
 * session with language 1 is started, and a business unit, a department of the test customer and a
 * distribution point under it are inserted, so a note on point 7201 traces back to customer 7201.
 * The teardown ends the transaction first and the session after it. The helpers read PN status IDs
 * by code and build notes that share every point, unit, route and date.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDPackingNoteTest
{
	/**
	 * CUSTOMER and ROUTE share the value 7201 but name rows of different tables. DELIVERY is the
	 * one date every note uses for delivery, production and original date.
	 */
	private static final long CUSTOMER = 7201;
	private static final long ROUTE = 7201;
	private static final Date DELIVERY = Date.valueOf("2026-03-04");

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
		ServerSessionMgr.startNestedSession(session);
		Statement st = Transaction.getConnection().createStatement();
		st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION) values (7201, 'B72', 'business unit')");
		st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (7201, " + CUSTOMER + ")");
		st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (7201, 7201)");
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Reads the ID of the PN status with the given code, so the tests depend on codes present in
	 * STATUS rather than on fixed IDs.
	 */
	private static Status status(String code) throws Exception
	{
		java.sql.ResultSet rs = Transaction.getConnection().createStatement()
				.executeQuery("select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '" + code + "'");
		rs.next();
		return new Status(rs.getLong(1), "PN", code);
	}

	private static PackingNote note(String statusCode, long noteNumber) throws Exception
	{
		PackingNote pn = new PackingNote();
		pn.setNoteNumber(noteNumber);
		pn.setStatus(status(statusCode));
		pn.setDeliveryDate(DELIVERY);
		pn.setProductionDate(DELIVERY);
		pn.setOriginalDate(DELIVERY);
		pn.setDistributionPoint(new DistributionPoint(7201));
		pn.setDeliveryPoint(new DeliveryPoint(7202));
		pn.setPlantDepartment(new PlantDepartment(7203));
		pn.setTransportArticle(new TransportArticle(7204));
		BusinessUnit bu = new BusinessUnit(7201);
		pn.setProcessBU(bu);
		pn.setInvoiceBU(bu);
		pn.setRoute(new Route(ROUTE));
		pn.setStopNumber(3);
		pn.setOrigin(2);
		pn.setAllPNContainers(new ArrayList<>());
		return pn;
	}

	private static PackingNoteLine line(long productID, int toDeliver)
	{
		PackingNoteLine pnl = new PackingNoteLine();
		pnl.setProduct(new Product(productID));
		pnl.setSizeDefinition(new SizeDefinition(3));
		pnl.setFinishingMethod(new FinishingMethod(4));
		pnl.setToBeDeliveredAmount(toDeliver);
		pnl.setDbFlag('I');
		return pnl;
	}

	@Test
	public void aNoteWithLinesIsCreatedForTheCustomerAndFoundAgainByRouteAndDate() throws Exception
	{
		IPDPackingNote pd = Main.getBean(IPDPackingNote.class);
		PackingNote pn = note("10", 4711);
		ArrayList<PackingNoteLine> lines = new ArrayList<>();
		lines.add(line(11, 6));
		lines.add(line(12, 4));
		pn.setAllPackingNoteLines(lines);
		// create also stores the note's lines: both load back under the returned ID.
		long id = pd.create(pn);

		assertTrue(id > 0);
		assertEquals(2, Main.getBean(IPDPackingNoteLine.class).loadAll(id).size());
		assertEquals(ROUTE, pd.getRouteID(id));
		assertEquals(DELIVERY, pd.getDeliveryDate(id));
		// Each false case changes only one of customer, route or date, so all three must match for
		// a note to be found.
		assertTrue(pd.arePackingNotesForCustomerRouteDate(CUSTOMER, ROUTE, DELIVERY));
		assertFalse(pd.arePackingNotesForCustomerRouteDate(CUSTOMER, ROUTE + 1, DELIVERY));
		assertFalse(pd.arePackingNotesForCustomerRouteDate(CUSTOMER, ROUTE, Date.valueOf("2026-03-05")));
		assertFalse(pd.arePackingNotesForCustomerRouteDate(CUSTOMER + 1, ROUTE, DELIVERY));
	}

	@Test
	public void aCancelledNoteIsNotFoundAndANoteWithoutNumberGetsANegativeTemporaryOne() throws Exception
	{
		IPDPackingNote pd = Main.getBean(IPDPackingNote.class);
		// Status 40 with note number -1. create puts a negative number on the object, and this
		// note is not found for the customer, route and date.
		PackingNote pn = note("40", -1);
		pd.create(pn);
		assertTrue(pn.getNoteNumber() < 0);
		assertFalse(pd.arePackingNotesForCustomerRouteDate(CUSTOMER, ROUTE, DELIVERY));
	}

	@Test
	public void onlyANewOrInProgressNoteOfTheSamePointsUnitDateAndDepartmentIsTakenToAddTo() throws Exception
	{
		IPDPackingNote pd = Main.getBean(IPDPackingNote.class);
		PackingNote printed = note("30", 4712);
		pd.create(printed);
		// A note of status 30 is not taken, and 0 means no note was found.
		assertEquals(0, pd.getPackingNoteInProgress(7201, 7202, 7201, DELIVERY, 7203, 0));

		PackingNote inProgress = note("10", 4713);
		pd.create(inProgress);
		assertEquals(inProgress.getID(), pd.getPackingNoteInProgress(7201, 7202, 7201, DELIVERY, 7203, 0));
		// any plant department when none is asked for; none for another department, point or date
		assertEquals(inProgress.getID(), pd.getPackingNoteInProgress(7201, 7202, 7201, DELIVERY, 0, 0));
		assertEquals(0, pd.getPackingNoteInProgress(7201, 7202, 7201, DELIVERY, 7299, 0));
		assertEquals(0, pd.getPackingNoteInProgress(7201, 7299, 7201, DELIVERY, 7203, 0));
		assertEquals(0, pd.getPackingNoteInProgress(7201, 7202, 7201, Date.valueOf("2026-03-05"), 7203, 0));
		// from scans and counts only a note of origin 2, the note creator's default, is added to
		assertEquals(inProgress.getID(), pd.getPackingNoteInProgress(7201, 7202, 7201, DELIVERY, 7203, 0, true));
		// ORIGIN is changed directly in the table. The variant with true then no longer returns
		// the note that it returned just before.
		Transaction.getConnection().createStatement().execute("update PACKINGNOTE set ORIGIN = 7 where PACKINGNOTE_ID = " + inProgress.getID());
		assertEquals(0, pd.getPackingNoteInProgress(7201, 7202, 7201, DELIVERY, 7203, 0, true));
	}
}
