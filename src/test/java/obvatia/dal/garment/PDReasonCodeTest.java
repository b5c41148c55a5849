/*
 * Checks the reason code delegate against the test server, reading results back through the same
 * delegate. Before each test a nested session opens in English for user profile 7; after it the
 * transaction is ended with false and then the session is closed. newReasonCode builds an unsaved
 * garment reason with one English description. loaded reads a reason back by ID. inABusinessUnit
 * gives the current session a business unit with a plant. The tests cover read-back, selection per
 * dialog, the default flags that only one reason may hold, and how those flags move on create,
 * store and remove.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDReasonCodeTest
{
	/**
	 * Shared by the session and by every description written in newReasonCode, so
	 * getDescription(ENGLISH) finds the text the test stored.
	 */
	private static final Language ENGLISH = new Language(1);

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Runs once for the class, before any session is opened or any bean is fetched from Main.
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(ENGLISH);
		session.setSysUserProfile(new SysUserProfile(7));
		// Must run before any delegate call; inABusinessUnit reads
		// ServerSessionMgr.getCurrentSession(), which depends on this nested session.
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		// Closes in the reverse order of opening: first the transaction that holds the test's
		// rows, then the nested session.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static ReasonCode newReasonCode(String code, String description)
	{
		// The -1 passed here is not the ID the tests use; they use the ID that create returns.
		ReasonCode rc = new ReasonCode(-1);
		rc.setCode(code);
		rc.setGarmentReason(true);
		// Trigger 2 is checked in the first test twice: on the loaded object and through
		// getInventoryTrigger(id).
		rc.setInventoryTrigger(2);
		rc.addDescription(new DescriptionObject('I', ENGLISH, description));
		return rc;
	}

	/** the reason code list the delegate reads itself needs the plant of the session's business unit */
	private static void inABusinessUnit()
	{
		BusinessUnit bu = new BusinessUnit(9701);
		bu.setPlant(new Plant(9702));
		ServerSessionMgr.getCurrentSession().setBusinessUnit(bu);
	}

	/**
	 * A new object is filled on every call, so assertions see what was stored, not the in-memory
	 * object given to create or store.
	 */
	private static ReasonCode loaded(long id) throws Exception
	{
		ReasonCode rc = new ReasonCode(id);
		Main.getBean(IPDReasonCode.class).load(rc);
		return rc;
	}

	@Test
	public void aReasonCodeIsReadBackWithItsDescriptionAndFoundByCode() throws Exception
	{
		IPDReasonCode pd = Main.getBean(IPDReasonCode.class);
		long id = pd.create(newReasonCode("LOST", "Garment lost by wearer"));

		ReasonCode copy = loaded(id);
		assertEquals("LOST", copy.getCode());
		assertTrue(copy.isGarmentReason());
		// Only setGarmentReason(true) is called in newReasonCode, so the linen flag must come back
		// false.
		assertFalse(copy.isLinenReason());
		assertEquals(2, copy.getInventoryTrigger());
		assertEquals(2, pd.getInventoryTrigger(id));
		assertEquals("Garment lost by wearer", copy.getDescription(ENGLISH).getDescription());
		assertEquals(id, pd.getReasonCodeForCode("LOST").getID());
	}

	@Test
	public void aNewGarmentReasonBecomesSelectableInTheDialogsThatOfferGarmentReasons() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// DlgIssue offers garment reasons ('Y') and DlgLinen offers only linen reasons. The
			// new garment reason must therefore be listed for the first dialog and not for the
			// second.
			stmt.execute("insert into DIALOGS (DIALOG_ID, CODE, GARMENTREASON, LINENREASON) values (901, 'DlgIssue', 'Y', 'N')");
			stmt.execute("insert into DIALOGS (DIALOG_ID, CODE, GARMENTREASON, LINENREASON) values (902, 'DlgLinen', 'N', 'Y')");
		}
		IPDReasonCode pd = Main.getBean(IPDReasonCode.class);
		long id = pd.create(newReasonCode("ISS", "Issue"));

		List<ReasonCode> inIssue = pd.getSelectableGarmentReasonCodesForDlg("DlgIssue");
		// Exactly one entry is expected, so the list may hold nothing but the reason created in
		// this test.
		assertEquals(1, inIssue.size());
		assertEquals(id, inIssue.get(0).getID());
		assertEquals("Issue", inIssue.get(0).getDescription(ENGLISH).getDescription());
		assertTrue(pd.getSelectableGarmentReasonCodesForDlg("DlgLinen").isEmpty());
	}

	@Test
	public void theFirstReasonCodeUndoesReceiptsUntilAnotherIsMadeTheOnlyDefault() throws Exception
	{
		IPDReasonCode pd = Main.getBean(IPDReasonCode.class);
		long first = pd.create(newReasonCode("R1", "First"));
		long second = pd.create(newReasonCode("R2", "Second"));
		// Neither R1 nor R2 sets the undo-receipt default, yet the test expects the first one
		// created to get it and the second not to.
		assertTrue(loaded(first).isDefaultReasonUndoReceivePO());
		assertFalse(loaded(second).isDefaultReasonUndoReceivePO());

		ReasonCode third = newReasonCode("R3", "Third");
		third.setDefaultReasonUndoReceivePO(true);
		long thirdID = pd.create(third);
		// Creating R3 with the flag set takes it away from R1, so at most one reason holds it at a
		// time.
		assertFalse(loaded(first).isDefaultReasonUndoReceivePO());
		assertTrue(loaded(thirdID).isDefaultReasonUndoReceivePO());

		// The labeling default follows the same rule through store: setting it on R1 clears it on
		// R2, which held it before.
		ReasonCode labeling = loaded(second);
		labeling.setDefaultReasonForLabeling(true);
		pd.store(labeling);
		ReasonCode otherLabeling = loaded(first);
		otherLabeling.setDefaultReasonForLabeling(true);
		pd.store(otherLabeling);
		assertFalse(loaded(second).isDefaultReasonForLabeling());
		assertTrue(loaded(first).isDefaultReasonForLabeling());
	}

	@Test
	public void aReasonThatLosesTheLostItemsProcessingToANewOneKeepsItsOtherSettings() throws Exception
	{
		// The lost-items path needs the plant of the session's business unit, so it is set before
		// any create.
		inABusinessUnit();
		IPDReasonCode pd = Main.getBean(IPDReasonCode.class);
		ReasonCode first = newReasonCode("LOSTA", "Lost first");
		first.setProcessLostItems(true);
		first.setCorrectDeliveryHistory(true);
		long firstID = pd.create(first);
		ReasonCode second = newReasonCode("LOSTB", "Lost second");
		second.setProcessLostItems(true);
		long secondID = pd.create(second);

		// Creating LOSTB with lost-items processing takes that flag from LOSTA. LOSTA's
		// correct-delivery-history flag must stay set, so the delegate may clear only the one
		// flag.
		ReasonCode before = loaded(firstID);
		assertFalse(before.isProcessLostItems());
		assertTrue(before.isCorrectDeliveryHistory());
		assertTrue(loaded(secondID).isProcessLostItems());
	}

	@Test
	public void removingTheUndoReceiptDefaultHandsItToTheNextReasonWhichKeepsItsOtherSettings() throws Exception
	{
		inABusinessUnit();
		IPDReasonCode pd = Main.getBean(IPDReasonCode.class);
		ReasonCode undo = newReasonCode("0H7A", "Undo");
		undo.setDefaultReasonUndoReceivePO(true);
		long undoID = pd.create(undo);
		ReasonCode next = newReasonCode("0H7B", "Next");
		next.setCorrectDeliveryHistory(true);
		long nextID = pd.create(next);

		// After the reason holding the undo-receipt default is removed, the remaining reason 0H7B
		// is expected to hold that default and to keep its own correct-delivery-history setting.
		pd.remove(undoID);
		ReasonCode heir = loaded(nextID);
		assertTrue(heir.isDefaultReasonUndoReceivePO());
		assertTrue(heir.isCorrectDeliveryHistory());
	}
}
