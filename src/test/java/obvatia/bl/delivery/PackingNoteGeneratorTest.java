/*
 * Checks that a list of delivery notes is processed one note per transaction. Before each test a
 * committed fixture of reference rows, all with id 46023, is inserted and a nested session on
 * plant and business unit 46023 is started. After each test the session ends and the process log
 * written for user profile 46023 is removed, along with the notes and the fixture rows. The test
 * creates two committed new notes with note, swaps the generator's delivery service for one that
 * fails halfway on the first note, and runs the generator over both. It then reads the committed
 * rows back to see that only the second note's work stayed.
 */
package obvatia.bl.delivery;

import static obvatia.dal.billing.BillingFixture.executeCommitted;
import static obvatia.dal.billing.BillingFixture.queryCommitted;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/** Processing lists of delivery notes, each note committed on its own. */
public class PackingNoteGeneratorTest
{
	/**
	 * Written into each note row and set on the matching PackingNote object, so the row and the
	 * object carry the same timestamp.
	 */
	private static final String TIMESTAMP = "2026-03-04 10:00:00";

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	/** the rows the notes refer to, each the row of its table with id 46023 */
	private static final String[] ROWS = { "CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (46023, 'EUR', 2, 2, 1)",
			"COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, CURRENCY_ID, DEFAULTCURRENCY_ID) values (46023, 'NL', 'Netherlands', 46023, 46023)",
			"LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (46023, 'EN', 'English')",
			"PLANT (PLANT_ID, CODE, NAME, COUNTRY_ID) values (46023, 'I46', 'Plant 46', 46023)",
			"BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (46023, 'I46', 'BU 46', 46023)",
			"PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, DESCRIPTION, PLANT_ID) values (46023, 'I46', 'Garments', 46023)",
			"TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE) values (46023, 'I46')",
			"ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (46023, 'Main 46', '4600', 'Town')",
			"CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, VISITADDRESS_ID, "
					+ "CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, EXPORTDELNOTEINFO) "
					+ "values (46023, 46023, 'Customer 46', 'CUST46', 'Y', 46023, 46023, 46023, 46023, 46023, 46023, 46023, 'N', 'N', 'N')",
			"CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (46023, 46023, 46023, 'Customer 46')",
			"DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (46023, 46023, 1, 'Dept', 'Y')",
			"DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DELIVERYADDRESS_ID, ACTIVE) values (46023, 46023, 'I46', 46023, 'Y')",
			"DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
					+ "values (46023, 46023, 46023, 46023, 1, 'Ward 46', 'Y')",
			"PRODUCT (PRODUCT_ID, CODE) values (46023, 'I46')",
			"ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION, ACTIVE) values (46023, 46023, 46023, 'Route 46', 'Y')",
			"ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, PACKINGSTATUS) values (46023, 46023, 46023, DATE '2026-03-04', 0)" };

	@Before
	public void startSession() throws Exception
	{
		// Each fixture row is inserted and committed on its own, so it is visible to any
		// connection and not only to the session's transaction.
		for (String row : ROWS)
			executeCommitted("insert into " + row);
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(46023));
		Plant plant = new Plant(46023);
		BusinessUnit bu = new BusinessUnit(46023);
		bu.setCode("I46");
		bu.setPlant(plant);
		session.setPlant(plant);
		session.setBusinessUnit(bu);
		// Paired with endNestedSession in endSession.
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endSession() throws Exception
	{
		// The transaction is ended with false before the nested session is ended, the reverse of
		// the order in which they were opened.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		// the process log of the run, written on connections of its own
		String parts = "select ABSLOGPROCESSJOBPART_ID from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID in (select ABSLOGPROCESSJOB_ID from ABSLOGPROCESSJOB where SYSUSERPROFILE_ID = 46023)";
		// Lines go before parts and parts before jobs; the parts subquery still finds its rows
		// because the job rows are deleted last.
		executeCommitted("delete from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBPART_ID in (" + parts + ")");
		executeCommitted("delete from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID in (" + parts + ")");
		executeCommitted("delete from ABSLOGPROCESSJOB where SYSUSERPROFILE_ID = 46023");
		// Lines are deleted before their notes; the two ids are those the test passes to note.
		executeCommitted("delete from PACKINGNOTELINE where PACKINGNOTE_ID in (46023, 46024)");
		executeCommitted("delete from PACKINGNOTE where PACKINGNOTE_ID in (46023, 46024)");
		// Each fixture row is deleted by the table name before its first space and the id column
		// between the first '(' and the first ','. For example, "CURRENCY (CURRENCY_ID, CODE, ..."
		// gives "delete from CURRENCY where CURRENCY_ID = 46023".
		for (String row : ROWS)
			executeCommitted("delete from " + row.substring(0, row.indexOf(' ')) + " where " + row.substring(row.indexOf('(') + 1, row.indexOf(',')) + " = 46023");
	}

