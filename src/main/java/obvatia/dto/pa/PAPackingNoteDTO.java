/*
 * Holds one packing note for the packing app with its customer, route, stop, employee and
 * scheduling data and a raw list of its lines. Every field has a plain getter and setter and
 * starts at 0, false or null. No setter reads or changes another field.
 */
package obvatia.dto.pa;

import java.util.ArrayList;

public class PAPackingNoteDTO
{
	/**
	 * id and noteNumber are separate longs; nothing here ties one to the other.
	 */
	private long id;
	private long noteNumber;
	private long customerID;
	private String customerName;
	private String status;
	private long stopID;
	/**
	 * routeControlId, routeNumber and routeDescription are set separately; nothing checks that
	 * they refer to the same route.
	 */
	private long routeControlId;
	private long routeNumber;
	private String routeDescription;
	/**
	 * An employee ID, while packingEmployee below is text; the two are independent.
	 */
	private long parkedByEmployeeId;
	private String packingEmployee;
	private String packingNoteDayType;
	/**
	 * An int stored without a range check.
	 */
	private int ssPaDayToShow;
	/**
	 * Holds whatever the caller set; it is not computed from other notes of the same stop.
	 */
	private boolean lastPNforStop;
	private String remark;
	/**
	 * packingNoteDate and packingDeadLine are longs, not date types; nothing here checks how they
	 * relate.
	 */
	private long packingNoteDate;
	private long packingDeadLine;
	/**
	 * A raw ArrayList with no element type, so any object can be added and a reader must cast each
	 * element.
	 */
	private ArrayList packingNoteLineList;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public long getStopID()
	{
		return stopID;
	}

	public void setStopID(long stopID)
	{
		this.stopID = stopID;
	}

	public long getRouteControlId()
	{
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId)
	{
		this.routeControlId = routeControlId;
	}

	public long getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public long getParkedByEmployeeId()
	{
		return parkedByEmployeeId;
	}

	public void setParkedByEmployeeId(long parkedByEmployeeId)
	{
		this.parkedByEmployeeId = parkedByEmployeeId;
	}

	public String getPackingEmployee()
	{
		return packingEmployee;
	}

	public void setPackingEmployee(String packingEmployee)
	{
		this.packingEmployee = packingEmployee;
	}

	public String getPackingNoteDayType()
	{
		return packingNoteDayType;
	}

	public void setPackingNoteDayType(String packingNoteDayType)
	{
		this.packingNoteDayType = packingNoteDayType;
	}

	public int getSsPaDayToShow()
	{
		return ssPaDayToShow;
	}

	public void setSsPaDayToShow(int ssPaDayToShow)
	{
		this.ssPaDayToShow = ssPaDayToShow;
	}

	public boolean isLastPNforStop()
	{
		return lastPNforStop;
	}

	public void setLastPNforStop(boolean lastPNforStop)
	{
		this.lastPNforStop = lastPNforStop;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public long getPackingNoteDate()
	{
		return packingNoteDate;
	}

	public void setPackingNoteDate(long packingNoteDate)
	{
		this.packingNoteDate = packingNoteDate;
	}

	public long getPackingDeadLine()
	{
		return packingDeadLine;
	}

	public void setPackingDeadLine(long packingDeadLine)
	{
		this.packingDeadLine = packingDeadLine;
	}

	/**
	 * Returns the stored list itself, so changes made through the returned list show in this
	 * object.
	 */
	public ArrayList getPackingNoteLineList()
	{
		return packingNoteLineList;
	}

	/**
	 * Stores the passed list reference; after setting null, getPackingNoteLineList returns null.
	 */
	public void setPackingNoteLineList(ArrayList packingNoteLineList)
	{
		this.packingNoteLineList = packingNoteLineList;
	}
}
