/*
 * Creates one weighing history row and finds it again through getUnique by its customer,
 * department, distribution point and weighing category links, its date and its business unit. It
 * then checks that a clean weight added and stored is read back. getUnique returns an object that
 * is cast to WeighingHistory, and it returns null when no row fits the key.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.dal.Transaction;

public class PDWeighingHistoryTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	@Test
	public void theHistoryRowOfADayIsFoundAndItsWeightsAddUp() throws Exception
	{
		IPDWeighingHistory pd = Main.getBean(IPDWeighingHistory.class);
		// The object is built with id -1 before create, and the test finds the row by its key, not
		// by id.
		WeighingHistory history = new WeighingHistory(-1L);
		history.setCustomerLink(new CustomerLink(21));
		history.setDepartmentLink(new DepartmentLink(22));
		history.setDistributionPointLink(new DistributionPointLink(23));
		history.setWeighingCategoryLink(new WeighingCategoryLink(24));
		history.setWeighingDate(Date.valueOf("2026-03-02"));
		history.setProcessBusinessUnit(new BusinessUnit(1));
		history.setSoilWeight(12.5);
		pd.create(history);

		WeighingHistory found = (WeighingHistory) pd.getUnique(21, 22, 23, 24, Date.valueOf("2026-03-02"), 1);
		// Clean weight was never set before create. Reading back 7.5 after adding 7.5 shows that
		// it started at 0.
		found.setCleanWeight(found.getCleanWeight() + 7.5);
		pd.store(found);
		assertEquals(7.5, ((WeighingHistory) pd.getUnique(21, 22, 23, 24, Date.valueOf("2026-03-02"), 1)).getCleanWeight(), 0.001);
		// The next day, with all the other keys the same, finds no row.
		assertNull(pd.getUnique(21, 22, 23, 24, Date.valueOf("2026-03-03"), 1));
	}
}
