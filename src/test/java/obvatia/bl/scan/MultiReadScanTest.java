/*
 * Tests how ScanService collects multi-read tags into a batch, checks a stack against an expected
 * count, and books multi-read garments onto a packing note. Before each test a nested session is
 * opened and three pool garments, I22M1 to I22M3, and batch 22301 are inserted on its transaction;
 * all of it goes away when the transaction ends. The first test adds single and bundle reads to
 * stack 1 and reads the stack check with and without grouping. It then runs the check after a
 * packing note error, first with a garment short and again once that garment is read. The second
 * test builds the product, customer and note rows a delivery needs, books two garments, and undoes
 * one of them.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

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

/** An RFID multi-read of a stack and its stack check, through ScanService. */
public class MultiReadScanTest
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
		// Opened before the inserts, which run on this session's transaction.
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// I22M3 is left out of stack 1, which leaves the stack check one garment short.
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM) values (22301, 'I22M1', 1), (22302, 'I22M2', 1), (22303, 'I22M3', 1)");
			st.execute("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID) values (22301)");
		}
	}

	@After
	public void endTransaction()
	{
		// Ends the test's transaction before closing the nested session that owns it.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static long number(String sql) throws Exception
	{
		// Yields -1 when the query returns no row.
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Test
	public void aStackOfThreeWithTwoGarmentsReadAndAStrangeTagIsOneShortTheTagAnException() throws Exception
	{
		ScanService scanService = Main.getBean(ScanService.class);
		// Stack 1 gets the known tag I22M1 and the tag I22XX, which matches no garment, both as
		// single reads.
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22301, 1, "I22M1", null);
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22301, 1, "I22XX", null);
		// a bundle read twice is kept once
		scanService.createMultiReadScanBatchContentsForVirtualBundles(22301, 1, "I22M2");
		scanService.createMultiReadScanBatchContentsForVirtualBundles(22301, 1, "I22M2");
		// Ungrouped, the stack holds three entries: I22M1, I22XX, and I22M2 kept once.
		assertEquals(3, scanService.getBatchContentsForStackCheck(22301, 1, false).getContents().size());
		MultiReadStackCheckStackGroupedContents grouped = scanService.getBatchContentsForStackCheck(22301, 1, true);
		assertEquals(3, grouped.getContents().size());
		// With grouping, the unknown tag I22XX is the only exception.
		assertEquals(1, grouped.getExceptions().size());
		// The exception entry is cast to MultiReadScanBatchContents to read its tag code.
		assertEquals("I22XX", ((MultiReadScanBatchContents) grouped.getExceptions().get(0)).getIDCode());

		// With 3 passed and only two garments read, the check returns -1 and still stores note
		// 22399 on the batch row.
		assertEquals(-1, scanService.doStackCheckAfterPackingNoteError(22301, 3, 22399));
		assertEquals(22399, number("select PACKINGNOTE_ID from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = 22301"));
		// After I22M3 is read in sub batch 2, the same call returns 0.
		scanService.createMultiReadScanBatchContentsForNonVirtualBundles(22301, 2, "I22M3", null);
		assertEquals(0, scanService.doStackCheckAfterPackingNoteError(22301, 3, 22399));
	}

	@Test
	public void twoGarmentsReadOntoANoteSetItsStatusTheLinesCountAndTheScansCustomerOneUndoneIsAsBefore() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// The fixed info rows come first, because the UNIQUEITEM insert selects its ids from
			// them. The concatenation gives primary ids I22M22311 and I22M22312.
			st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (22311), (22312)");
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID, STATUS_ID, STAY_ID, DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select UNIQUEITEM_ID, 'I22M' || UNIQUEITEM_ID, 1, 22311, 22311, 22311, 119, 201, 22312, 22001, TIMESTAMP '2026-01-01 00:00:00' from UNIQUEITEMFIXEDINFO "
					+ "where UNIQUEITEM_ID in (22311, 22312)");
			st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE) values (22311, 'I22MB')");
			// Distribution point 22312 leads, through its department and delivery point, to
			// customer 22313, which is the customer the delivery scans are checked for.
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID) values (22312, 22312, 22312)");
			st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (22312, 22313)");
			st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID) values (22312, 22313)");
			st.execute("insert into CUSTOMER (CUSTOMER_ID) values (22313)");
			// Each product attribute table gets a row 22311 with code I22M, so the product below
			// can point to all five with one id.
			for (String table : new String[] { "COLOR", "FABRIC", "SIZETYPE", "WASHINGPROCESS", "REGISTRATIONUNIT" })
				st.execute("insert into " + table + " (" + table + "_ID, CODE) values (22311, 'I22M')");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID, FABRIC_ID, SIZETYPE_ID, WASHINGPROCESS_ID, REGISTRATIONUNIT_ID) "
					+ "values (22311, 'I22MP', 22311, 22311, 22311, 22311, 22311)");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (22311, 'I22MS')");
			st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (22311, 'I22MF')");
			// The note starts at status row 108, and the test expects 109 once both garments are
			// booked.
			st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, STATUS_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE) values (22311, 108, 22312, DATE '2026-05-04')");
		}
		// the product's tax definition is read on a connection of its own: the plant's, committed and taken out again
		ServerSessionMgr.getCurrentSession().setPlant(new obvatia.bl.plant.Plant(22311));
		// Committed, since the other connection sees only committed rows. The finally block
		// deletes the row, so it does not outlive this test.
		committed("insert into PLANTSYSTEMSETTING (PLANT_ID, CODE, SETTINGVALUE) values (22311, 'TAXDEFINITION', 'EU')");
		try
		{
			readTwoOntoANote();
		}
		finally
		{
			committed("delete from PLANTSYSTEMSETTING where PLANT_ID = 22311");
		}
	}

	/**
	 * Runs one statement on a fresh connection and commits it at once. Its effect therefore
	 * survives the end of the test transaction and has to be undone by hand.
	 */
	private static void committed(String sql) throws Exception
	{
		java.sql.Connection con = Main.getConnectionHelper().openCon(null);
		try (Statement st = con.createStatement())
		{
			st.executeUpdate(sql);
			con.commit();
		}
		finally
		{
			Main.getConnectionHelper().closeConn(con, false);
		}
	}

	private static void readTwoOntoANote() throws Exception
	{
		obvatia.bl.delivery.DeliveryService deliveryService = Main.getBean(obvatia.bl.delivery.DeliveryService.class);
		// The note object mirrors the inserted PACKINGNOTE row, with its status looked up as type
		// PN code 10.
		obvatia.bl.delivery.PackingNote pn = new obvatia.bl.delivery.PackingNote(22311);
		pn.setStatus(deliveryService.getStatus("PN", "10"));
		pn.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(22312));
		pn.setDeliveryDate(java.sql.Date.valueOf("2026-05-04"));
		ScanService scanService = Main.getBean(ScanService.class);
		// Books garments 22311 and 22312 onto the same note, each with product, size and finishing
		// method 22311. Both calls pass customer 22313 and the PN status with code 20.
		for (long id = 22311; id <= 22312; id++)
		{
			UniqueItemScanInfoMultiReadProduct uisi = new UniqueItemScanInfoMultiReadProduct();
			uisi.setId(id);
			uisi.setProductID(22311);
			uisi.setSizeID(22311);
			uisi.setFinishingMethodID(22311);
			scanService.processDeliveryNote_UniqueItemMultiRead_createPnl(obvatia.util.ABSResourceBundle.getBundle("DeliveryNote_Res"), 22313, pn, uisi,
					deliveryService.getStatus("PN", "20"), new java.util.ArrayList(), false, false, 0, null);
		}
		// Afterwards the note's status is 109, and its one line counts both garments as delivered.
		assertEquals(109, number("select STATUS_ID from PACKINGNOTE where PACKINGNOTE_ID = 22311"));
		assertEquals(2, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = 22311"));
		assertEquals(2, number("select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = 22311 and CUSTOMER_LINK_ID = 22313 and DISTRIBUTIONPOINT_LINK_ID = 22312"));
		// one undone gets its stay and pool point of before the out scan back
		obvatia.bl.delivery.PackingNoteLine pnl = new obvatia.bl.delivery.PackingNoteLine(number("select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = 22311"));
		pnl.setPackingNote(pn);
		deliveryService.undoOutscan(pnl, 22311L);
		// Reloaded from the database, which shows the values undoOutscan wrote for garment 22311.
		UniqueItem ui = Main.getBean(UniqueItemLoadService.class).getUniqueItem(22311);
		assertEquals(201, ui.getStay().getID());
		assertEquals(22312, ui.getDistributionPointID());
	}
}
