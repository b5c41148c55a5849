/*
 * Exercises three data beans against rows the tests make themselves: sort batches with their
 * contents, picked-up containers for a route control, and workstation PLC configuration looked up
 * by priority. Each test builds its rows with exec or create inside the shared transaction, calls
 * the bean and asserts on what comes back. @After ends the transaction with false, and the server
 * is started once for the class before any test runs.
 */
package obvatia.dal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.PickedUpContainers;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstationPLCConfig;

public class PDSortBatchTest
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

	/**
	 * Runs one statement and closes it through try-with-resources, even when the insert throws.
	 */
	private static void exec(String sql) throws Exception
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			stmt.executeUpdate();
		}
	}

	@Test
	public void contentsOfANewBatchMoveAndTheBatchCountsTheMove() throws Exception
	{
		IPDSortBatch pd = Main.getBean(IPDSortBatch.class);
		IPDSortBatchContents pdContents = Main.getBean(IPDSortBatchContents.class);
		SortBatch sb = new SortBatch();
		sb.setBatchNumber(3);
		sb.setBatchDate(Date.valueOf("2026-05-06"));
		sb.setNumberOfGarments(10);
		// create returns the new id, which is set back on the object so the contents row and later
		// calls can refer to it.
		sb.setID(pd.create(sb));
		SortBatch target = new SortBatch();
		target.setID(pd.create(target));
		// The contents row links route stop 8101 to the first batch, the one with a batch date and
		// 10 garments. The target batch only supplies a second id to move to.
		exec("insert into SORTBATCHCONTENTS (SORTBATCHCONTENTS_ID, SORTBATCH_ID, ROUTESTOP_ID) values (9101, " + sb.getID() + ", 8101)");

		List<?> contents = pdContents.getNewSortBatchesForRouteStop(8101, Date.valueOf("2026-05-06"));
		assertEquals(1, contents.size());
		// Asking with the day after the batch date finds nothing, while the later calls pass null
		// as the date and still find rows.
		assertEquals(0, pdContents.getNewSortBatchesForRouteStop(8101, Date.valueOf("2026-05-07")).size());
		// Moves the contents row to the target batch and to route stop 8102, so the new stop now
		// finds one row.
		pdContents.updateSortBatchAndRS(((SortBatchContents) contents.get(0)).getID(), target.getID(), 8102);
		assertEquals(1, pdContents.getNewSortBatchesForRouteStop(8102, null).size());

		// Moving -4 turns the 10 garments into 6, which is read back through loadInfo on a fresh
		// object, and the batch number 3 is left unchanged.
		pd.updateSortBatchMoveStop(sb.getID(), -4);
		SortBatch loaded = new SortBatch(sb.getID());
		pd.loadInfo(loaded);
		assertEquals(6, loaded.getNumberOfGarments());
		assertEquals(3, loaded.getBatchNumber());
		// After the source batch is removed, stop 8101 has no new contents, because its only row
		// had already moved to 8102.
		pd.removeRecords("SORTBATCH", "SORTBATCH_ID", sb.getID());
		assertTrue(pdContents.getNewSortBatchesForRouteStop(8101, null).isEmpty());
	}

	@Test
	public void containersAtTheCustomerAreAddedOnceToTheRouteControl() throws Exception
	{
		IPDPickedUpContainers pd = Main.getBean(IPDPickedUpContainers.class);
		// The rows chain stop 7201 to route control 7301 and customer 7401, then department 7501,
		// distribution point 7601 and container 7701 of type 7801. This ties exactly one container
		// to the route control.
		exec("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID) values (7201, 7301, 7401)");
		exec("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (7501, 7401)");
		exec("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (7601, 7501)");
		exec("insert into CONTAINER (CONTAINER_ID, CONTAINERTYPE_ID, DISTRIBUTIONPOINT_ID) values (7701, 7801, 7601)");
		RouteControl rc = new RouteControl(7301);

		List<PickedUpContainers> toAdd = pd.findContainerPickupToAddToRouteControl(rc);
		assertEquals(1, toAdd.size());
		// Storing the single proposal makes the same search come back empty, so each container is
		// proposed only once. findContainersForRouteControl then returns the stored row with its
		// distribution point and container type.
		pd.create(toAdd.get(0));
		assertTrue(pd.findContainerPickupToAddToRouteControl(rc).isEmpty());
		List<PickedUpContainers> stored = pd.findContainersForRouteControl(rc);
		assertEquals(1, stored.size());
		assertEquals(7601, stored.get(0).getDistributionPoint().getID());
		assertEquals(7801, stored.get(0).getContainerType().getID());
	}

	@Test
	public void plcConfigOfTheCustomerComesBeforeTheGeneralOne() throws Exception
	{
		IPDWorkstationPLCConfig pd = Main.getBean(IPDWorkstationPLCConfig.class);
		// The work order carries customer link 6201, while the first config names only workstation
		// 6501 and no customer link.
		exec("insert into WORKORDER (WORKORDER_ID, CUSTOMER_LINK_ID, REASONCODE_ID) values (6101, 6201, 6301)");
		exec("insert into WORKSTATIONPLCCONFIG (WORKSTATIONPLCCONFIG_ID, WORKSTATION_ID) values (6401, 6501)");
		// With only the general config present, prio1 finds nothing and prio3 returns 6401. Once a
		// config with customer link 6201 is added, prio2 returns that one, 6402.
		assertNull(pd.getPLCConfigForWorkorderPrio1(6501, 6101));
		assertEquals(6401, pd.getPLCConfigForWorkorderPrio3(6501, 6101).getID());
		exec("insert into WORKSTATIONPLCCONFIG (WORKSTATIONPLCCONFIG_ID, WORKSTATION_ID, CUSTOMER_LINK_ID) values (6402, 6501, 6201)");
		assertEquals(6402, pd.getPLCConfigForWorkorderPrio2(6501, 6101).getID());
	}
}
