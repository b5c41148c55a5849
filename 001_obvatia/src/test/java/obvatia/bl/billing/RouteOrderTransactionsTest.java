package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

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
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/** The route assistant's approved transactions of a route control applied: a wearer inventory line's remark and emblem changed, a product exchange, a contract transaction. */
public class RouteOrderTransactionsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession() throws Exception
	{
		Plant plant = new Plant(22590);
		plant.setLanguage(new Language(1));
		BusinessUnit bu = new BusinessUnit(22590);
		bu.setPlant(plant);
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setSysUserProfile(new SysUserProfile(22001));
		session.setPlant(plant);
		session.setBusinessUnit(bu);
		ServerSessionMgr.startNestedSession(session);
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (22590, 22590, DATE '2026-05-04')");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (22590, 22590, 1)");
			st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, EMBLEMTEMPLATE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (22590, 22590, 22590, 'old', 22001, TIMESTAMP '2026-01-01 00:00:00')");
			st.execute("insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE) values (22590, 'I22BE'), (22591, 'I22BN')");
			// approved, not processed: one for the wearer's line, one for a wearer that is gone
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, "
					+ "WEARERINVENTORY_ID, STRINGVALUE7, NUMBERVALUE1, NUMBERVALUE2, APPROVALSTATUS, PROCESSEDSTATUS, SYSTEMUSER_ID, TIMESTAMP) values "
					+ "(22590, 1, 22590, 314, 22590, 22590, 'new', 22591, 22590, 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00'), "
					+ "(22591, 2, 22590, 314, 22599, 22590, 'other', 22591, 22590, 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')");
		}
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	private static String text(String sql) throws Exception
	{
		try (ResultSet rs = Transaction.getConnection().createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void anApprovedEmblemChangeIsAppliedToTheWearersLineATransactionForAWearerGoneIsMarkedFailed() throws Exception
	{
		RouteControl rc = new RouteControl(22590);
		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(null, "I22B", "ProcessRouteTransactions",
				ServerSessionMgr.getCurrentSession());
		Main.getBean(RouteOrderTransactionProcessing.class).processRouteOrderTransactions(progress, rc, null, Date.valueOf("2026-05-04"));
		assertEquals("new", text("select REMARK from WEARERINVENTORY where WEARERINVENTORY_ID = 22590"));
		assertEquals("22591", text("select EMBLEMTEMPLATE_ID from WEARERINVENTORY where WEARERINVENTORY_ID = 22590"));
		assertEquals("2", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 22590"));
		assertEquals("3", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 22591"));
		assertEquals("Wearer does not exist anymore", text("select PROCESSERRORMESSAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = 22591"));
	}

	@Test
	public void aWorkOrderOfTheSalesNotesTableAssignedToTheRouteControlIsDueOnItsRouteAndDate() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER) values (384501, 384501)");
			st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID) values (384501, 384501)");
		}
		obvatia.bl.garment.DTOWorkOrderSalesNotesTable row = new obvatia.bl.garment.DTOWorkOrderSalesNotesTable();
		row.setID(384501);
		row.setCustomerID(384501);
		RouteControl rc = new RouteControl(22590);
		rc.setRoute(new obvatia.bl.delivery.Route(22590));
		rc.setDrivingDate(Date.valueOf("2026-05-04"));
		Main.getBean(BillingService.class).updateRouteControlForSelection(java.util.List.of(row), rc, false, false);
		assertEquals("22590 2026-05-04", text("select ROUTE_ID || ' ' || to_char(EXPECTEDCOMPLETEDATE, 'YYYY-MM-DD') from WORKORDER where WORKORDER_ID = 384501"));
		assertEquals("2026-05-04", text("select to_char(EXPECTEDDATE, 'YYYY-MM-DD') from WORKORDERLINE where WORKORDER_ID = 384501"));
	}

	/** An approved product exchange (304) of a wearer whose employment's delivery and cost data cannot be loaded fails, and is not marked processed. */
	@Test
	public void anExchangeWhoseEmploymentCannotBeLoadedIsMarkedFailed() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (5200100, 5200100, DATE '2026-05-04')");
			st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, DATEACTIVE, DATEINACTIVE) values (5200101, 5200102, 1, DATE '2020-01-01', DATE '2099-12-31')");
			st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (5200103, 5200101, 1, 5200104)");
			st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (5200104, 5200102)");
			st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (5200105, 'I52X')");
			st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5200106, 'I52X')");
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, "
					+ "NUMBERVALUE1, NUMBERVALUE3, NUMBERVALUE4, DATEVALUE1, APPROVALSTATUS, PROCESSEDSTATUS, SYSTEMUSER_ID, TIMESTAMP) values "
					+ "(5200107, 1, 5200100, 304, 5200101, 2, 5200105, 5200106, DATE '2026-05-04', 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')");
		}
		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(null, "I52", "ProcessRouteTransactions",
				ServerSessionMgr.getCurrentSession());
		Main.getBean(RouteOrderTransactionProcessing.class).processRouteOrderTransactions(progress, new RouteControl(5200100), null, Date.valueOf("2026-05-04"));
		assertEquals("3", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5200107"));
		assertEquals("Error when loading the wearer employment", text("select PROCESSERRORMESSAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5200107"));
	}

	/** The settlement's contract step: an approved add product transaction (500) puts the product in service of the customer with the transaction's custom code and description. */
	@Test
	public void anApprovedAddProductPutsTheProductInServiceOfTheCustomer() throws Exception
	{
		try (Statement st = Transaction.getConnection().createStatement())
		{
			st.execute("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (5200110, 5200110, DATE '2026-05-04')");
			st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, DEBTOR_ID) values (5200111, 5200111, 'I52 contract', 5200111, 5200111)");
			st.execute("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, ROUTETRANSACTIONTYPE_ID, NUMBERVALUE1, NUMBERVALUE2, "
					+ "NUMBERVALUE4, STRINGVALUE2, STRINGVALUE3, DATEVALUE1, APPROVALSTATUS, PROCESSEDSTATUS, SYSTEMUSER_ID, TIMESTAMP) values "
					+ "(5200112, 1, 5200110, 5200111, 500, 5200113, 5200114, 5200115, 'C52', 'Custom towel', DATE '2026-05-04', 1, 0, 22001, TIMESTAMP '2026-01-01 00:00:00')");
		}
		obvatia.dal.billing.BillingFixture.setting("FIXEDWEARERSCHANGESINV", "0");
		try
		{
			RouteControl rc = new RouteControl(5200110);
			rc.setDrivingDate(Date.valueOf("2026-05-04"));
			Main.getBean(obvatia.bl.contract.RouteContractTransactionProcessing.class).processRouteContractTransactions(null, rc);
		}
		finally
		{
			obvatia.dal.billing.BillingFixture.removeAddedSettings();
		}
		assertEquals("5200113 2026-05-04 C52 Custom towel", text("select PRODUCT_ID || ' ' || to_char(DATEACTIVE, 'YYYY-MM-DD') || ' ' || CUSTOMCODE || ' ' || CUSTOMDESCRIPTION "
				+ "from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 5200111"));
		assertEquals("2", text("select PROCESSEDSTATUS from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5200112"));
		assertEquals(text("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 5200111"),
				text("select PLPC_ID from ROUTETRANSACTION where ROUTETRANSACTION_ID = 5200112"));
	}
}
