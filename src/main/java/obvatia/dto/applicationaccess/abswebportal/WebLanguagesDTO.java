/*
 * Holds two language ids, one for the web user and one tied to the user's plant, both 0 until set,
 * since the class has only the implicit constructor.
 */
package obvatia.dto.applicationaccess.abswebportal;

import java.io.Serializable;

public class WebLanguagesDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long webUserLanguageID;
	private long webUserPlantLanguageID;

	public long getWebUserLanguageID()
	{
		return webUserLanguageID;
	}

	public void setWebUserLanguageID(long webUserLanguageID)
	{
		this.webUserLanguageID = webUserLanguageID;
	}

	public long getWebUserPlantLanguageID()
	{
		return webUserPlantLanguageID;
	}

	public void setWebUserPlantLanguageID(long webUserPlantLanguageID)
	{
		this.webUserPlantLanguageID = webUserPlantLanguageID;
	}

}
