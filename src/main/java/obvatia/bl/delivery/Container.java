/*
 * Tracks a reusable container through its circuit: identifiers, type, current and last business
 * unit, current and last distribution point, current and previous stay, scan times and shipment
 * counters. All fields are plain state set by callers. makeScan is the only logic: it copies the
 * container's current place and stays into a new ContainerScan stamped with the present time, so
 * the container must already be updated when the scan should show a move.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;

import java.sql.Date;
import java.sql.Timestamp;

public class Container extends PersistentObject
{
	private String primaryID;
	private String secondaryID;
	private ContainerType containerType;
	private BusinessUnit businessUnit;
	/**
	 * Previous business unit, set by callers; changing businessUnit does not shift the old value
	 * into it.
	 */
	private BusinessUnit lastBusinessUnit;
	private DistributionPoint distributionPoint;
	/**
	 * Unlike distributionPoint this is a DistributionPointLink, not a DistributionPoint, so the
	 * two fields can't be assigned to each other directly.
	 */
	private DistributionPointLink lastDistributionPoint;
	private Stay stay;
	/**
	 * prevStay and stayChangeDate are only as current as callers keep them; no setter here updates
	 * one when another changes.
	 */
	private Stay prevStay;
	private Timestamp stayChangeDate;
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	private int numberOfDaysAtCustPrev;
	private int numberOfShipments;
	private long lastNoteNumber;
	private Date dateInactive;
	/**
	 * Two independent flags; nothing stops both from being true at once.
	 */
	private boolean exchangeCart;
	private boolean exchangeCartReplacement;

	public Container()
	{
	}

	public Container(long id)
	{
		super(id);
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public String getSecondaryID()
	{
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID)
	{
		this.secondaryID = secondaryID;
	}

	public ContainerType getContainerType()
	{
		return containerType;
	}

	public void setContainerType(ContainerType containerType)
	{
		this.containerType = containerType;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public BusinessUnit getLastBusinessUnit()
	{
		return lastBusinessUnit;
	}

	public void setLastBusinessUnit(BusinessUnit lastBusinessUnit)
	{
		this.lastBusinessUnit = lastBusinessUnit;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public DistributionPointLink getLastDistributionPoint()
	{
		return lastDistributionPoint;
	}

	public void setLastDistributionPoint(DistributionPointLink lastDistributionPoint)
	{
		this.lastDistributionPoint = lastDistributionPoint;
	}

	public Stay getStay()
	{
		return stay;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	public Stay getPrevStay()
	{
		return prevStay;
	}

	public void setPrevStay(Stay prevStay)
	{
		this.prevStay = prevStay;
	}

	public Timestamp getStayChangeDate()
	{
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate)
	{
		this.stayChangeDate = stayChangeDate;
	}

	public Timestamp getLastInScanDate()
	{
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate)
	{
		this.lastInScanDate = lastInScanDate;
	}

	public Timestamp getLastOutScanDate()
	{
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate)
	{
		this.lastOutScanDate = lastOutScanDate;
	}

	public int getNumberOfDaysAtCustPrev()
	{
		return numberOfDaysAtCustPrev;
	}

	public void setNumberOfDaysAtCustPrev(int numberOfDaysAtCustPrev)
	{
		this.numberOfDaysAtCustPrev = numberOfDaysAtCustPrev;
	}

	public int getNumberOfShipments()
	{
		return numberOfShipments;
	}

	public void setNumberOfShipments(int numberOfShipments)
	{
		this.numberOfShipments = numberOfShipments;
	}

	public long getLastNoteNumber()
	{
		return lastNoteNumber;
	}

	public void setLastNoteNumber(long lastNoteNumber)
	{
		this.lastNoteNumber = lastNoteNumber;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public boolean isExchangeCart()
	{
		return exchangeCart;
	}

	public void setExchangeCart(boolean exchangeCart)
	{
		this.exchangeCart = exchangeCart;
	}

	public boolean isExchangeCartReplacement()
	{
		return exchangeCartReplacement;
	}

	public void setExchangeCartReplacement(boolean exchangeCartReplacement)
	{
		this.exchangeCartReplacement = exchangeCartReplacement;
	}

	/** A scan of the container by the session's business unit now, with the container's current place and stay and the transaction type. */
	public ContainerScan makeScan(Session session, long transactionTypeID)
	{
		ContainerScan scan = new ContainerScan();
		// The scan keeps a reference to this container, not a copy of its fields, so later changes
		// to the container show through getContainer.
		scan.setContainer(this);
		scan.setTransactionTypeID(transactionTypeID);
		// Prefers the session's current business unit; with no session, or a session without one,
		// it falls back to the container's own businessUnit, which may itself be null. Example:
		// session unit 5 and container unit 3 give 5; a null session gives 3.
		scan.setBusinessUnit(session != null && session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit() : businessUnit);
		// The scan takes distributionPoint, never lastDistributionPoint.
		scan.setDistributionPoint(distributionPoint);
		scan.setStay(stay);
		scan.setPrevStay(prevStay);
		// Stamped with the server clock when makeScan runs, not when the scan is later stored.
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		return scan;
	}
}
