package obvatia.bl.session;

import java.util.ArrayDeque;
import java.util.Deque;

import org.springframework.stereotype.Service;

import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

/**
 * The sessions of the server's threads: a thread runs in the session last started on it
 * (startNestedSession) until that one ends (endNestedSession), then in the one before.
 */
@Service
public class ServerSessionMgr
{
	/**
	 * One stack per thread. Start and end calls must pair, or a pooled thread keeps a session into
	 * its next task.
	 */
	private static final ThreadLocal<Deque<Session>> sessions = new ThreadLocal<>();

	private IPDPlant pdPlant;
	private IPDLanguage pdLanguage;
	private IPDBusinessUnit pdBusinessUnit;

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
		// An end with no session started does nothing.
		if ( stack == null )
			return;
		stack.poll();
		// The empty stack is removed so the thread holds no leftover ThreadLocal value.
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
	 * A session for work the server does for the plant: the user of the calling session (none
	 * without one), the plant loaded with its language and locale, the plant's first business
	 * unit; a caller narrows it to another business unit (Session.setBusinessUnit).
	 */
	public Session createDummySession(Plant plant) throws ServerArchipelException
	{
		Session session = new Session();
		// The new session keeps the calling session's user; without a calling session it has none.
		if ( getCurrentSession() != null )
			session.setSysUserProfile(getCurrentSession().getSysUserProfile());
		// Loads into the given plant object, so the caller's instance is changed too.
		pdPlant.loadInfo(plant);
		session.setPlant(plant);
		Language language = plant.getLanguage();
		if ( language != null )
		{
			pdLanguage.loadInfo(language);
			session.setCurrentLanguage(language);
			// Without a language the locale stays the JVM default that Session starts with.
			session.setLocale(ABSStringUtils.getLocale(language.getCode()));
		}
		BusinessUnit businessUnit = pdBusinessUnit.getFirstBusinessUnitOfPlant(plant.getID());
		if ( businessUnit != null )
		{
			pdBusinessUnit.loadInfo(businessUnit);
			// The unit gets the session's loaded plant, and setPlant ran first, so setBusinessUnit
			// finds the same id and keeps that plant.
			businessUnit.setPlant(plant);
			session.setBusinessUnit(businessUnit);
		}
		return session;
	}

	/** A session for server work done on behalf of the given one: same user, plant, business unit and language. */
	public Session createNewDummySessionFromSession(Session session)
	{
		// The copy gets its own session UUID, and no batch job or conversion mark.
		return new Session(session);
	}
}
