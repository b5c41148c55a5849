package obvatia.bl.billing;

import obvatia.dto.delivery.DTORoute;
import obvatia.bl.customer.DeliveryScheme;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.plant.DTOEmployee;

/**
 * Holds the loaded state of one route control as plain fields: the route, driver, truck and plant,
 * its dates, work statuses, counters, money totals and print flags. No setter validates or derives
 * a value; each field keeps what it was given and defaults to 0, false or null. The only logic is
 * hasSalesNote, which searches salesNoteCustomerList, and setDTORoute, which builds a DTORoute
 * from separate values. ProcessPaymentTransForArTransShadow reads the driving date and the route
 * when it books route payments.
 */
public class RouteControl extends PersistentObject
{
	/**
	 * Null until set.
	 */
	private ARBalance arBalance;
	private Timestamp bulkPutUpFirstTimestamp;
	/**
	 * The DTO forms of driver, route and truck are separate from driver, route and truck below;
	 * setting one side leaves the other unchanged.
	 */
	private DTOEmployee dtoDriver;
	private DTORoute dtoRoute;
	private DTOCodeDesc dtoTruck;
	private Employee driver;
	/**
	 * Route payments are dated on this value; processApplyPaymentTrans falls back to today when it
	 * is null.
	 */
	private Date drivingDate;
	private int emailStatusCNTUsageRPT;
	private double endMileage;
	private double expensefood;
	private double expensefuel;
	private double expenselodging;
	private double expenseparking;
	private double expenserepair;
	private double expensetolls;
	/**
	 * Null until set.
	 */
	private Date exportDate;
	private int invoicesGenStatus;
	private String loadingDock;
	/**
	 * The lock time and lock workstation id are separate values: null and 0 until set, with
	 * nothing here keeping them consistent.
	 */
	private Timestamp lockTimestamp;
	private long lockWorkstationID;
	private int noOfBagsGenerated;
	private int noOfBagsProcessed;
	private int noOfBagsReceived;
	private int noOfBagsSorted;
	private int noOfBagsToBeReturned;
	private int noOfBagsToBeReturnedSorted;
	private int noOfConnectedUsers;
	private int optimizingStatus;
	/**
	 * Kept apart from drivingDate; setDrivingDate does not change it.
	 */
	private Date originalDrivingDate;
	private double overageAmount;
	private Day packingDay;
	private Time packingDeadline;
	private int packingNoteGeneration;
	private int packingstatus;
	private Plant plant;
	private int pocketPCStatus;
	private int raandroidversion;
	private Date returnDate;
	private int returnStatus;
	private Time returnTime;
	/**
	 * Read by createPaymentTransForArTransShadow both as the payment's route and, in its module
	 * branch, for the route number, where it must not be null.
	 */
	private Route route;
	private RouteControlExtraInfo routeControlExtraInfo;
	private RouteControlFinalization routeControlFinalization;
	private RouteControlRADownload routeControlRADownload;
	private RouteExtraInfo routeExtraInfo;
	private String safetyRemarks;
	private int scrutinyStatus;
	private int settlementstatus;
	private int soilcountstatus;
	private int sortingStatus;
	/**
	 * Start and end mileage are stored independently; nothing checks that the end is not below the
	 * start.
	 */
	private double startMileage;
	private Time startTime;
	private int straightEvenReturnStatus;
	/**
	 * The total... fields are set from outside and are separate from the sumInvoices fields
	 * further down; setting one group leaves the other unchanged.
	 */
	private double totalCashCollected;
	private double totalChargeCollections;
	private double totalChargeMinusAdj;
	private double totalChargePayThisAmnt;
	private double totalChargePlusAdj;
	private double totalChargePreBilled;
	private double totalChargeUndelivered;
	private double totalCodDelayed;
	private double totalCodMinusAdj;
	private double totalCodPayThisAmnt;
	private double totalCodPlusAdj;
	private double totalCodPreBilled;
	private double totalCodUndelivered;
	private Truck truck;
	private double voucherAmount;
	private boolean activeStockCompleted;
	private boolean bulkPutUpRouteCompleted;
	private boolean deliveryNotesPrinted;
	private boolean dnNotAssigned;
	private boolean keepInProgressStatus;
	private boolean reliefDriver;
	private boolean routeListPrinted;
	private boolean routeSettlementPrinted;
	private boolean soilTicketPrinted;
	private boolean truckReloadCalculated;
	private Timestamp bulkPutUpLastTimestamp;
	private long bulkPutUpUserID;
	private boolean hasOnlyPickStops;
	private double lossAndRuinAmnt;
	private boolean mainRoute;
	private int modifyQuantityPending;
	private int newProductsPending;
	private int noOfInvoiceLineAdjTransactions;
	private int noOfOrderTransactions;
	private long noOfProcessedPn;
	private int noOfRejectedTransactions;
	private int noOfTotalTransactions;
	private int noOfTransactionsForApproval;
	private int noOfUndeliveredStops;
	private long numberOfContainers;
	private int numberOfStops;
	private double paidInAdvanceUsed;
	private int percentage;
	/**
	 * Boxed, so null means it was never set, unlike percentage, which defaults to 0.
	 */
	private Double progressionPercentage;
	private int quitProductsPending;
	private Timestamp returnTimestamp;
	/**
	 * Read only by hasSalesNote; null is allowed and answers false there.
	 */
	private ArrayList<Long> salesNoteCustomerList;
	private int settlementOrigin;
	private boolean shouldGenerateSoilTickets;
	private int sortingStatusBag;
	private Timestamp startTimestamp;
	private int stopChangesPending;
	private int stopsInProgress;
	private int tempStopsPending;
	private int totalPending;
	/**
	 * Independent of truck and dtoTruck; setting a truck does not fill in this code.
	 */
	private String truckcode;
	private int unloadingStatus;
	/**
	 * Kept apart from the boolean dnNotAssigned; neither setter updates the other.
	 */
	private int dnNotAssignedInteger;
	/**
	 * The list passed in is kept by reference, so later changes by the caller show through.
	 */
	private ArrayList<RouteAssistantTransaction> routeAssistantTransaction;

