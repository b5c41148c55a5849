package obvatia.callback;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The callback objects of the processes running on the server, by name, so that a client can
 * find the one of its process (to follow it or to cancel it).
 */
@Component
public class CallbackManager
{
	private final ConcurrentHashMap<String, CallbackObject> callbackObjects = new ConcurrentHashMap<>();

	public void register(CallbackObject callbackObject)
	{
		// A second object with the same name replaces the first, which then can no longer be found
		// or cancelled.
		callbackObjects.put(callbackObject.getName(), callbackObject);
	}

	public void unregister(CallbackObject callbackObject)
	{
		// Removes the entry only while the name still maps to this object, so a replacing object
		// stays registered.
		callbackObjects.remove(callbackObject.getName(), callbackObject);
	}

	/** The running process's callback object of that name, or null. */
	public CallbackObject get(String name)
	{
		return callbackObjects.get(name);
	}

	/** Asks the named process to cancel; false if no such process runs. */
	public boolean cancel(String name)
	{
		CallbackObject callbackObject = callbackObjects.get(name);
		if (callbackObject == null)
			return false;
		// This only sets the flag; the process stops when it next checks isCancelled.
		callbackObject.cancel();
		return true;
	}
}
