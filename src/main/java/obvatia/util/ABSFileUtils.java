package obvatia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * File helpers.
 */
public class ABSFileUtils
{
	private static final AtomicInteger counter = new AtomicInteger();

	/** A part of a log file name that no other log file of this server gets: the time and a running number. */
	public static String getUniqueMaskForLogFile()
	{
		// The counter keeps apart names made in the same millisecond; after a restart the time
		// keeps them apart.
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + "_" + counter.incrementAndGet();
	}
}
