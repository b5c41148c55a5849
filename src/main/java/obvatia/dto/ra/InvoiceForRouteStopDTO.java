/*
 * Holds one row that ties an invoice line to its route control, stop and invoice header, and to
 * the wearer, wearer employment and wearer inventory it concerns. All fields are long ids with a
 * getter and setter each and no logic, so a new row reads 0 in every field.
 */
package obvatia.dto.ra;

/**
 * An invoice line of a stop of a route control with the wearer it is for.
 */
public class InvoiceForRouteStopDTO
{
	private long routeControlId;
	private long stopId;
	private long invoiceHeaderId;
	private long wearerId;
	private long wearerEmploymentId;
	private long wearerInventoryId;
	private long invoiceLineId;
	/**
	 * linenumber is a long here, while lineNumber in InvoiceLineDTO is an int. Because the getter
	 * is named getLinenumber, the property name is linenumber in lower case.
	 */
	private long linenumber;

	public long getRouteControlId()
	{
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId)
	{
		this.routeControlId = routeControlId;
	}

	public long getStopId()
	{
		return stopId;
	}

	public void setStopId(long stopId)
	{
		this.stopId = stopId;
	}

	public long getInvoiceHeaderId()
	{
		return invoiceHeaderId;
	}

	public void setInvoiceHeaderId(long invoiceHeaderId)
	{
		this.invoiceHeaderId = invoiceHeaderId;
	}

	public long getWearerId()
	{
		return wearerId;
	}

	public void setWearerId(long wearerId)
	{
		this.wearerId = wearerId;
	}

	public long getWearerEmploymentId()
	{
		return wearerEmploymentId;
	}

	public void setWearerEmploymentId(long wearerEmploymentId)
	{
		this.wearerEmploymentId = wearerEmploymentId;
	}

	public long getWearerInventoryId()
	{
		return wearerInventoryId;
	}

	public void setWearerInventoryId(long wearerInventoryId)
	{
		this.wearerInventoryId = wearerInventoryId;
	}

	public long getInvoiceLineId()
	{
		return invoiceLineId;
	}

	public void setInvoiceLineId(long invoiceLineId)
	{
		this.invoiceLineId = invoiceLineId;
	}

	public long getLinenumber()
	{
		return linenumber;
	}

	public void setLinenumber(long linenumber)
	{
		this.linenumber = linenumber;
	}
}
