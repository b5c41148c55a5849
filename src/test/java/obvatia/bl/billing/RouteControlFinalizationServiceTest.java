/*
 * Checks a route control finalization's in-progress state for an id through the finalization
 * service, while the data-access object creates and then updates the finalization. Right after
 * creation the id counts as in progress with 0 minutes and another id does not; after the update
 * neither holds. The server starts once for the class, and each test's transaction ends without
 * commit.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControlFinalization;

public class RouteControlFinalizationServiceTest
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
	public void aFinalizationIsInProgressFromItsStartUntilItsEnd() throws Exception
	{
		RouteControlFinalizationService service = Main.getBean(RouteControlFinalizationService.class);
		PDRouteControlFinalization pd = Main.getBean(PDRouteControlFinalization.class);
		// Before any finalization exists the minutes are null rather than 0, so callers must tell
		// "none" from "just started".
		assertFalse(service.hasFinalizationInProgress(700001));
		assertNull(service.getMinutesInProgressForActiveFinalization(700001));

		pd.createRouteFinalization(700001);
		assertTrue(service.hasFinalizationInProgress(700001));
		assertEquals(Long.valueOf(0), service.getMinutesInProgressForActiveFinalization(700001));
		assertFalse(service.hasFinalizationInProgress(700002));

		pd.updateRouteFinalization(700001);
		assertFalse(service.hasFinalizationInProgress(700001));
		assertNull(service.getMinutesInProgressForActiveFinalization(700001));
	}
}
