package obvatia.util;

import java.util.Properties;

/**
 * Settings and processing parameters: a Properties whose values are read with a default when a
 * key is missing.
 */
public class PropertiesChecked extends Properties
{
	private static final long serialVersionUID = 1L;

	public PropertiesChecked(Properties defaults)
	{
		// getProperty falls back to these defaults for a key not set here.
		super(defaults);
	}

	public void setBooleanProperty(String key, boolean value)
	{
		// Stored as "true" or "false".
		setProperty(key, Boolean.toString(value));
	}
}
