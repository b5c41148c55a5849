package obvatia.util;

import obvatia.bl.Main;

/**
 * The server's folders as the settings file names them (LogFolder: where process log files go;
 * empty for the working folder).
 */
public class ABSFolders
{
	private static final ABSFolders instance = new ABSFolders();

	public static ABSFolders getInstance()
	{
		return instance;
	}

	public String getLogFolder()
	{
		PropertiesChecked settings = Main.getSettings();
		// Without loaded settings or a LogFolder entry this is the empty name, which stands for
		// the working folder.
		return settings == null ? "" : settings.getProperty("LogFolder", "").trim();
	}
}
