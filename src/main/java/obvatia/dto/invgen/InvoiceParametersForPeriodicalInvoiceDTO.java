/*
 * Carries the selection and options of a periodical invoice run, on top of the callback, dialog
 * code, invoice date and other settings inherited from InvoiceParametersForGlobalUseDTO. Customers
 * can be picked by cluster, by number range or all at once, and clients likewise. The date fields
 * bound the invoiced period, the period in advance and the down payments. Boolean flags switch
 * parts of the run on or off, and a route control, route stop and stop can narrow it further.
 * Every member is a plain property: booleans start false, numbers 0 and objects null.
 */
package obvatia.dto.invgen;

import java.sql.Date;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Cluster;
import obvatia.bl.delivery.RouteStop;

/** The parameters of a periodical (or correction, revenue, down payment) invoice run: which customers and clients, which period, what to generate. */
public class InvoiceParametersForPeriodicalInvoiceDTO extends InvoiceParametersForGlobalUseDTO
{
	/**
	 * Cluster reference held as given; the flag below is stored separately, and nothing in this
	 * class ties the two together or checks them against each other.
	 */
	private Cluster cluster;
	private boolean excludeCustomersInCluster;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * The customer range is two independent longs; nothing here keeps min at or below max, and
	 * both read 0 until set, so a caller cannot tell an unset bound from a real 0.
	 */
	private long minCustomerNo;
	private long maxCustomerNo;
	/**
	 * Stored alongside the cluster and the number range; this class does not decide which
	 * selection takes precedence when more than one is set.
	 */
	private boolean allCustomers;
	private boolean pwbCustomers;
	/**
	 * An int code rather than an enum, so any number is stored as given and 0 is the unset value.
	 */
	private int pwbSelection;
	private boolean pwbClients;
	/**
	 * Client selection mirrors the customer one: a separate flag, a min and max number pair, and
	 * an all flag, each with no cross-checks.
	 */
	private long minClientNo;
	private long maxClientNo;
	private boolean allClients;
	/**
	 * Every date below is a java.sql.Date reference held as given and null until set; nothing here
	 * keeps fromDate before toDate, or fromDateInAdvance before toDateInAdvance.
	 */
	private Date cutOffDate;
	private Date fromDate;
	private Date toDate;
	private Date fromDateInAdvance;
	private Date toDateInAdvance;
	private Date downPaymentsDate;
	/**
	 * Run option flags start false, so a freshly built object asks for none of these modes until a
	 * caller sets them.
	 */
	private boolean onlySales;
	/**
	 * Two similarly named correction flags, onlyGenerateCorectionInv and corectionsOnly, are
	 * separate fields with their own accessors; setting one leaves the other unchanged.
	 */
	private boolean onlyGenerateCorectionInv;
	private boolean corectionsOnly;
	private boolean generateCreditInvoice;
	private boolean generateRevenueInvoices;
	private boolean closeActivitiesForPeriod;
	private boolean directInvoiceAllServices;
	/**
	 * Set by the caller to mark how the run was started; this class only stores it.
	 */
	private boolean calledFromCreateCorrectionInvoice;
	/**
	 * Optional route context; these three objects are null unless a caller sets them, so readers
	 * of them must allow for null.
	 */
	private RouteControl routeControl;
	private RouteStop routeStop;
	private Stop stop;

	public Cluster getCluster()
	{
		return cluster;
	}

	public void setCluster(Cluster cluster)
	{
		this.cluster = cluster;
	}

	public boolean isExcludeCustomersInCluster()
	{
		return excludeCustomersInCluster;
	}

