package obvatia.bl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import obvatia.dal.IAbsConnectionHelper;
import obvatia.dal.OracleUCPHelper;
import obvatia.spring.ABSInjector;
import obvatia.spring.AbsTransactionProxyCreator;
import obvatia.util.MessageQueueThread;
import obvatia.util.PropertiesChecked;
import obvatia.util.SendReportsFromServer;

/**
 * Starts the application server: reads the settings file, opens the connection pool, builds the
 * Spring context over the obvatia packages and keeps running until the process is stopped.
 * getBean hands out the beans of that context.
 */
public class Main
{
	/** the settings file on the class path, used when no file is named on the command line */
	public static final String SETTINGS_RESOURCE = "obvatia.properties";

	private static PropertiesChecked settings;
	private static MessageQueueThread logFile;
	private static IAbsConnectionHelper connectionHelper;
	private static AnnotationConfigApplicationContext context;

	public static void main(String[] args) throws Exception
	{
		// Only the first argument is read, as a settings file path; without it the class-path
		// resource is used.
		start(args.length > 0 ? args[0] : null);
		// The hook is registered only after a successful start; a failing start throws out of main
		// before this line.
		Runtime.getRuntime().addShutdownHook(new Thread(Main::stop));
		logFile.add("Server started");
		// Waits on a latch nobody counts down, to keep the main thread alive until the process
		// stops and the hook runs.
		new CountDownLatch(1).await();
	}

	/** Starts the server with the given settings file, or the shipped one for null. */
	public static synchronized void start(String settingsFile) throws Exception
	{
		settings = new PropertiesChecked(null);
		try (InputStream in = settingsFile != null ? new FileInputStream(settingsFile)
				: Main.class.getClassLoader().getResourceAsStream(SETTINGS_RESOURCE))
		{
			// getResourceAsStream gives null for a missing resource. A missing named file throws
			// FileNotFoundException instead, so this message names only the resource.
			if ( in == null )
				throw new IllegalStateException("Settings file not found: " + SETTINGS_RESOURCE);
			settings.load(in);
		}
		logFile = new MessageQueueThread("obvatia.server");
		logFile.start();
		connectionHelper = new OracleUCPHelper(logFile, settings.getProperty("ServerName", "obvatia"), settings);
		// the first borrow starts the pool and logs the database it reached
		connectionHelper.closeConn(connectionHelper.openTestConnection(false), false);
		AnnotationConfigApplicationContext newContext = new AnnotationConfigApplicationContext();
		// fills the un-annotated bean fields by type, and applies @AbsTransactional through proxies
		newContext.register(ABSInjector.class, AbsTransactionProxyCreator.class);
		newContext.scan("obvatia");
		// set before the refresh, so that beans starting up can use getBean
		context = newContext;
		try
		{
			newContext.refresh();
		}
		catch ( RuntimeException e)
		{
			// A failed refresh clears context, so getBean fails instead of reaching a half-built
			// context.
			context = null;
			throw e;
		}
		// the report server the settings name, for the exports and prints that use the one set at the start
		ServerMgr serverMgr = newContext.getBean(ServerMgr.class);
		SendReportsFromServer.setReportServerRMIportAndHost(serverMgr.getReportServerHost(), serverMgr.getReportServerRMIPort());
		obvatia.newprintingengine.PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
		obvatia.newprintingengine.PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
	}

	/**
	 * Synchronized with start, so a stop from the shutdown hook cannot run in the middle of a
	 * start.
	 */
	public static synchronized void stop()
	{
		// The context closes first, so its beans shut down while the connection pool is still
		// open.
		if ( context != null )
			context.close();
		context = null;
		try
		{
			if ( connectionHelper != null )
				connectionHelper.destroyConnectionPool();
		}
		catch ( Exception e)
		{
			// A failure to close the pool is only logged, so the shutdown hook still completes and
			// clears the helper.
			logFile.add("Closing the connection pool failed: " + e.getMessage());
		}
		connectionHelper = null;
	}

	public static <T> T getBean(Class<T> type)
	{
		// Throws NullPointerException before start, after stop or after a failed refresh, when
		// context is null.
		return context.getBean(type);
	}

	public static IAbsConnectionHelper getConnectionHelper()
	{
		return connectionHelper;
	}

	public static PropertiesChecked getSettings()
	{
		return settings;
	}
}
