/*
 * Carries one route for display or editing: its number, code and description, the driving day,
 * delivery scheme, depot, driver and route manager, start and end times, two settings and the ID
 * of a route control. It mixes DTOs (driving day, driver) with business objects (delivery scheme,
 * depot, route manager), and its setters store the references they are given.
 */
package obvatia.dto.delivery;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.plant.DTOEmployee;

import java.sql.Time;

public class DTORoute
{
	private long id;
	private int number;
	private String routeCode;
	private String description;
	/**
	 * The driving day is a code with a description, while drivingDateDayOfWeek is a separate text;
	 * nothing here keeps the two in line.
	 */
	private DTOCodeDesc drivingDay;
	private String drivingDateDayOfWeek;
	private DeliveryScheme deliveryScheme;
	private Depot depot;
	/**
	 * The driver is a DTOEmployee, while the route manager is a plain Employee.
	 */
	private DTOEmployee driver;
	private Employee routeManager;
	private Time startTime;
	private Time endTime;
	private boolean spareRoute;
	/**
	 * Stored as an int, and no meaning is attached to its values here.
	 */
	private int printOrderForm;
	/**
	 * Stays 0 until set; the class does not tell 0 apart from a missing route control.
	 */
	private long routeControlId;

	/**
	 * Only the ID is required; every other field starts at its Java default.
	 */
	public DTORoute(long id)
	{
		this.id = id;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public String getRouteCode()
	{
		return routeCode;
	}

	public void setRouteCode(String routeCode)
	{
		this.routeCode = routeCode;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public DTOCodeDesc getDrivingDay()
	{
		return drivingDay;
	}

	public void setDrivingDay(DTOCodeDesc drivingDay)
	{
		this.drivingDay = drivingDay;
	}

	public String getDrivingDateDayOfWeek()
	{
		return drivingDateDayOfWeek;
	}

	public void setDrivingDateDayOfWeek(String drivingDateDayOfWeek)
	{
		this.drivingDateDayOfWeek = drivingDateDayOfWeek;
	}

	public DeliveryScheme getDeliveryScheme()
	{
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme)
	{
		this.deliveryScheme = deliveryScheme;
	}

	public Depot getDepot()
	{
		return depot;
	}

	public void setDepot(Depot depot)
	{
		this.depot = depot;
	}

	public DTOEmployee getDriver()
	{
		return driver;
	}

	public void setDriver(DTOEmployee driver)
	{
		this.driver = driver;
	}

	public Employee getRouteManager()
	{
		return routeManager;
	}

	public void setRouteManager(Employee routeManager)
	{
		this.routeManager = routeManager;
	}

	public Time getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Time startTime)
	{
		this.startTime = startTime;
	}

	public Time getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Time endTime)
	{
		this.endTime = endTime;
	}

	public boolean isSpareRoute()
	{
		return spareRoute;
	}

	public void setSpareRoute(boolean spareRoute)
	{
		this.spareRoute = spareRoute;
	}

	public int getPrintOrderForm()
	{
		return printOrderForm;
	}

	public void setPrintOrderForm(int printOrderForm)
	{
		this.printOrderForm = printOrderForm;
	}

	public long getRouteControlId()
	{
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId)
	{
		this.routeControlId = routeControlId;
	}
}
