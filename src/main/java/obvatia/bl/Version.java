package obvatia.bl;

import obvatia.proxy.MobileAppCode;

/** The versions of the mobile apps that this server works with. */
public final class Version
{
	/** the oldest route assistant app version that this server serves */
	public static final double MINIMUM_RA_VERSION = 1;

	private Version()
	{
	}

	/**
	 * Whether the app's version (its leading number, e.g. "941" or "9.4.1" read as 9.4) is one this
	 * server serves; a version that is not a number is not.
	 */
	public static boolean isAndroidAppVersionCompatible(int mobileAppCode, String appVersion)
	{
		if (appVersion == null)
			return false;
		// Only leading digits with at most one decimal part count, after optional spaces: "9.4.1"
		// gives 9.4, "941" gives 941, " 2beta" gives 2.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d+(\\.\\d+)?)").matcher(appVersion);
		if (!m.find())
			return false;
		double version = Double.parseDouble(m.group(1));
		// Only the route assistant app is held to a minimum; any other app code passes once its
		// version parses.
		return mobileAppCode != MobileAppCode.RA || version >= MINIMUM_RA_VERSION;
	}
}
