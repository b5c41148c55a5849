/*
 * Exercises BillingMgr's billing master-data calls against a test server: linking special charges
 * to invoice line types, storing and reading back a customer's tax and turnover group for a line
 * type, and listing and updating a plant's invoice line types. Each test runs inside a nested
 * session of system user 5 in language 1, opened before the test and closed after it. The rows
 * each test needs are inserted and deleted with BillingFixture.executeCommitted, outside the
 * session's transaction. The IDs 2040x to 2041x must therefore be free in the test database, and
 * the teardown also deletes rows that the tests themselves create.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import obvatia.dal.billing.BillingFixture;
import obvatia.util.SelectionCriteria;

/** The links of special charges commit, so the rows are committed and removed again. */
public class BillingMasterDataTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Started once for the class, before the first insertRows opens a session.
		ServerForTests.start();
	}

	@Before
	public void insertRows() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		// The session is opened before the fixture rows are written, and removeRows ends it only
		// after rolling back the test's open transaction.
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.executeCommitted("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION) values (20401, 20, 'I20 rent')");
		BillingFixture.executeCommitted("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION) values (20402, 21, 'I20 loss')");
		BillingFixture.executeCommitted("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (20400, 20401, 1)");
		BillingFixture.executeCommitted("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (20400, 20402, 2)");
		// Links line type 20401 to charge 20411 before that charge row is inserted; the test later
		// checks that linking 20411 again still leaves exactly one such row.
		BillingFixture.executeCommitted("insert into INVOICELINETYPECHARGE (INVOICELINETYPE_ID, SPECIALCHARGE_ID) values (20401, 20411)");
		// Three charges are built by appending i to 2041, giving 20411, 20412 and 20413 with codes
		// I29C1 to I29C3.
		for ( int i = 1; i <= 3; i++)
			BillingFixture.executeCommitted("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (2041" + i + ", 'I29C" + i + "', 'N')");
		// Charge 20413 belongs to weighing category 20407, and this is what loadSpecialCharges(4,
		// 20407) is expected to return.
		BillingFixture.executeCommitted("insert into WEIGHINGCATEGORYCHARGE (WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID) values (20407, 20413)");
		BillingFixture.executeCommitted("insert into TAXGROUP (TAXGROUP_ID, CODE) values (20405, 'I29T')");
		BillingFixture.executeCommitted("insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (20406, 'I29G')");
	}

	@After
	public void removeRows() throws Exception
	{
		// Rolls back whatever the test left uncommitted before its session ends; rows that the
		// manager calls committed are removed by the deletes below.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		// Link rows are deleted before the line types and charges they point to; the rows for
		// customer 20409 exist only after the tax and turnover test.
		BillingFixture.executeCommitted("delete from INVOICELINETYPECHARGE where INVOICELINETYPE_ID in (20401, 20402)");
		BillingFixture.executeCommitted("delete from PLANTINVOICELINETYPE where PLANT_ID = 20400");
		BillingFixture.executeCommitted("delete from INVOICELINETYPE where INVOICELINETYPE_ID in (20401, 20402)");
		BillingFixture.executeCommitted("delete from SPECIALCHARGE where SPECIALCHARGE_ID in (20411, 20412, 20413)");
		BillingFixture.executeCommitted("delete from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = 20407");
		BillingFixture.executeCommitted("delete from CUSTOMERINVLINETYPETAXDEF where CUSTOMER_ID = 20409");
		BillingFixture.executeCommitted("delete from CUSTOMERINVLINETYPETOGDEF where CUSTOMER_ID = 20409");
		BillingFixture.executeCommitted("delete from TAXGROUP where TAXGROUP_ID = 20405");
		BillingFixture.executeCommitted("delete from TURNOVERGROUP where TURNOVERGROUP_ID = 20406");
	}

	/**
	 * Reads the committed links of one line type that carry SYSTEMUSER_ID 5, the profile the
	 * session is given, sorted by charge ID. The read's transaction is then rolled back so that it
	 * does not stay open into the next call.
	 */
	private static List<Long> chargesOf(long invoiceLineType) throws Exception
	{
		List<Long> ids = BillingExportFile.selectIDs("select SPECIALCHARGE_ID from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = ? and SYSTEMUSER_ID = 5"
				+ " order by SPECIALCHARGE_ID", invoiceLineType);
		Transaction.end(false);
		return ids;
	}

	@Test
	public void theSpecialChargesOfAnInvoiceLineTypeAreLinkedOnceEach() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// Kind 6 links line type 20401 to charges 20411 and 20412, and 20411 is already linked by
		// insertRows.
		billingMgr.updateSpecialChargesCollection(6, new ArrayList<>(Arrays.asList(20401L)),
				new ArrayList<>(Arrays.asList(new SpecialCharge(20411), new SpecialCharge(20412))));
		// A second call, for line type 20402, must leave the links of 20401 untouched.
		billingMgr.updateSpecialChargesCollection(6, new ArrayList<>(Arrays.asList(20402L)), new ArrayList<>(Arrays.asList(new SpecialCharge(20413))));

		assertEquals(Arrays.asList(20411L, 20412L), chargesOf(20401));
		assertEquals(Arrays.asList(20413L), chargesOf(20402));
		// This query has no user filter, so a count of exactly one for 20401/20411 shows that
		// re-linking the fixture's link added no duplicate.
		assertEquals(1, BillingExportFile.selectIDs("select SPECIALCHARGE_ID from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = 20401 and SPECIALCHARGE_ID = 20411")
				.size());
		// loaded back as linked: the charges of a line type and of a weighing category, the line types of a charge
		assertEquals(Arrays.asList("I29C1", "I29C2"), codes(billingMgr.loadSpecialCharges(6, new ArrayList<>(Arrays.asList(20401L)))));
		assertEquals(Arrays.asList("I29C3"), codes(billingMgr.loadSpecialCharges(4, new ArrayList<>(Arrays.asList(20407L)))));
		// Kind 5 goes from charge 20412 to the line types linked to it; only 20401 is linked, and
		// its TYPE is 20.
		ArrayList<?> types = billingMgr.loadSpecialCharges(5, new ArrayList<>(Arrays.asList(20412L)));
		assertEquals(1, types.size());
		assertEquals(20, ((InvoiceLineType) types.get(0)).getType());
	}

	/**
	 * Sorts the charge codes alphabetically, so the assertions do not depend on the order that
	 * loadSpecialCharges returns them in.
	 */
	private static List<String> codes(List<?> charges)
	{
		List<String> codes = new ArrayList<>();
		for ( Object charge : charges)
			codes.add(((SpecialCharge) charge).getCode());
		java.util.Collections.sort(codes);
		return codes;
	}

	@Test
	public void aCustomersTaxAndTurnoverGroupOfALineTypeAreLoadedAsStored() throws Exception
	{
		BillingMgr billingMgr = Main.getBean(BillingMgr.class);
		// Builds one definition for customer 20409 and line type 20401. It holds a tax part with
		// tax group 20405 and a single turnover-group part with group 20406.
		CustomerInvLineTypeTaxTurnoverDef definition = new CustomerInvLineTypeTaxTurnoverDef();
		definition.setCustomer(new obvatia.bl.customer.Customer(20409));
		definition.setInvLineType(new InvoiceLineType(20401));
		obvatia.bl.customer.CustomerInvLineTypeTaxDef tax = new obvatia.bl.customer.CustomerInvLineTypeTaxDef();
		tax.setCustomer(definition.getCustomer());
		tax.setInvoiceLineType(20401);
		tax.setTaxGroup(new TaxGroup(20405));
		definition.setTax(tax);
		obvatia.bl.customer.CustomerInvLineTypeTogDef turnoverGroup = new obvatia.bl.customer.CustomerInvLineTypeTogDef();
		turnoverGroup.setCustomer(definition.getCustomer());
		turnoverGroup.setInvoiceLineType(20401);
		turnoverGroup.setTurnoverGroup(new TurnoverGroup(20406));
		// Only the turnover-group part is given dbFlag 'I'; the tax part is stored with no flag
		// set.
		turnoverGroup.setDbFlag('I');
		definition.setTurnovergroups(new ArrayList<>(Arrays.asList(turnoverGroup)));
		billingMgr.storeCustomerInvLineTypeTaxTurnoverDef(definition);

		// Reading back resolves the group IDs to their fixture codes, I29T and I29G.
		ArrayList<?> stored = billingMgr.getCustomerInvLineTypeTaxTurnoverDef(20409, 20401);
		assertEquals(1, stored.size());
		CustomerInvLineTypeTaxTurnoverDef read = (CustomerInvLineTypeTaxTurnoverDef) stored.get(0);
		assertEquals("I29T", ((obvatia.bl.customer.CustomerInvLineTypeTaxDef) read.getTax()).getTaxGroup().getCode());
		assertEquals(1, read.getTurnovergroups().size());
		assertEquals("I29G", read.getTurnovergroups().get(0).getTurnoverGroup().getCode());
		// Nothing was stored for line type 20402, so the lookup for it returns an empty list.
		assertEquals(0, billingMgr.getCustomerInvLineTypeTaxTurnoverDef(20409, 20402).size());
	}

	@Test
	public void anUnknownKindOfLinkIsLeftAlone() throws Exception
	{
		// Kind 7 is used with charge 20414, which has no SPECIALCHARGE row; the test expects no
		// link to appear for line type 20402.
		Main.getBean(BillingMgr.class).updateSpecialChargesCollection(7, new ArrayList<>(Arrays.asList(20402L)),
				new ArrayList<>(Arrays.asList(new SpecialCharge(20414))));
		assertEquals(0, BillingExportFile.selectIDs("select SPECIALCHARGE_ID from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = 20402").size());
	}

	@Test
	public void aPlantListsItsInvoiceLineTypes() throws Exception
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant", 1, 20400L, 9);
		ArrayList<?> types = Main.getBean(BillingMgr.class).getAllPlantInvoiceLineTypes(sc);

		// Plant 20400 has two fixture rows, with sequence numbers 1 and 2, and they are expected
		// back in that order: TYPE 20, then 21.
		assertEquals(2, types.size());
		assertEquals(20, ((PlantInvoiceLineType) types.get(0)).getInvoiceLineType().getType());
		assertEquals(21, ((PlantInvoiceLineType) types.get(1)).getInvoiceLineType().getType());
	}

	@Test
	public void aPlantsInvoiceLineTypeIsUpdated() throws Exception
	{
		// Loads plant 20400's link to line type 20402, which was inserted with sequence 2 and no
		// suppress-printing value.
		PlantInvoiceLineType type = (PlantInvoiceLineType) Main.getBean(BillingMgr.class).getPlantInvoiceLineType(20400, 20402);
		type.setSequenceNumber(0);
		type.setSuppressPrinting(1);
		Main.getBean(BillingMgr.class).updatePlantInvoiceLineType(type);

		// The value is read through a committed query, so the manager must have committed the
		// update; '0/1' is SEQUENCENUMBER and SUPPRESSPRINTING joined by a slash.
		assertEquals(Arrays.asList("0/1"), BillingFixture.queryCommitted("select SEQUENCENUMBER || '/' || SUPPRESSPRINTING from PLANTINVOICELINETYPE"
				+ " where PLANT_ID = 20400 and INVOICELINETYPE_ID = 20402"));
	}
}
