/*
 * Serializable wrapper around a single route visit date, a java.sql.Date that stays null until
 * set.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;

public class DTORouteVisitDate implements Serializable
{
	private static final long serialVersionUID = 1L;
	private Date visitDate;

	public Date getVisitDate()
	{
		return visitDate;
	}

	public void setVisitDate(Date visitDate)
	{
		this.visitDate = visitDate;
	}
}
