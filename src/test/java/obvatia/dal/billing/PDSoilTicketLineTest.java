/*
 * Checks that editing a soil count read for a route control and writing it back creates a soil
 * reasonability row that carries the soil ticket's number. Rows are seeded with plain JDBC on the
 * transaction's connection, the counts are read and updated through the IPDSoilTicketLine bean,
 * and the result is read straight from SOILREASONABILITY. Each test runs in its own nested session
 * and transaction, and both are ended afterwards without committing.
 */
package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;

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
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOSoilCount;

public class PDSoilTicketLineTest
{
	/**
	 * Starts the shared test server once per class, before any transaction is opened.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		// Fixes the averaging weeks and the delivery abuse and loss quantities to known values, so
		// the update does not run on whatever the settings table holds; rollBack removes them
		// again.
		BillingFixture.setting("SOILWEEKSFORAVERAGE", "4");
		BillingFixture.setting("DELIVERSOILABUSEQUANTITY", "0");
		BillingFixture.setting("DELIVERSOILLOSSQUANTITY", "0");
		// Profile 5, language 1 and business unit 4405210 are the session the bean calls run
		// under; language 1 matches the PRODUCT_DESC row seeded below.
		Session session = new Session();
		session.setSysUserProfile(new SysUserProfile(5));
		session.setCurrentLanguage(new Language(1));
		session.setBusinessUnit(new BusinessUnit(4405210));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void rollBack() throws Exception
	{
		// false ends the transaction without committing, which drops every seeded row; the session
		// is ended next and the added settings are removed last.
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
		BillingFixture.removeAddedSettings();
	}

	/** A count edited on the route control's soil count screen: the new reasonability record carries the ticket's number. */
	@Test
	public void anEditedCountWritesTheReasonabilityWithTheTicketsNumber() throws Exception
	{
		// Seeds the smallest chain that yields one count: a route control with soil count status
		// 2, a customer, a product with a description, size and finishing method, an active
		// product list entry without auto soil, soil ticket 7788 on that route control, and one
		// line with inventory 10 and keypad count 5.
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			for ( String sql : new String[] {
					"insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, SOILCOUNTSTATUS, DRIVINGDATE, ORIGINALDRIVINGDATE) values (4405201, 4405202, 2, DATE '2026-03-02', DATE '2026-03-02')",
					"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4405203, 4405203, 'Soil customer')",
					"insert into PRODUCT (PRODUCT_ID, CODE) values (4405204, 'P4405204')",
					"insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (4405204, 1, 'Towel')",
					"insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4405205, 'M')",
					"insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4405206, 'F')",
					"insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, AUTOSOIL, BILLINGMETHOD)"
							+ " values (4405207, 4405203, 4405204, 4405205, 4405206, DATE '2020-01-01', DATE '2099-12-31', 0, 1)",
					"insert into SOILTICKET (SOILTICKET_ID, CUSTOMER_ID, ROUTECONTROL_ID, SOILTICKETNUMBER, INVOICEDATE) values (4405208, 4405203, 4405201, 7788, DATE '2026-03-02')",
					"insert into SOILTICKETLINE (SOILTICKETLINE_ID, SOILTICKET_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, INVENTORY, COUNTKEYPAD)"
							+ " values (4405209, 4405208, 4405204, 4405205, 4405206, 10, 5)" })
				stmt.execute(sql);
		}
		IPDSoilTicketLine pd = Main.getBean(IPDSoilTicketLine.class);
		// Exactly one count comes back, for the single seeded ticket line.
		List<DTOSoilCount> counts = pd.getSoilCountsForRouteControl(4405201, true, true);
		assertEquals(1, counts.size());
		// Changing the count from the stored 5 to 6 turns this into an edited count.
		counts.get(0).setCount(6);

		pd.updateSoilCountsValues(counts);

		// Exactly one reasonability row must exist for the customer, and it must carry ticket
		// number 7788.
		assertEquals(List.of(7788L), soilTicketNumbers());
	}

	/**
	 * Collects SOILTICKETNUMBER from every reasonability row of customer 4405203 in result order;
	 * the list is empty when no row exists.
	 */
	private static List<Long> soilTicketNumbers() throws Exception
	{
		List<Long> numbers = new ArrayList<>();
		try (Statement stmt = Transaction.getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("select SOILTICKETNUMBER from SOILREASONABILITY where CUSTOMER_LINK_ID = 4405203"))
		{
			while ( rs.next() )
				numbers.add(rs.getLong(1));
		}
		return numbers;
	}
}
