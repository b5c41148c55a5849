/*
 * Holds one route's header data, money totals, expense amounts, stop counts and three lists for
 * transfer, all as independent fields with no validation or calculation. Nothing links the fields:
 * each getter returns exactly what the matching setter last stored. Primitives start at 0 and
 * Strings and lists at null. The lists are stored and returned as the same references the caller
 * passed, so edits made through a getter's list change this DTO's content.
 */
package obvatia.dto.ra;

import java.util.List;

/**
 * A route control as the route assistant gets it: route, driver, truck, amounts, expenses and stops.
 */
public class RouteDTO
{
	private long originalRouteID;
	/**
	 * Both dates are plain long values with no unit or conversion applied here; drivingDate and
	 * originalDrivingDate are stored separately, and setting one leaves the other as it was.
	 */
	private long drivingDate;
	private long originalDrivingDate;
	private int routeNumber;
	private String routeCode;
	private String routeDescription;
	private long routeManNumber;
	private String routeManName;
	private String truckCode;
	private String truckDescription;
	/**
	 * These amounts are stored as given and no total is computed from the others, so payThisAmount
	 * is not recalculated when preBillAmount or totalAdjustments change.
	 */
	private double preBillAmount;
	private double totalAdjustments;
	private double totalUndelivered;
	private double payThisAmount;
	private double totalCollectionsCharge;
	private double voucherAmount;
	/**
	 * The six expense amounts are independent doubles starting at 0.0; any sum of them has to be
	 * built by the caller.
	 */
	private double parking;
	private double tolls;
	private double fuel;
	private double repair;
	private double food;
	private double lodging;
	/**
	 * An int code with no range check here.
	 */
	private int paymentCollectionConf;
	/**
	 * A double, so a fractional reading such as 12345.6 is kept as is.
	 */
	private double startMileage;
	/**
	 * These counts are set directly and are not derived from stopList, so a DTO given three stops
	 * with totalStops left unset still reports 0.
	 */
	private int totalStops;
	private int settledStops;
	private int undeliveredStops;
	/**
	 * The three lists stay null until set, so readers must handle a missing list as well as an
	 * empty one; the last one holds DeliveryDateDTO elements.
	 */
	private List<StopDTO> stopList;
	private List<SafetyDTO> safetyList;
	private List<DeliveryDateDTO> wearerAccountabilityList;

	public long getOriginalRouteID()
	{
		return originalRouteID;
	}

	public void setOriginalRouteID(long originalRouteID)
	{
		this.originalRouteID = originalRouteID;
	}

	public long getDrivingDate()
	{
		return drivingDate;
	}

	public void setDrivingDate(long drivingDate)
	{
		this.drivingDate = drivingDate;
	}

	public long getOriginalDrivingDate()
	{
		return originalDrivingDate;
	}

	public void setOriginalDrivingDate(long originalDrivingDate)
	{
		this.originalDrivingDate = originalDrivingDate;
	}

	public int getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public String getRouteCode()
	{
		return routeCode;
	}

	public void setRouteCode(String routeCode)
	{
		this.routeCode = routeCode;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public long getRouteManNumber()
	{
		return routeManNumber;
	}

	public void setRouteManNumber(long routeManNumber)
	{
		this.routeManNumber = routeManNumber;
	}

	public String getRouteManName()
	{
		return routeManName;
	}

	public void setRouteManName(String routeManName)
	{
		this.routeManName = routeManName;
	}

	public String getTruckCode()
	{
		return truckCode;
	}

	public void setTruckCode(String truckCode)
	{
		this.truckCode = truckCode;
	}

	public String getTruckDescription()
	{
		return truckDescription;
	}

	public void setTruckDescription(String truckDescription)
	{
		this.truckDescription = truckDescription;
	}

	public double getPreBillAmount()
	{
		return preBillAmount;
	}

	public void setPreBillAmount(double preBillAmount)
	{
		this.preBillAmount = preBillAmount;
	}

	public double getTotalAdjustments()
	{
		return totalAdjustments;
	}

	public void setTotalAdjustments(double totalAdjustments)
	{
		this.totalAdjustments = totalAdjustments;
	}

	public double getTotalUndelivered()
	{
		return totalUndelivered;
	}

	public void setTotalUndelivered(double totalUndelivered)
	{
		this.totalUndelivered = totalUndelivered;
	}

	public double getPayThisAmount()
	{
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount)
	{
		this.payThisAmount = payThisAmount;
	}

	public double getTotalCollectionsCharge()
	{
		return totalCollectionsCharge;
	}

	public void setTotalCollectionsCharge(double totalCollectionsCharge)
	{
		this.totalCollectionsCharge = totalCollectionsCharge;
	}

	public double getVoucherAmount()
	{
		return voucherAmount;
	}

	public void setVoucherAmount(double voucherAmount)
	{
		this.voucherAmount = voucherAmount;
	}

	public double getParking()
	{
		return parking;
	}

	public void setParking(double parking)
	{
		this.parking = parking;
	}

	public double getTolls()
	{
		return tolls;
	}

	public void setTolls(double tolls)
	{
		this.tolls = tolls;
	}

	public double getFuel()
	{
		return fuel;
	}

	public void setFuel(double fuel)
	{
		this.fuel = fuel;
	}

	public double getRepair()
	{
		return repair;
	}

	public void setRepair(double repair)
	{
		this.repair = repair;
	}

	public double getFood()
	{
		return food;
	}

	public void setFood(double food)
	{
		this.food = food;
	}

	public double getLodging()
	{
		return lodging;
	}

	public void setLodging(double lodging)
	{
		this.lodging = lodging;
	}

	public int getPaymentCollectionConf()
	{
		return paymentCollectionConf;
	}

	public void setPaymentCollectionConf(int paymentCollectionConf)
	{
		this.paymentCollectionConf = paymentCollectionConf;
	}

	public double getStartMileage()
	{
		return startMileage;
	}

	public void setStartMileage(double startMileage)
	{
		this.startMileage = startMileage;
	}

	public int getTotalStops()
	{
		return totalStops;
	}

	public void setTotalStops(int totalStops)
	{
		this.totalStops = totalStops;
	}

	public int getSettledStops()
	{
		return settledStops;
	}

	public void setSettledStops(int settledStops)
	{
		this.settledStops = settledStops;
	}

	public int getUndeliveredStops()
	{
		return undeliveredStops;
	}

	public void setUndeliveredStops(int undeliveredStops)
	{
		this.undeliveredStops = undeliveredStops;
	}

	public List<StopDTO> getStopList()
	{
		return stopList;
	}

	/**
	 * Stores the caller's list reference without copying it, so later changes the caller makes to
	 * that list show up here.
	 */
	public void setStopList(List<StopDTO> stopList)
	{
		this.stopList = stopList;
	}

	public List<SafetyDTO> getSafetyList()
	{
		return safetyList;
	}

	public void setSafetyList(List<SafetyDTO> safetyList)
	{
		this.safetyList = safetyList;
	}

	public List<DeliveryDateDTO> getWearerAccountabilityList()
	{
		return wearerAccountabilityList;
	}

	public void setWearerAccountabilityList(List<DeliveryDateDTO> wearerAccountabilityList)
	{
		this.wearerAccountabilityList = wearerAccountabilityList;
	}
}
