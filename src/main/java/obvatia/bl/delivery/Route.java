/*
 * Holds the settings of one delivery route as a persistent object. These cover its number, codes
 * and description; plant, depot and district plant; driving and packing days; driver, manager and
 * truck; times; and many print and report options. Every member is a plain getter or setter with
 * no check or derived value, so any rule between fields is kept by callers. It also links to a
 * RouteExtraInfo, which can name a main route, and to a RouteControlExtraInfo.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOActive;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;

import java.sql.Time;

public class Route extends PersistentObject implements IPOActive
{
	/**
	 * Reads 0 until set, and nothing here makes it unique; PrintDispatchCardsToTextFile prints
	 * this number on each dispatch card, or 0 when the route control has no route.
	 */
	private int routeNumber;
	private String description;
	private String routeCode;
	/**
	 * A separate string from routeCode; the two are set independently and may differ.
	 */
	private String codeOnLabel;
	/**
	 * Each of these three references may be null, and none is checked against the others.
	 */
	private Plant plant;
	private Depot depot;
	private DistrictPlant districtPlant;
	/**
	 * Packing and driving are separate Day references, so they can fall on different days; nothing
	 * here orders them.
	 */
	private Day drivingDay;
	private Day packingDay;
	private DeliveryScheme deliveryScheme;
	private Employee driver;
	private Employee routeManager;
	private Truck truck;
	/**
	 * These are java.sql.Time values with no date part, and nothing checks that start comes before
	 * end or that the packing deadline comes before the start.
	 */
	private Time startTime;
	private Time endTime;
	private Time packingDeadLine;
	private String loadingDock;
	/**
	 * The per-customer and per-route-stop report options are ints, while the per-route and
	 * per-depot ones are booleans; the ints accept any value, and this class defines none.
	 */
	private int putUpReportPerCustomer;
	private boolean putUpReportPerRoute;
	private boolean putUpReportPerDepot;
	private int putUpReportPerRouteStop;
	private boolean printSoilTicket;
	/**
	 * Like the report options, these int settings accept any value and start at 0.
	 */
	private int printOrderForm;
	private int bundleTagsFlatw;
	private int bundleTagsGarm;
	/**
	 * Read through isActive for the IPOActive interface; a new Route is inactive because a boolean
	 * field starts false.
	 */
	private boolean active;
	private SortBatchDefinition sortBatchDefinition;
	private boolean commisionPayableDriver;
	private boolean spareRoute;
	private boolean autoSettle;
	private boolean splitPerPackingDept;
	/**
	 * Each print flag is false on a new Route, so every print option stays off until it is set.
	 */
	private boolean printPickListRSC;
	private boolean printMoutingOrders;
	private boolean printDismountingOrders;
	private boolean printSalesNotes;
	private boolean printTransportLabels;
	/**
	 * color is kept as a String but textColor as an int; neither is parsed or checked here.
	 */
	private String color;
	private int textColor;
	private int routeHandling;
	/**
	 * A count of days as an int; negative values are not rejected.
	 */
	private int daysBeforeToGenerateGarmDelN;
	/**
	 * RouteExtraInfo can point to another Route as main route with a start date, and nothing here
	 * keeps that consistent with this route's own mainRoute flag.
	 */
	private RouteExtraInfo routeExtraInfo;
	private RouteControlExtraInfo routeControlExtraInfo;
	private boolean mainRoute;
	private String dummy;
	/**
	 * A plain flag; Route stores no date beside it, so the date it applies to is not recorded in
	 * this class.
	 */
	private boolean visitedByCustomerOnDate;

	public Route()
	{
	}

	/**
	 * Hands the id to PersistentObject; the no-argument constructor leaves every field at its Java
	 * default.
	 */
	public Route(long id)
	{
		super(id);
	}

	public int getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getRouteCode()
	{
		return routeCode;
	}

	public void setRouteCode(String routeCode)
	{
		this.routeCode = routeCode;
	}

	public String getCodeOnLabel()
	{
		return codeOnLabel;
	}

	public void setCodeOnLabel(String codeOnLabel)
	{
		this.codeOnLabel = codeOnLabel;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public Depot getDepot()
	{
		return depot;
	}

	public void setDepot(Depot depot)
	{
		this.depot = depot;
	}

	public DistrictPlant getDistrictPlant()
	{
		return districtPlant;
	}

	public void setDistrictPlant(DistrictPlant districtPlant)
	{
		this.districtPlant = districtPlant;
	}

	public Day getDrivingDay()
	{
		return drivingDay;
	}

	public void setDrivingDay(Day drivingDay)
	{
		this.drivingDay = drivingDay;
	}

	public Day getPackingDay()
	{
		return packingDay;
	}

	public void setPackingDay(Day packingDay)
	{
		this.packingDay = packingDay;
	}

	public DeliveryScheme getDeliveryScheme()
	{
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme)
	{
		this.deliveryScheme = deliveryScheme;
	}

	public Employee getDriver()
	{
		return driver;
	}

	public void setDriver(Employee driver)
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

	public Truck getTruck()
	{
		return truck;
	}

	public void setTruck(Truck truck)
	{
		this.truck = truck;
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

	public Time getPackingDeadLine()
	{
		return packingDeadLine;
	}

	public void setPackingDeadLine(Time packingDeadLine)
	{
		this.packingDeadLine = packingDeadLine;
	}

	public String getLoadingDock()
	{
		return loadingDock;
	}

	public void setLoadingDock(String loadingDock)
	{
		this.loadingDock = loadingDock;
	}

	public int getPutUpReportPerCustomer()
	{
		return putUpReportPerCustomer;
	}

	public void setPutUpReportPerCustomer(int putUpReportPerCustomer)
	{
		this.putUpReportPerCustomer = putUpReportPerCustomer;
	}

	public boolean isPutUpReportPerRoute()
	{
		return putUpReportPerRoute;
	}

	public void setPutUpReportPerRoute(boolean putUpReportPerRoute)
	{
		this.putUpReportPerRoute = putUpReportPerRoute;
	}

	public boolean isPutUpReportPerDepot()
	{
		return putUpReportPerDepot;
	}

	public void setPutUpReportPerDepot(boolean putUpReportPerDepot)
	{
		this.putUpReportPerDepot = putUpReportPerDepot;
	}

	public int getPutUpReportPerRouteStop()
	{
		return putUpReportPerRouteStop;
	}

	public void setPutUpReportPerRouteStop(int putUpReportPerRouteStop)
	{
		this.putUpReportPerRouteStop = putUpReportPerRouteStop;
	}

	public boolean isPrintSoilTicket()
	{
		return printSoilTicket;
	}

	public void setPrintSoilTicket(boolean printSoilTicket)
	{
		this.printSoilTicket = printSoilTicket;
	}

	public int getPrintOrderForm()
	{
		return printOrderForm;
	}

	public void setPrintOrderForm(int printOrderForm)
	{
		this.printOrderForm = printOrderForm;
	}

	public int getBundleTagsFlatw()
	{
		return bundleTagsFlatw;
	}

	public void setBundleTagsFlatw(int bundleTagsFlatw)
	{
		this.bundleTagsFlatw = bundleTagsFlatw;
	}

	public int getBundleTagsGarm()
	{
		return bundleTagsGarm;
	}

	public void setBundleTagsGarm(int bundleTagsGarm)
	{
		this.bundleTagsGarm = bundleTagsGarm;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public SortBatchDefinition getSortBatchDefinition()
	{
		return sortBatchDefinition;
	}

	public void setSortBatchDefinition(SortBatchDefinition sortBatchDefinition)
	{
		this.sortBatchDefinition = sortBatchDefinition;
	}

	public boolean isCommisionPayableDriver()
	{
		return commisionPayableDriver;
	}

	public void setCommisionPayableDriver(boolean commisionPayableDriver)
	{
		this.commisionPayableDriver = commisionPayableDriver;
	}

	public boolean isSpareRoute()
	{
		return spareRoute;
	}

	public void setSpareRoute(boolean spareRoute)
	{
		this.spareRoute = spareRoute;
	}

	public boolean isAutoSettle()
	{
		return autoSettle;
	}

	public void setAutoSettle(boolean autoSettle)
	{
		this.autoSettle = autoSettle;
	}

	public boolean isSplitPerPackingDept()
	{
		return splitPerPackingDept;
	}

	public void setSplitPerPackingDept(boolean splitPerPackingDept)
	{
		this.splitPerPackingDept = splitPerPackingDept;
	}

	public boolean isPrintPickListRSC()
	{
		return printPickListRSC;
	}

	public void setPrintPickListRSC(boolean printPickListRSC)
	{
		this.printPickListRSC = printPickListRSC;
	}

	public boolean isPrintMoutingOrders()
	{
		return printMoutingOrders;
	}

	public void setPrintMoutingOrders(boolean printMoutingOrders)
	{
		this.printMoutingOrders = printMoutingOrders;
	}

	public boolean isPrintDismountingOrders()
	{
		return printDismountingOrders;
	}

	public void setPrintDismountingOrders(boolean printDismountingOrders)
	{
		this.printDismountingOrders = printDismountingOrders;
	}

	public boolean isPrintSalesNotes()
	{
		return printSalesNotes;
	}

	public void setPrintSalesNotes(boolean printSalesNotes)
	{
		this.printSalesNotes = printSalesNotes;
	}

	public boolean isPrintTransportLabels()
	{
		return printTransportLabels;
	}

	public void setPrintTransportLabels(boolean printTransportLabels)
	{
		this.printTransportLabels = printTransportLabels;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public int getTextColor()
	{
		return textColor;
	}

	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
	}

	public int getRouteHandling()
	{
		return routeHandling;
	}

	public void setRouteHandling(int routeHandling)
	{
		this.routeHandling = routeHandling;
	}

	public int getDaysBeforeToGenerateGarmDelN()
	{
		return daysBeforeToGenerateGarmDelN;
	}

	public void setDaysBeforeToGenerateGarmDelN(int daysBeforeToGenerateGarmDelN)
	{
		this.daysBeforeToGenerateGarmDelN = daysBeforeToGenerateGarmDelN;
	}

	public RouteExtraInfo getRouteExtraInfo()
	{
		return routeExtraInfo;
	}

	public void setRouteExtraInfo(RouteExtraInfo routeExtraInfo)
	{
		this.routeExtraInfo = routeExtraInfo;
	}

	public RouteControlExtraInfo getRouteControlExtraInfo()
	{
		return routeControlExtraInfo;
	}

	public void setRouteControlExtraInfo(RouteControlExtraInfo routeControlExtraInfo)
	{
		this.routeControlExtraInfo = routeControlExtraInfo;
	}

	public boolean isMainRoute()
	{
		return mainRoute;
	}

	public void setMainRoute(boolean mainRoute)
	{
		this.mainRoute = mainRoute;
	}

	public String getDummy()
	{
		return dummy;
	}

	public void setDummy(String dummy)
	{
		this.dummy = dummy;
	}

	public boolean isVisitedByCustomerOnDate()
	{
		return visitedByCustomerOnDate;
	}

	public void setVisitedByCustomerOnDate(boolean visitedByCustomerOnDate)
	{
		this.visitedByCustomerOnDate = visitedByCustomerOnDate;
	}
}
