/*
 * Checks that loading a customer's contract special charges joins each charge to its contract and
 * to its description in the session language. The price values must come from the general price
 * list that the customer's price list row points to, not from the charge itself. One test inserts
 * the whole fixture by SQL and ends with a single bean call.
 */
package obvatia.dal.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDContractSpecialChargeTest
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
	public void aCustomersContractSpecialChargesCarryThePriceOfTheCustomersActiveSpecialChargePriceList() throws Exception
	{
		Connection con = Transaction.getConnection();
		// Try-with-resources closes the statement once the inserts are done; the rows stay in the
		// open transaction that the bean reads.
		try ( Statement st = con.createStatement() )
		{
			st.executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (9601, 'K9601', 'contract')");
			// The charges' own values (FUEL new amount 3, ENERGY percentage 4) differ from the
			// price list values, so the assertions can tell which source was used.
			st.executeUpdate("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT, NEWAMOUNT, OLDAMOUNT, NEWPERCENTAGE, OLDPERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, ENABLEBILLASSURE) values "
					+ "(9602, 'FUEL', 1, 3, 2, 0, 0, -999, -999, 'N'), (9603, 'ENERGY', 0, 0, 0, 4, 4, -999, -999, 'Y')");
			// FUEL has descriptions in two languages, which could duplicate it in a join; ENERGY
			// has only language 1.
			st.executeUpdate("insert into SPECIALCHARGE_DESC (SPECIALCHARGE_ID, LANGUAGE_ID, DESCRIPTION) values (9602, 1, 'fuel'), (9602, 9606, 'brandstof'), (9603, 1, 'energy')");
			st.executeUpdate("insert into CONTRACTSPECIALCHARGECUST (CONTRACT_ID, SPECIALCHARGE_ID, CUSTOMER_ID) values (9601, 9602, 9604), (9601, 9603, 9604)");
			// Links customer 9604 to general price list 9605 over a span that covers the start of
			// both prices below.
			st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, GENERALPRICELIST_ID, PRIORITY, DATEACTIVE, DATEINACTIVE) values "
					+ "(9611, 9604, 10, 9605, 1, DATE '2000-01-01', DATE '9999-12-31')");
			st.executeUpdate("insert into GENERALSPECIALCHARGEPRICE (GENERALSPECIALCHARGEPRICE_ID, GENERALPRICELIST_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT) values "
					+ "(9621, 9605, 9602, DATE '2000-01-01', 8.5, 0, -999, -999), (9622, 9605, 9603, DATE '2000-01-01', 0, 6, 10, 50)");
		}
		List<ContractSpecialCharge> charges = Main.getBean(IPDContractSpecialCharge.class).loadAllContractSpecialChargesForCustomer(9604);
		// Two rows, one per linked charge, despite FUEL's second description row.
		assertEquals(2, charges.size());
		for ( ContractSpecialCharge csc : charges )
		{
			assertEquals("K9601", csc.getContractCode());
			// each charge once, described in the session's language
			assertEquals(csc.getID() == 9602 ? "fuel" : "energy", csc.getDescription());
			// 9602 is FUEL, priced as a fixed amount; 9603 is ENERGY, priced as a percentage.
			if ( csc.getID() == 9602 )
			{
				// a fixed amount charge takes the price list's price
				assertEquals(8.5, csc.getNewAmount(), 0);
			}
			else
			{
				// a percentage charge takes the percentage and its limits
				assertEquals(6, csc.getNewPercentage(), 0);
				// The limits 10 and 50 come from GENERALSPECIALCHARGEPRICE, not from the charge's
				// own MINIMUMAMOUNT and MAXIMUMAMOUNT.
				assertEquals(10, csc.getMinimumAmount(), 0);
				assertEquals(50, csc.getMaximumAmount(), 0);
			}
		}
	}
}
