package obvatia.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;

/**
 * The system settings (table SYSTEMSETTING, a plant's own values in PLANTSYSTEMSETTING) and the
 * licensed modules (from the server's licence info). A setting that has no value is an error
 * (ServerArchipelException); a module the licence does not name is not licensed.
 */
@Service
public class SystemSettingsAndModulesMgr
{
	private static final String SELECT_SYSTEM = "SELECT SETTINGVALUE FROM SYSTEMSETTING WHERE CODE = ?";
	private static final String SELECT_PLANT = "SELECT SETTINGVALUE FROM PLANTSYSTEMSETTING WHERE PLANT_ID = ? AND CODE = ?";

	private ServerMgr serverMgr;
	private DatabaseSettingsCache databaseSettingsCache;

	public int getIntSettingValue(String code) throws ServerArchipelException
	{
		// A missing setting throws before parsing, and so does a value that is not a whole number
		// after trimming.
		return toInt(code, getSettingValue(code));
	}

	public boolean getBooleanSettingValue(String code) throws ServerArchipelException
	{
		// A boolean never fails on its value: anything other than 1, Y or TRUE reads as false.
		return toBoolean(getSettingValue(code));
	}

	public Float getFloatSettingValue(String code) throws ServerArchipelException
	{
		return toFloat(code, getSettingValue(code));
	}

	public String getStringSettingValue(String code) throws ServerArchipelException
	{
		return getSettingValue(code);
	}

	/** the plant's own value of the setting, else the system's value */
	public int getIntSettingValue(long plantID, String code) throws ServerArchipelException
	{
		return toInt(code, getSettingValue(plantID, code));
	}

	public boolean getBooleanSettingValue(long plantID, String code) throws ServerArchipelException
	{
		return toBoolean(getSettingValue(plantID, code));
	}

	public Float getFloatSettingValue(long plantID, String code) throws ServerArchipelException
	{
		return toFloat(code, getSettingValue(plantID, code));
	}

	public String getStringSettingValue(long plantID, String code) throws ServerArchipelException
	{
		return getSettingValue(plantID, code);
	}

	/** true when the plant has no own value of the setting and so uses the system's value */
	public boolean isSettingUsedAsDefault(long plantID, String code) throws ServerArchipelException
	{
		// Only the plant table is read, and a row whose SETTINGVALUE is null also counts as no own
		// value.
		return readValue(SELECT_PLANT, plantID, code) == null;
	}

	/** the plant's own value of the setting, else the system's value */
	public int getIntSettingValue(Plant plant, String code) throws ServerArchipelException
	{
		return getIntSettingValue(plant.getID(), code);
	}

	public boolean getBooleanSettingValue(Plant plant, String code) throws ServerArchipelException
	{
		return getBooleanSettingValue(plant.getID(), code);
	}

	public Float getFloatSettingValue(Plant plant, String code) throws ServerArchipelException
	{
		return getFloatSettingValue(plant.getID(), code);
	}

	public String getStringSettingValue(Plant plant, String code) throws ServerArchipelException
	{
		return getStringSettingValue(plant.getID(), code);
	}

	/** true when the plant has no own value of the setting and so uses the system's value */
	public boolean isSettingUsedAsDefault(Plant plant, String code) throws ServerArchipelException
	{
		return isSettingUsedAsDefault(plant.getID(), code);
	}

	/** settlement is active when the setting SETTLEMENTACTIVE says so for the session's plant */
	public boolean isSettlementActive(Session session) throws ServerArchipelException
	{
		return toBoolean(getSettingValue(session.getCurrentPlantID(), "SETTLEMENTACTIVE"));
	}

	/** the tax definition of the session's plant is the US one (setting TAXDEFINITION = US) */
	public boolean isTaxDefinitionUS(Session session) throws ServerArchipelException
	{
		return "US".equals(getSettingValue(session.getCurrentPlantID(), "TAXDEFINITION"));
	}

	/**
	 * Whether items are looked up in the processing business unit rather than per customer: with
	 * garment ids unique over all the database, no BATCHJOB and INTERNALCALC for the plant.
	 */
	public boolean checkForInternalProcessingBU(String plantCode) throws ServerArchipelException
	{
		// The cached database setting is checked first, so the licence is asked only when garment
		// ids are unique over the whole database.
		return databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()
				&& !hasModuleForPlant(plantCode, ABSModules.BATCHJOB) && hasModuleForPlant(plantCode, ABSModules.INTERNALCALC);
	}