	public RouteControl()
	{
	}

	public RouteControl(long id)
	{
		super(id);
	}

	/**
	 * Answers null until setARBalance is called.
	 */
	public ARBalance getARBalance()
	{
		return arBalance;
	}

	public void setARBalance(ARBalance arBalance)
	{
		this.arBalance = arBalance;
	}

	public Timestamp getBulkPutUpFirstTimestamp()
	{
		return bulkPutUpFirstTimestamp;
	}

	public void setBulkPutUpFirstTimestamp(Timestamp bulkPutUpFirstTimestamp)
	{
		this.bulkPutUpFirstTimestamp = bulkPutUpFirstTimestamp;
	}

	public DTOEmployee getDTODriver()
	{
		return dtoDriver;
	}

	public void setDTODriver(DTOEmployee dtoDriver)
	{
		this.dtoDriver = dtoDriver;
	}

	/**
	 * Answers null until setDTORoute is called.
	 */
	public DTORoute getDTORoute()
	{
		return dtoRoute;
	}

	public DTOCodeDesc getDTOTruck()
	{
		return dtoTruck;
	}

	public void setDTOTruck(DTOCodeDesc dtoTruck)
	{
		this.dtoTruck = dtoTruck;
	}

	public Employee getDriver()
	{
		return driver;
	}

	public void setDriver(Employee driver)
	{
		this.driver = driver;
	}

	/**
	 * May be null.
	 */
	public Date getDrivingDate()
	{
		return drivingDate;
	}

	public void setDrivingDate(Date drivingDate)
	{
		this.drivingDate = drivingDate;
	}

