package obvatia.util;

import java.io.File;

/**
 * File system helpers.
 */
public class HelperTools
{
	/** Creates the folder with its parent folders if it does not exist; true if it exists afterwards. */
	public static boolean makeFolder(String folder)
	{
		File dir = new File(folder);
		// mkdirs is false when a file of that name is in the way or the folder cannot be made.
		return dir.isDirectory() || dir.mkdirs();
	}
}
