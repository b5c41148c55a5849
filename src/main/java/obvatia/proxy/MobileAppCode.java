package obvatia.proxy;

/** The codes of the mobile apps that talk to the server; the time conversions depend on the app. */
public final class MobileAppCode
{
	/** the route assistant app of the drivers */
	public static final int RA = 1;

	/**
	 * Constants only; the private constructor keeps the class from being instantiated.
	 */
	private MobileAppCode()
	{
	}
}
