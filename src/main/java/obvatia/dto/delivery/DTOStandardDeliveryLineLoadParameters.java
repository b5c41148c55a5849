/*
 * Bundles the inputs of a standard delivery line load: an ID, a customer ID, a date, three boolean
 * switches and two language IDs, one for the web user and one for the web user's plant. It is a
 * plain holder with no defaults beyond Java's: the flags start false and the IDs at 0.
 */
package obvatia.dto.delivery;

import java.sql.Date;

public class DTOStandardDeliveryLineLoadParameters
{
	private long id;
	private long custID;
	private Date date;
	/**
	 * The three flags are independent; nothing here stops them being set together.
	 */
	private boolean line;
	private boolean loadAditional;
	private boolean endPLPC;
	private long webUserLanguageID;
	private long webUserPlantLanguageID;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getCustID()
	{
		return custID;
	}

	public void setCustID(long custID)
	{
		this.custID = custID;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public boolean isLine()
	{
		return line;
	}

	public void setLine(boolean line)
	{
		this.line = line;
	}

	public boolean isLoadAditional()
	{
		return loadAditional;
	}

	public void setLoadAditional(boolean loadAditional)
	{
		this.loadAditional = loadAditional;
	}

	public boolean isEndPLPC()
	{
		return endPLPC;
	}

	public void setEndPLPC(boolean endPLPC)
	{
		this.endPLPC = endPLPC;
	}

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
