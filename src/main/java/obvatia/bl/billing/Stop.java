/*
 * Mutable holder for one stop's data: timing, customer and delivery point, bag and transaction
 * counters, amount totals, links to other stops, invoice headers and GPS readings. Every field
 * starts at the Java default of 0, false or null, and each setter stores its argument as given,
 * with no validation, copying or derived values, so nothing in the class keeps two fields in step.
 * Lists and related objects are held by reference, so a list passed to a setter or returned by a
 * getter stays shared with the caller. The nested comparator orders stops by stop number and then
 * by id for sorting.
 */
package obvatia.bl.billing;

import java.util.List;
import java.util.Comparator;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dto.delivery.DTORoute;

/**
 * The id used by the id constructor and by the comparator's tie-break is kept in PersistentObject,
 * not in this class.
 */
public class Stop extends PersistentObject
{
	/**
	 * Arrival and departure are java.sql.Time values, a time of day without a date; nothing here
	 * checks that departure falls after arrival or that either is set.
	 */
	private Time arrivalTime;
	private ContactPerson contactPerson;
	private String containerNumber;
	private Customer customer;
	/**
	 * deliveryFee is an int while the amount fields below are doubles; the setter stores it as
	 * passed, with no conversion.
	 */
	private int deliveryFee;
	private DeliveryPoint deliveryPoint;
	private Time departureTime;
	private int emailStatusCNTUsageRpt;
	private String houseNav;
	/**
	 * inscanStartDate and soilCountStartDate are java.sql.Timestamp values carrying both date and
	 * time, unlike the Time fields.
	 */
	private Timestamp inscanStartDate;
	/**
	 * Declared as ArrayList rather than List, so both accessors expose the concrete type; it is
	 * null until setInvoiceHeaders is called.
	 */
	private ArrayList<InvoiceHeader> invoiceHeaders;
	/**
	 * moveOutStop and moveToStop point at other Stop objects; assigning one does not touch any
	 * field of the stop it names, and nothing prevents a stop from naming itself.
	 */
	private Stop moveOutStop;
	private Stop moveToStop;
	/**
	 * The bag counters are independent ints; none is derived from another, so for example
	 * noOfBagsSorted is not capped by noOfBagsReceived.
	 */
	private int noOfBagsGenerated;
	private int noOfBagsProcessed;
	private int noOfBagsReceived;
	private int noOfBagsSorted;
	private int noOfBagsToBeReturned;
	private int noOfBagsToBeReturnedSorted;
	private String pdfDocCntRpt;
	/**
	 * Amounts are doubles stored exactly as passed; no rounding to currency decimals is done in
	 * this class.
	 */
	private double prebilledAmountCOD;
	private double prebilledAmountCharge;
	private ProofOfVisitHistory proofOfVisitHistory;
	private ReasonCode reasonCode;
	private RouteControl routeControl;
	private String routeListInstructions;
	/**
	 * routeStop holds the related RouteStop object while routeStopCode is a separate string;
	 * setting one does not update the other.
	 */
	private RouteStop routeStop;
	private String routeStopCode;
	private int scrutinyStatus;
	private int services;
	private Timestamp soilCountStartDate;
	/**
	 * status, stopType, scrutinyStatus and the other int status fields are plain numbers; no set
	 * of allowed values is enforced here.
	 */
	private int status;
	private int stopNumber;
	private int stopType;
	private String streetNav;
	private int travelMinutes;
	private int visitMinutes;
	/**
	 * hasContact is kept on its own and is not derived from the calls or contactPersons lists;
	 * setting either list leaves it unchanged.
	 */
	private boolean hasContact;
	/**
	 * calls and contactPersons are ArrayLists held by reference and stay null until their setters
	 * run.
	 */
	private ArrayList<Contact> calls;
	private double cashCollected;
	private ArrayList<ContactPerson> contactPersons;
	private int countPendingInvoiceLineTransactions;
	/**
	 * GPS coordinates are kept as strings, so no parsing or range check happens when they are set.
	 */
	private String gpsLatitude;
	private String gpsLongitude;
	private double lossAndRuinAmnt;
	private DTORoute manualRouteSelectedInRouteCheckInForUndeliveredStop;
	/**
	 * Transaction counters are ints set from outside; noOfTotalTransactions is not computed from
	 * the other counts.
	 */
	private int noOfFullCreditTransactions;
	private int noOfInvoiceLineAdjTransactions;
	private int noOfInvoices;
	private long noOfNotProcessedPn;
	private int noOfOrderTransactions;
	private int noOfRejectedTransactions;
	private int noOfTotalTransactions;
	private int noOfTransactionsForApproval;
	/**
	 * numberOfContainers is a long count, separate from the containerNumber string above; neither
	 * is derived from the other.
	 */
	private long numberOfContainers;
	private boolean onNonBusinessDay;
	private boolean packingNoteGenerated;
	private boolean satisfacSurvey;
	private int sortingStatusBag;
	private double totalAmountCOD;
	private double totalAmountCharge;
	private double totalAmountUndeliveredCOD;
	private double totalAmountUndeliveredCharge;
	private double totalMinusAdjustments;
	private double totalPlusAdjustments;
	private int unloadingStatus;