	public int getEmailStatusCNTUsageRPT()
	{
		return emailStatusCNTUsageRPT;
	}

	public void setEmailStatusCNTUsageRPT(int emailStatusCNTUsageRPT)
	{
		this.emailStatusCNTUsageRPT = emailStatusCNTUsageRPT;
	}

	public double getEndMileage()
	{
		return endMileage;
	}

	public void setEndMileage(double endMileage)
	{
		this.endMileage = endMileage;
	}

	public double getExpensefood()
	{
		return expensefood;
	}

	public void setExpensefood(double expensefood)
	{
		this.expensefood = expensefood;
	}

	public double getExpensefuel()
	{
		return expensefuel;
	}

	public void setExpensefuel(double expensefuel)
	{
		this.expensefuel = expensefuel;
	}

	public double getExpenselodging()
	{
		return expenselodging;
	}

	public void setExpenselodging(double expenselodging)
	{
		this.expenselodging = expenselodging;
	}

	public double getExpenseparking()
	{
		return expenseparking;
	}

	public void setExpenseparking(double expenseparking)
	{
		this.expenseparking = expenseparking;
	}

	public double getExpenserepair()
	{
		return expenserepair;
	}

	public void setExpenserepair(double expenserepair)
	{
		this.expenserepair = expenserepair;
	}

	public double getExpensetolls()
	{
		return expensetolls;
	}

	public void setExpensetolls(double expensetolls)
	{
		this.expensetolls = expensetolls;
	}

	public Date getExportDate()
	{
		return exportDate;
	}

	public void setExportDate(Date exportDate)
	{
		this.exportDate = exportDate;
	}

	public int getInvoicesGenStatus()
	{
		return invoicesGenStatus;
	}

	public void setInvoicesGenStatus(int invoicesGenStatus)
	{
		this.invoicesGenStatus = invoicesGenStatus;
	}

	public String getLoadingDock()
	{
		return loadingDock;
	}

	public void setLoadingDock(String loadingDock)
	{
		this.loadingDock = loadingDock;
	}

	public Timestamp getLockTimestamp()
	{
		return lockTimestamp;
	}

	public void setLockTimestamp(Timestamp lockTimestamp)
	{
		this.lockTimestamp = lockTimestamp;
	}

	public long getLockWorkstationID()
	{
		return lockWorkstationID;
	}

