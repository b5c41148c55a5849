package obvatia.bl;

import java.io.Serializable;

import obvatia.bl.customer.Language;

/**
 * The description of an object in one language; the db flag says what storing the owner does
 * with it ('I' insert, 'U' update, 'D' delete, 'X' nothing).
 */
public class DescriptionObject implements IPOChild, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 'X', so storing the owner leaves a new description alone until the flag is set to
	 * 'I', 'U' or 'D'.
	 */
	private char dbFlag = 'X';
	private Language language;
	private String description;

	public DescriptionObject()
	{
	}

	/**
	 * Sets the flag as given; the empty constructor keeps 'X'.
	 */
	public DescriptionObject(char dbFlag, Language language, String description)
	{
		this.dbFlag = dbFlag;
		this.language = language;
		this.description = description;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public Language getLanguage()
	{
		return language;
	}

	public void setLanguage(Language language)
	{
		this.language = language;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