	/**
	 * Leaves every field at its default, including null for the invoice header, call, contact
	 * person and GPS lists.
	 */
	public Stop()
	{
	}

	/**
	 * Hands the id to PersistentObject; all fields declared here keep their defaults.
	 */
	public Stop(long id)
	{
		super(id);
	}

	public Time getArrivalTime()
	{
		return arrivalTime;
	}

	public void setArrivalTime(Time arrivalTime)
	{
		this.arrivalTime = arrivalTime;
	}

	public ContactPerson getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public String getContainerNumber()
	{
		return containerNumber;
	}

	public void setContainerNumber(String containerNumber)
	{
		this.containerNumber = containerNumber;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getDeliveryFee()
	{
		return deliveryFee;
	}

	public void setDeliveryFee(int deliveryFee)
	{
		this.deliveryFee = deliveryFee;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public Time getDepartureTime()
	{
		return departureTime;
	}

	public void setDepartureTime(Time departureTime)
	{
		this.departureTime = departureTime;
	}

	public int getEmailStatusCNTUsageRpt()
	{
		return emailStatusCNTUsageRpt;
	}

	public void setEmailStatusCNTUsageRpt(int emailStatusCNTUsageRpt)
	{
		this.emailStatusCNTUsageRpt = emailStatusCNTUsageRpt;
	}

	public String getHouseNav()
	{
		return houseNav;
	}

	public void setHouseNav(String houseNav)
	{
		this.houseNav = houseNav;
	}

	public Timestamp getInscanStartDate()
	{
		return inscanStartDate;
	}

	public void setInscanStartDate(Timestamp inscanStartDate)
	{
		this.inscanStartDate = inscanStartDate;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller's changes to it show in this stop;
	 * null if never set.
	 */
	public ArrayList<InvoiceHeader> getInvoiceHeaders()
	{
		return invoiceHeaders;
	}

	/**
	 * The parameter is a raw ArrayList and the annotation silences the unchecked assignment, so
	 * element types are not checked when the list is stored.
	 */
	@SuppressWarnings("unchecked")
	public void setInvoiceHeaders(ArrayList invoiceHeaders)
	{
		this.invoiceHeaders = invoiceHeaders;
	}

	public Stop getMoveOutStop()
	{
		return moveOutStop;
	}

	public void setMoveOutStop(Stop moveOutStop)
	{
		this.moveOutStop = moveOutStop;
	}

	public Stop getMoveToStop()
	{
		return moveToStop;
	}

	public void setMoveToStop(Stop moveToStop)
	{
		this.moveToStop = moveToStop;
	}

	public int getNoOfBagsGenerated()
	{
		return noOfBagsGenerated;
	}

	public void setNoOfBagsGenerated(int noOfBagsGenerated)
	{
		this.noOfBagsGenerated = noOfBagsGenerated;
	}

	public int getNoOfBagsProcessed()
	{
		return noOfBagsProcessed;
	}

	public void setNoOfBagsProcessed(int noOfBagsProcessed)
	{
		this.noOfBagsProcessed = noOfBagsProcessed;
	}

	public int getNoOfBagsReceived()
	{
		return noOfBagsReceived;
	}

	public void setNoOfBagsReceived(int noOfBagsReceived)
	{
		this.noOfBagsReceived = noOfBagsReceived;
	}

	public int getNoOfBagsSorted()
	{
		return noOfBagsSorted;
	}

	public void setNoOfBagsSorted(int noOfBagsSorted)
	{
		this.noOfBagsSorted = noOfBagsSorted;
	}

	public int getNoOfBagsToBeReturned()
	{
		return noOfBagsToBeReturned;
	}

	public void setNoOfBagsToBeReturned(int noOfBagsToBeReturned)
	{
		this.noOfBagsToBeReturned = noOfBagsToBeReturned;
	}

	public int getNoOfBagsToBeReturnedSorted()
	{
		return noOfBagsToBeReturnedSorted;
	}

	public void setNoOfBagsToBeReturnedSorted(int noOfBagsToBeReturnedSorted)
	{
		this.noOfBagsToBeReturnedSorted = noOfBagsToBeReturnedSorted;
	}

	public String getPdfDocCntRpt()
	{
		return pdfDocCntRpt;
	}

	public void setPdfDocCntRpt(String pdfDocCntRpt)
	{
		this.pdfDocCntRpt = pdfDocCntRpt;
	}

	public double getPrebilledAmountCOD()
	{
		return prebilledAmountCOD;
	}

	public void setPrebilledAmountCOD(double prebilledAmountCOD)
	{
		this.prebilledAmountCOD = prebilledAmountCOD;
	}

	public double getPrebilledAmountCharge()
	{
		return prebilledAmountCharge;
	}

	public void setPrebilledAmountCharge(double prebilledAmountCharge)
	{
		this.prebilledAmountCharge = prebilledAmountCharge;
	}

	public ProofOfVisitHistory getProofOfVisitHistory()
	{
		return proofOfVisitHistory;
	}

	public void setProofOfVisitHistory(ProofOfVisitHistory proofOfVisitHistory)
	{
		this.proofOfVisitHistory = proofOfVisitHistory;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public String getRouteListInstructions()
	{
		return routeListInstructions;
	}

	public void setRouteListInstructions(String routeListInstructions)
	{
		this.routeListInstructions = routeListInstructions;
	}

	public RouteStop getRouteStop()
	{
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop)
	{
		this.routeStop = routeStop;
	}

	public String getRouteStopCode()
	{
		return routeStopCode;
	}

	public void setRouteStopCode(String routeStopCode)
	{
		this.routeStopCode = routeStopCode;
	}

	public int getScrutinyStatus()
	{
		return scrutinyStatus;
	}

	public void setScrutinyStatus(int scrutinyStatus)
	{
		this.scrutinyStatus = scrutinyStatus;
	}

	public int getServices()
	{
		return services;
	}

	public void setServices(int services)
	{
		this.services = services;
	}

	public Timestamp getSoilCountStartDate()
	{
		return soilCountStartDate;
	}

	public void setSoilCountStartDate(Timestamp soilCountStartDate)
	{
		this.soilCountStartDate = soilCountStartDate;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Stop number is the first sort key of MyStopComparator; two stops with the same number fall
	 * back to their ids.
	 */
	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public int getStopType()
	{
		return stopType;
	}

	public void setStopType(int stopType)
	{
		this.stopType = stopType;
	}

	public String getStreetNav()
	{
		return streetNav;
	}

	public void setStreetNav(String streetNav)
	{
		this.streetNav = streetNav;
	}

	public int getTravelMinutes()
	{
		return travelMinutes;
	}

	public void setTravelMinutes(int travelMinutes)
	{
		this.travelMinutes = travelMinutes;
	}

	public int getVisitMinutes()
	{
		return visitMinutes;
	}

	public void setVisitMinutes(int visitMinutes)
	{
		this.visitMinutes = visitMinutes;
	}

	public boolean isHasContact()
	{
		return hasContact;
	}

	public void setHasContact(boolean hasContact)
	{
		this.hasContact = hasContact;
	}

	/**
	 * Stores the caller's list by reference; later changes the caller makes to it are seen through
	 * this stop.
	 */
	public void setCalls(ArrayList<Contact> calls)
	{
		this.calls = calls;
	}

	public void setCashCollected(double cashCollected)
	{
		this.cashCollected = cashCollected;
	}

	public void setContactPersons(ArrayList<ContactPerson> contactPersons)
	{
		this.contactPersons = contactPersons;
	}

	public void setCountPendingInvoiceLineTransactions(int countPendingInvoiceLineTransactions)
	{
		this.countPendingInvoiceLineTransactions = countPendingInvoiceLineTransactions;
	}

	public void setGpsLatitude(String gpsLatitude)
	{
		this.gpsLatitude = gpsLatitude;
	}

	public void setGpsLongitude(String gpsLongitude)
	{
		this.gpsLongitude = gpsLongitude;
	}

	public void setLossAndRuinAmnt(double lossAndRuinAmnt)
	{
		this.lossAndRuinAmnt = lossAndRuinAmnt;
	}

	public void setManualRouteSelectedInRouteCheckInForUndeliveredStop(DTORoute manualRouteSelectedInRouteCheckInForUndeliveredStop)
	{
		this.manualRouteSelectedInRouteCheckInForUndeliveredStop = manualRouteSelectedInRouteCheckInForUndeliveredStop;
	}

	public void setNoOfFullCreditTransactions(int noOfFullCreditTransactions)
	{
		this.noOfFullCreditTransactions = noOfFullCreditTransactions;
	}

	public void setNoOfInvoiceLineAdjTransactions(int noOfInvoiceLineAdjTransactions)
	{
		this.noOfInvoiceLineAdjTransactions = noOfInvoiceLineAdjTransactions;
	}

	public void setNoOfInvoices(int noOfInvoices)
	{
		this.noOfInvoices = noOfInvoices;
	}

	public void setNoOfNotProcessedPn(long noOfNotProcessedPn)
	{
		this.noOfNotProcessedPn = noOfNotProcessedPn;
	}

	public void setNoOfOrderTransactions(int noOfOrderTransactions)
	{
		this.noOfOrderTransactions = noOfOrderTransactions;
	}

	public void setNoOfRejectedTransactions(int noOfRejectedTransactions)
	{
		this.noOfRejectedTransactions = noOfRejectedTransactions;
	}

	public void setNoOfTotalTransactions(int noOfTotalTransactions)
	{
		this.noOfTotalTransactions = noOfTotalTransactions;
	}

	public void setNoOfTransactionsForApproval(int noOfTransactionsForApproval)
	{
		this.noOfTransactionsForApproval = noOfTransactionsForApproval;
	}

	public void setNumberOfContainers(long numberOfContainers)
	{
		this.numberOfContainers = numberOfContainers;
	}

	public void setOnNonBusinessDay(boolean onNonBusinessDay)
	{
		this.onNonBusinessDay = onNonBusinessDay;
	}

	public void setPackingNoteGenerated(boolean packingNoteGenerated)
	{
		this.packingNoteGenerated = packingNoteGenerated;
	}

	public void setSatisfacSurvey(boolean satisfacSurvey)
	{
		this.satisfacSurvey = satisfacSurvey;
	}

	public void setSortingStatusBag(int sortingStatusBag)
	{
		this.sortingStatusBag = sortingStatusBag;
	}

	public void setTotalAmountCOD(double totalAmountCOD)
	{
		this.totalAmountCOD = totalAmountCOD;
	}

	public void setTotalAmountCharge(double totalAmountCharge)
	{
		this.totalAmountCharge = totalAmountCharge;
	}

	public void setTotalAmountUndeliveredCOD(double totalAmountUndeliveredCOD)
	{
		this.totalAmountUndeliveredCOD = totalAmountUndeliveredCOD;
	}

	public void setTotalAmountUndeliveredCharge(double totalAmountUndeliveredCharge)
	{
		this.totalAmountUndeliveredCharge = totalAmountUndeliveredCharge;
	}

	public void setTotalMinusAdjustments(double totalMinusAdjustments)
	{
		this.totalMinusAdjustments = totalMinusAdjustments;
	}

	public void setTotalPlusAdjustments(double totalPlusAdjustments)
	{
		this.totalPlusAdjustments = totalPlusAdjustments;
	}

	public void setUnloadingStatus(int unloadingStatus)
	{
		this.unloadingStatus = unloadingStatus;
	}

	/** Orders stops by stop number, then by id. */
	public static class MyStopComparator implements Comparator<Stop>
	{
		/**
		 * Stops with equal stop number and equal id compare as 0, so a stable sort such as
		 * Collections.sort keeps their input order.
		 */
		@Override
		public int compare(Stop s1, Stop s2)
		{
			// Integer.compare is used instead of subtraction so large values of opposite sign
			// cannot overflow; for stop numbers 3 and 5 it returns a negative value and stop 3
			// sorts first.
			int c = Integer.compare(s1.getStopNumber(), s2.getStopNumber());
			// Only on equal stop numbers does the id decide: for two stops numbered 4 with ids 10
			// and 7, Long.compare(10, 7) is positive, so the stop with id 7 comes first. A null
			// stop in either argument throws NullPointerException.
			return c != 0 ? c : Long.compare(s1.getID(), s2.getID());
		}
	}

	/**
	 * This field and the two below it are ordinary instance fields of Stop even though they are
	 * declared after the nested comparator.
	 */
	private int noOfBagsNotProcessed;

	public void setNoOfBagsNotProcessed(int noOfBagsNotProcessed)
	{
		this.noOfBagsNotProcessed = noOfBagsNotProcessed;
	}

	private int noOfBagsToBeReturnedToSort;

	public void setNoOfBagsToBeReturnedToSort(int noOfBagsToBeReturnedToSort)
	{
		this.noOfBagsToBeReturnedToSort = noOfBagsToBeReturnedToSort;
	}

	private int noOfBagsToSort;

	public void setNoOfBagsToSort(int noOfBagsToSort)
	{
		this.noOfBagsToSort = noOfBagsToSort;
	}

	/**
	 * Null until set; each StopGPSData has its own stop field, which setStopGPSDataList does not
	 * fill in for the elements.
	 */
	private List<StopGPSData> stopGPSDataList;

	/** The GPS positions recorded at the stop. */
	public List<StopGPSData> getStopGPSDataList()
	{
		return stopGPSDataList;
	}

	public void setStopGPSDataList(List<StopGPSData> stopGPSDataList)
	{
		this.stopGPSDataList = stopGPSDataList;
	}
}
