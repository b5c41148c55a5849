/*
 * Holds the settings of one customer's product line as a mutable bean, with the id going to
 * PersistentObject through the constructors. Most members are plain getters and setters over
 * fields that keep their Java defaults (0, false, null) until a caller fills them. Prices and
 * discounts live in maps keyed by price type; each has a list of all entries and one current
 * entry, and the maps are created on the first per-type set. A few query methods derive answers
 * from the stored fields: the rent price type, activity on a date, delivery and billing weekdays,
 * invoice exclusions and the minimum quantity to invoice. No method here reads or writes storage.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.cleanroom.PLPCCleanroomPackInstrCat;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.util.ABSDateUtils;

/**
 * A product a customer has in its contract, per size and finishing method, with how it is delivered, billed and priced.
 */
public class ProductListPerCustomer extends PersistentObject
{
	/**
	 * The int fields hold mode numbers or counts and are 0 until set. Only billingMethod,
	 * priceUsage and chargeWashesOnlyForCOG have values interpreted in this class, by getRentType
	 * and getDescriptionChargeWashesOnlyForCOG.
	 */
	private int activeStockLocation;
	private Date addFlagStartDate;
	/**
	 * No list field is created here, so each stays null until its setter runs, and callers must
	 * handle null.
	 */
	private ArrayList<GenericPrice> allChangePerWeekCurrentPrices;
	private ArrayList<CustomerCostReportPrice> allCustomerCostReportPrices;
	private ArrayList<PersistentObject> allCustomerReissuePrices;
	private ArrayList<PLPCDistribPointNoBudget> allPLPCDistribPointNoBudget;
	private ArrayList<PlpcFixedWearers> allPlpcFixedWearers;
	private ArrayList<PersistentObject> allPlpcServiceCostsPrices;
	private int allowPreWash;
	private int allowReturnToStock;
	private int allowSales;
	private int autoSoil;
	private double autoSoilPercentage;
	private ArrayList<AutoSoilQuantity> autoSoilQuantityLines;
	private int bM1RentCPWMax;
	/**
	 * Read by getRentType (cases 1 to 5) and by shouldBeCheckedForAllowDelVarWithoutRQA (only 1).
	 * An unset value of 0 falls to the default branch of getRentType and yields rent type 1.
	 */
	private int billingMethod;
	private int budgetUsage;
	private int chargeExcess;
	private int chargeLossUniquePoolDays;
	private int chargeRentNoReturnPoolAfterWeeks;
	private int chargeRentNotReturned;
	private int chargeServiceCosts;
	private int chargeServiceCostsFor;
	/**
	 * Values 0 to 4 get a text from getDescriptionChargeWashesOnlyForCOG; any other value comes
	 * back as its number.
	 */
	private int chargeWashesOnlyForCOG;
	private int chargeWashesPack;
	private ArrayList<PLPCCleanroomPackInstrCat> cleanroomPackCategoriesPerPLPC;
	private int clientFilterStandardProductFm;
	private LabelLayout codeLabelLayout;
	private Date commissionEndDate;
	private int confirmProductOnPda;
	private ContractPurchaseOrder contractPurchaseOrder;
	private ContractPurchaseOrderLine contractPurchaseOrderLine;
	private int costPriceInclCostReportPrice;
	private int costPriceInclRentPrice;
	private int costPriceInclWashSalesPrice;
	private int costPriceInclWeightPrice;
	private int customBundleSize;
	private String customCode;
	private String customDescription;
	/**
	 * Kept in step with customerID only by setCustomerID. setCustomer does not touch customerID,
	 * and getCustomerID prefers this object whenever it is set.
	 */
	private Customer customer;
	private CustomerBudgetDefinition customerBudegetDef;
	private CustomerCostSpecification customerCostSpecification;
	/**
	 * Read by getCustomerID only while customer is null.
	 */
	private long customerID;
	/**
	 * In isActive, a null dateActive means no start limit and a null dateInactive means no end
	 * limit.
	 */
	private Date dateActive;
	private Date dateInactive;
	private Date dateUtilCorrection;
	private int deeDeliveryFrequency;
	private DeliveryScheme deeDeliveryScheme;
	private QualityGrade defaultQualityGrade;
	private StockRoom defaultStockroom;
	private Supplier defaultSupplier;
	/**
	 * isReturnMerchandiseForDeeDeliveryScheme is static and takes its mode as an argument, so it
	 * never reads this field.
	 */
	private int delayedEvenExchange;
	/**
	 * Searched by findDeliveryDay and isDateLastDeliveryOfWeek; while it is null, every delivery
	 * and billing question answers false.
	 */
	private ArrayList<DeliveryDay> deliveryDays;
	private LabelLayout deliveryLabelLayout;
	private double depositStockChargePercentage;
	private String depositStockLocation;
	private ResidualValueScheme depreciationLossScheme;
	private MyDummyGroup dummyGroup;
	/**
	 * fillDefaultValuesResidential writes -999 here and into both internal calculation
	 * percentages. That is the same marker getCurrentPriceValue returns for a missing price; 0
	 * here only means never set.
	 */
	private long eanNumber;
	private EmblemTemplate emblemTemplate;
	private int endRentDateMethod;
	private FinishingCode finishingCode;
	private FinishingMethod finishingMethod;
	private int freeQtyFrequency;
	private GainLostReason gainReason;
	private Competitor gainedFrom;
	private int imageCare;
	private double internalCalcPercentageCog;
	private double internalCalcPercentageLog;
	private int inventoryBillingType;
	private int inventoryInCirc;
	private ProductListPerDistributionPoint lastPLPDP;
	private String location;
	private double lossChargePercentage;
	private GainLostReason lostReason;
	private Competitor lostTo;
	private int maxNumberOfRepairs;
	private int maxQtyToDeliver;
	private int maxWashes;
	private int minFrequency;
	private int minQtyToDeliver;
	/**
	 * getMinQuantityToInvoice returns this when it is not 0, and otherwise falls back to
	 * minimumTurnAroundValue.
	 */
	private int minimumQuantity;
	private double minimumTurnAround;
	/**
	 * A long, while getMinQuantityToInvoice returns an int: the cast keeps only the low 32 bits,
	 * so values above Integer.MAX_VALUE wrap.
	 */
	private long minimumTurnAroundValue;
	private long nanNumber;
	private LabelLayout nameLabelLayout;
	/**
	 * An Integer, so it can be null, unlike the int counters around it.
	 */
	private Integer noOfWashesNoCheckPoint;
	private int numberWashesSpecialTreatment;
	private float percentageAfterDepreciation;
	private PLPCBM6 plpcBM6;
	private PLPCBudgetProtection plpcBudgetProtection;
	/**
	 * getRentType maps billing method 3 to rent type 7 only when this is 1.
	 */
	private int priceUsage;
	/**
	 * Stored separately from processingBU: setting one leaves the other unchanged.
	 */
	private long processBU_ID;
	private BusinessUnit processingBU;
	private Product product;
	private ProductConversion productConversion;
	private int qtyFreeOfCharge;
	private int quantityReturned;
	private int raggedItemAction;
	private String remark;
	private BusinessUnit rentBusinessUnit;
	private CustomerBudgetDefinition rentCustBudgetDefinition;
	private double rentOnStockChargePercentage;
	private int resetRvUponReissue;
	private ResidualValueScheme residualValueScheme;
	private CustomerBudgetDefinition salesCustBudgetDefinition;
	private Employee salesEmployee2;
	private Employee salesPerson;
	private SeasonType seasonType;
	private int seasonalRent;
	private int selfPayment;
	private String shortCountCode;
	private SizeDefinition sizeDefinition;
	private int soilCountMethod;
	private double soilWeight;
	private String sortAddress;
	/**
	 * An Integer, so null can stand for no specific percentage; fillDefaultValuesResidential sets
	 * it to null.
	 */
	private Integer specificFillPercentage;
	private int specificPutUpType;
	private WeighingCategory specificWeighingCategory;
	private double srChargePercentage;
	private int srcChargeRent;
	private int srcFrequency;
	private int srcMethod;
	/**
	 * The src percentages are float, while the other percentages here are double, so these keep
	 * only about seven significant digits.
	 */
	private float srcPercentageBilledQty;
	private float srcPercentageDeliveredQty;
	private float srcPercentageInventory;
	private float srcPercentageSoilCount;
	private int srcQuantity;
	private int suppressOnPackingReports;
	private TreatmentCheckScheme treatmentCheckScheme;
	private TreatmentsPerSubcontractor treatmentPerSubcontractor;
	private int useChippingRateDEE;
	private int useChippingRateExchangeCart;
	private WashingProcess washProcess;
	private int wearerGarmentsBudgetValue;
	private boolean allowModificationsForRent;
	private boolean allowModificationsForSales;
	private boolean allowToReplace;
	private boolean autoReplAfterLifeTime;
	private boolean autoReplacementDifference;
	private boolean automaticSales;
	private boolean bm1FixedWearers;
	private boolean budgetRelevant;
	/**
	 * In getRentType this outranks rentPriceFrequency for billing method 1;
	 * shouldBeCheckedForAllowDelVarWithoutRQA needs it to be false.
	 */
	private boolean changesPerWeek;
	private boolean chargeLossForPool;
	private boolean chargeOverUse;
	private boolean chargeRentInactiveSeason;
	private boolean chargeRentOnStock;
	private boolean chargeResValueNewOnly;
	private boolean chargeStockRoomInventory;
	private boolean cleanCount;
	private boolean codeUniquely;
	private boolean commissionPayable;
	private boolean customerRelated;
	private boolean deliverReplaceQty;
	private boolean depositStockAllowed;
	private boolean fixedStockRoom;
	private boolean freeCleanChange;
	private boolean galaxieIncInLossPoolWs;
	private boolean gdImportRelevant;
	private boolean invWashBasedOnSoil;
	private boolean invoiceFreqRelatedRentPrice;
	private boolean minResidualValueAmount;
	private boolean notChargeOutstandingLoans;
	private boolean onSiteInventoryCount;
	private boolean orderViaWeb;
	private boolean printRemarkOnInvoice;
	private boolean reactivate;
	/**
	 * Consulted only by getRentType, for billing method 1, and only when changesPerWeek is false.
	 */
	private boolean rentPriceFrequency;
	private boolean returnStockAllowed;
	private boolean showFOCRentOnInvoice;
	private boolean sterilisationRequired;
	private boolean straightEvenExchange;
	/**
	 * Only stored: nothing in this class computes or checks this flag.
	 */
	private boolean theOnlyActiveRowWithThisProdSize;
	private boolean uniqueLocation;
	private CustomerCostReportPrice actualCostReportPrice;
	private boolean createPackingNote;
	private String depotCode;
	private String depotDesc;
	private boolean finishingMethodActive;
	private int fixedQuantity;
	private boolean gdWithConditions;
	private boolean invoicePeriodClosed;
	private int onSiteInventory;
	/**
	 * Only stored: isActive(date) works from dateActive and dateInactive and ignores this flag.
	 */
	private boolean productActive;
	private String routeDesc;
	private String routeNumber;
	private int totalInCirculation;
	private int totalInCirculationCharged;
	private ArrayList<GenericPrice> allSalesPrices;
	private ArrayList<GenericPrice> allWashCurrentPrices;
	private String contractCode;
	private int outstandingLoan;
	/**
	 * A raw ArrayList with no element type, so elements come back as Object and callers cast them.
	 */
	private ArrayList onSiteInventoryAdjustmentLines;
	private double weeklyCharge;
	private PLPCExtraInfo plpcExtraInfo;
	private IPOPrice actualCustomerReissuePrice;

