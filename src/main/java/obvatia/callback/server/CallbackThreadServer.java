package obvatia.callback.server;

import org.apache.log4j.Logger;

import obvatia.callback.CallbackEvent;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.ProgressListener;

/**
 * Follows a process run on the server itself: registers its callback object with the callback
 * manager and passes the events the process posts to the listener until the process ends.
 */
public class CallbackThreadServer extends Thread
{
	private static final Logger logger = Logger.getLogger(CallbackThreadServer.class);
	private static final long POLL_MILLIS = 500;

	private final ProgressListener listener;
	private final CallbackObject callbackObject;
	private final CallbackManager callbackManager;
	private int units;
	private int unitsDone;
	private int subunits;
	private int subunitsDone;

	public CallbackThreadServer(ProgressListener listener, CallbackObject callbackObject, boolean daemon, CallbackManager callbackManager)
	{
		super("Callback " + callbackObject.getName());
		this.listener = listener;
		this.callbackObject = callbackObject;
		this.callbackManager = callbackManager;
		setDaemon(daemon);
		// Registered before the thread starts, so a client can find and cancel the process at
		// once. It is unregistered only in run's finally, so a thread that is never started stays
		// registered.
		if (callbackManager != null)
			callbackManager.register(callbackObject);
	}

	@Override
	public void run()
	{
		try
		{
			boolean started = false;
			// Only END ends the loop once events have come. A process that never posts END keeps
			// this thread polling every 500 ms.
			while ( true )
			{
				CallbackEvent event = callbackObject.takeEvent(POLL_MILLIS);
				if (event == null)
				{
					// a process that ended before it was followed has no events left
					if (!started && callbackObject.isEnded())
						break;
					continue;
				}
				started = true;
				if (dispatch(event))
					break;
			}
		}
		catch ( InterruptedException e)
		{
			logger.warn("Following process " + callbackObject.getName() + " interrupted");
		}
		finally
		{
			if (callbackManager != null)
				callbackManager.unregister(callbackObject);
		}
	}

	/** Passes the event on; true when it is the process's end. */
	private boolean dispatch(CallbackEvent event)
	{
		switch (event.getType())
		{
			case START:
				listener.processStarted();
				return false;
			case END:
				listener.processEnded();
				return true;
			case MESSAGE:
				listener.message(event.getText());
				return false;
			case ERROR:
				listener.errorMessage(event.getText());
				return false;
			case WARNING:
				listener.warningMessage(event.getText());
				return false;
			case UNITS:
				units = event.getNumber();
				// A new UNITS count restarts the done count.
				unitsDone = 0;
				break;
			case INCREMENT:
				unitsDone++;
				// Each finished unit restarts its subunit count.
				subunitsDone = 0;
				break;
			case SUBUNITS:
				subunits = event.getNumber();
				subunitsDone = 0;
				break;
			case INCREMENT_SUBUNIT:
				subunitsDone++;
				break;
		}
		// Reached only by the counting events, since the others return earlier; all four numbers
		// are sent each time.
		listener.progress(unitsDone, units, subunitsDone, subunits);
		return false;
	}
}
