package obvatia.callback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The link between a running process and the client that follows it: the process posts its
 * progress events here and the client takes them; the client can ask the process to cancel; the
 * process can hand back the ids of the objects it processed.
 */
public class CallbackObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * Unbounded: events pile up for as long as nobody takes them.
	 */
	private final LinkedBlockingQueue<CallbackEvent> events = new LinkedBlockingQueue<>();
	private final ArrayList<Long> processedObjects = new ArrayList<>();
	/**
	 * Volatile because the process, the client and the following thread set and read these flags
	 * without locking.
	 */
	private volatile boolean cancelled;
	private volatile boolean ended;

	public CallbackObject(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void post(CallbackEvent event)
	{
		// START clears the end, so the object can follow another run after an END.
		if (event.getType() == CallbackEvent.Type.START)
			ended = false;
		else if (event.getType() == CallbackEvent.Type.END)
			ended = true;
		events.add(event);
	}

	/** The next event, waiting up to timeoutMillis for one; null if none came. */
	public CallbackEvent takeEvent(long timeoutMillis) throws InterruptedException
	{
		return events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/** The process posted its end. */
	public boolean isEnded()
	{
		return ended;
	}

	/** Asks the process to stop at its next progress step. */
	public void cancel()
	{
		cancelled = true;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public synchronized void addProcessedObject(long id)
	{
		processedObjects.add(id);
	}

	/** The ids of the objects processed so far (a copy). */
	public synchronized List<Long> getProcessedObjects()
	{
		// A copy, so the caller can iterate while the process keeps adding ids.
		return new ArrayList<>(processedObjects);
	}

	public synchronized void resetProcessedObjects()
	{
		processedObjects.clear();
	}
}
