package obvatia.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * A log file fed through a queue: add() never blocks the caller, and this thread writes the
 * queued messages to the named log4j logger in the order they came.
 */
public class MessageQueueThread extends Thread
{
	/**
	 * Unbounded, so add() never waits; the queue grows when the logger falls behind.
	 */
	private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
	private final Logger logger;

	public MessageQueueThread(String logName)
	{
		super(logName);
		this.logger = Logger.getLogger(logName);
		// A daemon thread does not keep the JVM running.
		setDaemon(true);
	}

	public void add(String message)
	{
		queue.add(message);
	}

	@Override
	public void run()
	{
		try
		{
			while ( true )
				logger.info(queue.take());
		}
		catch ( InterruptedException e)
		{
			// stopped: write what is still queued
			for ( String message = queue.poll(); message != null; message = queue.poll())
				logger.info(message);
		}
	}
}
