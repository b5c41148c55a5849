package obvatia.proxy;

import obvatia.bl.Main;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ServerArchipelException;

import org.apache.log4j.Logger;

/** Access to the application server for code that runs outside a service, such as table row helpers. */
public final class ProxyAppServer
{
	private static final Logger logger = Logger.getLogger(ProxyAppServer.class);
	private static final ProxyAppServer INSTANCE = new ProxyAppServer();

	private ProxyAppServer()
	{
	}

	public static ProxyAppServer getInstance()
	{
		return INSTANCE;
	}

	/** The login name of the system user; null when the user is unknown or cannot be read. */
	public String getSysUserName(long sysUserID)
	{
		try
		{
			// The cache bean is looked up on each call, not held in a field.
			return Main.getBean(AppServerCache.class).getSysUserName(sysUserID);
		}
		catch ( ServerArchipelException e )
		{
			// Only ServerArchipelException is caught and logged; runtime failures still reach the
			// caller.
			logger.warn("System user " + sysUserID + " could not be read", e);
			return null;
		}
	}
}