	/** whether the server's licence grants the module */
	public boolean hasModule(ABSModules module)
	{
		// Only the keys count, so a module listed with any value, even an empty one, is licensed.
		return serverMgr.getLatestLicInfo().getModules().containsKey(module);
	}

	/** whether the server's licence grants the module to the plant, or to the whole server */
	public boolean hasModuleForPlant(String plantCode, ABSModules module)
	{
		// A server-wide module settles it for every plant; a plant code the licence does not know
		// gives false.
		if ( hasModule(module) )
			return true;
		PlantInfo plant = serverMgr.getLatestLicInfo().getPlant(plantCode);
		return plant != null && plant.getModules().containsKey(module);
	}

	/** the value the licence gives the module, empty when it is not licensed (callers compare it without a null check) */
	public String getModuleValue(ABSModules module)
	{
		return serverMgr.getLatestLicInfo().getModules().getOrDefault(module, "");
	}

	private String getSettingValue(String code) throws ServerArchipelException
	{
		// With a null plantID only the CODE parameter is bound, matching SELECT_SYSTEM.
		String value = readValue(SELECT_SYSTEM, null, code);
		if ( value == null )
			throw new ServerArchipelException("System setting " + code + " has no value");
		return value;
	}

	private String getSettingValue(long plantID, String code) throws ServerArchipelException
	{
		String value = readValue(SELECT_PLANT, plantID, code);
		// The plant's value wins even when it is an empty string; only a missing row or a null
		// value falls back to the system value, which must then exist.
		return value != null ? value : getSettingValue(code);
	}

	/** reads one value on a connection of its own, so no caller's transaction is begun or seen */
	private static String readValue(String sql, Long plantID, String code) throws ServerArchipelException
	{
		try
		{
			Connection con = Main.getConnectionHelper().openCon(null);
			try (PreparedStatement stmt = con.prepareStatement(sql))
			{
				int index = 1;
				// SELECT_PLANT binds PLANT_ID first and CODE second, while SELECT_SYSTEM binds
				// only CODE, so this index shift must follow the SQL text.
				if ( plantID != null )
					stmt.setLong(index++, plantID);
				stmt.setString(index, code);
				try (ResultSet rs = stmt.executeQuery())
				{
					// Only the first row is read; no row gives null, and so does a null
					// SETTINGVALUE.
					return rs.next() ? rs.getString(1) : null;
				}
			}
			finally
			{
				// The connection is closed even when preparing or running the query throws.
				Main.getConnectionHelper().closeConn(con, false);
			}
		}
		catch ( SQLException e)
		{
			// Only the driver's message is passed on, not the SQLException itself.
			throw new ServerArchipelException("Reading system setting " + code + " failed", e.getMessage());
		}
	}

	private static int toInt(String code, String value) throws ServerArchipelException
	{
		try
		{
			// The value is never null here, because a missing value has already thrown; trimming
			// lets " 5 " parse, while "5.0" is refused.
			return Integer.parseInt(value.trim());
		}
		catch ( NumberFormatException e)
		{
			throw new ServerArchipelException("System setting " + code + " is not a number: " + value);
		}
	}

	private static Float toFloat(String code, String value) throws ServerArchipelException
	{
		try
		{
			// Float.valueOf also accepts forms such as "1e3" (1000.0) and "NaN"; a comma decimal
			// such as "1,5" is refused.
			return Float.valueOf(value.trim());
		}
		catch ( NumberFormatException e)
		{
			throw new ServerArchipelException("System setting " + code + " is not a number: " + value);
		}
	}

	/** 1, Y and TRUE are true; any other value is false */
	private static boolean toBoolean(String value)
	{
		String v = value.trim();
		// "1" must match exactly, while Y and TRUE may be in any case: "y" and "True" are true,
		// "yes" and "0" are false.
		return "1".equals(v) || "Y".equalsIgnoreCase(v) || "TRUE".equalsIgnoreCase(v);
	}
}
