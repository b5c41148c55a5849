/*
 * A persistent language record that holds a code, a description, a flag for translating that
 * description and a second language code. It can turn its code into a java.util.Locale on request.
 */
package obvatia.bl.customer;

import java.util.Locale;
import obvatia.bl.PersistentObject;

public class Language extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private boolean translateDescription;
	private String legacyLanguageCode;

	public Language()
	{
		super();
	}

	public Language(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isTranslateDescription()
	{
		return translateDescription;
	}

	public void setTranslateDescription(boolean translateDescription)
	{
		this.translateDescription = translateDescription;
	}

	public String getLegacyLanguageCode()
	{
		return legacyLanguageCode;
	}

	public void setLegacyLanguageCode(String legacyLanguageCode)
	{
		this.legacyLanguageCode = legacyLanguageCode;
	}

	/**
	 * The locale of the language, from its code: "NL" gives Dutch, "FI_FI" Finnish of Finland.
	 */
	public Locale getLocale()
	{
		// A null or blank code falls back to the JVM default locale instead of failing, so a
		// language that is not filled in yet still yields a usable locale.
		if (code == null || code.trim().isEmpty())
		{
			return Locale.getDefault();
		}
		String[] parts = code.trim().split("_", 2);
		// The split limit of 2 keeps everything after the first underscore as the country: "
		// en_us_x " is trimmed and becomes language "en" with country "US_X". Without an
		// underscore, only a lowercased language is set.
		return parts.length == 2 ? new Locale(parts[0].toLowerCase(), parts[1].toUpperCase()) : new Locale(parts[0].toLowerCase());
	}
}
