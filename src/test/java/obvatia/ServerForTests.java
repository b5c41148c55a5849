/*
 * Starts the server once per JVM for all tests: it loads the test settings file, runs the schema
 * script against the database at that file's URL, and then starts Main with the same file.
 */
package obvatia;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.h2.tools.RunScript;

import obvatia.bl.Main;

/** Starts the server once for all tests, on an in-memory database made from the schema script. */
public class ServerForTests
{
	public static final String SETTINGS = "src/test/resources/obvatia-test.properties";

	/**
	 * The synchronized start reads and sets this flag, so concurrent callers run the setup once; a
	 * failure before the last step leaves it false, and the next call tries again.
	 */
	private static boolean started;

	public static synchronized void start() throws Exception
	{
		if ( started )
			return;
		Properties settings = new Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream(SETTINGS))
		{
			settings.load(in);
		}
		try (Connection con = DriverManager.getConnection(settings.getProperty("DBThinURL"),
				settings.getProperty("DBUser"), settings.getProperty("DBPassword"));
				InputStreamReader script = new InputStreamReader(
						ServerForTests.class.getResourceAsStream("/obvatia-schema.sql"), StandardCharsets.UTF_8))
		{
			// The script runs on its own connection, which the try block closes before Main.start
			// begins.
			RunScript.execute(con, script);
		}
		Main.start(SETTINGS);
		started = true;
	}
}
