package obvatia.dal;

import org.apache.log4j.Logger;

/**
 * Closes JDBC result sets and statements in finally blocks: null is skipped, and a failing close
 * is only logged so that it never hides the error that is on its way.
 */
public class DbUtils
{
	private static final Logger logger = Logger.getLogger(DbUtils.class);

	public static void close(AutoCloseable... resources)
	{
		// Closed in argument order, so pass the result set before its statement; a failing close
		// does not stop the rest.
		for ( AutoCloseable resource : resources)
		{
			if ( resource == null )
				continue;
			try
			{
				resource.close();
			}
			catch ( Exception e)
			{
				logger.warn("close failed: " + e.getMessage(), e);
			}
		}
	}
}
