package obvatia.bl.session;

import java.util.ArrayDeque;
import java.util.Deque;

import org.springframework.stereotype.Service;

import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.util.ABSStringUtils;

/**
 * The sessions of the server's threads: a thread runs in the session last started on it
 * (startNestedSession) until that one ends (endNestedSession), then in the one before.
 */
@Service
public class ServerSessionMgr
{
	private static final ThreadLocal<Deque<Session>> sessions = new ThreadLocal<>();

	/** the session the current thread runs in, null when it runs in none */
	public static Session getCurrentSession()
	{
		Deque<Session> stack = sessions.get();
		return stack != null ? stack.peek() : null;
	}

	/** Makes the session the current thread's session until endNestedSession. */
	public static void startNestedSession(Session session)
	{
		Deque<Session> stack = sessions.get();
		if ( stack == null )
		{
			stack = new ArrayDeque<>();
			sessions.set(stack);
		}
		stack.push(session);
	}

	/** Ends the session last started on the current thread; the one before is current again. */
	public static void endNestedSession()
	{
		Deque<Session> stack = sessions.get();
		if ( stack == null )
			return;
		stack.poll();
		if ( stack.isEmpty() )
			sessions.remove();
	}

	/** the id of the current session's user, -1 without a session or user */
	public static long getCurrentSysUserID()
	{
		Session session = getCurrentSession();
		return session != null && session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : -1;
	}

	/** the current thread's transaction, begun if there is none */
	public static Transaction getCurrentTransaction()
	{
		return Transaction.getCurrent();
	}

	/**
	 * A session for work the server does for the plant: no user, the plant's language; a
	 * business unit narrows it further (Session.setBusinessUnit).
	 */
	public Session createDummySession(Plant plant)
	{
		Session session = new Session();
		session.setPlant(plant);
		Language language = plant.getLanguage();
		session.setCurrentLanguage(language);
		if ( language != null && language.getCode() != null )
			session.setLocale(ABSStringUtils.getLocale(language.getCode()));
		return session;
	}

	/** A session for server work done on behalf of the given one: same user, plant, business unit and language. */
	public Session createNewDummySessionFromSession(Session session)
	{
		return new Session(session);
	}
}
