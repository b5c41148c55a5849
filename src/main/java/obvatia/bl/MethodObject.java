package obvatia.bl;

import java.util.Locale;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.AbsTransactionProxyCreator;

/**
 * A server process object: what it needs of the current session, the system settings (the
 * session plant's own values first), the licensed modules and the server's beans.
 */
public interface MethodObject
{
	/**
	 * Runs the work the object was set up for (e.g. by an initialize call); an object whose work
	 * is started through its own methods has nothing to run here.
	 */
	default void doProcess() throws ServerArchipelException
	{
	}

	/** a bean of the server's context */
	default <T> T getBean(Class<T> type)
	{
		// Works only while Main's context is started.
		return Main.getBean(type);
	}

	/**
	 * The object as seen through its Spring proxy, so that calls on it apply their
	 * AbsTransactional annotations (a call on this itself would not).
	 */
	default <T> T runThroughProxy(T object)
	{
		return AbsTransactionProxyCreator.proxyOf(object);
	}

	default int getIntSettingValue(String code) throws ServerArchipelException
	{
		long plantID = currentPlantID();
		SystemSettingsAndModulesMgr settings = Main.getBean(SystemSettingsAndModulesMgr.class);
		// A plant id of -1 (no session, or a session plant of -1) selects the system-wide value
		// instead of a plant's.
		return plantID != -1 ? settings.getIntSettingValue(plantID, code) : settings.getIntSettingValue(code);
	}

	default boolean getBooleanSettingValue(String code) throws ServerArchipelException
	{
		long plantID = currentPlantID();
		SystemSettingsAndModulesMgr settings = Main.getBean(SystemSettingsAndModulesMgr.class);
		// As for the int setting: -1 reads the system-wide value.
		return plantID != -1 ? settings.getBooleanSettingValue(plantID, code) : settings.getBooleanSettingValue(code);
	}

	default String getStringSettingValue(String code) throws ServerArchipelException
	{
		long plantID = currentPlantID();
		SystemSettingsAndModulesMgr settings = Main.getBean(SystemSettingsAndModulesMgr.class);
		// As for the int setting: -1 reads the system-wide value.
		return plantID != -1 ? settings.getStringSettingValue(plantID, code) : settings.getStringSettingValue(code);
	}

	/** the plant's own value of the setting, else the system's value */
	default int getIntSettingValue(Plant plant, String code) throws ServerArchipelException
	{
		// The given plant is used instead of the session's, so this works without a current
		// session.
		return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plant, code);
	}

	default boolean getBooleanSettingValue(Plant plant, String code) throws ServerArchipelException
	{
		return Main.getBean(SystemSettingsAndModulesMgr.class).getBooleanSettingValue(plant, code);
	}

	default String getStringSettingValue(Plant plant, String code) throws ServerArchipelException
	{
		return Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue(plant, code);
	}

	/** whether the server's licence grants the module */
	default boolean hasModule(ABSModules module)
	{
		// Asks the server bean, so the answer does not depend on the current session.
		return Main.getBean(SystemSettingsAndModulesMgr.class).hasModule(module);
	}

	default String getCompanyShortName()
	{
		return Main.getBean(DatabaseSettingsCache.class).getCompanyShortName();
	}

	default Plant getCurrentPlant()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		// Each session getter returns null outside a call with a session, so callers must allow
		// for null.
		return session != null ? session.getCurrentPlant() : null;
	}

	default BusinessUnit getCurrentBusinessUnit()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		return session != null ? session.getCurrentBusinessUnit() : null;
	}

	default SysUserProfile getCurrentSystemUser()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		return session != null ? session.getSysUserProfile() : null;
	}

	default Workstation getCurrentWorkstation()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		return session != null ? session.getWorkstation() : null;
	}

	default Language getCurrentLanguage()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		return session != null ? session.getCurrentLanguage() : null;
	}

	/** the current session's locale, the server's default without a session */
	default Locale getCurrentLocale()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		return session != null ? session.getLocale() : Locale.getDefault();
	}

	/** the current session's plant, -1 without one */
	private long currentPlantID()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		return session != null ? session.getCurrentPlantID() : -1;
	}
}
