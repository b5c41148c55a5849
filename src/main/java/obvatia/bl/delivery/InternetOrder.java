/*
 * Holds an internet order as a persisted object with its date and its order lines; the id goes to
 * PersistentObject through the one-argument constructor, and the line list stays null until set.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.List;

public class InternetOrder extends PersistentObject
{
	private Date date;
	private List<InternetOrderLine> internetOrderLines;

	public InternetOrder()
	{
	}

	public InternetOrder(long id)
	{
		super(id);
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public List<InternetOrderLine> getInternetOrderLines()
	{
		return internetOrderLines;
	}

	public void setInternetOrderLines(List<InternetOrderLine> internetOrderLines)
	{
		this.internetOrderLines = internetOrderLines;
	}
}
