/*
 * Checks that a ProxyCallbackProgressListener passes progress on as events of its CallbackObject.
 * It also checks that a cancel on the object becomes a ProcessCancelledException at the next
 * progress step, carrying the message set beforehand. Events keep their order.
 */
package obvatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import obvatia.callback.CallbackEvent;
import obvatia.callback.CallbackObject;

public class ProxyCallbackProgressListenerTest
{
	@Test
	public void aCancelledProcessStopsAtItsNextStepWithWhatWasDone() throws Exception
	{
		CallbackObject co = new CallbackObject("WO-test");
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(co);
		proxyPL.startProcess();
		proxyPL.setNoOfUnitsBar(3);
		proxyPL.incrementBar();
		proxyPL.setCancelledMessage("Work order 17 was the last one generated");
		co.cancel();
		// an error can still be reported after the cancel
		proxyPL.setErrorMessage("late error");
		try
		{
			// The first step after the cancel throws with the cancelled message and adds no
			// INCREMENT event.
			proxyPL.incrementBar();
			fail("the process is cancelled");
		}
		catch ( ProcessCancelledException e)
		{
			assertEquals("Work order 17 was the last one generated", e.getMessage());
		}
		proxyPL.endProcess(null);
		StringBuilder events = new StringBuilder();
		// takeEvent(0) gives the events in order and null once none is left, which ends the loop.
		// setCancelledMessage and the cancel add no event of their own.
		for ( CallbackEvent event = co.takeEvent(0); event != null; event = co.takeEvent(0))
			events.append(event.getType()).append(' ');
		assertEquals("START UNITS INCREMENT ERROR END ", events.toString());
	}
}
