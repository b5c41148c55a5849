package obvatia.util;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackEvent;
import obvatia.callback.CallbackObject;

/**
 * The server side of a process's progress: posts the process's start, messages, progress bar
 * and end to its callback object, and stops the process with a ProcessCancelledException at its
 * next progress step once the client asked to cancel it.
 */
public class ProxyCallbackProgressListener
{
	private final CallbackObject callbackObject;
	/**
	 * Set by startProcess, cleared by endProcess; cancelling leaves it unchanged.
	 */
	private boolean processStarted;
	private String cancelledMessage;

	/** A listener with no callback object: its messages go nowhere but its state is kept. */
	public ProxyCallbackProgressListener()
	{
		this(null);
	}

	public ProxyCallbackProgressListener(CallbackObject callbackObject)
	{
		this.callbackObject = callbackObject;
	}

	public CallbackObject getCallbackObject()
	{
		return callbackObject;
	}

	public void startProcess()
	{
		processStarted = true;
		post(CallbackEvent.Type.START, null, 0);
	}

	public boolean isProcessStarted()
	{
		return processStarted;
	}

	/** Ends the process (also for the client); the session is the one the process ran in. */
	public void endProcess(Session session)
	{
		processStarted = false;
		post(CallbackEvent.Type.END, null, 0);
	}

	public void setMessage(String message)
	{
		// Only setMessage and the bar increments check for a cancel; errors, warnings, unit counts
		// and the end are still posted after one.
		checkCancelled();
		post(CallbackEvent.Type.MESSAGE, message, 0);
	}

	public void setErrorMessage(String message)
	{
		post(CallbackEvent.Type.ERROR, message, 0);
	}

	public void setWarningMessage(String message)
	{
		post(CallbackEvent.Type.WARNING, message, 0);
	}

	/** The text the process is stopped with if it is cancelled from now on (what was done so far). */
	public void setCancelledMessage(String cancelledMessage)
	{
		this.cancelledMessage = cancelledMessage;
	}

	public void setNoOfUnitsBar(int units)
	{
		post(CallbackEvent.Type.UNITS, null, units);
	}

	public void incrementBar()
	{
		checkCancelled();
		post(CallbackEvent.Type.INCREMENT, null, 0);
	}

	public void setNoOfSubunitsBar(int subunits)
	{
		post(CallbackEvent.Type.SUBUNITS, null, subunits);
	}

	public void incrementSubUnitsBar()
	{
		checkCancelled();
		post(CallbackEvent.Type.INCREMENT_SUBUNIT, null, 0);
	}

	/** Advances the current unit's bar by count subunits at once. */
	public void incrementSubUnitsBar(int count)
	{
		// Checked once for the whole batch; a count of 0 or less posts nothing.
		checkCancelled();
		for ( int i = 0; i < count; i++)
			post(CallbackEvent.Type.INCREMENT_SUBUNIT, null, 0);
	}

	/** Throws ProcessCancelledException if the client asked to cancel the process. */
	protected void checkCancelled()
	{
		// Without a callback object the process can never be cancelled.
		if (callbackObject != null && callbackObject.isCancelled())
			throw new ProcessCancelledException(cancelledMessage != null ? cancelledMessage : "Process cancelled by the user");
	}

	private void post(CallbackEvent.Type type, String text, int number)
	{
		if (callbackObject != null)
			callbackObject.post(new CallbackEvent(type, text, number));
	}
}
