/*
 * Soil ticket header: on top of the inherited soil lines and dates it keeps the customer,
 * employee, route control, stop, ticket and invoice numbers, import, export and invoice dates, and
 * a processed flag. Its lines live in the inherited untyped list, which the two ticket-line
 * accessors view as an ArrayList of SoilTicketLine.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;

public class SoilTicket extends SoilHeader
{
	private Customer customer;
	private Employee employee;
	private Date exportDate;
	private Date importDate;
	private Date invoiceDate;
	private long invoiceNumber;
	private RouteControl routeControl;
	private int routeStopNumber;
	private long soilTicketNumber;
	private Stop stop;
	private boolean processed;
	private int noSoilTicketsFromRS;

	public SoilTicket()
	{
	}

	public SoilTicket(long id)
	{
		super(id);
	}

	/** The lines of the ticket: its soil lines, all of them soil ticket lines. */
	@SuppressWarnings("unchecked")
	public ArrayList<SoilTicketLine> getAllSoilTicketsLines()
	{
		// Unchecked assignment: the raw inherited list is taken as holding SoilTicketLine
		// elements, so a wrong element fails only when it is read as one.
		List<SoilTicketLine> lines = getAllSoilLines();
		// A null list or an ArrayList is returned as is, the same object the header holds, so
		// changes to it show through getAllSoilLines.
		if ( lines == null || lines instanceof ArrayList )
			return (ArrayList<SoilTicketLine>) lines;
		// Any other List, say a LinkedList of 3 lines, is copied into a new ArrayList of those 3
		// and stored back, so later calls return this same copy without copying again.
		ArrayList<SoilTicketLine> copy = new ArrayList<>(lines);
		setAllSoilLines(copy);
		return copy;
	}

	public void setAllSoilTicketsLines(ArrayList<SoilTicketLine> allSoilTicketsLines)
	{
		setAllSoilLines(allSoilTicketsLines);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Employee getEmployee()
	{
		return employee;
	}

	public void setEmployee(Employee employee)
	{
		this.employee = employee;
	}

	public Date getExportDate()
	{
		return exportDate;
	}

	public void setExportDate(Date exportDate)
	{
		this.exportDate = exportDate;
	}

	public Date getImportDate()
	{
		return importDate;
	}

	public void setImportDate(Date importDate)
	{
		this.importDate = importDate;
	}

	public Date getInvoiceDate()
	{
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public int getRouteStopNumber()
	{
		return routeStopNumber;
	}

	public void setRouteStopNumber(int routeStopNumber)
	{
		this.routeStopNumber = routeStopNumber;
	}

	public long getSoilTicketNumber()
	{
		return soilTicketNumber;
	}

	public void setSoilTicketNumber(long soilTicketNumber)
	{
		this.soilTicketNumber = soilTicketNumber;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed(boolean processed)
	{
		this.processed = processed;
	}

	public void setNoSoilTicketsFromRS(int noSoilTicketsFromRS)
	{
		this.noSoilTicketsFromRS = noSoilTicketsFromRS;
	}
}
