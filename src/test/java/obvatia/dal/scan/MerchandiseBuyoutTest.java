/*
 * Exercises the buy-out charge for replaced garments, counted garments and non-garments. The
 * fixture holds a garment and a counted garment replaced by work order 22901, both with a charge
 * start far in the future, plus a non-garment bought out on 2026-05-04. One test checks that
 * ScanService leaves the start untouched without the module. The others check that the PD
 * updateChargeAfterDate methods make the items due, and that updateMBYOInvoiceLine removes them
 * from later invoice runs.
 */
package obvatia.dal.scan;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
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
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.invgen.DTOMerchandiseBuyout;

/**
 * The garments and non garments customers buy out (module MERCHANDISEBUYOUTCHARGE): issuing the
 * replacement starts the charge, the invoice takes the items due and marks them charged.
 */
public class MerchandiseBuyoutTest
{
	/**
	 * A date beyond every buy-out date in the fixture, so all of them count as due.
	 */
	private static final Date FAR = Date.valueOf("2099-01-01");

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
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			// Every fixture row uses ID 22901, so the customer, wearer, employment, inventory
			// line, product, size and work order line all join to one another.
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID) values (22901, 22901)");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (22901, 22901)");
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
					+ "values (22901, 22901, 22901, 22901, 22901)");
			// a garment and a counted garment replaced by work order 22901 (line 22901), their buy-out not started yet
			st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, REPLACEMENTWORKORDER_ID, "
					+ "RESIDUALVALUEAMOUNT) values (22901, 'I22BM', 22901, 22901, 22901, 22901, 12.5)");
			st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID) values (22901, 22901, 22901)");
			// FLAGSTARTDATE 2099-01-01 keeps the charge unstarted; the first test checks that this
			// date survives.
			st.execute("insert into UNIQUEITEMMBYO (UNIQUEITEM_LINK_ID, FLAGSTARTDATE) values (22901, DATE '2099-01-01')");
			st.execute("insert into NONUNIQUEITEMMBYO (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, REPLACEMENTWORKORDERLINE_ID, FLAGSTARTDATE) "
					+ "values (22901, 22901, 22901, DATE '2099-01-01')");
			st.execute("insert into NONGARMENTMBYO (NONGARMENTMBYO_ID, CUSTOMER_ID, PRODUCT_ID, QUANTITY, PRICE, BUYOUTDATE) "
					+ "values (22901, 22901, 22902, 3, 4.25, DATE '2026-05-04')");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Returns the first column of the first row, or -1 when the query yields no row.
	 */
	private static long number(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	@Test
	public void withoutTheModuleIssuingTheReplacementStartsNoCharge() throws Exception
	{
		Main.getBean(ScanService.class).updateMbyoChargeAfterDate(22901, new WorkOrderLine(22901));
		// The date is still 2099-01-01, so the call changed nothing for this row.
		assertEquals(1, number("select count(*) from UNIQUEITEMMBYO where UNIQUEITEM_LINK_ID = 22901 and FLAGSTARTDATE = DATE '2099-01-01'"));
	}

	@Test
	public void theReplacedGarmentsAreChargedFromTheIssueOnOnce() throws Exception
	{
		// After the update the items must be due by today, which the counts below rely on.
		Date today = new Date(System.currentTimeMillis());
		IPDUniqueItemMBYO unique = Main.getBean(IPDUniqueItemMBYO.class);
		IPDNonUniqueItemMBYO nonUnique = Main.getBean(IPDNonUniqueItemMBYO.class);
		// Before any update, the 2099 start date keeps the garment out of today's invoice.
		assertEquals(0, unique.getLinesToInvoice(22901, today).size());
		// the step behind the module gate of ScanService.updateMbyoChargeAfterDate
		unique.updateChargeAfterDate(22901);
		nonUnique.updateChargeAfterDate(22901);

		// The garment line carries the product, the wearer employment from UNIQUEITEMNONPOOL and
		// the residual value 12.5 as its price.
		ArrayList<DTOMerchandiseBuyout> garments = unique.getLinesToInvoice(22901, today);
		assertEquals(1, garments.size());
		assertEquals(22901, garments.get(0).getProduct().getID());
		assertEquals(22901, garments.get(0).getWearerEmployment().getID());
		assertEquals(12.5, garments.get(0).getPrice(), 0.001);
		ArrayList<DTOMerchandiseBuyout> counted = nonUnique.getLinesToInvoice(22901, today);
		assertEquals(1, counted.size());
		assertEquals(22901, counted.get(0).getSizeDefinition().getID());

		// Only the garment line gets an invoice line ID; the counted line is passed on as it was
		// read.
		garments.get(0).setInvoiceLineID(22901);
		unique.updateMBYOInvoiceLine(garments);
		nonUnique.updateMBYOInvoiceLine(counted);
		assertEquals(22901, number("select INVOICELINE_ID from UNIQUEITEMMBYO where UNIQUEITEM_LINK_ID = 22901"));
		// Both lists come back empty after marking, so each item is charged once.
		assertEquals(0, unique.getLinesToInvoice(22901, today).size());
		assertEquals(0, nonUnique.getLinesToInvoice(22901, today).size());
	}

	@Test
	public void theNonGarmentsBoughtOutByTheDateAreChargedOnce() throws Exception
	{
		IPDNonGarmentMBYO pd = Main.getBean(IPDNonGarmentMBYO.class);
		// 2026-05-03 lies one day before the buy-out date, so nothing is due yet.
		assertEquals(0, pd.getLinesToInvoice(22901, Date.valueOf("2026-05-03")).size());
		List<DTOMerchandiseBuyout> items = pd.getLinesToInvoice(22901, FAR);
		// Quantity and price come straight from the NONGARMENTMBYO row.
		assertEquals(3, items.get(0).getQuantity());
		assertEquals(4.25, items.get(0).getPrice(), 0.001);
		pd.updateMBYOInvoiceLine(items);
		// After marking, even the far date finds nothing, so the item is charged once.
		assertEquals(0, pd.getLinesToInvoice(22901, FAR).size());
	}
}
