/*
 * Sums the four financial amounts BillingService returns for a customer. Three customers are set
 * up with ARAGINGMETHOD 1: pay-by customer 20461, which has an open debit of 100 and pays for
 * 20462 with 50; and 20463, which pays its own 7. The pay-by total is expected to include the
 * amounts of the customers linked to it.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingFixture;

/** The open amounts of a pay-by customer: its own and those of the customers it pays for; committed rows removed again. */
public class PayByCustomerAmountsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void insertRows() throws Exception
	{
		// Added for the test and removed by removeAddedSettings in tear-down.
		BillingFixture.setting("ARAGINGMETHOD", "1");
		// 20461 pays for 20462; 20463 pays for itself
		BillingFixture.executeCommitted("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYBYCUSTOMER, PAYBYCUSTOMER_LINK_ID) values (20461, '1', null)");
		BillingFixture.executeCommitted("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYBYCUSTOMER, PAYBYCUSTOMER_LINK_ID) values (20462, '0', 20461)");
		BillingFixture.executeCommitted("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYBYCUSTOMER, PAYBYCUSTOMER_LINK_ID) values (20463, '0', null)");
		// Each row is transaction id, bill-to customer, amount; each becomes an open debit dated
		// today with nothing applied.
		long[][] rows = { {20471, 20461, 100}, {20472, 20462, 50}, {20473, 20463, 7} };
		for ( long[] row : rows)
			BillingFixture.executeCommitted("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, BILLTOCUSTOMER_LINK_ID, DEBITCREDIT, AMOUNT, TOTALAPPLIEDAMOUNT,"
					+ " ISOPEN_YN, SYSTEMUSER_ID, TIMESTAMP) values (" + row[0] + ", CURRENT_DATE, " + row[1] + ", 'D', " + row[2] + ", 0, 'Y', 5, CURRENT_TIMESTAMP)");
	}

	@After
	public void removeRows() throws Exception
	{
		Transaction.end(false);
		BillingFixture.removeAddedSettings();
		BillingFixture.executeCommitted("delete from ARTRANSACTION where ARTRANSACTION_ID in (20471, 20472, 20473)");
		BillingFixture.executeCommitted("delete from CUSTOMERBILLINGINFO where CUSTOMER_ID in (20461, 20462, 20463)");
	}

	/**
	 * The customer carries only its id and pay-by type; each of the four returned elements is cast
	 * to Double and added up.
	 */
	private static double total(long customerID, int payByCustomerType)
	{
		Customer customer = new Customer(customerID);
		CustomerBillingInfo billingInfo = new CustomerBillingInfo();
		billingInfo.setPayByCustomerType(payByCustomerType);
		customer.setCustomerBillingInfo(billingInfo);
		ArrayList<?> amounts = Main.getBean(BillingService.class).getFinancialAmounts(customer);
		assertEquals(4, amounts.size());
		double total = 0;
		for ( Object amount : amounts)
			total += (Double) amount;
		return total;
	}

	@Test
	public void aPayByCustomersOpenAmountsHoldItsOwnAndThoseOfTheCustomersItPaysFor() throws Exception
	{
		// 20461 as pay-by gets 100 + 50 = 150; 20462 gets only its own 50; 20463 gets 7, since no
		// customer links to it.
		assertEquals(150, total(20461, 1), 0.001);
		assertEquals(50, total(20462, 0), 0.001);
		assertEquals(7, total(20463, 1), 0.001);
	}
}
