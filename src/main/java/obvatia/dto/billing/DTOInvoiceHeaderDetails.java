/*
 * Carries an invoice header's id and number, which the two-argument constructor takes and the
 * getters read, together with four status values that can only be written through setters. The
 * empty constructor leaves id and number at 0, and neither has a setter to change it later.
 */
package obvatia.dto.billing;

public class DTOInvoiceHeaderDetails
{
	private long minutesFinalizationInProgress;
	private long pocketStatus;
	private long routeControlID;
	private int settlementStatus;

	private long id;
	private long invoiceNumber;

	public DTOInvoiceHeaderDetails()
	{
	}

	public DTOInvoiceHeaderDetails(long id, long invoiceNumber)
	{
		this.id = id;
		this.invoiceNumber = invoiceNumber;
	}

	public long getID()
	{
		return id;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setMinutesFinalizationInProgress(long minutesFinalizationInProgress)
	{
		this.minutesFinalizationInProgress = minutesFinalizationInProgress;
	}

	public void setPocketStatus(long pocketStatus)
	{
		this.pocketStatus = pocketStatus;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public void setSettlementStatus(int settlementStatus)
	{
		this.settlementStatus = settlementStatus;
	}
}
