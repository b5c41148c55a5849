/*
 * Exercises several delegates in one class: work orders whose status follows their lines, wearer
 * number allocation, unique ID code ranges, employment selection for a replacement, and work order
 * lines for push orders and invoicing. Each test adds its own rows by SQL or through the
 * delegates. Several assertions check the empty, null or -1 result of lookups on IDs that no test
 * here inserts. Every test runs in a nested session whose transaction is ended with false
 * afterwards.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;

public class PDWorkOrderTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void aWorkOrderIsStoredAndItsStatusFollowsItsLines() throws Exception
	{
		IPDWorkOrder pd = Main.getBean(IPDWorkOrder.class);
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(4711);
		wo.setOrigin(3);
		wo.setReferenceNumber("REF-1");
		// The starting status is looked up in the server cache by type "WO" and code "10" in
		// English, and its ID is wrapped in a Status.
		wo.setStatus(new obvatia.bl.delivery.Status(Main.getBean(obvatia.bl.session.AppServerCache.class).getStatusID("WO", "10", java.util.Locale.ENGLISH)));
		long id = pd.create(wo);
		WorkOrder loaded = new WorkOrder(id);
		pd.loadInfo(loaded);
		assertEquals(4711, loaded.getWorkOrderNumber());
		assertEquals("REF-1", loaded.getReferenceNumber());
		// The status after create is kept, so later recalculations can be compared with it.
		long statusNew = loaded.getStatus().getID();
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			// A single line with 2 ordered and nothing filled or cancelled: recalculating must
			// keep the starting status.
			st.executeUpdate("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED) values (97101, " + id + ", 2, 0, 0)");
		}
		assertEquals(statusNew, pd.updateWorkOrderStatus(id));
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			// One of two filled: the recalculated status must differ from the starting one.
			st.executeUpdate("update WORKORDERLINE set QUANTITYFILLED = 1 where WORKORDERLINE_ID = 97101");
		}
		long inProgress = pd.updateWorkOrderStatus(id);
		assertTrue(inProgress != statusNew);
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			// Both filled: yet another status. After reloading, the work order holds it together
			// with a completion date.
			st.executeUpdate("update WORKORDERLINE set QUANTITYFILLED = 2 where WORKORDERLINE_ID = 97101");
		}
		long completed = pd.updateWorkOrderStatus(id);
		assertTrue(completed != inProgress);
		pd.loadInfo(loaded);
		assertEquals(completed, loaded.getStatus().getID());
		assertTrue(loaded.getCompletionDate() != null);
		// The existence check is by sequence name: SEQ_WORKORDER exists in the test database, and
		// the made-up name does not.
		assertTrue(pd.existsSequence("SEQ_WORKORDER"));
		assertFalse(pd.existsSequence("SEQ_WORKORDER_NOSUCHBU"));
		// Stop 97555 has no work orders or pack notes, so after the update the cancel-stop lookup
		// returns an empty list.
		pd.updateWorkOrderForStopNumber(97555, 3);
		assertEquals(0, pd.getWorkOrdersAndPackNotesForCancelStop(97555).size());
	}

	@Test
	public void aWearerGetsTheFirstFreeNumber() throws Exception
	{
		IPDWearer pd = Main.getBean(IPDWearer.class);
		// Numbers 1, 2 and 4 are taken for customer 97201, leaving 3 as the first gap.
		for ( long n : new long[] { 1, 2, 4 })
		{
			Wearer w = new Wearer();
			w.setCustomer(new Customer(97201));
			w.setWearerNumber(n);
			w.setFullName("W" + n);
			w.setSex('M');
			pd.create(w);
		}
		// With 7 as the second argument the result is 7, which is free. With 2 it is 3, the first
		// number from 2 upward not among 1, 2 and 4. Passing 3L as the last argument gives -1.
		assertEquals(7, pd.getFirstFreeWearerPerCustomerNumber(97201, 7, 1, null));
		assertEquals(3, pd.getFirstFreeWearerPerCustomerNumber(97201, 2, 1, null));
		assertEquals(-1, pd.getFirstFreeWearerPerCustomerNumber(97201, 2, 1, 3L));
		// No employment 97299 exists, so -1 is expected.
		assertEquals(-1, pd.getDeliveryPointOfEmployment(97299, 1));
	}

	@Test
	public void aUniqueIdConfigurationMatchesCodesInItsRange() throws Exception
	{
		IPDUniqueIdConfiguration pd = Main.getBean(IPDUniqueIdConfiguration.class);
		UniqueIdConfiguration c = new UniqueIdConfiguration();
		c.setBusinessUnitID(97301);
		c.setPackageType(1);
		// A configuration for business unit 97301 and package type 1: codes of length 6 from
		// 100000 to 199999.
		c.setLength(6);
		c.setPrimaryID(true);
		c.setFromIDCode("100000");
		c.setToIDCode("199999");
		pd.create(c);
		// "123456" lies inside the range and matches; "223456" lies outside and gives null.
		assertEquals(c.getID(), pd.getMatchedConfigurationForIDCode(97301, 1, "123456").getID());
		assertNull(pd.getMatchedConfigurationForIDCode(97301, 1, "223456"));
		// The same code gives true when the boolean is true and false when it is false.
		assertTrue(pd.hasMatchingNonGenerateIDCodeRangeConfiguration("123456", true));
		assertFalse(pd.hasMatchingNonGenerateIDCodeRangeConfiguration("123456", false));
		assertNull(pd.getGenerateConfigurationBU(1, 97301));
		assertNull(Main.getBean(IPDProductSortGroup.class).getDescriptionByCode("NOSUCHCODE"));
	}

	@Test
	public void aReplacementSelectsTheEmploymentsWithMatchingInventories() throws Exception
	{
		try ( Statement st = Transaction.getConnection().createStatement() )
		{
			// One wearer with two employments; only employment 97402 has an inventory line, for
			// product 97405 in size 97406.
			st.executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (97401, 97400, 1)");
			st.executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (97402, 97401, 1)");
			st.executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (97403, 97401, 2)");
			st.executeUpdate("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (97404, 97402, 97405, 97406)");
		}
		obvatia.dal.billing.IPDReplacementRenewal pd = Main.getBean(obvatia.dal.billing.IPDReplacementRenewal.class);
		obvatia.bl.garment.ReplacementRenewal rr = new obvatia.bl.garment.ReplacementRenewal();
		rr.setProduct(new obvatia.bl.product.Product(97405));
		// For customer 97400 only 97402 is selected, because it alone holds the product. With
		// product 97499, which no line holds, nothing is selected.
		java.util.List<obvatia.bl.garment.WearerEmployment> employments = pd.getAllEmployments(97400, rr);
		assertEquals(1, employments.size());
		assertEquals(97402, employments.get(0).getID());
		rr.setProduct(new obvatia.bl.product.Product(97499));
		assertEquals(0, pd.getAllEmployments(97400, rr).size());
		assertFalse(pd.existsWorkOrdersInProgress(97402, 97405, 97406, -1));
		assertNull(pd.getModification(97404, 97405, (short) 1));
	}

	@Test
	public void workOrderLinesAreStoredFoundAndInvoiced() throws Exception
	{
		IPDWorkOrder pdWO = Main.getBean(IPDWorkOrder.class);
		IPDWorkOrderLine pd = Main.getBean(IPDWorkOrderLine.class);
		WorkOrder wo = new WorkOrder();
		wo.setWorkOrderNumber(4712);
		wo.setOrigin(6);
		wo.setCustomer(new Customer(97501));
		wo.setBusinessUnit(new obvatia.bl.plant.BusinessUnit(97502));
		pdWO.create(wo);
		// Called twice with the same arguments, the second call updates the first line instead of
		// adding one. One line remains, with 2 ordered and 2 filled.
		obvatia.bl.garment.WorkOrderLine line = pd.createOrUpdateWOLForPushOrder(wo, 1, 97503, 97504, -1, -1, true, -1);
		pd.createOrUpdateWOLForPushOrder(wo, 1, 97503, 97504, -1, -1, true, -1);
		assertEquals(1, pd.loadAll(wo.getID()).size());
		obvatia.bl.garment.WorkOrderLine loaded = new obvatia.bl.garment.WorkOrderLine(line.getID());
		pd.loadInfo(loaded);
		assertEquals(2, loaded.getQuantityOrdered());
		assertEquals(2, loaded.getQuantityFilled());
		assertEquals(4712, pd.getParentWONumber(line.getID()));
		assertEquals(6, pd.getParentOrigin(line.getID()));
		assertEquals(wo.getID(), pd.getParentWOID(line.getID()));
		// The line is found for invoicing credit notes for business unit 97502 and customer 97501.
		// Once it is set to invoiced with header 97505, the same query finds nothing.
		java.util.ArrayList<obvatia.bl.garment.WorkOrderLine> lines = pd.getLinesToInvoiceForSalesCreditNotes(new obvatia.bl.plant.BusinessUnit(97502),
				new Customer(97501), -1, false, false, false);
		assertEquals(1, lines.size());
		assertEquals(4712, lines.get(0).getWorkOrder().getWorkOrderNumber());
		assertEquals(1, pd.getLinesToInvoiceForSalesOrder(new obvatia.bl.plant.BusinessUnit(97502), new Customer(97501), null, false, null).size());
		pdWO.setLinesToInvoiced(lines, new obvatia.bl.billing.InvoiceHeader(97505));
		assertEquals(0, pd.getLinesToInvoiceForSalesCreditNotes(new obvatia.bl.plant.BusinessUnit(97502), new Customer(97501), -1, false, false, false).size());
		assertEquals(0, pd.loadAllModifications(line.getID()).size());
		assertFalse(pd.existsWOsForPurchaseOrderHeaders(java.util.Arrays.asList(97506L)));
		assertEquals(0, pd.calculateWOLPrewash(6, null, 97501, 97503, 97504, -1));
		assertEquals(0, pd.getWorkOrderLinesForWebOrdersTab(97507, null, "R", 1).size());
		// changeFinishingMethod returns a list whose first element is expected to be 0 for these
		// IDs.
		java.util.ArrayList<?> changed = pd.changeFinishingMethod(97508, 97501, 97503, 97504, 1, 2, -1);
		assertEquals(0, changed.get(0));
	}
}