	public void setExcludeCustomersInCluster(boolean excludeCustomersInCluster)
	{
		this.excludeCustomersInCluster = excludeCustomersInCluster;
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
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

	public boolean isAllCustomers()
	{
		return allCustomers;
	}

	public void setAllCustomers(boolean allCustomers)
	{
		this.allCustomers = allCustomers;
	}

	public boolean isPwbCustomers()
	{
		return pwbCustomers;
	}

	public void setPwbCustomers(boolean pwbCustomers)
	{
		this.pwbCustomers = pwbCustomers;
	}

	/** which customers of the web portal are selected */
	public int getPwbSelection()
	{
		return pwbSelection;
	}

	public void setPwbSelection(int pwbSelection)
	{
		this.pwbSelection = pwbSelection;
	}

	public boolean isPwbClients()
	{
		return pwbClients;
	}

	public void setPwbClients(boolean pwbClients)
	{
		this.pwbClients = pwbClients;
	}

	public long getMinClientNo()
	{
		return minClientNo;
	}

	public void setMinClientNo(long minClientNo)
	{
		this.minClientNo = minClientNo;
	}

	public long getMaxClientNo()
	{
		return maxClientNo;
	}

	public void setMaxClientNo(long maxClientNo)
	{
		this.maxClientNo = maxClientNo;
	}

	public boolean isAllClients()
	{
		return allClients;
	}

	public void setAllClients(boolean allClients)
	{
		this.allClients = allClients;
	}

	/** activities up to this date are invoiced */
	public Date getCutOffDate()
	{
		return cutOffDate;
	}

	public void setCutOffDate(Date cutOffDate)
	{
		this.cutOffDate = cutOffDate;
	}

	public Date getFromDate()
	{
		return fromDate;
	}

	public void setFromDate(Date fromDate)
	{
		this.fromDate = fromDate;
	}

	public Date getToDate()
	{
		return toDate;
	}

	public void setToDate(Date toDate)
	{
		this.toDate = toDate;
	}

	/** the period invoiced in advance starts here */
	public Date getFromDateInAdvance()
	{
		return fromDateInAdvance;
	}

	public void setFromDateInAdvance(Date fromDateInAdvance)
	{
		this.fromDateInAdvance = fromDateInAdvance;
	}

	public Date getToDateInAdvance()
	{
		return toDateInAdvance;
	}

	public void setToDateInAdvance(Date toDateInAdvance)
	{
		this.toDateInAdvance = toDateInAdvance;
	}

	public Date getDownPaymentsDate()
	{
		return downPaymentsDate;
	}

	public void setDownPaymentsDate(Date downPaymentsDate)
	{
		this.downPaymentsDate = downPaymentsDate;
	}

	public boolean isOnlySales()
	{
		return onlySales;
	}

	public void setOnlySales(boolean onlySales)
	{
		this.onlySales = onlySales;
	}

	public boolean isOnlyGenerateCorectionInv()
	{
		return onlyGenerateCorectionInv;
	}

	public void setOnlyGenerateCorectionInv(boolean onlyGenerateCorectionInv)
	{
		this.onlyGenerateCorectionInv = onlyGenerateCorectionInv;
	}

	public boolean isCorectionsOnly()
	{
		return corectionsOnly;
	}

	public void setCorectionsOnly(boolean corectionsOnly)
	{
		this.corectionsOnly = corectionsOnly;
	}

	public boolean isGenerateCreditInvoice()
	{
		return generateCreditInvoice;
	}

	public void setGenerateCreditInvoice(boolean generateCreditInvoice)
	{
		this.generateCreditInvoice = generateCreditInvoice;
	}

	public boolean isGenerateRevenueInvoices()
	{
		return generateRevenueInvoices;
	}

	public void setGenerateRevenueInvoices(boolean generateRevenueInvoices)
	{
		this.generateRevenueInvoices = generateRevenueInvoices;
	}

	public boolean isCloseActivitiesForPeriod()
	{
		return closeActivitiesForPeriod;
	}

	public void setCloseActivitiesForPeriod(boolean closeActivitiesForPeriod)
	{
		this.closeActivitiesForPeriod = closeActivitiesForPeriod;
	}

	public boolean isDirectInvoiceAllServices()
	{
		return directInvoiceAllServices;
	}

	public void setDirectInvoiceAllServices(boolean directInvoiceAllServices)
	{
		this.directInvoiceAllServices = directInvoiceAllServices;
	}

	public boolean isCalledFromCreateCorrectionInvoice()
	{
		return calledFromCreateCorrectionInvoice;
	}

	public void setCalledFromCreateCorrectionInvoice(boolean calledFromCreateCorrectionInvoice)
	{
		this.calledFromCreateCorrectionInvoice = calledFromCreateCorrectionInvoice;
	}

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public RouteStop getRouteStop()
	{
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop)
	{
		this.routeStop = routeStop;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}
}
