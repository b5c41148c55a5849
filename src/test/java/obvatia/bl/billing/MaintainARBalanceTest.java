/*
 * Closes a financial period with MaintainARBalance, checks the balance it records and the route
 * control it links to that balance, then reopens the period and checks both are undone. Rows are
 * written through BillingExportFile on the current transaction, which tear-down ends without
 * committing.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public class MaintainARBalanceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void rollBack()
	{
		Transaction.end(false);
	}

	@Test
	public void closingAPeriodRecordsItsBalanceAndTiesItsRouteControlsUntilItIsReopened() throws Exception
	{
		// Yesterday, so the transactions and the route control fall inside the closed period.
		Date yesterday = new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000);
		// Empties ARBALANCE so that, after reopening, the table is expected to be empty.
		BillingExportFile.update("delete from ARBALANCE");
		// A debit of 100 and a credit of 30 make the test's net 70.
		BillingExportFile.update("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, DEBITCREDIT, AMOUNT) values (?, ?, 'D', 100)", 990001L, yesterday);
		BillingExportFile.update("insert into ARTRANSACTION (ARTRANSACTION_ID, ARTRANSACTIONDATE, DEBITCREDIT, AMOUNT) values (?, ?, 'C', 30)", 990002L, yesterday);
		BillingExportFile.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (?, ?, ?)", 990003L, 990003L, yesterday);

		MaintainARBalance maintain = Main.getBean(MaintainARBalance.class);
		maintain.closeFinancialPeriod(null);

		// the period takes every transaction up to yesterday: the test's 70 and what other tests left in the database
		List<Long> balances = BillingExportFile.selectIDs("select ARBALANCE_ID from ARBALANCE where BALANCE = 70 + (select NVL(sum(case when DEBITCREDIT = 'D'"
				+ " then AMOUNT else -AMOUNT end), 0) from ARTRANSACTION where ARTRANSACTIONDATE <= ? and ARTRANSACTION_ID not in (990001, 990002))", yesterday);
		assertEquals(1, balances.size());
		long id = balances.get(0);
		// The route control driven yesterday must carry the new balance's id.
		assertEquals(1, BillingExportFile.selectIDs("select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? and ARBALANCE_ID = ?", 990003L, id).size());

		try
		{
			// id + 1 is not the last closed period, so the call must throw with a message
			// containing "last closed".
			maintain.reopenFinancialPeriod(null, id + 1);
			fail("only the last closed period can be reopened");
		}
		catch (ServerArchipelException e)
		{
			assertTrue(e.getMessage().contains("last closed"));
		}
		// Reopening the right id removes the balance and sets the route control's link back to
		// null.
		maintain.reopenFinancialPeriod(null, id);
		assertTrue(BillingExportFile.selectIDs("select ARBALANCE_ID from ARBALANCE").isEmpty());
		assertEquals(1, BillingExportFile.selectIDs("select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? and ARBALANCE_ID is null", 990003L).size());
	}
}