	/** A new note (PN 10) of route control 46023 with a line of 3 to deliver and nothing delivered yet. */
	private static PackingNote note(long id) throws Exception
	{
		// The status id comes from the STATUS row of type PN with code 10, so no note row is
		// inserted if that status is missing; every other reference points at a 46023 fixture row.
		executeCommitted("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, STATUS_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, "
				+ "PLANTDEPARTMENT_ID, TRANSPORTARTICLE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, ROUTE_ID, ROUTECONTROL_ID, TIMESTAMP) select " + id + ", "
				+ id + ", DATE '2026-03-04', STATUS_ID, 46023, 46023, 46023, 46023, 46023, 46023, 46023, 46023, TIMESTAMP '" + TIMESTAMP + "' "
				+ "from STATUS where STATUSTYPE = 'PN' and CODE = '10'");
		// One line with 3 to be delivered and 0 delivered, the amounts the test checks after
		// processing.
		executeCommitted("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) values ("
				+ id + ", " + id + ", 46023, 3, 0)");
		// Only id, note number and timestamp are set on the object, and id and number both equal
		// the row id.
		PackingNote pn = new PackingNote(id);
		pn.setNoteNumber(id);
		pn.setTimestamp(Timestamp.valueOf(TIMESTAMP));
		return pn;
	}

	@Test
	public void aNoteWhoseProcessingFailsHalfwayIsNotCommittedWithTheNextNote() throws Exception
	{
		// The real delivery service is kept so that notes other than 46023 can still be processed
		// by it.
		PackingNoteGenerator generator = Main.getBean(PackingNoteGenerator.class);
		DeliveryService service = Main.getBean(DeliveryService.class);
		// processing note 46023 fails after it has written its delivered quantities
		Field field = PackingNoteGenerator.class.getDeclaredField("deliveryService");
		field.setAccessible(true);
		field.set(generator, new DeliveryService()
		{
			@Override
			public PackingNote processDeliveryNote(ProxyCallbackProgressListenerWithLogger proxyPL, PersistentObject pn, Plant plant,
					boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException
			{
				// Any note other than 46023 is handed to the real service unchanged.
				if (pn.getID() != 46023)
					return service.processDeliveryNote(proxyPL, pn, plant, correctionTicket, onSiteInventory);
				// Writes delivered quantities for note 46023 and then throws, so this write is
				// only undone if that note's own transaction is rolled back.
				Main.getBean(IPDPackingNoteLine.class).updateDeliveredWithOrderedAllPackingNoteLines((PackingNote) pn);
				throw new ServerArchipelException("Processing failed");
			}
		});
		// Both notes go in one list, 46023 first, so the second note must still be processed and
		// committed after the first one's exception.
		generator.processDeliveryNotes(null, new ArrayList<>(Arrays.asList(note(46023), note(46024))), new Plant(46023), false, null, -1L, -1L);
		// the failed note stays new, with nothing delivered
		assertEquals("[0]", "" + queryCommitted("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = 46023"));
		// The failed note still holds the id of PN status 10.
		assertEquals(queryCommitted("select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'"),
				queryCommitted("select STATUS_ID from PACKINGNOTE where PACKINGNOTE_ID = 46023"));
		// the next note is processed: it delivers what it was to deliver
		assertEquals("[3]", "" + queryCommitted("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = 46024"));
		// The processed note now holds the id of PN status 30.
		assertEquals(queryCommitted("select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'"),
				queryCommitted("select STATUS_ID from PACKINGNOTE where PACKINGNOTE_ID = 46024"));
	}
}