	/**
	 * Both constructors only hand over to PersistentObject, the second one with an id. No field is
	 * set, so lists, maps and dates start null and notInvoicedLineTypes starts empty.
	 */
	public ProductListPerCustomer()
	{
		super();
	}

	public ProductListPerCustomer(long id)
	{
		super(id);
	}

	public int getActiveStockLocation()
	{
		return activeStockLocation;
	}

	public void setActiveStockLocation(int activeStockLocation)
	{
		this.activeStockLocation = activeStockLocation;
	}

	public Date getAddFlagStartDate()
	{
		return addFlagStartDate;
	}

	public void setAddFlagStartDate(Date addFlagStartDate)
	{
		this.addFlagStartDate = addFlagStartDate;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it change this object;
	 * the same holds for every list getter here.
	 */
	public ArrayList<GenericPrice> getAllChangePerWeekCurrentPrices()
	{
		return allChangePerWeekCurrentPrices;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list show up
	 * here; the same holds for every list setter.
	 */
	public void setAllChangePerWeekCurrentPrices(ArrayList<GenericPrice> allChangePerWeekCurrentPrices)
	{
		this.allChangePerWeekCurrentPrices = allChangePerWeekCurrentPrices;
	}

	public ArrayList<CustomerCostReportPrice> getAllCustomerCostReportPrices()
	{
		return allCustomerCostReportPrices;
	}

	public void setAllCustomerCostReportPrices(ArrayList<CustomerCostReportPrice> allCustomerCostReportPrices)
	{
		this.allCustomerCostReportPrices = allCustomerCostReportPrices;
	}

	public ArrayList<PersistentObject> getAllCustomerReissuePrices()
	{
		return allCustomerReissuePrices;
	}

	public void setAllCustomerReissuePrices(ArrayList<PersistentObject> allCustomerReissuePrices)
	{
		this.allCustomerReissuePrices = allCustomerReissuePrices;
	}

	public ArrayList<PLPCDistribPointNoBudget> getAllPLPCDistribPointNoBudget()
	{
		return allPLPCDistribPointNoBudget;
	}

	public void setAllPLPCDistribPointNoBudget(ArrayList<PLPCDistribPointNoBudget> allPLPCDistribPointNoBudget)
	{
		this.allPLPCDistribPointNoBudget = allPLPCDistribPointNoBudget;
	}

	public ArrayList<PlpcFixedWearers> getAllPlpcFixedWearers()
	{
		return allPlpcFixedWearers;
	}

	public void setAllPlpcFixedWearers(ArrayList<PlpcFixedWearers> allPlpcFixedWearers)
	{
		this.allPlpcFixedWearers = allPlpcFixedWearers;
	}

	public ArrayList<PersistentObject> getAllPlpcServiceCostsPrices()
	{
		return allPlpcServiceCostsPrices;
	}

	public void setAllPlpcServiceCostsPrices(ArrayList<PersistentObject> allPlpcServiceCostsPrices)
	{
		this.allPlpcServiceCostsPrices = allPlpcServiceCostsPrices;
	}

	public int getAllowPreWash()
	{
		return allowPreWash;
	}

	public void setAllowPreWash(int allowPreWash)
	{
		this.allowPreWash = allowPreWash;
	}

	public int getAllowReturnToStock()
	{
		return allowReturnToStock;
	}

	public void setAllowReturnToStock(int allowReturnToStock)
	{
		this.allowReturnToStock = allowReturnToStock;
	}

	public int getAllowSales()
	{
		return allowSales;
	}

	public void setAllowSales(int allowSales)
	{
		this.allowSales = allowSales;
	}

	public int getAutoSoil()
	{
		return autoSoil;
	}

	public void setAutoSoil(int autoSoil)
	{
		this.autoSoil = autoSoil;
	}

	public double getAutoSoilPercentage()
	{
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage)
	{
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public ArrayList<AutoSoilQuantity> getAutoSoilQuantityLines()
	{
		return autoSoilQuantityLines;
	}

	public void setAutoSoilQuantityLines(ArrayList<AutoSoilQuantity> autoSoilQuantityLines)
	{
		this.autoSoilQuantityLines = autoSoilQuantityLines;
	}

	public int getBM1RentCPWMax()
	{
		return bM1RentCPWMax;
	}

	public void setBM1RentCPWMax(int bM1RentCPWMax)
	{
		this.bM1RentCPWMax = bM1RentCPWMax;
	}

	public int getBillingMethod()
	{
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod)
	{
		this.billingMethod = billingMethod;
	}

	public int getBudgetUsage()
	{
		return budgetUsage;
	}

	public void setBudgetUsage(int budgetUsage)
	{
		this.budgetUsage = budgetUsage;
	}

	public int getChargeExcess()
	{
		return chargeExcess;
	}

	public void setChargeExcess(int chargeExcess)
	{
		this.chargeExcess = chargeExcess;
	}

	public int getChargeLossUniquePoolDays()
	{
		return chargeLossUniquePoolDays;
	}

	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays)
	{
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public int getChargeRentNoReturnPoolAfterWeeks()
	{
		return chargeRentNoReturnPoolAfterWeeks;
	}

	public void setChargeRentNoReturnPoolAfterWeeks(int chargeRentNoReturnPoolAfterWeeks)
	{
		this.chargeRentNoReturnPoolAfterWeeks = chargeRentNoReturnPoolAfterWeeks;
	}

	public int getChargeRentNotReturned()
	{
		return chargeRentNotReturned;
	}

	public void setChargeRentNotReturned(int chargeRentNotReturned)
	{
		this.chargeRentNotReturned = chargeRentNotReturned;
	}

	public int getChargeServiceCosts()
	{
		return chargeServiceCosts;
	}

	public void setChargeServiceCosts(int chargeServiceCosts)
	{
		this.chargeServiceCosts = chargeServiceCosts;
	}

	public int getChargeServiceCostsFor()
	{
		return chargeServiceCostsFor;
	}

	public void setChargeServiceCostsFor(int chargeServiceCostsFor)
	{
		this.chargeServiceCostsFor = chargeServiceCostsFor;
	}

	public int getChargeWashesOnlyForCOG()
	{
		return chargeWashesOnlyForCOG;
	}

	public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG)
	{
		this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
	}

	public int getChargeWashesPack()
	{
		return chargeWashesPack;
	}

	public void setChargeWashesPack(int chargeWashesPack)
	{
		this.chargeWashesPack = chargeWashesPack;
	}

	public ArrayList<PLPCCleanroomPackInstrCat> getCleanroomPackCategoriesPerPLPC()
	{
		return cleanroomPackCategoriesPerPLPC;
	}

	public void setCleanroomPackCategoriesPerPLPC(ArrayList<PLPCCleanroomPackInstrCat> cleanroomPackCategoriesPerPLPC)
	{
		this.cleanroomPackCategoriesPerPLPC = cleanroomPackCategoriesPerPLPC;
	}

	public int getClientFilterStandardProductFm()
	{
		return clientFilterStandardProductFm;
	}

	public void setClientFilterStandardProductFm(int clientFilterStandardProductFm)
	{
		this.clientFilterStandardProductFm = clientFilterStandardProductFm;
	}

	public LabelLayout getCodeLabelLayout()
	{
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout)
	{
		this.codeLabelLayout = codeLabelLayout;
	}

	public Date getCommissionEndDate()
	{
		return commissionEndDate;
	}

	public void setCommissionEndDate(Date commissionEndDate)
	{
		this.commissionEndDate = commissionEndDate;
	}

	public int getConfirmProductOnPda()
	{
		return confirmProductOnPda;
	}

	public void setConfirmProductOnPda(int confirmProductOnPda)
	{
		this.confirmProductOnPda = confirmProductOnPda;
	}

	public ContractPurchaseOrder getContractPurchaseOrder()
	{
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder)
	{
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public ContractPurchaseOrderLine getContractPurchaseOrderLine()
	{
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine)
	{
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	public int getCostPriceInclCostReportPrice()
	{
		return costPriceInclCostReportPrice;
	}

	public void setCostPriceInclCostReportPrice(int costPriceInclCostReportPrice)
	{
		this.costPriceInclCostReportPrice = costPriceInclCostReportPrice;
	}

	public int getCostPriceInclRentPrice()
	{
		return costPriceInclRentPrice;
	}

	public void setCostPriceInclRentPrice(int costPriceInclRentPrice)
	{
		this.costPriceInclRentPrice = costPriceInclRentPrice;
	}

	public int getCostPriceInclWashSalesPrice()
	{
		return costPriceInclWashSalesPrice;
	}

	public void setCostPriceInclWashSalesPrice(int costPriceInclWashSalesPrice)
	{
		this.costPriceInclWashSalesPrice = costPriceInclWashSalesPrice;
	}

	public int getCostPriceInclWeightPrice()
	{
		return costPriceInclWeightPrice;
	}

	public void setCostPriceInclWeightPrice(int costPriceInclWeightPrice)
	{
		this.costPriceInclWeightPrice = costPriceInclWeightPrice;
	}

	public int getCustomBundleSize()
	{
		return customBundleSize;
	}

	public void setCustomBundleSize(int customBundleSize)
	{
		this.customBundleSize = customBundleSize;
	}

	public String getCustomCode()
	{
		return customCode;
	}

	public void setCustomCode(String customCode)
	{
		this.customCode = customCode;
	}

	public String getCustomDescription()
	{
		return customDescription;
	}

	public void setCustomDescription(String customDescription)
	{
		this.customDescription = customDescription;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public CustomerBudgetDefinition getCustomerBudegetDef()
	{
		return customerBudegetDef;
	}

	public void setCustomerBudegetDef(CustomerBudgetDefinition customerBudegetDef)
	{
		this.customerBudegetDef = customerBudegetDef;
	}

	public CustomerCostSpecification getCustomerCostSpecification()
	{
		return customerCostSpecification;
	}

	public void setCustomerCostSpecification(CustomerCostSpecification customerCostSpecification)
	{
		this.customerCostSpecification = customerCostSpecification;
	}

	/** The customer's id: of the customer object when one is set (callers set either). */
	public long getCustomerID()
	{
		// Example: after setCustomerID(5), both sources give 5. A later setCustomer(c) with an id
		// of 7 makes this return 7, while the customerID field still holds 5. setCustomer(null)
		// then brings back 5.
		return customer != null ? customer.getID() : customerID;
	}

	public void setCustomerID(long customerID)
	{
		// The field is stored first, so getCustomerID still has it if customer is later cleared.
		this.customerID = customerID;
		// A Customer that already holds this id is kept, along with whatever else it carries. A
		// missing Customer, or one with another id, is replaced by a fresh Customer built from the
		// id alone.
		if ( customer == null || customer.getID() != customerID )
			customer = new Customer(customerID);
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public Date getDateUtilCorrection()
	{
		return dateUtilCorrection;
	}

	public void setDateUtilCorrection(Date dateUtilCorrection)
	{
		this.dateUtilCorrection = dateUtilCorrection;
	}

	public int getDeeDeliveryFrequency()
	{
		return deeDeliveryFrequency;
	}

	public void setDeeDeliveryFrequency(int deeDeliveryFrequency)
	{
		this.deeDeliveryFrequency = deeDeliveryFrequency;
	}

	public DeliveryScheme getDeeDeliveryScheme()
	{
		return deeDeliveryScheme;
	}

	public void setDeeDeliveryScheme(DeliveryScheme deeDeliveryScheme)
	{
		this.deeDeliveryScheme = deeDeliveryScheme;
	}

	public QualityGrade getDefaultQualityGrade()
	{
		return defaultQualityGrade;
	}

	public void setDefaultQualityGrade(QualityGrade defaultQualityGrade)
	{
		this.defaultQualityGrade = defaultQualityGrade;
	}

	public StockRoom getDefaultStockroom()
	{
		return defaultStockroom;
	}

	public void setDefaultStockroom(StockRoom defaultStockroom)
	{
		this.defaultStockroom = defaultStockroom;
	}

	public Supplier getDefaultSupplier()
	{
		return defaultSupplier;
	}

	public void setDefaultSupplier(Supplier defaultSupplier)
	{
		this.defaultSupplier = defaultSupplier;
	}

	public int getDelayedEvenExchange()
	{
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange)
	{
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public ArrayList<DeliveryDay> getDeliveryDays()
	{
		return deliveryDays;
	}

	public void setDeliveryDays(ArrayList<DeliveryDay> deliveryDays)
	{
		this.deliveryDays = deliveryDays;
	}

	public LabelLayout getDeliveryLabelLayout()
	{
		return deliveryLabelLayout;
	}

	public void setDeliveryLabelLayout(LabelLayout deliveryLabelLayout)
	{
		this.deliveryLabelLayout = deliveryLabelLayout;
	}

	public double getDepositStockChargePercentage()
	{
		return depositStockChargePercentage;
	}

	public void setDepositStockChargePercentage(double depositStockChargePercentage)
	{
		this.depositStockChargePercentage = depositStockChargePercentage;
	}

	public String getDepositStockLocation()
	{
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation)
	{
		this.depositStockLocation = depositStockLocation;
	}

	public ResidualValueScheme getDepreciationLossScheme()
	{
		return depreciationLossScheme;
	}

	public void setDepreciationLossScheme(ResidualValueScheme depreciationLossScheme)
	{
		this.depreciationLossScheme = depreciationLossScheme;
	}

	public MyDummyGroup getDummyGroup()
	{
		return dummyGroup;
	}

	public void setDummyGroup(MyDummyGroup dummyGroup)
	{
		this.dummyGroup = dummyGroup;
	}

	public long getEANNumber()
	{
		return eanNumber;
	}

	public void setEANNumber(long eanNumber)
	{
		this.eanNumber = eanNumber;
	}

	public EmblemTemplate getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

	public int getEndRentDateMethod()
	{
		return endRentDateMethod;
	}

	public void setEndRentDateMethod(int endRentDateMethod)
	{
		this.endRentDateMethod = endRentDateMethod;
	}

	public FinishingCode getFinishingCode()
	{
		return finishingCode;
	}

	public void setFinishingCode(FinishingCode finishingCode)
	{
		this.finishingCode = finishingCode;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getFreeQtyFrequency()
	{
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency)
	{
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public GainLostReason getGainReason()
	{
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason)
	{
		this.gainReason = gainReason;
	}

	public Competitor getGainedFrom()
	{
		return gainedFrom;
	}

	public void setGainedFrom(Competitor gainedFrom)
	{
		this.gainedFrom = gainedFrom;
	}

	public int getImageCare()
	{
		return imageCare;
	}

	public void setImageCare(int imageCare)
	{
		this.imageCare = imageCare;
	}

	public double getInternalCalcPercentageCog()
	{
		return internalCalcPercentageCog;
	}

	public void setInternalCalcPercentageCog(double internalCalcPercentageCog)
	{
		this.internalCalcPercentageCog = internalCalcPercentageCog;
	}

	public double getInternalCalcPercentageLog()
	{
		return internalCalcPercentageLog;
	}

	public void setInternalCalcPercentageLog(double internalCalcPercentageLog)
	{
		this.internalCalcPercentageLog = internalCalcPercentageLog;
	}

	public int getInventoryBillingType()
	{
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType)
	{
		this.inventoryBillingType = inventoryBillingType;
	}

	public int getInventoryInCirc()
	{
		return inventoryInCirc;
	}

	public void setInventoryInCirc(int inventoryInCirc)
	{
		this.inventoryInCirc = inventoryInCirc;
	}

	public ProductListPerDistributionPoint getLastPLPDP()
	{
		return lastPLPDP;
	}

	public void setLastPLPDP(ProductListPerDistributionPoint lastPLPDP)
	{
		this.lastPLPDP = lastPLPDP;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public double getLossChargePercentage()
	{
		return lossChargePercentage;
	}

	public void setLossChargePercentage(double lossChargePercentage)
	{
		this.lossChargePercentage = lossChargePercentage;
	}

	public GainLostReason getLostReason()
	{
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason)
	{
		this.lostReason = lostReason;
	}

	public Competitor getLostTo()
	{
		return lostTo;
	}

	public void setLostTo(Competitor lostTo)
	{
		this.lostTo = lostTo;
	}

	public int getMaxNumberOfRepairs()
	{
		return maxNumberOfRepairs;
	}

	public void setMaxNumberOfRepairs(int maxNumberOfRepairs)
	{
		this.maxNumberOfRepairs = maxNumberOfRepairs;
	}

	public int getMaxQtyToDeliver()
	{
		return maxQtyToDeliver;
	}

	public void setMaxQtyToDeliver(int maxQtyToDeliver)
	{
		this.maxQtyToDeliver = maxQtyToDeliver;
	}

	public int getMaxWashes()
	{
		return maxWashes;
	}

	public void setMaxWashes(int maxWashes)
	{
		this.maxWashes = maxWashes;
	}

	public int getMinFrequency()
	{
		return minFrequency;
	}

	public void setMinFrequency(int minFrequency)
	{
		this.minFrequency = minFrequency;
	}

	public int getMinQtyToDeliver()
	{
		return minQtyToDeliver;
	}

	public void setMinQtyToDeliver(int minQtyToDeliver)
	{
		this.minQtyToDeliver = minQtyToDeliver;
	}

	public int getMinimumQuantity()
	{
		return minimumQuantity;
	}

	public void setMinimumQuantity(int minimumQuantity)
	{
		this.minimumQuantity = minimumQuantity;
	}

	public double getMinimumTurnAround()
	{
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(double minimumTurnAround)
	{
		this.minimumTurnAround = minimumTurnAround;
	}

	public long getMinimumTurnAroundValue()
	{
		return minimumTurnAroundValue;
	}

	public void setMinimumTurnAroundValue(long minimumTurnAroundValue)
	{
		this.minimumTurnAroundValue = minimumTurnAroundValue;
	}

	public long getNANNumber()
	{
		return nanNumber;
	}

	public void setNANNumber(long nanNumber)
	{
		this.nanNumber = nanNumber;
	}

	public LabelLayout getNameLabelLayout()
	{
		return nameLabelLayout;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout)
	{
		this.nameLabelLayout = nameLabelLayout;
	}

	/**
	 * May return null; assigning the result to an int unboxes it and throws NullPointerException.
	 */
	public Integer getNoOfWashesNoCheckPoint()
	{
		return noOfWashesNoCheckPoint;
	}

	public void setNoOfWashesNoCheckPoint(Integer noOfWashesNoCheckPoint)
	{
		this.noOfWashesNoCheckPoint = noOfWashesNoCheckPoint;
	}

	public int getNumberWashesSpecialTreatment()
	{
		return numberWashesSpecialTreatment;
	}

	public void setNumberWashesSpecialTreatment(int numberWashesSpecialTreatment)
	{
		this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
	}

	public float getPercentageAfterDepreciation()
	{
		return percentageAfterDepreciation;
	}

	public void setPercentageAfterDepreciation(float percentageAfterDepreciation)
	{
		this.percentageAfterDepreciation = percentageAfterDepreciation;
	}

	public PLPCBM6 getPlpcBM6()
	{
		return plpcBM6;
	}

	public void setPlpcBM6(PLPCBM6 plpcBM6)
	{
		this.plpcBM6 = plpcBM6;
	}

	public PLPCBudgetProtection getPlpcBudgetProtection()
	{
		return plpcBudgetProtection;
	}

	public void setPlpcBudgetProtection(PLPCBudgetProtection plpcBudgetProtection)
	{
		this.plpcBudgetProtection = plpcBudgetProtection;
	}

	public int getPriceUsage()
	{
		return priceUsage;
	}

	public void setPriceUsage(int priceUsage)
	{
		this.priceUsage = priceUsage;
	}

	public long getProcessBU_ID()
	{
		return processBU_ID;
	}

	public void setProcessBU_ID(long processBU_ID)
	{
		this.processBU_ID = processBU_ID;
	}

	public BusinessUnit getProcessingBU()
	{
		return processingBU;
	}

	public void setProcessingBU(BusinessUnit processingBU)
	{
		this.processingBU = processingBU;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public ProductConversion getProductConversion()
	{
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion)
	{
		this.productConversion = productConversion;
	}

	public int getQtyFreeOfCharge()
	{
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(int qtyFreeOfCharge)
	{
		this.qtyFreeOfCharge = qtyFreeOfCharge;
	}

	public int getQuantityReturned()
	{
		return quantityReturned;
	}

	public void setQuantityReturned(int quantityReturned)
	{
		this.quantityReturned = quantityReturned;
	}

	public int getRaggedItemAction()
	{
		return raggedItemAction;
	}

	public void setRaggedItemAction(int raggedItemAction)
	{
		this.raggedItemAction = raggedItemAction;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public BusinessUnit getRentBusinessUnit()
	{
		return rentBusinessUnit;
	}

	public void setRentBusinessUnit(BusinessUnit rentBusinessUnit)
	{
		this.rentBusinessUnit = rentBusinessUnit;
	}

	public CustomerBudgetDefinition getRentCustBudgetDefinition()
	{
		return rentCustBudgetDefinition;
	}

	public void setRentCustBudgetDefinition(CustomerBudgetDefinition rentCustBudgetDefinition)
	{
		this.rentCustBudgetDefinition = rentCustBudgetDefinition;
	}

	public double getRentOnStockChargePercentage()
	{
		return rentOnStockChargePercentage;
	}

	public void setRentOnStockChargePercentage(double rentOnStockChargePercentage)
	{
		this.rentOnStockChargePercentage = rentOnStockChargePercentage;
	}

	public int getResetRvUponReissue()
	{
		return resetRvUponReissue;
	}

	public void setResetRvUponReissue(int resetRvUponReissue)
	{
		this.resetRvUponReissue = resetRvUponReissue;
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}

	public CustomerBudgetDefinition getSalesCustBudgetDefinition()
	{
		return salesCustBudgetDefinition;
	}

	public void setSalesCustBudgetDefinition(CustomerBudgetDefinition salesCustBudgetDefinition)
	{
		this.salesCustBudgetDefinition = salesCustBudgetDefinition;
	}

	public Employee getSalesEmployee2()
	{
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2)
	{
		this.salesEmployee2 = salesEmployee2;
	}

	public Employee getSalesPerson()
	{
		return salesPerson;
	}

	public void setSalesPerson(Employee salesPerson)
	{
		this.salesPerson = salesPerson;
	}

	public SeasonType getSeasonType()
	{
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType)
	{
		this.seasonType = seasonType;
	}

	public int getSeasonalRent()
	{
		return seasonalRent;
	}

	public void setSeasonalRent(int seasonalRent)
	{
		this.seasonalRent = seasonalRent;
	}

	public int getSelfPayment()
	{
		return selfPayment;
	}

	public void setSelfPayment(int selfPayment)
	{
		this.selfPayment = selfPayment;
	}

	public String getShortCountCode()
	{
		return shortCountCode;
	}

	public void setShortCountCode(String shortCountCode)
	{
		this.shortCountCode = shortCountCode;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public int getSoilCountMethod()
	{
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod)
	{
		this.soilCountMethod = soilCountMethod;
	}

	public double getSoilWeight()
	{
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight)
	{
		this.soilWeight = soilWeight;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public Integer getSpecificFillPercentage()
	{
		// May return null, with the same unboxing rule as getNoOfWashesNoCheckPoint.
		return specificFillPercentage;
	}

	public void setSpecificFillPercentage(Integer specificFillPercentage)
	{
		this.specificFillPercentage = specificFillPercentage;
	}

	public int getSpecificPutUpType()
	{
		return specificPutUpType;
	}

	public void setSpecificPutUpType(int specificPutUpType)
	{
		this.specificPutUpType = specificPutUpType;
	}

	public WeighingCategory getSpecificWeighingCategory()
	{
		return specificWeighingCategory;
	}

	public void setSpecificWeighingCategory(WeighingCategory specificWeighingCategory)
	{
		this.specificWeighingCategory = specificWeighingCategory;
	}

	public double getSrChargePercentage()
	{
		return srChargePercentage;
	}

	public void setSrChargePercentage(double srChargePercentage)
	{
		this.srChargePercentage = srChargePercentage;
	}

	public int getSrcChargeRent()
	{
		return srcChargeRent;
	}

	public void setSrcChargeRent(int srcChargeRent)
	{
		this.srcChargeRent = srcChargeRent;
	}

	public int getSrcFrequency()
	{
		return srcFrequency;
	}

	public void setSrcFrequency(int srcFrequency)
	{
		this.srcFrequency = srcFrequency;
	}

	public int getSrcMethod()
	{
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod)
	{
		this.srcMethod = srcMethod;
	}

	public float getSrcPercentageBilledQty()
	{
		return srcPercentageBilledQty;
	}

	public void setSrcPercentageBilledQty(float srcPercentageBilledQty)
	{
		this.srcPercentageBilledQty = srcPercentageBilledQty;
	}

	public float getSrcPercentageDeliveredQty()
	{
		return srcPercentageDeliveredQty;
	}

	public void setSrcPercentageDeliveredQty(float srcPercentageDeliveredQty)
	{
		this.srcPercentageDeliveredQty = srcPercentageDeliveredQty;
	}

	public float getSrcPercentageInventory()
	{
		return srcPercentageInventory;
	}

	public void setSrcPercentageInventory(float srcPercentageInventory)
	{
		this.srcPercentageInventory = srcPercentageInventory;
	}

	public float getSrcPercentageSoilCount()
	{
		return srcPercentageSoilCount;
	}

	public void setSrcPercentageSoilCount(float srcPercentageSoilCount)
	{
		this.srcPercentageSoilCount = srcPercentageSoilCount;
	}

	public int getSrcQuantity()
	{
		return srcQuantity;
	}

	public void setSrcQuantity(int srcQuantity)
	{
		this.srcQuantity = srcQuantity;
	}

	public int getSuppressOnPackingReports()
	{
		return suppressOnPackingReports;
	}

	public void setSuppressOnPackingReports(int suppressOnPackingReports)
	{
		this.suppressOnPackingReports = suppressOnPackingReports;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme()
	{
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme)
	{
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	public TreatmentsPerSubcontractor getTreatmentPerSubcontractor()
	{
		return treatmentPerSubcontractor;
	}

	public void setTreatmentPerSubcontractor(TreatmentsPerSubcontractor treatmentPerSubcontractor)
	{
		this.treatmentPerSubcontractor = treatmentPerSubcontractor;
	}

	public int getUseChippingRateDEE()
	{
		return useChippingRateDEE;
	}

	public void setUseChippingRateDEE(int useChippingRateDEE)
	{
		this.useChippingRateDEE = useChippingRateDEE;
	}

	public int getUseChippingRateExchangeCart()
	{
		return useChippingRateExchangeCart;
	}

	public void setUseChippingRateExchangeCart(int useChippingRateExchangeCart)
	{
		this.useChippingRateExchangeCart = useChippingRateExchangeCart;
	}

	public WashingProcess getWashProcess()
	{
		return washProcess;
	}

	public void setWashProcess(WashingProcess washProcess)
	{
		this.washProcess = washProcess;
	}

	public int getWearerGarmentsBudgetValue()
	{
		return wearerGarmentsBudgetValue;
	}

	public void setWearerGarmentsBudgetValue(int wearerGarmentsBudgetValue)
	{
		this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
	}

	public boolean isAllowModificationsForRent()
	{
		return allowModificationsForRent;
	}

	public void setAllowModificationsForRent(boolean allowModificationsForRent)
	{
		this.allowModificationsForRent = allowModificationsForRent;
	}

	public boolean isAllowModificationsForSales()
	{
		return allowModificationsForSales;
	}

	public void setAllowModificationsForSales(boolean allowModificationsForSales)
	{
		this.allowModificationsForSales = allowModificationsForSales;
	}

	public boolean isAllowToReplace()
	{
		return allowToReplace;
	}

	public void setAllowToReplace(boolean allowToReplace)
	{
		this.allowToReplace = allowToReplace;
	}

	public boolean isAutoReplAfterLifeTime()
	{
		return autoReplAfterLifeTime;
	}

	public void setAutoReplAfterLifeTime(boolean autoReplAfterLifeTime)
	{
		this.autoReplAfterLifeTime = autoReplAfterLifeTime;
	}

	public boolean isAutoReplacementDifference()
	{
		return autoReplacementDifference;
	}

	public void setAutoReplacementDifference(boolean autoReplacementDifference)
	{
		this.autoReplacementDifference = autoReplacementDifference;
	}

	public boolean isAutomaticSales()
	{
		return automaticSales;
	}

	public void setAutomaticSales(boolean automaticSales)
	{
		this.automaticSales = automaticSales;
	}

	public boolean isBm1FixedWearers()
	{
		return bm1FixedWearers;
	}

	public void setBm1FixedWearers(boolean bm1FixedWearers)
	{
		this.bm1FixedWearers = bm1FixedWearers;
	}

	public boolean isBudgetRelevant()
	{
		return budgetRelevant;
	}

	public void setBudgetRelevant(boolean budgetRelevant)
	{
		this.budgetRelevant = budgetRelevant;
	}

	public boolean isChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(boolean changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public boolean isChargeLossForPool()
	{
		return chargeLossForPool;
	}

	public void setChargeLossForPool(boolean chargeLossForPool)
	{
		this.chargeLossForPool = chargeLossForPool;
	}

	public boolean isChargeOverUse()
	{
		return chargeOverUse;
	}

	public void setChargeOverUse(boolean chargeOverUse)
	{
		this.chargeOverUse = chargeOverUse;
	}

	public boolean isChargeRentInactiveSeason()
	{
		return chargeRentInactiveSeason;
	}

	public void setChargeRentInactiveSeason(boolean chargeRentInactiveSeason)
	{
		this.chargeRentInactiveSeason = chargeRentInactiveSeason;
	}

	public boolean isChargeRentOnStock()
	{
		return chargeRentOnStock;
	}

	public void setChargeRentOnStock(boolean chargeRentOnStock)
	{
		this.chargeRentOnStock = chargeRentOnStock;
	}

	public boolean isChargeResValueNewOnly()
	{
		return chargeResValueNewOnly;
	}

	public void setChargeResValueNewOnly(boolean chargeResValueNewOnly)
	{
		this.chargeResValueNewOnly = chargeResValueNewOnly;
	}

	public boolean isChargeStockRoomInventory()
	{
		return chargeStockRoomInventory;
	}

	public void setChargeStockRoomInventory(boolean chargeStockRoomInventory)
	{
		this.chargeStockRoomInventory = chargeStockRoomInventory;
	}

	public boolean isCleanCount()
	{
		return cleanCount;
	}

	public void setCleanCount(boolean cleanCount)
	{
		this.cleanCount = cleanCount;
	}

	public boolean isCodeUniquely()
	{
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely)
	{
		this.codeUniquely = codeUniquely;
	}

	public boolean isCommissionPayable()
	{
		return commissionPayable;
	}

	public void setCommissionPayable(boolean commissionPayable)
	{
		this.commissionPayable = commissionPayable;
	}

	public boolean isCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public boolean isDeliverReplaceQty()
	{
		return deliverReplaceQty;
	}

	public void setDeliverReplaceQty(boolean deliverReplaceQty)
	{
		this.deliverReplaceQty = deliverReplaceQty;
	}

	public boolean isDepositStockAllowed()
	{
		return depositStockAllowed;
	}

	public void setDepositStockAllowed(boolean depositStockAllowed)
	{
		this.depositStockAllowed = depositStockAllowed;
	}

	public boolean isFixedStockRoom()
	{
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom)
	{
		this.fixedStockRoom = fixedStockRoom;
	}

	public boolean isFreeCleanChange()
	{
		return freeCleanChange;
	}

	public void setFreeCleanChange(boolean freeCleanChange)
	{
		this.freeCleanChange = freeCleanChange;
	}

	public boolean isGalaxieIncInLossPoolWs()
	{
		return galaxieIncInLossPoolWs;
	}

	public void setGalaxieIncInLossPoolWs(boolean galaxieIncInLossPoolWs)
	{
		this.galaxieIncInLossPoolWs = galaxieIncInLossPoolWs;
	}

	public boolean isGdImportRelevant()
	{
		return gdImportRelevant;
	}

	public void setGdImportRelevant(boolean gdImportRelevant)
	{
		this.gdImportRelevant = gdImportRelevant;
	}

	public boolean isInvWashBasedOnSoil()
	{
		return invWashBasedOnSoil;
	}

	public void setInvWashBasedOnSoil(boolean invWashBasedOnSoil)
	{
		this.invWashBasedOnSoil = invWashBasedOnSoil;
	}

	public boolean isInvoiceFreqRelatedRentPrice()
	{
		return invoiceFreqRelatedRentPrice;
	}

	public void setInvoiceFreqRelatedRentPrice(boolean invoiceFreqRelatedRentPrice)
	{
		this.invoiceFreqRelatedRentPrice = invoiceFreqRelatedRentPrice;
	}

	public boolean isMinResidualValueAmount()
	{
		return minResidualValueAmount;
	}

	public void setMinResidualValueAmount(boolean minResidualValueAmount)
	{
		this.minResidualValueAmount = minResidualValueAmount;
	}

	public boolean isNotChargeOutstandingLoans()
	{
		return notChargeOutstandingLoans;
	}

	public void setNotChargeOutstandingLoans(boolean notChargeOutstandingLoans)
	{
		this.notChargeOutstandingLoans = notChargeOutstandingLoans;
	}

	public boolean isOnSiteInventoryCount()
	{
		return onSiteInventoryCount;
	}

	public void setOnSiteInventoryCount(boolean onSiteInventoryCount)
	{
		this.onSiteInventoryCount = onSiteInventoryCount;
	}

	public boolean isOrderViaWeb()
	{
		return orderViaWeb;
	}

	public void setOrderViaWeb(boolean orderViaWeb)
	{
		this.orderViaWeb = orderViaWeb;
	}

	public boolean isPrintRemarkOnInvoice()
	{
		return printRemarkOnInvoice;
	}

	public void setPrintRemarkOnInvoice(boolean printRemarkOnInvoice)
	{
		this.printRemarkOnInvoice = printRemarkOnInvoice;
	}

	public boolean isReactivate()
	{
		return reactivate;
	}

	public void setReactivate(boolean reactivate)
	{
		this.reactivate = reactivate;
	}

	public boolean isRentPriceFrequency()
	{
		return rentPriceFrequency;
	}

	public void setRentPriceFrequency(boolean rentPriceFrequency)
	{
		this.rentPriceFrequency = rentPriceFrequency;
	}

	public boolean isReturnStockAllowed()
	{
		return returnStockAllowed;
	}

	public void setReturnStockAllowed(boolean returnStockAllowed)
	{
		this.returnStockAllowed = returnStockAllowed;
	}

	public boolean isShowFOCRentOnInvoice()
	{
		return showFOCRentOnInvoice;
	}

	public void setShowFOCRentOnInvoice(boolean showFOCRentOnInvoice)
	{
		this.showFOCRentOnInvoice = showFOCRentOnInvoice;
	}

	public boolean isSterilisationRequired()
	{
		return sterilisationRequired;
	}

	public void setSterilisationRequired(boolean sterilisationRequired)
	{
		this.sterilisationRequired = sterilisationRequired;
	}

	public boolean isStraightEvenExchange()
	{
		return straightEvenExchange;
	}

	public void setStraightEvenExchange(boolean straightEvenExchange)
	{
		this.straightEvenExchange = straightEvenExchange;
	}

	public boolean isTheOnlyActiveRowWithThisProdSize()
	{
		return theOnlyActiveRowWithThisProdSize;
	}

	public void setTheOnlyActiveRowWithThisProdSize(boolean theOnlyActiveRowWithThisProdSize)
	{
		this.theOnlyActiveRowWithThisProdSize = theOnlyActiveRowWithThisProdSize;
	}

	public boolean isUniqueLocation()
	{
		return uniqueLocation;
	}

	public void setUniqueLocation(boolean uniqueLocation)
	{
		this.uniqueLocation = uniqueLocation;
	}

	public CustomerCostReportPrice getActualCostReportPrice()
	{
		return actualCostReportPrice;
	}

	public void setActualCostReportPrice(CustomerCostReportPrice actualCostReportPrice)
	{
		this.actualCostReportPrice = actualCostReportPrice;
	}

	public boolean isCreatePackingNote()
	{
		return createPackingNote;
	}

	public void setCreatePackingNote(boolean createPackingNote)
	{
		this.createPackingNote = createPackingNote;
	}

	public String getDepotCode()
	{
		return depotCode;
	}

	public void setDepotCode(String depotCode)
	{
		this.depotCode = depotCode;
	}

	public String getDepotDesc()
	{
		return depotDesc;
	}

	public void setDepotDesc(String depotDesc)
	{
		this.depotDesc = depotDesc;
	}

	public boolean isFinishingMethodActive()
	{
		return finishingMethodActive;
	}

	public void setFinishingMethodActive(boolean finishingMethodActive)
	{
		this.finishingMethodActive = finishingMethodActive;
	}

	public int getFixedQuantity()
	{
		return fixedQuantity;
	}

	public void setFixedQuantity(int fixedQuantity)
	{
		this.fixedQuantity = fixedQuantity;
	}

	public boolean isGDWithConditions()
	{
		return gdWithConditions;
	}

	public void setGDWithConditions(boolean gdWithConditions)
	{
		this.gdWithConditions = gdWithConditions;
	}

	public boolean isInvoicePeriodClosed()
	{
		return invoicePeriodClosed;
	}

	public void setInvoicePeriodClosed(boolean invoicePeriodClosed)
	{
		this.invoicePeriodClosed = invoicePeriodClosed;
	}

	public int getOnSiteInventory()
	{
		return onSiteInventory;
	}

	public void setOnSiteInventory(int onSiteInventory)
	{
		this.onSiteInventory = onSiteInventory;
	}

	public boolean isProductActive()
	{
		return productActive;
	}

	public void setProductActive(boolean productActive)
	{
		this.productActive = productActive;
	}

	public String getRouteDesc()
	{
		return routeDesc;
	}

	public void setRouteDesc(String routeDesc)
	{
		this.routeDesc = routeDesc;
	}

	public String getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(String routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public int getTotalInCirculation()
	{
		return totalInCirculation;
	}

	public void setTotalInCirculation(int totalInCirculation)
	{
		this.totalInCirculation = totalInCirculation;
	}

	public int getTotalInCirculationCharged()
	{
		return totalInCirculationCharged;
	}

	public void setTotalInCirculationCharged(int totalInCirculationCharged)
	{
		this.totalInCirculationCharged = totalInCirculationCharged;
	}

	public ArrayList<GenericPrice> getAllSalesPrices()
	{
		return allSalesPrices;
	}

	public void setAllSalesPrices(ArrayList<GenericPrice> allSalesPrices)
	{
		this.allSalesPrices = allSalesPrices;
	}

	public ArrayList<GenericPrice> getAllWashCurrentPrices()
	{
		return allWashCurrentPrices;
	}

	public void setAllWashCurrentPrices(ArrayList<GenericPrice> allWashCurrentPrices)
	{
		this.allWashCurrentPrices = allWashCurrentPrices;
	}

	public String getContractCode()
	{
		return contractCode;
	}

	public void setContractCode(String contractCode)
	{
		this.contractCode = contractCode;
	}

	public int getOutstandingLoan()
	{
		return outstandingLoan;
	}

	public void setOutstandingLoan(int outstandingLoan)
	{
		this.outstandingLoan = outstandingLoan;
	}

	public ArrayList getOnSiteInventoryAdjustmentLines()
	{
		return onSiteInventoryAdjustmentLines;
	}

	public void setOnSiteInventoryAdjustmentLines(ArrayList onSiteInventoryAdjustmentLines)
	{
		this.onSiteInventoryAdjustmentLines = onSiteInventoryAdjustmentLines;
	}

	public double getWeeklyCharge()
	{
		return weeklyCharge;
	}

	public void setWeeklyCharge(double weeklyCharge)
	{
		this.weeklyCharge = weeklyCharge;
	}

	public PLPCExtraInfo getPlpcExtraInfo()
	{
		return plpcExtraInfo;
	}

	public void setPlpcExtraInfo(PLPCExtraInfo plpcExtraInfo)
	{
		this.plpcExtraInfo = plpcExtraInfo;
	}

	public IPOPrice getActualCustomerReissuePrice()
	{
		return actualCustomerReissuePrice;
	}

	public void setActualCustomerReissuePrice(IPOPrice actualCustomerReissuePrice)
	{
		this.actualCustomerReissuePrice = actualCustomerReissuePrice;
	}

	/** All prices per price type (1 wash, 2 rent, 3 replacement, ...), as read for the product. */
	private HashMap<Integer, ArrayList<GenericPrice>> allPrices;
	/** The price per price type that applies on the date the prices were looked up for. */
	private HashMap<Integer, GenericPrice> currPrices;
	/**
	 * Discounts per price type, with the same keys and the same split into all and current entries
	 * as allPrices and currPrices.
	 */
	private HashMap<Integer, ArrayList<GenericDiscount>> allDiscounts;
	private HashMap<Integer, GenericDiscount> currDiscounts;

	public ArrayList<GenericPrice> getAllPrices(int priceType)
	{
		// Returns null both when no prices were ever set and when this type has none, so callers
		// cannot tell the two cases apart.
		return allPrices == null ? null : allPrices.get(priceType);
	}

	public void setAllPrices(int priceType, ArrayList<GenericPrice> prices)
	{
		// Created on the first per-type set, so an object that never receives prices keeps a null
		// map.
		if (allPrices == null)
		{
			allPrices = new HashMap<>();
		}
		// Replaces any list already held for the type; a null list is stored as the value and
		// reads back as null.
		allPrices.put(priceType, prices);
	}

	public void setAllPrices(HashMap<Integer, ArrayList<GenericPrice>> allPrices)
	{
		// Replaces the whole map and drops anything set per type before. Passing null returns the
		// object to its no-prices state, and the next per-type set starts a new map.
		this.allPrices = allPrices;
	}

	public void setCurrPrices(HashMap<Integer, GenericPrice> currPrices)
	{
		// Replaces the whole map of current prices and drops entries added by setCurrentPrice.
		this.currPrices = currPrices;
	}

	public GenericPrice getCurrentPrice(int priceType)
	{
		// Null when the map is missing or holds no entry for the type.
		return currPrices == null ? null : currPrices.get(priceType);
	}

	public void setCurrentPrice(int priceType, GenericPrice price)
	{
		// Created lazily, like allPrices; a later setCurrPrices call discards entries added here.
		if (currPrices == null)
		{
			currPrices = new HashMap<>();
		}
		currPrices.put(priceType, price);
	}

	/**
	 * The current price of the type, or -999 when there is none.
	 */
	public double getCurrentPriceValue(int priceType)
	{
		GenericPrice price = getCurrentPrice(priceType);
		// The -999 marker lets callers tell a missing price from a real one. For example, no
		// current rent price gives -999, a current price of 12.5 gives 12.5, and a price of 0
		// gives 0.
		return price == null ? -999.0D : price.getPrice();
	}

	/**
	 * Whether the current price of the type is missing or zero.
	 */
	public boolean isPriceZero(int priceType)
	{
		GenericPrice price = getCurrentPrice(priceType);
		// Unlike getCurrentPriceValue, this treats missing and zero alike: a null price and a
		// price of exactly 0.0 both give true, while a price of 0.01 gives false.
		return price == null || price.getPrice() == 0.0D;
	}

	public ArrayList<GenericDiscount> getAllDiscounts(int priceType)
	{
		// Null when no discounts were set or when the type has none.
		return allDiscounts == null ? null : allDiscounts.get(priceType);
	}

	public void setAllDiscounts(int priceType, ArrayList<GenericDiscount> discounts)
	{
		// Created on the first per-type set, like the price maps.
		if (allDiscounts == null)
		{
			allDiscounts = new HashMap<>();
		}
		// Replaces any list already held for the type.
		allDiscounts.put(priceType, discounts);
	}

	public void setAllDiscounts(HashMap<Integer, ArrayList<GenericDiscount>> allDiscounts)
	{
		// Replaces the whole map; passing null clears every discount list.
		this.allDiscounts = allDiscounts;
	}

	public void setCurrDiscounts(HashMap<Integer, GenericDiscount> currDiscounts)
	{
		// Replaces the whole map of current discounts and drops entries added by
		// setCurrentDiscount.
		this.currDiscounts = currDiscounts;
	}

	public GenericDiscount getCurrentDiscount(int priceType)
	{
		// Null when the map is missing or has no entry for the type.
		return currDiscounts == null ? null : currDiscounts.get(priceType);
	}

	public void setCurrentDiscount(int priceType, GenericDiscount discount)
	{
		// Created on first use, like currPrices.
		if (currDiscounts == null)
		{
			currDiscounts = new HashMap<>();
		}
		currDiscounts.put(priceType, discount);
	}

	/**
	 * The current discount of the type, 0 when there is none.
	 */
	public double getCurrentDiscountValue(int priceType)
	{
		GenericDiscount discount = getCurrentDiscount(priceType);
		// Unlike prices, a missing discount reads as 0, the same as a real zero discount, so
		// callers can apply the value without a check. For example, no current discount gives 0.0.
		return discount == null ? 0.0D : discount.getDiscount();
	}

	/**
	 * The type of rent price the product needs, from its billing method: billing method 1 takes
	 * 2 (per number of changes a week) with changes per week, 4 (per delivery frequency) with a
	 * rent price per frequency, else 1 (per piece); billing method 2 takes 5 (fixed, under use)
	 * with the under-use module, else 1; billing method 3 takes 7 (per article) when the price is
	 * used per article, else 1; billing method 5 takes 6 (fixed, max); billing method 4 needs no
	 * rent price (0).
	 */
	public int getRentType(boolean hasUnderUse)
	{
		// Example: billingMethod 1 with changesPerWeek and rentPriceFrequency both true gives 2.
		// billingMethod 2 with hasUnderUse false gives 1. An unset billingMethod of 0 gives 1 from
		// the default branch.
		switch (billingMethod)
		{
			case 1:
				// Checked before rentPriceFrequency, so changes per week wins when both flags are
				// true.
				if (changesPerWeek)
				{
					return 2;
				}
				return rentPriceFrequency ? 4 : 1;
			case 2:
				// hasUnderUse is consulted only here; for every other billing method the argument
				// is ignored.
				return hasUnderUse ? 5 : 1;
			case 3:
				return priceUsage == 1 ? 7 : 1;
			case 4:
				// 0 is returned only for billing method 4.
				return 0;
			case 5:
				return 6;
			default:
				// Any billing method outside 1 to 5, including the unset 0, falls back to 1.
				return 1;
		}
	}

	/**
	 * Whether the product is active on the date: active from dateActive on, up to (not
	 * including) dateInactive.
	 */
	public boolean isActive(java.util.Date date)
	{
		// A null date is never active, whatever the date range.
		if (date == null)
		{
			return false;
		}
		// The dates are compared as their ABSDateUtils.fromDateToLong values. Example with
		// dateActive 100 and dateInactive 130: date 99 is rejected here, while date 100 passes
		// because equal is not greater.
		if (dateActive != null && ABSDateUtils.fromDateToLong(dateActive) > ABSDateUtils.fromDateToLong(date))
		{
			return false;
		}
		// Continuing the example, dates 100 to 129 return true and 130 returns false. With
		// dateInactive null, every date from dateActive on returns true.
		return dateInactive == null || ABSDateUtils.fromDateToLong(dateInactive) > ABSDateUtils.fromDateToLong(date);
	}

	/**
	 * Whether the product is delivered on the day of the week of the date (a delivery day of
	 * type 'D' delivery or 'B' billing).
	 */
	public boolean isDeliveredOnDate(java.util.Date date)
	{
		// Looks only at the weekday of the date, through findDeliveryDay, and not at the date
		// range used by isActive.
		DeliveryDay day = findDeliveryDay(date);
		// A billing day also counts as a delivery day; a matching day of any other type gives
		// false.
		return day != null && (day.getDeliveryType() == 'D' || day.getDeliveryType() == 'B');
	}

	/**
	 * Whether the product is billed on the day of the week of the date (a delivery day of type 'B').
	 */
	public boolean isBilledOnDate(java.util.Date date)
	{
		DeliveryDay day = findDeliveryDay(date);
		// Only 'B' counts, so a 'D' day on the same weekday gives false.
		return day != null && day.getDeliveryType() == 'B';
	}

	/**
	 * Whether the date falls on the last day of the week the product is delivered.
	 */
	public boolean isDateLastDeliveryOfWeek(java.util.Date date)
	{
		// No date, or no delivery days, means false.
		if (date == null || deliveryDays == null)
		{
			return false;
		}
		// Stays -1 when no day has type 'D' or 'B', and is then compared with the date's day
		// number as is.
		int last = -1;
		for (DeliveryDay day : deliveryDays)
		{
			// Keeps the highest day number among delivery and billing days; days of other types
			// are skipped even when later in the week.
			if ((day.getDeliveryType() == 'D' || day.getDeliveryType() == 'B') && day.getDayNumber() > last)
			{
				last = day.getDayNumber();
			}
		}
		// Example: days 1 'D', 3 'B' and 5 of another type give last 3. A date whose
		// ABSDateUtils.getABSDayOfWeek is 3 returns true, and one whose day is 5 returns false.
		return last == ABSDateUtils.getABSDayOfWeek(date);
	}

	private DeliveryDay findDeliveryDay(java.util.Date date)
	{
		if (date == null || deliveryDays == null)
		{
			return null;
		}
		// The day number from ABSDateUtils.getABSDayOfWeek is matched against
		// DeliveryDay.getDayNumber without conversion, so both must use the same numbering.
		int dayNumber = ABSDateUtils.getABSDayOfWeek(date);
		for (DeliveryDay day : deliveryDays)
		{
			// The first match in list order is returned, so when two entries share a day number
			// the earlier one decides delivery and billing.
			if (day.getDayNumber() == dayNumber)
			{
				return day;
			}
		}
		return null;
	}

	/**
	 * Whether the delayed even exchange mode is 7: merchandise returns by the DEE delivery scheme.
	 */
	public static boolean isReturnMerchandiseForDeeDeliveryScheme(int delayedEvenExchange)
	{
		// Reads only the argument; every value other than 7 gives false.
		return delayedEvenExchange == 7;
	}

	/**
	 * What wash charges are made for, by chargeWashesOnlyForCOG: 0 everything, 1 COG (customer
	 * owned goods), 2 uscita, 3 COG after maintenance, 4 automatic sales.
	 */
	public String getDescriptionChargeWashesOnlyForCOG()
	{
		// Turns the int field into text; for example, 3 gives "COG after maintenance".
		switch (chargeWashesOnlyForCOG)
		{
			case 0:
				return "everything";
			case 1:
				return "COG";
			case 2:
				return "uscita";
			case 3:
				return "COG after maintenance";
			case 4:
				return "automatic sales";
			default:
				// Unknown values come back as their number, for example 7 gives "7", so the result
				// is never null.
				return String.valueOf(chargeWashesOnlyForCOG);
		}
	}

	/**
	 * The defaults of a product line that a residential customer takes over from a price list:
	 * no EAN number, no internal calculation percentages and no specific fill percentage.
	 */
	public void fillDefaultValuesResidential()
	{
		// -999 is the no-value marker used in this class, the same one getCurrentPriceValue
		// returns. Values set before are overwritten, and every other field is left as it was.
		setEANNumber(-999);
		setInternalCalcPercentageLog(-999);
		setInternalCalcPercentageCog(-999);
		// Null, the Integer field's no-value state, rather than any number.
		setSpecificFillPercentage(null);
	}

	/**
	 * Whether delivery variations of this line must have a rental quantity adjustment: rent
	 * lines (billing method 1) with a fixed quantity, not changing per week.
	 */
	public boolean shouldBeCheckedForAllowDelVarWithoutRQA()
	{
		// True only for billing method 1 with changesPerWeek false. A billing method 1 line that
		// changes per week, and every other billing method, gives false.
		return getBillingMethod() == 1 && !isChangesPerWeek();
	}

	/** The invoice line types (with sub type) this product is not invoiced on, as "type/subType" (sub type 0: all). */
	private java.util.Set<String> notInvoicedLineTypes = new java.util.HashSet<>();

	/**
	 * Returns the live set, so callers can add "type/subType" keys through it; entries are matched
	 * as exact strings.
	 */
	public java.util.Set<String> getNotInvoicedLineTypes()
	{
		return notInvoicedLineTypes;
	}

	public void setNotInvoicedLineTypes(java.util.Set<String> notInvoicedLineTypes)
	{
		// A null argument becomes a new empty set, so the field never holds null and shouldInvoice
		// can call contains without a check.
		this.notInvoicedLineTypes = notInvoicedLineTypes == null ? new java.util.HashSet<>() : notInvoicedLineTypes;
	}

	/** Whether the product is invoiced on lines of the type and sub type: not when the type (any sub type) or the type and sub type are excluded. */
	public boolean shouldInvoice(int invoiceLineType, int invoiceLineSubType)
	{
		// Example: with {"3/0", "4/2"} excluded, (3, 1) and (3, 5) give false through the "3/0"
		// key, (4, 2) gives false, and (4, 1) gives true.
		return !notInvoicedLineTypes.contains(invoiceLineType + "/0") && !notInvoicedLineTypes.contains(invoiceLineType + "/" + invoiceLineSubType);
	}

	/** The minimum quantity to invoice a period: the minimum quantity, else the minimum turnaround value. */
	public int getMinQuantityToInvoice()
	{
		// Example: minimumQuantity 5 gives 5 whatever the turnaround value; minimumQuantity 0 with
		// minimumTurnAroundValue 12 gives 12; both 0 gives 0.
		return getMinimumQuantity() != 0 ? getMinimumQuantity() : (int) getMinimumTurnAroundValue();
	}
}
