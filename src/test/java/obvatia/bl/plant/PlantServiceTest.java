/*
 * Checks that lockBUSequence blocks per pair of business unit and sequence name: while the test
 * thread holds the work order sequence of unit 41, one thread asking for that same pair waits, and
 * another takes a different sequence of unit 41 and the same sequence of unit 42 without waiting.
 * Each thread builds its own BusinessUnit objects, so the test expects the locks to match on the
 * unit's id rather than on the object.
 */
package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;

public class PlantServiceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Test
	public void aLockedSequenceOfABusinessUnitWaitsUntilItIsUnlockedWhileOtherSequencesAndUnitsDoNot() throws Exception
	{
		BusinessUnit bu = new BusinessUnit(41);
		PlantService.lockBUSequence(bu, "SEQ_WORKORDER");
		CountDownLatch sameSequence = new CountDownLatch(1);
		CountDownLatch otherSequence = new CountDownLatch(1);
		CountDownLatch otherUnit = new CountDownLatch(1);
		Thread waiting = new Thread(() -> {
			PlantService.lockBUSequence(new BusinessUnit(41), "SEQ_WORKORDER");
			sameSequence.countDown();
			PlantService.unlockBUSequence(new BusinessUnit(41), "SEQ_WORKORDER");
		});
		Thread free = new Thread(() -> {
			PlantService.lockBUSequence(new BusinessUnit(41), "SEQ_CONSIGNMENT");
			otherSequence.countDown();
			PlantService.unlockBUSequence(new BusinessUnit(41), "SEQ_CONSIGNMENT");
			PlantService.lockBUSequence(new BusinessUnit(42), "SEQ_WORKORDER");
			otherUnit.countDown();
			PlantService.unlockBUSequence(new BusinessUnit(42), "SEQ_WORKORDER");
		});
		waiting.start();
		free.start();
		// The free thread is checked first, so by the time the short 300 ms wait runs both threads
		// have been started and have had time to run, and an unreleased latch means the waiting
		// thread is still blocked.
		assertTrue(otherSequence.await(5, TimeUnit.SECONDS));
		assertTrue(otherUnit.await(5, TimeUnit.SECONDS));
		assertFalse(sameSequence.await(300, TimeUnit.MILLISECONDS));

		PlantService.unlockBUSequence(bu, "SEQ_WORKORDER");
		// a second unlock, as the nested finally blocks do, changes nothing
		PlantService.unlockBUSequence(bu, "SEQ_WORKORDER");
		assertTrue(sameSequence.await(5, TimeUnit.SECONDS));
		// The join is bounded to 5 seconds so a thread stuck in its unlock cannot hang the test;
		// the count check then confirms the latch was released.
		waiting.join(5000);
		assertEquals(0, sameSequence.getCount());
	}
}
