/*
 * Serializable holder for a single java.sql.Date, read and written through one getter and setter
 * pair; it stays null until the setter runs.
 */
package obvatia.dto.garment;

import java.sql.Date;
import java.io.Serializable;

public class DTOWorkOrderDelivery implements Serializable
{
	private static final long serialVersionUID = 1L;
	private Date defaultDeliveryDate;

	public Date getDefaultDeliveryDate()
	{
		return defaultDeliveryDate;
	}

	public void setDefaultDeliveryDate(Date defaultDeliveryDate)
	{
		this.defaultDeliveryDate = defaultDeliveryDate;
	}
}
