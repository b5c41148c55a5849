/*
 * Holds one weighing ticket as a persistent record: a ticket number, the customer and employee,
 * three dates, three business units, an origin code, a status, two flags, a delivery note number
 * and the ticket's lines. Apart from the two constructors, every method is a plain getter or
 * setter with no checks, so nulls, zeros and negative numbers are stored as given. The lines are
 * kept as the very list passed to setWeighingTicketLines, and the getter hands back that same
 * list, so a change made through either reference is seen by both.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

import java.sql.Date;
import java.util.List;

public class WeighingTicket extends PersistentObject
{
	private long ticketNumber;
	private Customer customer;
	private Employee employee;
	/**
	 * The three dates are java.sql.Date values, the JDBC type for an SQL DATE. Each is set on its
	 * own, and nothing here checks their order against one another.
	 */
	private Date weighingDate;
	private Date deliveryDate;
	private Date lastInDate;
	private BusinessUnit processBU;
	private BusinessUnit invoiceBU;
	private BusinessUnit internalProcessingBu;
	private int origin;
	private Status status;
	private boolean soilTicket;
	private boolean transfer;
	private long deliveryNoteNumber;
	/**
	 * Stays null until setWeighingTicketLines is called, so a caller has to check for null before
	 * iterating.
	 */
	private List<WeighingTicketLine> weighingTicketLines;

	/**
	 * Runs the superclass no-argument constructor implicitly and leaves every field at its Java
	 * default: zero numbers, false flags and null references.
	 */
	public WeighingTicket()
	{
	}

	public WeighingTicket(long id)
	{
		super(id);
	}

	public long getTicketNumber()
	{
		return ticketNumber;
	}

	public void setTicketNumber(long ticketNumber)
	{
		this.ticketNumber = ticketNumber;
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

	public Date getWeighingDate()
	{
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate)
	{
		this.weighingDate = weighingDate;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public Date getLastInDate()
	{
		return lastInDate;
	}

	public void setLastInDate(Date lastInDate)
	{
		this.lastInDate = lastInDate;
	}

	public BusinessUnit getProcessBU()
	{
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU)
	{
		this.processBU = processBU;
	}

	public BusinessUnit getInvoiceBU()
	{
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU)
	{
		this.invoiceBU = invoiceBU;
	}

	public BusinessUnit getInternalProcessingBu()
	{
		return internalProcessingBu;
	}

	public void setInternalProcessingBu(BusinessUnit internalProcessingBu)
	{
		this.internalProcessingBu = internalProcessingBu;
	}

	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public boolean isSoilTicket()
	{
		return soilTicket;
	}

	public void setSoilTicket(boolean soilTicket)
	{
		this.soilTicket = soilTicket;
	}

	public boolean isTransfer()
	{
		return transfer;
	}

	public void setTransfer(boolean transfer)
	{
		this.transfer = transfer;
	}

	public long getDeliveryNoteNumber()
	{
		return deliveryNoteNumber;
	}

	public void setDeliveryNoteNumber(long deliveryNoteNumber)
	{
		this.deliveryNoteNumber = deliveryNoteNumber;
	}

	public List<WeighingTicketLine> getWeighingTicketLines()
	{
		return weighingTicketLines;
	}

	public void setWeighingTicketLines(List<WeighingTicketLine> weighingTicketLines)
	{
		this.weighingTicketLines = weighingTicketLines;
	}
}
