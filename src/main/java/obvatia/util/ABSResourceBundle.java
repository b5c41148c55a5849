package obvatia.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message bundle of the server (NAME.properties at the class path's root, per language NAME_xx): a key
 * the named bundle lacks is read from the shared server messages, ServerMessages_Res.
 */
public class ABSResourceBundle
{
	public static final String SERVER_MESSAGES = "ServerMessages_Res";

	private final String name;
	private final ResourceBundle bundle;
	private final ResourceBundle serverMessages;

	private ABSResourceBundle(String name, ResourceBundle bundle, ResourceBundle serverMessages)
	{
		this.name = name;
		this.bundle = bundle;
		this.serverMessages = serverMessages;
	}

	/** The named bundle in the default language. */
	public static ABSResourceBundle getBundle(String name)
	{
		return getBundle(name, Locale.getDefault());
	}

	/** The named bundle in the language of locale (the English base bundle where it has no translation). */
	public static ABSResourceBundle getBundle(String name, Locale locale)
	{
		// A null locale means the default one.
		Locale l = locale == null ? Locale.getDefault() : locale;
		// The server messages are loaded for every bundle as its fallback; a bundle that is not
		// found throws a MissingResourceException.
		ResourceBundle serverMessages = ResourceBundle.getBundle(SERVER_MESSAGES, l);
		// For the server messages themselves the same bundle serves both roles, so it is loaded
		// once.
		ResourceBundle bundle = SERVER_MESSAGES.equals(name) ? serverMessages : ResourceBundle.getBundle(name, l);
		return new ABSResourceBundle(name, bundle, serverMessages);
	}

	/** The message of the key; MissingResourceException if neither this bundle nor the server messages have it. */
	public String getString(String key)
	{
		// containsKey also looks in the parent bundles, so the named bundle's base file wins over
		// the server messages in the asked language.
		if (bundle.containsKey(key))
			return bundle.getString(key);
		if (serverMessages.containsKey(key))
			return serverMessages.getString(key);
		throw new MissingResourceException("No message " + key + " in " + name, name, key);
	}

	public Locale getLocale()
	{
		// The locale of the bundle found, which can be less specific than the one asked for.
		return bundle.getLocale();
	}
}
