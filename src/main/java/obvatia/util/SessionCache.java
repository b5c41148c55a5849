package obvatia.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;

/**
 * Values kept for the current session between calls, each under its owner class and a name;
 * they go when the session does.
 */
public class SessionCache
{
	/**
	 * Weak keys: a session's map goes once nothing else holds the session. Every access is in a
	 * synchronized static method, as WeakHashMap is not thread-safe.
	 */
	private static final Map<Session, Map<String, Object>> variables = new WeakHashMap<>();

	/** The value kept under owner and name; if there is none, value is kept and returned. */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T getSessionVariable(Class<?> owner, String name, T value)
	{
		Map<String, Object> map = sessionVariables();
		// Prefixed with the owner's class name, so equal names from different classes do not
		// clash.
		String key = owner.getName() + "." + name;
		// containsKey, so a kept null is returned rather than replaced by value.
		if (map.containsKey(key))
			return (T) map.get(key);
		map.put(key, value);
		return value;
	}

	/** The value kept under owner and name; null if there is none. */
	public static synchronized Object getSessionVariable(Class<?> owner, String name)
	{
		return sessionVariables().get(owner.getName() + "." + name);
	}

	public static synchronized void setSessionVariable(Class<?> owner, String name, Object value)
	{
		sessionVariables().put(owner.getName() + "." + name, value);
	}

	private static Map<String, Object> sessionVariables()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		if (session == null)
			throw new IllegalStateException("No current session");
		return variables.computeIfAbsent(session, s -> new HashMap<>());
	}
}
