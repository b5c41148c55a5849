package obvatia.util;

import obvatia.exceptions.ExceptionHandlerServer;

/**
 * The exception handler of code shared with the clients: it reports the exception and lets the
 * caller go on. On the server reporting is writing it, as ExceptionHandlerServer would map it, to
 * the server log.
 */
public class ExceptionHandler
{
	/**
	 * Like handleWithLogOnly with an empty message.
	 */
	public static void handle(Exception e)
	{
		ExceptionHandlerServer.handleWithLogOnly(e, "");
	}

	/**
	 * On the server handle and handleWithLogOnly do the same.
	 */
	public static void handle(Exception e, String message)
	{
		ExceptionHandlerServer.handleWithLogOnly(e, message);
	}

	public static void handleWithLogOnly(Exception e, String message)
	{
		ExceptionHandlerServer.handleWithLogOnly(e, message);
	}
}
