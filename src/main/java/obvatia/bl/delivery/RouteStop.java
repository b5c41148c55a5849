/*
 * Holds one stop of a route as plain fields, each with a getter and setter: links to its route,
 * customer, delivery point, contact person and opening hours, plus its number, type, status,
 * dates, instructions and per-stop figures. No setter checks or derives anything, so each value
 * stays exactly as last set, and keeping fields consistent with each other is up to callers.
 * Identity comes only from the persistent id inherited from PersistentObject: equals and hashCode
 * use getID and ignore stopID and every other field.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;

import java.sql.Date;

public class RouteStop extends PersistentObject implements IPOChild
{
	private Route route;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private ContactPerson contactPerson;
	private int stopNumber;
	/**
	 * A number of its own, separate from the persistent id given to the constructor. Equality
	 * ignores it, so two stops with the same stopID but different ids are not equal.
	 */
	private long stopID;
	private int stopType;
	private long stopStatus;
	/**
	 * Held as a short, so values run from -32768 to 32767. An int sequence must be cast before
	 * setSortSequence, and a cast value out of that range wraps silently.
	 */
	private short sortSequence;
	/**
	 * The active and inactive dates are java.sql.Date values that may be null, and nothing here
	 * requires the inactive date to come after the active one.
	 */
	private Date activeDate;
	private Date inactiveDate;
	/**
	 * A second Route link, kept apart from route; the two may name the same route or different
	 * ones, and neither setter touches the other.
	 */
	private Route returnRoute;
	/**
	 * Points to another RouteStop, and nothing here prevents a chain of such links or a stop
	 * pointing to itself, so code that follows them must guard against loops.
	 */
	private RouteStop movedRouteStop;
	private String routListInstructions;
	/**
	 * Kept apart from the text in routListInstructions. Setting the text leaves this flag
	 * unchanged, so callers set both, and the flag can be true while the text is null.
	 */
	private boolean hasRoutListInstructions;
	private Date instructionsStartDate;
	private Date instructionsEndDate;
	private DeliveryPointOpeningHour dPOpenHours;
	private String containerNumber;
	private int deliveryFee;
	private int expectedSortPercentage;
	private int serviceMinutes;
	private int travelMinutes;
	private int soilTickets;
	private SortBatchDefinition specificSortBatchDefinition;
	private boolean invoiceBuThisBu;
	private boolean invoiceLinkedToStop;
	private boolean hasDeliveryStop;
	private String routeStopCode;
	private long sortBatchInscanned;
	private char dbFlag = 'X';
	private DeliveryScheme maxFreqDeliveryScheme;

	public RouteStop()
	{
	}

	/**
	 * The id passed here is the one equals and hashCode compare.
	 */
	public RouteStop(long id)
	{
		super(id);
	}

	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public long getStopID()
	{
		return stopID;
	}

	public void setStopID(long stopID)
	{
		this.stopID = stopID;
	}

	public int getStopType()
	{
		return stopType;
	}

	public void setStopType(int stopType)
	{
		this.stopType = stopType;
	}

	public long getStopStatus()
	{
		return stopStatus;
	}

	public void setStopStatus(long stopStatus)
	{
		this.stopStatus = stopStatus;
	}

	public short getSortSequence()
	{
		return sortSequence;
	}

	public void setSortSequence(short sortSequence)
	{
		this.sortSequence = sortSequence;
	}

	public Date getActiveDate()
	{
		return activeDate;
	}

	public void setActiveDate(Date activeDate)
	{
		this.activeDate = activeDate;
	}

	public Date getInactiveDate()
	{
		return inactiveDate;
	}

	public void setInactiveDate(Date inactiveDate)
	{
		this.inactiveDate = inactiveDate;
	}

	public Route getReturnRoute()
	{
		return returnRoute;
	}

	public void setReturnRoute(Route returnRoute)
	{
		this.returnRoute = returnRoute;
	}

	public RouteStop getMovedRouteStop()
	{
		return movedRouteStop;
	}

	public void setMovedRouteStop(RouteStop movedRouteStop)
	{
		this.movedRouteStop = movedRouteStop;
	}

	public String getRoutListInstructions()
	{
		return routListInstructions;
	}

	public void setRoutListInstructions(String routListInstructions)
	{
		this.routListInstructions = routListInstructions;
	}

	/**
	 * Read as hasRoutListInstructions() and written as sethasRoutListInstructions, with a
	 * lower-case h, rather than as the usual is/set pair.
	 */
	public boolean hasRoutListInstructions()
	{
		return hasRoutListInstructions;
	}

	public void sethasRoutListInstructions(boolean hasRoutListInstructions)
	{
		this.hasRoutListInstructions = hasRoutListInstructions;
	}

	public Date getInstructionsStartDate()
	{
		return instructionsStartDate;
	}

	public void setInstructionsStartDate(Date instructionsStartDate)
	{
		this.instructionsStartDate = instructionsStartDate;
	}

	public Date getInstructionsEndDate()
	{
		return instructionsEndDate;
	}

	public void setInstructionsEndDate(Date instructionsEndDate)
	{
		this.instructionsEndDate = instructionsEndDate;
	}

	public DeliveryPointOpeningHour getDPOpenHours()
	{
		return dPOpenHours;
	}

	public void setDPOpenHours(DeliveryPointOpeningHour dPOpenHours)
	{
		this.dPOpenHours = dPOpenHours;
	}

	public String getContainerNumber()
	{
		return containerNumber;
	}

	public void setContainerNumber(String containerNumber)
	{
		this.containerNumber = containerNumber;
	}

	public int getDeliveryFee()
	{
		return deliveryFee;
	}

	public void setDeliveryFee(int deliveryFee)
	{
		this.deliveryFee = deliveryFee;
	}

	public int getExpectedSortPercentage()
	{
		return expectedSortPercentage;
	}

	public void setExpectedSortPercentage(int expectedSortPercentage)
	{
		this.expectedSortPercentage = expectedSortPercentage;
	}

	public int getServiceMinutes()
	{
		return serviceMinutes;
	}

	public void setServiceMinutes(int serviceMinutes)
	{
		this.serviceMinutes = serviceMinutes;
	}

	public int getTravelMinutes()
	{
		return travelMinutes;
	}

	public void setTravelMinutes(int travelMinutes)
	{
		this.travelMinutes = travelMinutes;
	}

	public int getSoilTickets()
	{
		return soilTickets;
	}

	public void setSoilTickets(int soilTickets)
	{
		this.soilTickets = soilTickets;
	}

	public SortBatchDefinition getSpecificSortBatchDefinition()
	{
		return specificSortBatchDefinition;
	}

	public void setSpecificSortBatchDefinition(SortBatchDefinition specificSortBatchDefinition)
	{
		this.specificSortBatchDefinition = specificSortBatchDefinition;
	}

	public boolean isInvoiceBuThisBu()
	{
		return invoiceBuThisBu;
	}

	public void setInvoiceBuThisBu(boolean invoiceBuThisBu)
	{
		this.invoiceBuThisBu = invoiceBuThisBu;
	}

	public boolean isInvoiceLinkedToStop()
	{
		return invoiceLinkedToStop;
	}

	public void setInvoiceLinkedToStop(boolean invoiceLinkedToStop)
	{
		this.invoiceLinkedToStop = invoiceLinkedToStop;
	}

	public boolean isHasDeliveryStop()
	{
		return hasDeliveryStop;
	}

	public void setHasDeliveryStop(boolean hasDeliveryStop)
	{
		this.hasDeliveryStop = hasDeliveryStop;
	}

	public String getRouteStopCode()
	{
		return routeStopCode;
	}

	public void setRouteStopCode(String routeStopCode)
	{
		this.routeStopCode = routeStopCode;
	}

	public long getSortBatchInscanned()
	{
		return sortBatchInscanned;
	}

	public void setSortBatchInscanned(long sortBatchInscanned)
	{
		this.sortBatchInscanned = sortBatchInscanned;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public DeliveryScheme getMaxFreqDeliveryScheme()
	{
		return maxFreqDeliveryScheme;
	}

	public void setMaxFreqDeliveryScheme(DeliveryScheme maxFreqDeliveryScheme)
	{
		this.maxFreqDeliveryScheme = maxFreqDeliveryScheme;
	}

	/** Route stops are equal when they have the same id. */
	@Override
	public boolean equals(Object obj)
	{
		// instanceof also fails for null, so equals(null) is false. Because only the id counts, a
		// HashSet keeps just one of several stops that share an id, whatever their other fields
		// hold.
		return obj instanceof RouteStop && ((RouteStop) obj).getID() == getID();
	}

	@Override
	public int hashCode()
	{
		// Long.hashCode folds the 64-bit id into an int as (int)(id ^ (id >>> 32)), so equal ids
		// always give equal hashes, as equals requires; for example, id 5 gives 5.
		return Long.hashCode(getID());
	}
}
