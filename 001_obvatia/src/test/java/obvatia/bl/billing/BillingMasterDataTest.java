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
		ServerForTests.start();
	}

	@Before
	public void insertRows() throws Exception
	{
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		ServerSessionMgr.startNestedSession(session);
		BillingFixture.executeCommitted("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION) values (20401, 20, 'I20 rent')");
		BillingFixture.executeCommitted("insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE, DESCRIPTION) values (20402, 21, 'I20 loss')");
		BillingFixture.executeCommitted("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (20400, 20401, 1)");
		BillingFixture.executeCommitted("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (20400, 20402, 2)");
		BillingFixture.executeCommitted("insert into INVOICELINETYPECHARGE (INVOICELINETYPE_ID, SPECIALCHARGE_ID) values (20401, 20411)");
	}

	@After
	public void removeRows() throws Exception
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.executeCommitted("delete from INVOICELINETYPECHARGE where INVOICELINETYPE_ID in (20401, 20402)");
		BillingFixture.executeCommitted("delete from PLANTINVOICELINETYPE where PLANT_ID = 20400");
		BillingFixture.executeCommitted("delete from INVOICELINETYPE where INVOICELINETYPE_ID in (20401, 20402)");
	}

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
		billingMgr.updateSpecialChargesCollection(6, new ArrayList<>(Arrays.asList(20401L)),
				new ArrayList<>(Arrays.asList(new SpecialCharge(20411), new SpecialCharge(20412))));
		billingMgr.updateSpecialChargesCollection(6, new ArrayList<>(Arrays.asList(20402L)), new ArrayList<>(Arrays.asList(new SpecialCharge(20413))));

		assertEquals(Arrays.asList(20411L, 20412L), chargesOf(20401));
		assertEquals(Arrays.asList(20413L), chargesOf(20402));
		assertEquals(1, BillingExportFile.selectIDs("select SPECIALCHARGE_ID from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = 20401 and SPECIALCHARGE_ID = 20411")
				.size());
	}

	@Test
	public void anUnknownKindOfLinkIsLeftAlone() throws Exception
	{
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

		assertEquals(2, types.size());
		assertEquals(20, ((PlantInvoiceLineType) types.get(0)).getInvoiceLineType().getType());
		assertEquals(21, ((PlantInvoiceLineType) types.get(1)).getInvoiceLineType().getType());
	}
}
