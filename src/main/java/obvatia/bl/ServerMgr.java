package obvatia.bl;

import org.springframework.stereotype.Component;

import obvatia.server.LicenseInfo;

/**
 * The server's own facts: its licence info and the report server it uses (from the settings
 * file: ReportServerHost, ReportServerRMIPort, ReportServerHttpPort).
 */
@Component
public class ServerMgr
{
	/** the report server's ports when the settings file names none */
	public static final int DEFAULT_REPORT_SERVER_RMI_PORT = 1099;
	/**
	 * Both defaults also apply when the setting is present but blank or only spaces.
	 */
	public static final int DEFAULT_REPORT_SERVER_HTTP_PORT = 8080;

	/**
	 * The licence info of this server. No licence is installed (there is no key to check one
	 * with), so it grants no plant and no module.
	 */
	private final LicenseInfo latestLicInfo = LicenseInfo.NONE;

	public LicenseInfo getLatestLicInfo()
	{
		return latestLicInfo;
	}

	public String getReportServerHost()
	{
		return Main.getSettings().getProperty("ReportServerHost", "localhost");
	}

	public int getReportServerRMIPort()
	{
		return intSetting("ReportServerRMIPort", DEFAULT_REPORT_SERVER_RMI_PORT);
	}

	public int getReportServerHttpPort()
	{
		return intSetting("ReportServerHttpPort", DEFAULT_REPORT_SERVER_HTTP_PORT);
	}

	private static int intSetting(String key, int defaultValue)
	{
		String value = Main.getSettings().getProperty(key);
		// Spaces around the number are allowed; any other text that is not an integer throws
		// NumberFormatException.
		return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
	}
}
