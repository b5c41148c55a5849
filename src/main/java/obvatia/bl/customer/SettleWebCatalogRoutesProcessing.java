package obvatia.bl.customer;

import org.apache.log4j.Logger;

import obvatia.callback.ProgressListener;

/**
 * Settles the routes of web catalog orders; its progress listener for jobs without a client to
 * report to is used by other jobs too.
 */
public class SettleWebCatalogRoutesProcessing
{
	private static final Logger logger = Logger.getLogger(SettleWebCatalogRoutesProcessing.class);

	/** A progress listener for a job without a client: its messages go to the server log only. */
	public static class MyDummyProgressListener implements ProgressListener
	{
		/**
		 * Start, end and progress go out at debug level, while messages, warnings and errors keep
		 * their own levels. Nothing is sent to a client.
		 */
		public void processStarted()
		{
			logger.debug("process started");
		}

		public void processEnded()
		{
			logger.debug("process ended");
		}

		public void message(String message)
		{
			logger.info(message);
		}

		public void errorMessage(String message)
		{
			logger.error(message);
		}

		public void warningMessage(String message)
		{
			logger.warn(message);
		}

		public void progress(int unitsDone, int units, int subunitsDone, int subunits)
		{
			logger.debug("progress " + unitsDone + "/" + units + " (" + subunitsDone + "/" + subunits + ")");
		}
	}
}