	public void setLockWorkstationID(long lockWorkstationID)
	{
		this.lockWorkstationID = lockWorkstationID;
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

	public int getNoOfConnectedUsers()
	{
		return noOfConnectedUsers;
	}

	public void setNoOfConnectedUsers(int noOfConnectedUsers)
	{
		this.noOfConnectedUsers = noOfConnectedUsers;
	}

	public int getOptimizingStatus()
	{
		return optimizingStatus;
	}

	public void setOptimizingStatus(int optimizingStatus)
	{
		this.optimizingStatus = optimizingStatus;
	}

	public Date getOriginalDrivingDate()
	{
		return originalDrivingDate;
	}

	public void setOriginalDrivingDate(Date originalDrivingDate)
	{
		this.originalDrivingDate = originalDrivingDate;
	}

	public double getOverageAmount()
	{
		return overageAmount;
	}

	public void setOverageAmount(double overageAmount)
	{
		this.overageAmount = overageAmount;
	}

	public Day getPackingDay()
	{
		return packingDay;
	}

	public void setPackingDay(Day packingDay)
	{
		this.packingDay = packingDay;
	}

	public Time getPackingDeadline()
	{
		return packingDeadline;
	}

	public void setPackingDeadline(Time packingDeadline)
	{
		this.packingDeadline = packingDeadline;
	}

	public int getPackingNoteGeneration()
	{
		return packingNoteGeneration;
	}

	public void setPackingNoteGeneration(int packingNoteGeneration)
	{
		this.packingNoteGeneration = packingNoteGeneration;
	}

	public int getPackingstatus()
	{
		return packingstatus;
	}

	public void setPackingstatus(int packingstatus)
	{
		this.packingstatus = packingstatus;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public int getPocketPCStatus()
	{
		return pocketPCStatus;
	}

	public void setPocketPCStatus(int pocketPCStatus)
	{
		this.pocketPCStatus = pocketPCStatus;
	}

	public int getRaandroidversion()
	{
		return raandroidversion;
	}

	public void setRaandroidversion(int raandroidversion)
	{
		this.raandroidversion = raandroidversion;
	}

	public Date getReturnDate()
	{
		return returnDate;
	}

	public void setReturnDate(Date returnDate)
	{
		this.returnDate = returnDate;
	}

	public int getReturnStatus()
	{
		return returnStatus;
	}

	public void setReturnStatus(int returnStatus)
	{
		this.returnStatus = returnStatus;
	}

	public Time getReturnTime()
	{
		return returnTime;
	}

	public void setReturnTime(Time returnTime)
	{
		this.returnTime = returnTime;
	}

	/**
	 * May be null; callers that read the route number must check for null first.
	 */
	public Route getRoute()
	{
		return route;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	public RouteControlExtraInfo getRouteControlExtraInfo()
	{
		return routeControlExtraInfo;
	}

	public void setRouteControlExtraInfo(RouteControlExtraInfo routeControlExtraInfo)
	{
		this.routeControlExtraInfo = routeControlExtraInfo;
	}

	public RouteControlFinalization getRouteControlFinalization()
	{
		return routeControlFinalization;
	}

	public void setRouteControlFinalization(RouteControlFinalization routeControlFinalization)
	{
		this.routeControlFinalization = routeControlFinalization;
	}

	public RouteControlRADownload getRouteControlRADownload()
	{
		return routeControlRADownload;
	}

	public void setRouteControlRADownload(RouteControlRADownload routeControlRADownload)
	{
		this.routeControlRADownload = routeControlRADownload;
	}

	public RouteExtraInfo getRouteExtraInfo()
	{
		return routeExtraInfo;
	}

	public void setRouteExtraInfo(RouteExtraInfo routeExtraInfo)
	{
		this.routeExtraInfo = routeExtraInfo;
	}

	public String getSafetyRemarks()
	{
		return safetyRemarks;
	}

	public void setSafetyRemarks(String safetyRemarks)
	{
		this.safetyRemarks = safetyRemarks;
	}

	public int getScrutinyStatus()
	{
		return scrutinyStatus;
	}

	public void setScrutinyStatus(int scrutinyStatus)
	{
		this.scrutinyStatus = scrutinyStatus;
	}

	public int getSettlementstatus()
	{
		return settlementstatus;
	}

	public void setSettlementstatus(int settlementstatus)
	{
		this.settlementstatus = settlementstatus;
	}

	public int getSoilcountstatus()
	{
		return soilcountstatus;
	}

	public void setSoilcountstatus(int soilcountstatus)
	{
		this.soilcountstatus = soilcountstatus;
	}

	public int getSortingStatus()
	{
		return sortingStatus;
	}

	public void setSortingStatus(int sortingStatus)
	{
		this.sortingStatus = sortingStatus;
	}

	public double getStartMileage()
	{
		return startMileage;
	}

	public void setStartMileage(double startMileage)
	{
		this.startMileage = startMileage;
	}

	public Time getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Time startTime)
	{
		this.startTime = startTime;
	}

	public int getStraightEvenReturnStatus()
	{
		return straightEvenReturnStatus;
	}

	public void setStraightEvenReturnStatus(int straightEvenReturnStatus)
	{
		this.straightEvenReturnStatus = straightEvenReturnStatus;
	}

	public double getTotalCashCollected()
	{
		return totalCashCollected;
	}

	public void setTotalCashCollected(double totalCashCollected)
	{
		this.totalCashCollected = totalCashCollected;
	}

	public double getTotalChargeCollections()
	{
		return totalChargeCollections;
	}

	public void setTotalChargeCollections(double totalChargeCollections)
	{
		this.totalChargeCollections = totalChargeCollections;
	}

	public double getTotalChargeMinusAdj()
	{
		return totalChargeMinusAdj;
	}

	public void setTotalChargeMinusAdj(double totalChargeMinusAdj)
	{
		this.totalChargeMinusAdj = totalChargeMinusAdj;
	}

	public double getTotalChargePayThisAmnt()
	{
		return totalChargePayThisAmnt;
	}

	public void setTotalChargePayThisAmnt(double totalChargePayThisAmnt)
	{
		this.totalChargePayThisAmnt = totalChargePayThisAmnt;
	}

	public double getTotalChargePlusAdj()
	{
		return totalChargePlusAdj;
	}

	public void setTotalChargePlusAdj(double totalChargePlusAdj)
	{
		this.totalChargePlusAdj = totalChargePlusAdj;
	}

	public double getTotalChargePreBilled()
	{
		return totalChargePreBilled;
	}

	public void setTotalChargePreBilled(double totalChargePreBilled)
	{
		this.totalChargePreBilled = totalChargePreBilled;
	}

	public double getTotalChargeUndelivered()
	{
		return totalChargeUndelivered;
	}

	public void setTotalChargeUndelivered(double totalChargeUndelivered)
	{
		this.totalChargeUndelivered = totalChargeUndelivered;
	}

	public double getTotalCodDelayed()
	{
		return totalCodDelayed;
	}

	public void setTotalCodDelayed(double totalCodDelayed)
	{
		this.totalCodDelayed = totalCodDelayed;
	}

	public double getTotalCodMinusAdj()
	{
		return totalCodMinusAdj;
	}

	public void setTotalCodMinusAdj(double totalCodMinusAdj)
	{
		this.totalCodMinusAdj = totalCodMinusAdj;
	}

	public double getTotalCodPayThisAmnt()
	{
		return totalCodPayThisAmnt;
	}

	public void setTotalCodPayThisAmnt(double totalCodPayThisAmnt)
	{
		this.totalCodPayThisAmnt = totalCodPayThisAmnt;
	}

	public double getTotalCodPlusAdj()
	{
		return totalCodPlusAdj;
	}

	public void setTotalCodPlusAdj(double totalCodPlusAdj)
	{
		this.totalCodPlusAdj = totalCodPlusAdj;
	}

	public double getTotalCodPreBilled()
	{
		return totalCodPreBilled;
	}

	public void setTotalCodPreBilled(double totalCodPreBilled)
	{
		this.totalCodPreBilled = totalCodPreBilled;
	}

	public double getTotalCodUndelivered()
	{
		return totalCodUndelivered;
	}

	public void setTotalCodUndelivered(double totalCodUndelivered)
	{
		this.totalCodUndelivered = totalCodUndelivered;
	}

	public Truck getTruck()
	{
		return truck;
	}

	public void setTruck(Truck truck)
	{
		this.truck = truck;
	}

	public double getVoucherAmount()
	{
		return voucherAmount;
	}

	public void setVoucherAmount(double voucherAmount)
	{
		this.voucherAmount = voucherAmount;
	}

	public boolean isActiveStockCompleted()
	{
		return activeStockCompleted;
	}

	public void setActiveStockCompleted(boolean activeStockCompleted)
	{
		this.activeStockCompleted = activeStockCompleted;
	}

	public boolean isBulkPutUpRouteCompleted()
	{
		return bulkPutUpRouteCompleted;
	}

	public void setBulkPutUpRouteCompleted(boolean bulkPutUpRouteCompleted)
	{
		this.bulkPutUpRouteCompleted = bulkPutUpRouteCompleted;
	}

	public boolean isDeliveryNotesPrinted()
	{
		return deliveryNotesPrinted;
	}

	public void setDeliveryNotesPrinted(boolean deliveryNotesPrinted)
	{
		this.deliveryNotesPrinted = deliveryNotesPrinted;
	}

	public boolean isDnNotAssigned()
	{
		return dnNotAssigned;
	}

	public void setDnNotAssigned(boolean dnNotAssigned)
	{
		this.dnNotAssigned = dnNotAssigned;
	}

	public boolean isKeepInProgressStatus()
	{
		return keepInProgressStatus;
	}

	public void setKeepInProgressStatus(boolean keepInProgressStatus)
	{
		this.keepInProgressStatus = keepInProgressStatus;
	}

	public boolean isReliefDriver()
	{
		return reliefDriver;
	}

	public void setReliefDriver(boolean reliefDriver)
	{
		this.reliefDriver = reliefDriver;
	}

	public boolean isRouteListPrinted()
	{
		return routeListPrinted;
	}

	public void setRouteListPrinted(boolean routeListPrinted)
	{
		this.routeListPrinted = routeListPrinted;
	}

	public boolean isRouteSettlementPrinted()
	{
		return routeSettlementPrinted;
	}

	public void setRouteSettlementPrinted(boolean routeSettlementPrinted)
	{
		this.routeSettlementPrinted = routeSettlementPrinted;
	}

	public boolean isSoilTicketPrinted()
	{
		return soilTicketPrinted;
	}

	public void setSoilTicketPrinted(boolean soilTicketPrinted)
	{
		this.soilTicketPrinted = soilTicketPrinted;
	}

	public boolean isTruckReloadCalculated()
	{
		return truckReloadCalculated;
	}

	public void setTruckReloadCalculated(boolean truckReloadCalculated)
	{
		this.truckReloadCalculated = truckReloadCalculated;
	}

	public void setBulkPutUpLastTimestamp(Timestamp bulkPutUpLastTimestamp)
	{
		this.bulkPutUpLastTimestamp = bulkPutUpLastTimestamp;
	}

	public void setBulkPutUpUserID(long bulkPutUpUserID)
	{
		this.bulkPutUpUserID = bulkPutUpUserID;
	}

	public void setHasOnlyPickStops(boolean hasOnlyPickStops)
	{
		this.hasOnlyPickStops = hasOnlyPickStops;
	}

	public void setLossAndRuinAmnt(double lossAndRuinAmnt)
	{
		this.lossAndRuinAmnt = lossAndRuinAmnt;
	}

	public void setMainRoute(boolean mainRoute)
	{
		this.mainRoute = mainRoute;
	}

	public void setModifyQuantityPending(int modifyQuantityPending)
	{
		this.modifyQuantityPending = modifyQuantityPending;
	}

	public void setNewProductsPending(int newProductsPending)
	{
		this.newProductsPending = newProductsPending;
	}

	public void setNoOfInvoiceLineAdjTransactions(int noOfInvoiceLineAdjTransactions)
	{
		this.noOfInvoiceLineAdjTransactions = noOfInvoiceLineAdjTransactions;
	}

	public void setNoOfOrderTransactions(int noOfOrderTransactions)
	{
		this.noOfOrderTransactions = noOfOrderTransactions;
	}

	public void setNoOfProcessedPn(long noOfProcessedPn)
	{
		this.noOfProcessedPn = noOfProcessedPn;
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

	public void setNoOfUndeliveredStops(int noOfUndeliveredStops)
	{
		this.noOfUndeliveredStops = noOfUndeliveredStops;
	}

	public void setNumberOfContainers(long numberOfContainers)
	{
		this.numberOfContainers = numberOfContainers;
	}

	public void setNumberOfStops(int numberOfStops)
	{
		this.numberOfStops = numberOfStops;
	}

	public void setPaidInAdvanceUsed(double paidInAdvanceUsed)
	{
		this.paidInAdvanceUsed = paidInAdvanceUsed;
	}

	public void setPercentage(int percentage)
	{
		this.percentage = percentage;
	}

	public void setProgressionPercentage(Double progressionPercentage)
	{
		this.progressionPercentage = progressionPercentage;
	}

	public void setQuitProductsPending(int quitProductsPending)
	{
		this.quitProductsPending = quitProductsPending;
	}

	public void setReturnTimestamp(Timestamp returnTimestamp)
	{
		this.returnTimestamp = returnTimestamp;
	}

	/**
	 * The list is kept by reference, not copied, so hasSalesNote sees later changes by the caller.
	 */
	public void setSalesNoteCustomerList(ArrayList<Long> salesNoteCustomerList)
	{
		this.salesNoteCustomerList = salesNoteCustomerList;
	}

	public void setSettlementOrigin(int settlementOrigin)
	{
		this.settlementOrigin = settlementOrigin;
	}

	public void setShouldGenerateSoilTickets(boolean shouldGenerateSoilTickets)
	{
		this.shouldGenerateSoilTickets = shouldGenerateSoilTickets;
	}

	public void setSortingStatusBag(int sortingStatusBag)
	{
		this.sortingStatusBag = sortingStatusBag;
	}

	public void setStartTimestamp(Timestamp startTimestamp)
	{
		this.startTimestamp = startTimestamp;
	}

	public void setStopChangesPending(int stopChangesPending)
	{
		this.stopChangesPending = stopChangesPending;
	}

	public void setStopsInProgress(int stopsInProgress)
	{
		this.stopsInProgress = stopsInProgress;
	}

	public void setTempStopsPending(int tempStopsPending)
	{
		this.tempStopsPending = tempStopsPending;
	}

	public void setTotalPending(int totalPending)
	{
		this.totalPending = totalPending;
	}

	public void setTruckcode(String truckcode)
	{
		this.truckcode = truckcode;
	}

	public void setUnloadingStatus(int unloadingStatus)
	{
		this.unloadingStatus = unloadingStatus;
	}

	public void setDnNotAssignedInteger(int dnNotAssignedInteger)
	{
		this.dnNotAssignedInteger = dnNotAssignedInteger;
	}

	public void setRouteAssistantTransaction(ArrayList<RouteAssistantTransaction> routeAssistantTransaction)
	{
		this.routeAssistantTransaction = routeAssistantTransaction;
	}

	/** Invoice totals of the route control, filled from its invoice headers. */
	private double sumInvoicesCODPayThisAmnt;
	private double sumInvoicesChargePayThisAmnt;
	private double sumInvoicesTotalCODDelayed;
	private double sumInvoicesTotalCODMinusAdj;
	private double sumInvoicesTotalCODPlusAdj;
	private double sumInvoicesTotalCODUndelivered;
	private double sumInvoicesTotalChargeCollections;
	private double sumInvoicesTotalChargeMinusAdj;
	private double sumInvoicesTotalChargePlusAdj;
	private double sumInvoicesTotalChargeUndelivered;

	/**
	 * These sums are stored as given; nothing here adds them up or compares them with the route
	 * control totals.
	 */
	public double getSumInvoicesCODPayThisAmnt()
	{
		return sumInvoicesCODPayThisAmnt;
	}

	public void setSumInvoicesCODPayThisAmnt(double sumInvoicesCODPayThisAmnt)
	{
		this.sumInvoicesCODPayThisAmnt = sumInvoicesCODPayThisAmnt;
	}

	public double getSumInvoicesChargePayThisAmnt()
	{
		return sumInvoicesChargePayThisAmnt;
	}

	public void setSumInvoicesChargePayThisAmnt(double sumInvoicesChargePayThisAmnt)
	{
		this.sumInvoicesChargePayThisAmnt = sumInvoicesChargePayThisAmnt;
	}

	public double getSumInvoicesTotalCODDelayed()
	{
		return sumInvoicesTotalCODDelayed;
	}

	public void setSumInvoicesTotalCODDelayed(double sumInvoicesTotalCODDelayed)
	{
		this.sumInvoicesTotalCODDelayed = sumInvoicesTotalCODDelayed;
	}

	public double getSumInvoicesTotalCODMinusAdj()
	{
		return sumInvoicesTotalCODMinusAdj;
	}

	public void setSumInvoicesTotalCODMinusAdj(double sumInvoicesTotalCODMinusAdj)
	{
		this.sumInvoicesTotalCODMinusAdj = sumInvoicesTotalCODMinusAdj;
	}

	public double getSumInvoicesTotalCODPlusAdj()
	{
		return sumInvoicesTotalCODPlusAdj;
	}

	public void setSumInvoicesTotalCODPlusAdj(double sumInvoicesTotalCODPlusAdj)
	{
		this.sumInvoicesTotalCODPlusAdj = sumInvoicesTotalCODPlusAdj;
	}

	public double getSumInvoicesTotalCODUndelivered()
	{
		return sumInvoicesTotalCODUndelivered;
	}

	public void setSumInvoicesTotalCODUndelivered(double sumInvoicesTotalCODUndelivered)
	{
		this.sumInvoicesTotalCODUndelivered = sumInvoicesTotalCODUndelivered;
	}

	public double getSumInvoicesTotalChargeCollections()
	{
		return sumInvoicesTotalChargeCollections;
	}

	public void setSumInvoicesTotalChargeCollections(double sumInvoicesTotalChargeCollections)
	{
		this.sumInvoicesTotalChargeCollections = sumInvoicesTotalChargeCollections;
	}

	public double getSumInvoicesTotalChargeMinusAdj()
	{
		return sumInvoicesTotalChargeMinusAdj;
	}

	public void setSumInvoicesTotalChargeMinusAdj(double sumInvoicesTotalChargeMinusAdj)
	{
		this.sumInvoicesTotalChargeMinusAdj = sumInvoicesTotalChargeMinusAdj;
	}

	public double getSumInvoicesTotalChargePlusAdj()
	{
		return sumInvoicesTotalChargePlusAdj;
	}

	public void setSumInvoicesTotalChargePlusAdj(double sumInvoicesTotalChargePlusAdj)
	{
		this.sumInvoicesTotalChargePlusAdj = sumInvoicesTotalChargePlusAdj;
	}

	public double getSumInvoicesTotalChargeUndelivered()
	{
		return sumInvoicesTotalChargeUndelivered;
	}

	public void setSumInvoicesTotalChargeUndelivered(double sumInvoicesTotalChargeUndelivered)
	{
		this.sumInvoicesTotalChargeUndelivered = sumInvoicesTotalChargeUndelivered;
	}

	/**
	 * Answers the flag set by setHasOnlyPickStops, false by default.
	 */
	public boolean hasOnlyPickStops()
	{
		return hasOnlyPickStops;
	}

	/** Whether the customer has a sales note on this route control. */
	public boolean hasSalesNote(long customerID)
	{
		// A linear search where the long argument is boxed and compared by value. For example,
		// with list [12, 40], 40 answers true and 7 answers false; a null list answers false for
		// any id.
		return salesNoteCustomerList != null && salesNoteCustomerList.contains(customerID);
	}

	/** Sets the route data read with the route control as its DTORoute. */
	public void setDTORoute(long routeID, int routeNumber, String description, boolean spareRoute, int printOrderForm, DeliveryScheme deliveryScheme)
	{
		// A new DTORoute is built on each call and replaces any earlier one; the values are taken
		// as given.
		DTORoute route = new DTORoute(routeID);
		route.setNumber(routeNumber);
		route.setDescription(description);
		route.setSpareRoute(spareRoute);
		route.setPrintOrderForm(printOrderForm);
		route.setDeliveryScheme(deliveryScheme);
		this.dtoRoute = route;
	}

	/**
	 * Declared next to its setter; 0 until set.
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
}
