package obvatia.dto.invgen;

import java.util.List;

import obvatia.bl.billing.RouteControl;

/**
 * The parameters of a direct (route control) invoice run: the route controls, what to generate
 * (invoices, soil tickets, route list), the sort order and, for sample runs, the customer selection.
 */
public class InvoiceParametersForDirectDTO extends InvoiceParametersForGlobalUseDTO
{
	/**
	 * Null until set. The setter keeps the caller's list, not a copy.
	 */
	private List<RouteControl> routeControls;
	/** 1: the route stops are taken in sorted order (the stop query's sorting flag) */
	private int sorttype;
	/**
	 * These four output flags all start false, and each is set on its own.
	 */
	private boolean routelist;
	private boolean invoices;
	private boolean soiltickets;
	private boolean exportsoilticket;
	/**
	 * minCustomerNo and maxCustomerNo bound the customer numbers for sample runs. Both start at 0,
	 * and nothing here checks that min does not exceed max.
	 */
	private long minCustomerNo;
	private long maxCustomerNo;
	/**
	 * chainID and masterAccountID are primitive longs, so an unset selection reads 0, not null.
	 */
	private long chainID;
	private long masterAccountID;
	/** the web service call that asked for the run, or 0 */
	private long webServiceLogID;

	public List<RouteControl> getRouteControls()
	{
		return routeControls;
	}

	public void setRouteControls(List<RouteControl> routeControls)
	{
		this.routeControls = routeControls;
	}

	/**
	 * Starts at 0, which is not the sorted value 1, so stops are taken in sorted order only when
	 * this is set to 1.
	 */
	public int getSorttype()
	{
		return sorttype;
	}

	public void setSorttype(int sorttype)
	{
		this.sorttype = sorttype;
	}

	public boolean isRoutelist()
	{
		return routelist;
	}

	public void setRoutelist(boolean routelist)
	{
		this.routelist = routelist;
	}

	public boolean isInvoices()
	{
		return invoices;
	}

	public void setInvoices(boolean invoices)
	{
		this.invoices = invoices;
	}

	public boolean isSoiltickets()
	{
		return soiltickets;
	}

	public void setSoiltickets(boolean soiltickets)
	{
		this.soiltickets = soiltickets;
	}

	public boolean isExportsoilticket()
	{
		return exportsoilticket;
	}

	public void setExportsoilticket(boolean exportsoilticket)
	{
		this.exportsoilticket = exportsoilticket;
	}

	public long getMinCustomerNo()
	{
		return minCustomerNo;
	}

	public void setMinCustomerNo(long minCustomerNo)
	{
		this.minCustomerNo = minCustomerNo;
	}

	public long getMaxCustomerNo()
	{
		return maxCustomerNo;
	}

	public void setMaxCustomerNo(long maxCustomerNo)
	{
		this.maxCustomerNo = maxCustomerNo;
	}

	public long getChainID()
	{
		return chainID;
	}

	public void setChainID(long chainID)
	{
		this.chainID = chainID;
	}

	public long getMasterAccountID()
	{
		return masterAccountID;
	}

	public void setMasterAccountID(long masterAccountID)
	{
		this.masterAccountID = masterAccountID;
	}

	public long getWebServiceLogID()
	{
		return webServiceLogID;
	}

	/**
	 * Leave it at 0 when no web service call started the run.
	 */
	public void setWebServiceLogID(long webServiceLogID)
	{
		this.webServiceLogID = webServiceLogID;
	}
}
