/*
 * Pairs an invoice line with an id and a sales wearer id as a serializable transfer object. The id
 * accessors are spelled getID and setID, not getId.
 */
package obvatia.bl.garment;

import obvatia.bl.billing.InvoiceLine;
import java.io.Serializable;

public class DTOGarmentSalesHistory implements Serializable
{
	private static final long serialVersionUID = 1L;
	private InvoiceLine invLine;

	private long id;
	private long salesWearerId;

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public long getSalesWearerId()
	{
		return salesWearerId;
	}

	public void setSalesWearerId(long salesWearerId)
	{
		this.salesWearerId = salesWearerId;
	}

	public InvoiceLine getInvLine()
	{
		return invLine;
	}

	public void setInvLine(InvoiceLine invLine)
	{
		this.invLine = invLine;
	}
}
