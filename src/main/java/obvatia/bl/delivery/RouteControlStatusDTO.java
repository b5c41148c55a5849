/*
 * Carries the status values of one route control: packing, invoices, tax, pocket PC, soil ticket
 * and finalization, all as ints. It also holds soil ticket flags and the finalization start and
 * end. All members are plain accessors with no checks.
 */
package obvatia.bl.delivery;

import java.sql.Date;

public class RouteControlStatusDTO
{
	private int packingStatus;
	/**
	 * An int rather than a flag; any value is accepted and it reads 0 until set.
	 */
	private int invoicesGenerated;
	private int taxStatus;
	private int pocketPcStatus;
	private int soilTicketStatus;
	private String soilTicketPrinted;
	/**
	 * Both flags start false on a new instance.
	 */
	private boolean pastSoilTicket;
	private boolean existSoilTicket;
	private int finalizationStatus;
	/**
	 * Start and end are set independently; either may be null, and nothing keeps the end after the
	 * start.
	 */
	private Date routeFinalizationStartTime;
	private Date routeFinalizationEndTime;

	public int getPackingStatus()
	{
		return packingStatus;
	}

	public void setPackingStatus(int packingStatus)
	{
		this.packingStatus = packingStatus;
	}

	public int getInvoicesGenerated()
	{
		return invoicesGenerated;
	}

	public void setInvoicesGenerated(int invoicesGenerated)
	{
		this.invoicesGenerated = invoicesGenerated;
	}

	public int getTaxStatus()
	{
		return taxStatus;
	}

	public void setTaxStatus(int taxStatus)
	{
		this.taxStatus = taxStatus;
	}

	public int getPocketPcStatus()
	{
		return pocketPcStatus;
	}

	public void setPocketPcStatus(int pocketPcStatus)
	{
		this.pocketPcStatus = pocketPcStatus;
	}

	public int getSoilTicketStatus()
	{
		return soilTicketStatus;
	}

	public void setSoilTicketStatus(int soilTicketStatus)
	{
		this.soilTicketStatus = soilTicketStatus;
	}

	public String getSoilTicketPrinted()
	{
		return soilTicketPrinted;
	}

	/** The route control's SOILTICKETSPRINTED flag ("Y"/"N"). */
	public void setSoilTicketsPrinted(String soilTicketPrinted)
	{
		this.soilTicketPrinted = soilTicketPrinted;
	}

	public boolean isPastSoilTicket()
	{
		return pastSoilTicket;
	}

	public void setPastSoilTicket(boolean pastSoilTicket)
	{
		this.pastSoilTicket = pastSoilTicket;
	}

	public boolean isExistSoilTicket()
	{
		return existSoilTicket;
	}

	public void setExistSoilTicket(boolean existSoilTicket)
	{
		this.existSoilTicket = existSoilTicket;
	}

	public int getFinalizationStatus()
	{
		return finalizationStatus;
	}

	public void setFinalizationStatus(int finalizationStatus)
	{
		this.finalizationStatus = finalizationStatus;
	}

	public Date getRouteFinalizationStartTime()
	{
		return routeFinalizationStartTime;
	}

	public void setRouteFinalizationStartTime(Date routeFinalizationStartTime)
	{
		this.routeFinalizationStartTime = routeFinalizationStartTime;
	}

	public Date getRouteFinalizationEndTime()
	{
		return routeFinalizationEndTime;
	}

	public void setRouteFinalizationEndTime(Date routeFinalizationEndTime)
	{
		this.routeFinalizationEndTime = routeFinalizationEndTime;
	}
}
