/*
 * Holds one customer record as a plain bean: each field has a getter that returns the stored value
 * or reference and a setter that replaces it, with no validation. Keeping related settings
 * consistent is therefore left to the code that loads and saves the record. A few methods derive
 * values from these fields. The weekly-scaled minimum invoice amount reads weeklyMinInvAmount and
 * minimumInvoiceAmount. The billed-on-date checks read the linen and garment delivery day lists.
 * getRelatedCustomer picks this customer, its debtor, its master account or its other customer
 * according to customerRelated. The CustomerLink number and customer accessors are overridden so a
 * Customer can stand wherever a link is expected, with the link's number held in the number field.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.IPOActive;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.CreditCardChargeSchedule;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.contract.Competitor;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.util.ABSDateUtils;

/**
 * A customer of the laundry: its identity, addresses, billing, delivery and charging settings.
 */
public class Customer extends CustomerLink implements IPOActive
{
	/**
	 * Read and written through getABSDelToCustomer and setABSDelToCustomer, whose capitalisation
	 * differs from the field name.
	 */
	private String absDelToCustomer;
	private AcquisitionCode acquisitionCode;
	/**
	 * The all* lists are null until a loader sets them, and their getters hand out the list
	 * itself. Callers must check for null before iterating, and anything they add or remove
	 * changes this customer's list.
	 */
	private ArrayList<CustomerCashDelayCharge> allCashDelayChargePrices;
	/**
	 * Typed as PersistentObject, so readers must cast each element to its concrete price class.
	 * The same applies to the other PersistentObject lists below.
	 */
	private ArrayList<PersistentObject> allCodeLabelLayoutPrices;
	private ArrayList<PersistentObject> allCustomerServiceCostsPrices;
	private ArrayList<CustomersPerCluster> allCustomersPerCluster;
	private ArrayList<CustomerExchangeCharge> allExchangeChargePrices;
	private ArrayList<CustomerInsurancePrice> allInsurancePrices;
	private ArrayList<PersistentObject> allNameLabelLayoutPrices;
	private ArrayList<CustomerPrepCharge> allPrepChargePrices;
	private ArrayList<PersistentObject> allRestockingFeePrices;
	private ArrayList<CustomerSpecialCharge> allSpecialCharges;
	private ArrayList<PersistentObject> allStockChargePrices;
	private ArrayList<VisitingMonth> allVisitingMonths;
	private int allocationMethod;
	/**
	 * Stored as a byte, unlike the int settings, so the value is limited to -128..127 and setters
	 * need a byte argument.
	 */
	private byte allowChargeMinRent;
	private byte allowChargeReturnRent;
	private int allowRecalcPlannedData;
	private int associationType;
	private double autoSoilPercentage;
	private String billToCustomer;
	private double bonus;
	/**
	 * Of the Customer-typed fields (bonusCustomer, commonCustomer, otherCustomer, sortCustomer),
	 * only otherCustomer is read by a method in this class, in getRelatedCustomer.
	 */
	private Customer bonusCustomer;
	private int bonusInterval;
	private int bonusPaidTo;
	private String bonusRemark;
	private int cancelAdvancePeriod;
	private Date certifRecDate;
	private String certificate;
	private Chain chain;
	private int chargeAmortizedUniqueItems;
	private int chargeLossForPoolItems;
	private Date chargeLossReferenceDate;
	private int chargeLossUniquePoolDays;
	private int chargeRepairCog;
	private int chargeRepairs;
	/**
	 * cityTaxAuthority and countyTaxAuthority share the CityCounty type, so the compiler cannot
	 * catch one being set where the other was meant.
	 */
	private CityCounty cityTaxAuthority;
	private String cocNumber;
	private LabelLayout codeLabelLayout;
	private Customer commonCustomer;
	private CommunicationMethod communicationMethod;
	/**
	 * The contact's own customer field is not compared with this customer when it is set here.
	 */
	private ContactPerson consignmentContactPerson;
	private FormLayout consignmentNoteLayout;
	private int consignmentNoteLevel;
	private double contractCoefficient;
	private int contractPeriod;
	private int contractUsage;
	private long contractWeeksLeft;
	/**
	 * Null until set; its code and description are what the country arguments of
	 * Address.getAddressFormatedByCountryCode expect.
	 */
	private Country country;
	private CityCounty countyTaxAuthority;
	private CreditCardChargeSchedule creditCardChargeSchedule;
	private String crmCustomerNumber;
	private String csvFileSeparator;
	/**
	 * currency, invoiceCurrency and plantCurrency are three separate references.
	 * useSpecificInvoiceCurrency is an int stored as given, and no method here chooses between the
	 * currencies.
	 */
	private Currency currency;
	private long custInterfaceID;
	private long custInterfaceRecNum;
	/**
	 * These companion objects group further settings. Each is null until set and is replaced
	 * whole, not merged, by its setter.
	 */
	private CustomerBillingInfo customerBillingInfo;
	private CustomerBudgetProtection customerBudgetProtection;
	private ArrayList<CustomerContainerType> customerContainerTypes;
	private CustomerEnvInfo customerEnvInfo;
	private CustomerExtraInfo customerExtraInfo;
	private CustomerGarmentCharges customerGarmentCharges;
	private CustomerGeneral customerGeneral;
	private CustomerInternetOptions customerInternetOptions;
	private CustomerLockerManagement customerLockerManagement;
	private CustomerRanking customerRanking;
	/**
	 * Selects the branch taken by getRelatedCustomer; its default of 0 makes that method return
	 * null.
	 */
	private int customerRelated;
	private CustomerResidentialSettings customerResidentialSettings;
	private CustomerRouteInfo customerRouteInfo;
	private CustomerStockChargeInfo customerStockChargeInfo;
	private int customerType;
	/**
	 * dateActive, dateInactive and the active flag are stored independently. Setting the flag does
	 * not touch the dates, and the dates do not change the flag.
	 */
	private Date dateActive;
	private Date dateInactive;
	/**
	 * A short, so setters need a short argument and values are limited to -32768..32767.
	 */
	private short daysNoPrepCharge;
	private short daysSpecialGrade;
	/**
	 * Debtor must be a Customer subtype, since getRelatedCustomer returns this field as a
	 * Customer.
	 */
	private Debtor debtor;
	private BusinessUnit defaultBU;
	private BusinessUnit defaultInvoiceBU;
	private FormLayout deliveryNoteLayout;
	private DeliveryTerm deliveryTerm;
	private int delnoteForBulkputupItems;
	private double directInvMinimumAmount;
	private int directInvSalesNotesType;
	/**
	 * The accessors are spelled getEMail and setEMail, the same as in ContactPerson.
	 */
	private String eMail;
	private EDIInfo ediInfo;
	private int ediMethod;
	private String ediValue1;
	private String ediValue2;
	private String ediValue3;
	private String ediValue4;
	private int emblemSpecification;
	private String encryptedId;
	private Timestamp exportDateFin;
	private String extraname1;
	private String extraname2;
	private String faxNo;
	/**
	 * firstDaysGrade, firstIssueGrade and qualityGrade are three separate QualityGrade references;
	 * no method here derives one from another.
	 */
	private QualityGrade firstDaysGrade;
	private QualityGrade firstIssueGrade;
	private int garmentBatchSorting;
	/**
	 * Read by isBilledGarmOnDate each time it is called, so a weekday missing from this list makes
	 * that check false for dates on that weekday.
	 */
	private ArrayList<DeliveryDay> garmentDeliveryDays;
	private int garmentInsurance;
	private int garmentRentSpecification;
	private long ilnNumber;
	private int insurancePriceType;
	private Date insuranceStartDate;
	private BusinessUnit internalBU;
	private double internalCalcPercentageCog;
	private double internalCalcPercentageLog;
	private int invWearerBreakdown;
	/**
	 * invoiceAddress, mailAddress and visitAddress are independent references. If two of them
	 * point to the same Address object, editing it changes both.
	 */
	private Address invoiceAddress;
	/**
	 * An id held as a long, 0 until set; nothing in this class acts on it.
	 */
	private long invoiceAdressIDToBeDeleted;
	private Cluster invoiceCluster;
	private CustomerBillingComment invoiceComment;
	private int invoiceCopies;
	private String invoiceCouplingCode;
	/**
	 * A Currency reference like currency and plantCurrency; see the note on currency.
	 */
	private Currency invoiceCurrency;
	private InvoiceFrequency invoiceFrequency;
	private FormLayout invoiceLayout;
	private String labelColor;
	private Language language;
	private String legacyCustomerNumber;
	private String legalName;
	/**
	 * Read by isBilledLinenOnDate in the same way that garmentDeliveryDays is read for garments.
	 */
	private ArrayList<DeliveryDay> linenDeliveryDays;
	private int linenOrderingMethod;
	private int linenReduceFactor;
	private String loadingProgram;
	private int lossChargeTrigger;
	/**
	 * The description in lossGraceSchemeCurrentLanguageDesc is stored apart from this object, and
	 * setting the scheme does not refresh it.
	 */
	private LossGraceScheme lossGraceScheme;
	private Date lostDate;
	private double lostRevenueAmount;
	private MISTurnoverSegment misTurnoverSegment;
	private Address mailAddress;
	private int mainCustomerType;
	private Date mainOrderCutOffDate;
	private Date mainOrderExpectedDeliveryDate;
	private MarketSegment marketSegment;
	private String markingGarment;
	/**
	 * MasterAccount must be a Customer subtype, since getRelatedCustomer returns this field for
	 * customerRelated 3.
	 */
	private MasterAccount masterAccount;
	private int masterAccountRelation;
	/**
	 * Kept apart from minimumInvoiceAmount; neither getMinimumInvoiceAmount overload reads it.
	 */
	private double minInvoiceAmountToBeReached;
	private int minRentWeeks;
	/**
	 * The base amount for both getMinimumInvoiceAmount overloads. The InvoiceHeader overload
	 * multiplies it by the weeks begun when weeklyMinInvAmount is set.
	 */
	private double minimumInvoiceAmount;
	private String name;
	private LabelLayout nameLabelLayout;
	private NationalAccount nationalAccount;
	/**
	 * Also serves as the CustomerLink customer number through the overrides at the end of the
	 * class, so setNumber and setCustomerNumber write the same value.
	 */
	private long number;
	private StockRoom orderingStockRoom;
	/**
	 * Returned by getRelatedCustomer for customerRelated 4 and 5.
	 */
	private Customer otherCustomer;
	private int outScanSort;
	private int outscanConfirmDeptCPChange;
	private int ownedContainer;
	private int paymentMethod;
	private int paymentType;
	private int phasedDeliverySalesNotes;
	private int phasedDeliveryWO;
	private String phoneNo;
	private Currency plantCurrency;
	private PlantDepartment plantDepartment;
	private String pnNumber;
	private int poRequired;
	private int preWashForGarments;
	private String priceConcernCode;
	/**
	 * Another byte setting; like allowChargeMinRent, it is limited to -128..127.
	 */
	private byte printLoadOptimizerDocument;
	private int prolongationPeriod;
	/**
	 * Unlike the linen and garment lists, this list is read by no billed-on-date check here.
	 */
	private ArrayList<DeliveryDay> pwbDeliveryDays;
	private QualityGrade qualityGrade;
	private String remark;
	private int rentPeriod;
	private int repairSpecifOnInvoice;
	private int returnGarments;
	private int returnLinen;
	private int returnRentWeeks;
	private SalesArea salesArea;
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	private double salesOrderDisc;
	private int scansOnDeliveryNote;
	private int scrutinyExcludeCheckBags;
	private int scrutinyExcludeCheckDV;
	private String searchName;
	private Language secondLanguage;
	private int sendInvoiceTo;
	private Employee serviceEmployee;
	private ServiceTeam serviceTeam;
	/**
	 * sicCode and sicCodeId are set separately, and nothing here keeps them in step.
	 */
	private String sicCode;
	private long sicCodeId;
	private String soldToCustomer;
	private Customer sortCustomer;
	private int splitInvoices;
	private int stackCheckMixedProducts;
	private int standardQtyDefinition;
	private int standardsBasedOn;
	private CustomerBillingComment statementComment;
	private States states;
	private Competitor subcontractPartner;
	private int subcontractor;
	private String taxExemptCode;
	private long tdcCode;
	private ArrayList<CustomerTransportArticle> transportArticles;
	private int useMasterAccount;
	private int useSpecificInvoiceCurrency;
	private int variableServices;
	private String vatNumber;
	private Address visitAddress;
	/**
	 * The accessors keep the lowercase c: getcNTUsageReportContactPerson and
	 * setcNTUsageReportContactPerson.
	 */
	private ContactPerson cNTUsageReportContactPerson;
	/**
	 * Starts false, so a customer built by any constructor here is inactive until setActive(true)
	 * is called.
	 */
	private boolean active;
	private boolean allowAutomaticSales;
	private boolean allowNegativeStockCount;
	private boolean allowOtherContracts;
	private boolean allowOtherPriceLists;
	private boolean allowPartialInvoicing;
	private boolean allowPrepChargePerTemplate;
	private boolean allowWearerTotalPrice;
	private boolean alternateSorting;
	private boolean autoLoadPacking;
	private boolean bonusAgreement;
	private boolean bonusPayable;
	private boolean boxDeliveryDocument;
	private boolean bulkDelivery;
	private boolean cogAllowedOnlyPLPC;
	private boolean cashDelayCharge;
	private boolean chargeLossCharge;
	private boolean chargePreCharge;
	private boolean chargeResidualValue;
	private boolean chargeRestockingFee;
	private boolean chargeServiceCosts;
	private boolean chargeStockCharge;
	private boolean chargeWashFirstIssue;
	private boolean cleanReturnFreeOfCharge;
	private boolean codeGarmentsUniquely;
	private boolean completnessCheckContainer;
	private boolean consignmentnoteToEmail;
	private boolean correctOverDeliveries;
	private boolean correctShortages;
	private boolean customGarmentCharge;
	private boolean customerUsedForStatementGeneration;
	private boolean deliveryNoteWithPrices;
	private boolean depositStockAllowed;
	private boolean depreciationLossCharge;
	private boolean directInvAllServices;
	private boolean directInvCleanWeights;
	private boolean directInvDeliveries;
	private boolean directInvSalesNotes;
	private boolean directInvSoilWeights;
	private boolean exportDelNoteInfo;
	private boolean flatRatedTypeCharge;
	private boolean galaxieIncInLossPoolWS;
	private boolean importOccupancyHHT;
	private boolean inOutscanConfirmDept;
	private boolean informPriceUpdate;
	/**
	 * A stored flag like the others; none of the setters in this class raises it when other fields
	 * change.
	 */
	private boolean informationChanged;
	/**
	 * Written by both setInheritMAPriceList and setInheritMaPriceList.
	 */
	private boolean inheritMAPriceList;
	private boolean inscanBasedForecast;
	private boolean internetOrdering;
	private boolean lockerManagement;
	private boolean minInvoicePerSplitGroup;
	private boolean newCRMInterface;
	private boolean notChargeOutstandingLoans;
	private boolean occupancyFromStockCount;
	private boolean outscanconfirmwearerchng;
	private boolean ownBatch;
	private boolean ownDebtor;
	private boolean ownMasterAccount;
	private boolean passerByCustomer;
	private boolean previousUsesBundles;
	private boolean printTaxOnAppendix;
	private boolean receiveFromLaundryScan;
	private boolean restrictOnMAProducts;
	private boolean returnSameContainer;
	private boolean routeAssistantOnSiteSoilScan;
	private boolean saveGarmentDeliveryDays;
	private boolean saveLinenDeliveryDays;
	private boolean savePwbDeliveryDays;
	private boolean seasonAutoflagAllowed;
	private boolean sendToLaundryScan;
	private boolean showReasonCodeOutscan;
	private boolean signatureRequired;
	private boolean soilCount;
	private boolean splitInvoicesPerActivity;
	private boolean suppressColDelNoteLinen;
	private boolean suppressPrintDelNote;
	private boolean suppressPrintDelNoteBatch;
	private boolean swingSuitDelivery;
	private boolean targetAccount;
	private boolean taxable;
	private boolean useContractCoefficient;
	private boolean useCoverPage;
	private boolean useProdSizeSurchargePricing;
	private boolean usesBundles;
	private boolean usesGarmentDispenser;
	private boolean wearerGarmentsBudget;
	/**
	 * Switches getMinimumInvoiceAmount(InvoiceHeader) from the flat minimum to the per-week
	 * minimum; the overload without arguments ignores it.
	 */
	private boolean weeklyMinInvAmount;
	private boolean cNTUsageReportToEmail;
	private Date contractEndDate;
	private String dummyString;
	private Date firstServiceDate;
	private boolean hasRagReasons;
	/**
	 * Stored text, not derived from lossGraceScheme.
	 */
	private String lossGraceSchemeCurrentLanguageDesc;
	/**
	 * useDispenserObligated and usesGarmentDispenser are independent, as are useLockerObligated
	 * and lockerManagement; any combination can be stored.
	 */
	private boolean useDispenserObligated;
	private boolean useLockerObligated;
	private ArrayList<CustomerDownPayment> allCustomerDownPayments;
	/**
	 * A raw ArrayList, so elements come back as Object, callers must cast them, and the compiler
	 * does not check what is added.
	 */
	private ArrayList allDeliverySchemes;
	/**
	 * A stored count, not computed from any list in this class.
	 */
	private int nrActiveDepartments;
	private ArrayList<CustomerActivities> allCustomerActivities;
	private int contractPurchaseOrderType;

	/**
	 * Leaves every field declared here at its Java default: null references, 0 numbers and false
	 * flags.
	 */
	public Customer()
	{
		super();
	}

	/**
	 * Passes the id to the superclass; number stays 0, so getCustomerNumber also returns 0 until
	 * it is set.
	 */
	public Customer(long id)
	{
		super(id);
	}

	/**
	 * The accessor is spelled ABS in capitals while the field is absDelToCustomer.
	 */
	public String getABSDelToCustomer()
	{
		return absDelToCustomer;
	}

	public void setABSDelToCustomer(String absDelToCustomer)
	{
		this.absDelToCustomer = absDelToCustomer;
	}

	public AcquisitionCode getAcquisitionCode()
	{
		return acquisitionCode;
	}

	public void setAcquisitionCode(AcquisitionCode acquisitionCode)
	{
		this.acquisitionCode = acquisitionCode;
	}

	/**
	 * Returns the stored list itself, or null if none was set.
	 */
	public ArrayList<CustomerCashDelayCharge> getAllCashDelayChargePrices()
	{
		return allCashDelayChargePrices;
	}

	/**
	 * Keeps the caller's list, so later changes the caller makes to it show up here.
	 */
	public void setAllCashDelayChargePrices(ArrayList<CustomerCashDelayCharge> allCashDelayChargePrices)
	{
		this.allCashDelayChargePrices = allCashDelayChargePrices;
	}

	/**
	 * Elements come back as PersistentObject and must be cast before their prices can be read.
	 */
	public ArrayList<PersistentObject> getAllCodeLabelLayoutPrices()
	{
		return allCodeLabelLayoutPrices;
	}

	public void setAllCodeLabelLayoutPrices(ArrayList<PersistentObject> allCodeLabelLayoutPrices)
	{
		this.allCodeLabelLayoutPrices = allCodeLabelLayoutPrices;
	}

	public ArrayList<PersistentObject> getAllCustomerServiceCostsPrices()
	{
		return allCustomerServiceCostsPrices;
	}

	public void setAllCustomerServiceCostsPrices(ArrayList<PersistentObject> allCustomerServiceCostsPrices)
	{
		this.allCustomerServiceCostsPrices = allCustomerServiceCostsPrices;
	}

	public ArrayList<CustomersPerCluster> getAllCustomersPerCluster()
	{
		return allCustomersPerCluster;
	}

	public void setAllCustomersPerCluster(ArrayList<CustomersPerCluster> allCustomersPerCluster)
	{
		this.allCustomersPerCluster = allCustomersPerCluster;
	}

	public ArrayList<CustomerExchangeCharge> getAllExchangeChargePrices()
	{
		return allExchangeChargePrices;
	}

	public void setAllExchangeChargePrices(ArrayList<CustomerExchangeCharge> allExchangeChargePrices)
	{
		this.allExchangeChargePrices = allExchangeChargePrices;
	}

	public ArrayList<CustomerInsurancePrice> getAllInsurancePrices()
	{
		return allInsurancePrices;
	}

	public void setAllInsurancePrices(ArrayList<CustomerInsurancePrice> allInsurancePrices)
	{
		this.allInsurancePrices = allInsurancePrices;
	}

	public ArrayList<PersistentObject> getAllNameLabelLayoutPrices()
	{
		return allNameLabelLayoutPrices;
	}

	public void setAllNameLabelLayoutPrices(ArrayList<PersistentObject> allNameLabelLayoutPrices)
	{
		this.allNameLabelLayoutPrices = allNameLabelLayoutPrices;
	}

	public ArrayList<CustomerPrepCharge> getAllPrepChargePrices()
	{
		return allPrepChargePrices;
	}

	public void setAllPrepChargePrices(ArrayList<CustomerPrepCharge> allPrepChargePrices)
	{
		this.allPrepChargePrices = allPrepChargePrices;
	}

	public ArrayList<PersistentObject> getAllRestockingFeePrices()
	{
		return allRestockingFeePrices;
	}

	public void setAllRestockingFeePrices(ArrayList<PersistentObject> allRestockingFeePrices)
	{
		this.allRestockingFeePrices = allRestockingFeePrices;
	}

	public ArrayList<CustomerSpecialCharge> getAllSpecialCharges()
	{
		return allSpecialCharges;
	}

	public void setAllSpecialCharges(ArrayList<CustomerSpecialCharge> allSpecialCharges)
	{
		this.allSpecialCharges = allSpecialCharges;
	}

	public ArrayList<PersistentObject> getAllStockChargePrices()
	{
		return allStockChargePrices;
	}

	public void setAllStockChargePrices(ArrayList<PersistentObject> allStockChargePrices)
	{
		this.allStockChargePrices = allStockChargePrices;
	}

	public ArrayList<VisitingMonth> getAllVisitingMonths()
	{
		return allVisitingMonths;
	}

	public void setAllVisitingMonths(ArrayList<VisitingMonth> allVisitingMonths)
	{
		this.allVisitingMonths = allVisitingMonths;
	}

	public int getAllocationMethod()
	{
		return allocationMethod;
	}

	public void setAllocationMethod(int allocationMethod)
	{
		this.allocationMethod = allocationMethod;
	}

	/**
	 * The byte widens to int in comparisons, so comparing with int literals works without a cast.
	 */
	public byte getAllowChargeMinRent()
	{
		return allowChargeMinRent;
	}

	/**
	 * Java does not narrow int arguments in method calls, so setAllowChargeMinRent(1) does not
	 * compile; pass (byte) 1 instead.
	 */
	public void setAllowChargeMinRent(byte allowChargeMinRent)
	{
		this.allowChargeMinRent = allowChargeMinRent;
	}

	public byte getAllowChargeReturnRent()
	{
		return allowChargeReturnRent;
	}

	public void setAllowChargeReturnRent(byte allowChargeReturnRent)
	{
		this.allowChargeReturnRent = allowChargeReturnRent;
	}

	public int getAllowRecalcPlannedData()
	{
		return allowRecalcPlannedData;
	}

	public void setAllowRecalcPlannedData(int allowRecalcPlannedData)
	{
		this.allowRecalcPlannedData = allowRecalcPlannedData;
	}

	public int getAssociationType()
	{
		return associationType;
	}

	public void setAssociationType(int associationType)
	{
		this.associationType = associationType;
	}

	public double getAutoSoilPercentage()
	{
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage)
	{
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public String getBillToCustomer()
	{
		return billToCustomer;
	}

	public void setBillToCustomer(String billToCustomer)
	{
		this.billToCustomer = billToCustomer;
	}

	public double getBonus()
	{
		return bonus;
	}

	public void setBonus(double bonus)
	{
		this.bonus = bonus;
	}

	/**
	 * May be null; no method in this class reads it.
	 */
	public Customer getBonusCustomer()
	{
		return bonusCustomer;
	}

	public void setBonusCustomer(Customer bonusCustomer)
	{
		this.bonusCustomer = bonusCustomer;
	}

	public int getBonusInterval()
	{
		return bonusInterval;
	}

	public void setBonusInterval(int bonusInterval)
	{
		this.bonusInterval = bonusInterval;
	}

	public int getBonusPaidTo()
	{
		return bonusPaidTo;
	}

	public void setBonusPaidTo(int bonusPaidTo)
	{
		this.bonusPaidTo = bonusPaidTo;
	}

	public String getBonusRemark()
	{
		return bonusRemark;
	}

	public void setBonusRemark(String bonusRemark)
	{
		this.bonusRemark = bonusRemark;
	}

	public int getCancelAdvancePeriod()
	{
		return cancelAdvancePeriod;
	}

	public void setCancelAdvancePeriod(int cancelAdvancePeriod)
	{
		this.cancelAdvancePeriod = cancelAdvancePeriod;
	}

	public Date getCertifRecDate()
	{
		return certifRecDate;
	}

	public void setCertifRecDate(Date certifRecDate)
	{
		this.certifRecDate = certifRecDate;
	}

	public String getCertificate()
	{
		return certificate;
	}

	public void setCertificate(String certificate)
	{
		this.certificate = certificate;
	}

	public Chain getChain()
	{
		return chain;
	}

	public void setChain(Chain chain)
	{
		this.chain = chain;
	}

	public int getChargeAmortizedUniqueItems()
	{
		return chargeAmortizedUniqueItems;
	}

	public void setChargeAmortizedUniqueItems(int chargeAmortizedUniqueItems)
	{
		this.chargeAmortizedUniqueItems = chargeAmortizedUniqueItems;
	}

	public int getChargeLossForPoolItems()
	{
		return chargeLossForPoolItems;
	}

	public void setChargeLossForPoolItems(int chargeLossForPoolItems)
	{
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public Date getChargeLossReferenceDate()
	{
		return chargeLossReferenceDate;
	}

	public void setChargeLossReferenceDate(Date chargeLossReferenceDate)
	{
		this.chargeLossReferenceDate = chargeLossReferenceDate;
	}

	public int getChargeLossUniquePoolDays()
	{
		return chargeLossUniquePoolDays;
	}

	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays)
	{
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public int getChargeRepairCog()
	{
		return chargeRepairCog;
	}

	public void setChargeRepairCog(int chargeRepairCog)
	{
		this.chargeRepairCog = chargeRepairCog;
	}

	public int getChargeRepairs()
	{
		return chargeRepairs;
	}

	public void setChargeRepairs(int chargeRepairs)
	{
		this.chargeRepairs = chargeRepairs;
	}

	public CityCounty getCityTaxAuthority()
	{
		return cityTaxAuthority;
	}

	public void setCityTaxAuthority(CityCounty cityTaxAuthority)
	{
		this.cityTaxAuthority = cityTaxAuthority;
	}

	public String getCocNumber()
	{
		return cocNumber;
	}

	public void setCocNumber(String cocNumber)
	{
		this.cocNumber = cocNumber;
	}

	public LabelLayout getCodeLabelLayout()
	{
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout)
	{
		this.codeLabelLayout = codeLabelLayout;
	}

	public Customer getCommonCustomer()
	{
		return commonCustomer;
	}

	public void setCommonCustomer(Customer commonCustomer)
	{
		this.commonCustomer = commonCustomer;
	}

	public CommunicationMethod getCommunicationMethod()
	{
		return communicationMethod;
	}

	public void setCommunicationMethod(CommunicationMethod communicationMethod)
	{
		this.communicationMethod = communicationMethod;
	}

	public ContactPerson getConsignmentContactPerson()
	{
		return consignmentContactPerson;
	}

	public void setConsignmentContactPerson(ContactPerson consignmentContactPerson)
	{
		this.consignmentContactPerson = consignmentContactPerson;
	}

	public FormLayout getConsignmentNoteLayout()
	{
		return consignmentNoteLayout;
	}

	public void setConsignmentNoteLayout(FormLayout consignmentNoteLayout)
	{
		this.consignmentNoteLayout = consignmentNoteLayout;
	}

	public int getConsignmentNoteLevel()
	{
		return consignmentNoteLevel;
	}

	public void setConsignmentNoteLevel(int consignmentNoteLevel)
	{
		this.consignmentNoteLevel = consignmentNoteLevel;
	}

	public double getContractCoefficient()
	{
		return contractCoefficient;
	}

	public void setContractCoefficient(double contractCoefficient)
	{
		this.contractCoefficient = contractCoefficient;
	}

	public int getContractPeriod()
	{
		return contractPeriod;
	}

	public void setContractPeriod(int contractPeriod)
	{
		this.contractPeriod = contractPeriod;
	}

	public int getContractUsage()
	{
		return contractUsage;
	}

	public void setContractUsage(int contractUsage)
	{
		this.contractUsage = contractUsage;
	}

	public long getContractWeeksLeft()
	{
		return contractWeeksLeft;
	}

	public void setContractWeeksLeft(long contractWeeksLeft)
	{
		this.contractWeeksLeft = contractWeeksLeft;
	}

	/**
	 * Null until set. Address.getAddressFormatedByCountryCode accepts null for both country
	 * arguments, and then uses the zip-then-city layout and adds no country line.
	 */
	public Country getCountry()
	{
		return country;
	}

	public void setCountry(Country country)
	{
		this.country = country;
	}

	public CityCounty getCountyTaxAuthority()
	{
		return countyTaxAuthority;
	}

	public void setCountyTaxAuthority(CityCounty countyTaxAuthority)
	{
		this.countyTaxAuthority = countyTaxAuthority;
	}

	public CreditCardChargeSchedule getCreditCardChargeSchedule()
	{
		return creditCardChargeSchedule;
	}

	public void setCreditCardChargeSchedule(CreditCardChargeSchedule creditCardChargeSchedule)
	{
		this.creditCardChargeSchedule = creditCardChargeSchedule;
	}

	public String getCrmCustomerNumber()
	{
		return crmCustomerNumber;
	}

	public void setCrmCustomerNumber(String crmCustomerNumber)
	{
		this.crmCustomerNumber = crmCustomerNumber;
	}

	public String getCsvFileSeparator()
	{
		return csvFileSeparator;
	}

	public void setCsvFileSeparator(String csvFileSeparator)
	{
		this.csvFileSeparator = csvFileSeparator;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public long getCustInterfaceID()
	{
		return custInterfaceID;
	}

	public void setCustInterfaceID(long custInterfaceID)
	{
		this.custInterfaceID = custInterfaceID;
	}

	public long getCustInterfaceRecNum()
	{
		return custInterfaceRecNum;
	}

	public void setCustInterfaceRecNum(long custInterfaceRecNum)
	{
		this.custInterfaceRecNum = custInterfaceRecNum;
	}

	/**
	 * Null until set; the companion objects are not created on demand.
	 */
	public CustomerBillingInfo getCustomerBillingInfo()
	{
		return customerBillingInfo;
	}

	public void setCustomerBillingInfo(CustomerBillingInfo customerBillingInfo)
	{
		this.customerBillingInfo = customerBillingInfo;
	}

	public CustomerBudgetProtection getCustomerBudgetProtection()
	{
		return customerBudgetProtection;
	}

	public void setCustomerBudgetProtection(CustomerBudgetProtection customerBudgetProtection)
	{
		this.customerBudgetProtection = customerBudgetProtection;
	}

	public ArrayList<CustomerContainerType> getCustomerContainerTypes()
	{
		return customerContainerTypes;
	}

	public void setCustomerContainerTypes(ArrayList<CustomerContainerType> customerContainerTypes)
	{
		this.customerContainerTypes = customerContainerTypes;
	}

	public CustomerEnvInfo getCustomerEnvInfo()
	{
		return customerEnvInfo;
	}

	public void setCustomerEnvInfo(CustomerEnvInfo customerEnvInfo)
	{
		this.customerEnvInfo = customerEnvInfo;
	}

	public CustomerExtraInfo getCustomerExtraInfo()
	{
		return customerExtraInfo;
	}

	public void setCustomerExtraInfo(CustomerExtraInfo customerExtraInfo)
	{
		this.customerExtraInfo = customerExtraInfo;
	}

	public CustomerGarmentCharges getCustomerGarmentCharges()
	{
		return customerGarmentCharges;
	}

	public void setCustomerGarmentCharges(CustomerGarmentCharges customerGarmentCharges)
	{
		this.customerGarmentCharges = customerGarmentCharges;
	}

	public CustomerGeneral getCustomerGeneral()
	{
		return customerGeneral;
	}

	public void setCustomerGeneral(CustomerGeneral customerGeneral)
	{
		this.customerGeneral = customerGeneral;
	}

	public CustomerInternetOptions getCustomerInternetOptions()
	{
		return customerInternetOptions;
	}

	public void setCustomerInternetOptions(CustomerInternetOptions customerInternetOptions)
	{
		this.customerInternetOptions = customerInternetOptions;
	}

	public CustomerLockerManagement getCustomerLockerManagement()
	{
		return customerLockerManagement;
	}

	public void setCustomerLockerManagement(CustomerLockerManagement customerLockerManagement)
	{
		this.customerLockerManagement = customerLockerManagement;
	}

	public CustomerRanking getCustomerRanking()
	{
		return customerRanking;
	}

	public void setCustomerRanking(CustomerRanking customerRanking)
	{
		this.customerRanking = customerRanking;
	}

	public int getCustomerRelated()
	{
		return customerRelated;
	}

	/**
	 * Any value outside 1..5, including the default 0, makes getRelatedCustomer return null.
	 */
	public void setCustomerRelated(int customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public CustomerResidentialSettings getCustomerResidentialSettings()
	{
		return customerResidentialSettings;
	}

	public void setCustomerResidentialSettings(CustomerResidentialSettings customerResidentialSettings)
	{
		this.customerResidentialSettings = customerResidentialSettings;
	}

	public CustomerRouteInfo getCustomerRouteInfo()
	{
		return customerRouteInfo;
	}

	public void setCustomerRouteInfo(CustomerRouteInfo customerRouteInfo)
	{
		this.customerRouteInfo = customerRouteInfo;
	}

	public CustomerStockChargeInfo getCustomerStockChargeInfo()
	{
		return customerStockChargeInfo;
	}

	public void setCustomerStockChargeInfo(CustomerStockChargeInfo customerStockChargeInfo)
	{
		this.customerStockChargeInfo = customerStockChargeInfo;
	}

	public int getCustomerType()
	{
		return customerType;
	}

	public void setCustomerType(int customerType)
	{
		this.customerType = customerType;
	}

	/**
	 * A java.sql.Date, which extends java.util.Date, so it can be passed straight to
	 * isBilledLinenOnDate or isBilledGarmOnDate.
	 */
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

	public short getDaysNoPrepCharge()
	{
		return daysNoPrepCharge;
	}

	/**
	 * Needs a short argument, so a literal must be cast, as in setDaysNoPrepCharge((short) 5).
	 */
	public void setDaysNoPrepCharge(short daysNoPrepCharge)
	{
		this.daysNoPrepCharge = daysNoPrepCharge;
	}

	public short getDaysSpecialGrade()
	{
		return daysSpecialGrade;
	}

	public void setDaysSpecialGrade(short daysSpecialGrade)
	{
		this.daysSpecialGrade = daysSpecialGrade;
	}

	/**
	 * Also what getRelatedCustomer returns for customerRelated 2.
	 */
	public Debtor getDebtor()
	{
		return debtor;
	}

	/**
	 * Changes the result of getRelatedCustomer for customerRelated 2.
	 */
	public void setDebtor(Debtor debtor)
	{
		this.debtor = debtor;
	}

	public BusinessUnit getDefaultBU()
	{
		return defaultBU;
	}

	public void setDefaultBU(BusinessUnit defaultBU)
	{
		this.defaultBU = defaultBU;
	}

	public BusinessUnit getDefaultInvoiceBU()
	{
		return defaultInvoiceBU;
	}

	public void setDefaultInvoiceBU(BusinessUnit defaultInvoiceBU)
	{
		this.defaultInvoiceBU = defaultInvoiceBU;
	}

	public FormLayout getDeliveryNoteLayout()
	{
		return deliveryNoteLayout;
	}

	public void setDeliveryNoteLayout(FormLayout deliveryNoteLayout)
	{
		this.deliveryNoteLayout = deliveryNoteLayout;
	}

	public DeliveryTerm getDeliveryTerm()
	{
		return deliveryTerm;
	}

	public void setDeliveryTerm(DeliveryTerm deliveryTerm)
	{
		this.deliveryTerm = deliveryTerm;
	}

	public int getDelnoteForBulkputupItems()
	{
		return delnoteForBulkputupItems;
	}

	public void setDelnoteForBulkputupItems(int delnoteForBulkputupItems)
	{
		this.delnoteForBulkputupItems = delnoteForBulkputupItems;
	}

	public double getDirectInvMinimumAmount()
	{
		return directInvMinimumAmount;
	}

	public void setDirectInvMinimumAmount(double directInvMinimumAmount)
	{
		this.directInvMinimumAmount = directInvMinimumAmount;
	}

	public int getDirectInvSalesNotesType()
	{
		return directInvSalesNotesType;
	}

	public void setDirectInvSalesNotesType(int directInvSalesNotesType)
	{
		this.directInvSalesNotesType = directInvSalesNotesType;
	}

	public String getEMail()
	{
		return eMail;
	}

	public void setEMail(String eMail)
	{
		this.eMail = eMail;
	}

	public EDIInfo getEdiInfo()
	{
		return ediInfo;
	}

	public void setEdiInfo(EDIInfo ediInfo)
	{
		this.ediInfo = ediInfo;
	}

	public int getEdiMethod()
	{
		return ediMethod;
	}

	public void setEdiMethod(int ediMethod)
	{
		this.ediMethod = ediMethod;
	}

	public String getEdiValue1()
	{
		return ediValue1;
	}

	public void setEdiValue1(String ediValue1)
	{
		this.ediValue1 = ediValue1;
	}

	public String getEdiValue2()
	{
		return ediValue2;
	}

	public void setEdiValue2(String ediValue2)
	{
		this.ediValue2 = ediValue2;
	}

	public String getEdiValue3()
	{
		return ediValue3;
	}

	public void setEdiValue3(String ediValue3)
	{
		this.ediValue3 = ediValue3;
	}

	public String getEdiValue4()
	{
		return ediValue4;
	}

	public void setEdiValue4(String ediValue4)
	{
		this.ediValue4 = ediValue4;
	}

	public int getEmblemSpecification()
	{
		return emblemSpecification;
	}

	public void setEmblemSpecification(int emblemSpecification)
	{
		this.emblemSpecification = emblemSpecification;
	}

	public String getEncryptedId()
	{
		return encryptedId;
	}

	public void setEncryptedId(String encryptedId)
	{
		this.encryptedId = encryptedId;
	}

	public Timestamp getExportDateFin()
	{
		return exportDateFin;
	}

	public void setExportDateFin(Timestamp exportDateFin)
	{
		this.exportDateFin = exportDateFin;
	}

	public String getExtraname1()
	{
		return extraname1;
	}

	public void setExtraname1(String extraname1)
	{
		this.extraname1 = extraname1;
	}

	public String getExtraname2()
	{
		return extraname2;
	}

	public void setExtraname2(String extraname2)
	{
		this.extraname2 = extraname2;
	}

	public String getFaxNo()
	{
		return faxNo;
	}

	public void setFaxNo(String faxNo)
	{
		this.faxNo = faxNo;
	}

	public QualityGrade getFirstDaysGrade()
	{
		return firstDaysGrade;
	}

	public void setFirstDaysGrade(QualityGrade firstDaysGrade)
	{
		this.firstDaysGrade = firstDaysGrade;
	}

	public QualityGrade getFirstIssueGrade()
	{
		return firstIssueGrade;
	}

	public void setFirstIssueGrade(QualityGrade firstIssueGrade)
	{
		this.firstIssueGrade = firstIssueGrade;
	}

	public int getGarmentBatchSorting()
	{
		return garmentBatchSorting;
	}

	public void setGarmentBatchSorting(int garmentBatchSorting)
	{
		this.garmentBatchSorting = garmentBatchSorting;
	}

	/**
	 * The same list that isBilledGarmOnDate reads, so edits made through it change that method's
	 * answers.
	 */
	public ArrayList<DeliveryDay> getGarmentDeliveryDays()
	{
		return garmentDeliveryDays;
	}

	/**
	 * Keeps the caller's list. isBilledGarmOnDate reads it at call time, so later edits to the
	 * list change its answers.
	 */
	public void setGarmentDeliveryDays(ArrayList<DeliveryDay> garmentDeliveryDays)
	{
		this.garmentDeliveryDays = garmentDeliveryDays;
	}

	public int getGarmentInsurance()
	{
		return garmentInsurance;
	}

	public void setGarmentInsurance(int garmentInsurance)
	{
		this.garmentInsurance = garmentInsurance;
	}

	public int getGarmentRentSpecification()
	{
		return garmentRentSpecification;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification)
	{
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public long getIlnNumber()
	{
		return ilnNumber;
	}

	public void setIlnNumber(long ilnNumber)
	{
		this.ilnNumber = ilnNumber;
	}

	public int getInsurancePriceType()
	{
		return insurancePriceType;
	}

	public void setInsurancePriceType(int insurancePriceType)
	{
		this.insurancePriceType = insurancePriceType;
	}

	public Date getInsuranceStartDate()
	{
		return insuranceStartDate;
	}

	public void setInsuranceStartDate(Date insuranceStartDate)
	{
		this.insuranceStartDate = insuranceStartDate;
	}

	public BusinessUnit getInternalBU()
	{
		return internalBU;
	}

	public void setInternalBU(BusinessUnit internalBU)
	{
		this.internalBU = internalBU;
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

	public int getInvWearerBreakdown()
	{
		return invWearerBreakdown;
	}

	public void setInvWearerBreakdown(int invWearerBreakdown)
	{
		this.invWearerBreakdown = invWearerBreakdown;
	}

	/**
	 * With displayStreet false, Address.getAddressFormatedByCountryCode on this address gives only
	 * the city line and the country line.
	 */
	public Address getInvoiceAddress()
	{
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress)
	{
		this.invoiceAddress = invoiceAddress;
	}

	/**
	 * Spelled Adress in both accessors and in the field; tracing uses needs that spelling.
	 */
	public long getInvoiceAdressIDToBeDeleted()
	{
		return invoiceAdressIDToBeDeleted;
	}

	public void setInvoiceAdressIDToBeDeleted(long invoiceAdressIDToBeDeleted)
	{
		this.invoiceAdressIDToBeDeleted = invoiceAdressIDToBeDeleted;
	}

	public Cluster getInvoiceCluster()
	{
		return invoiceCluster;
	}

	public void setInvoiceCluster(Cluster invoiceCluster)
	{
		this.invoiceCluster = invoiceCluster;
	}

	public CustomerBillingComment getInvoiceComment()
	{
		return invoiceComment;
	}

	public void setInvoiceComment(CustomerBillingComment invoiceComment)
	{
		this.invoiceComment = invoiceComment;
	}

	public int getInvoiceCopies()
	{
		return invoiceCopies;
	}

	public void setInvoiceCopies(int invoiceCopies)
	{
		this.invoiceCopies = invoiceCopies;
	}

	public String getInvoiceCouplingCode()
	{
		return invoiceCouplingCode;
	}

	public void setInvoiceCouplingCode(String invoiceCouplingCode)
	{
		this.invoiceCouplingCode = invoiceCouplingCode;
	}

	public Currency getInvoiceCurrency()
	{
		return invoiceCurrency;
	}

	public void setInvoiceCurrency(Currency invoiceCurrency)
	{
		this.invoiceCurrency = invoiceCurrency;
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
	}

	public FormLayout getInvoiceLayout()
	{
		return invoiceLayout;
	}

	public void setInvoiceLayout(FormLayout invoiceLayout)
	{
		this.invoiceLayout = invoiceLayout;
	}

	public String getLabelColor()
	{
		return labelColor;
	}

	public void setLabelColor(String labelColor)
	{
		this.labelColor = labelColor;
	}

	public Language getLanguage()
	{
		return language;
	}

	public void setLanguage(Language language)
	{
		this.language = language;
	}

	public String getLegacyCustomerNumber()
	{
		return legacyCustomerNumber;
	}

	public void setLegacyCustomerNumber(String legacyCustomerNumber)
	{
		this.legacyCustomerNumber = legacyCustomerNumber;
	}

	public String getLegalName()
	{
		return legalName;
	}

	public void setLegalName(String legalName)
	{
		this.legalName = legalName;
	}

	/**
	 * The same list that isBilledLinenOnDate reads.
	 */
	public ArrayList<DeliveryDay> getLinenDeliveryDays()
	{
		return linenDeliveryDays;
	}

	/**
	 * Keeps the caller's list; isBilledLinenOnDate reads it at each call.
	 */
	public void setLinenDeliveryDays(ArrayList<DeliveryDay> linenDeliveryDays)
	{
		this.linenDeliveryDays = linenDeliveryDays;
	}

	public int getLinenOrderingMethod()
	{
		return linenOrderingMethod;
	}

	public void setLinenOrderingMethod(int linenOrderingMethod)
	{
		this.linenOrderingMethod = linenOrderingMethod;
	}

	public int getLinenReduceFactor()
	{
		return linenReduceFactor;
	}

	public void setLinenReduceFactor(int linenReduceFactor)
	{
		this.linenReduceFactor = linenReduceFactor;
	}

	public String getLoadingProgram()
	{
		return loadingProgram;
	}

	public void setLoadingProgram(String loadingProgram)
	{
		this.loadingProgram = loadingProgram;
	}

	public int getLossChargeTrigger()
	{
		return lossChargeTrigger;
	}

	public void setLossChargeTrigger(int lossChargeTrigger)
	{
		this.lossChargeTrigger = lossChargeTrigger;
	}

	public LossGraceScheme getLossGraceScheme()
	{
		return lossGraceScheme;
	}

	/**
	 * Does not update lossGraceSchemeCurrentLanguageDesc; set that separately if the description
	 * must match.
	 */
	public void setLossGraceScheme(LossGraceScheme lossGraceScheme)
	{
		this.lossGraceScheme = lossGraceScheme;
	}

	public Date getLostDate()
	{
		return lostDate;
	}

	public void setLostDate(Date lostDate)
	{
		this.lostDate = lostDate;
	}

	public double getLostRevenueAmount()
	{
		return lostRevenueAmount;
	}

	public void setLostRevenueAmount(double lostRevenueAmount)
	{
		this.lostRevenueAmount = lostRevenueAmount;
	}

	/**
	 * The accessors spell MIS in capitals while the field is misTurnoverSegment.
	 */
	public MISTurnoverSegment getMISTurnoverSegment()
	{
		return misTurnoverSegment;
	}

	public void setMISTurnoverSegment(MISTurnoverSegment misTurnoverSegment)
	{
		this.misTurnoverSegment = misTurnoverSegment;
	}

	public Address getMailAddress()
	{
		return mailAddress;
	}

	public void setMailAddress(Address mailAddress)
	{
		this.mailAddress = mailAddress;
	}

	public int getMainCustomerType()
	{
		return mainCustomerType;
	}

	public void setMainCustomerType(int mainCustomerType)
	{
		this.mainCustomerType = mainCustomerType;
	}

	public Date getMainOrderCutOffDate()
	{
		return mainOrderCutOffDate;
	}

	public void setMainOrderCutOffDate(Date mainOrderCutOffDate)
	{
		this.mainOrderCutOffDate = mainOrderCutOffDate;
	}

	public Date getMainOrderExpectedDeliveryDate()
	{
		return mainOrderExpectedDeliveryDate;
	}

	public void setMainOrderExpectedDeliveryDate(Date mainOrderExpectedDeliveryDate)
	{
		this.mainOrderExpectedDeliveryDate = mainOrderExpectedDeliveryDate;
	}

	public MarketSegment getMarketSegment()
	{
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment)
	{
		this.marketSegment = marketSegment;
	}

	public String getMarkingGarment()
	{
		return markingGarment;
	}

	public void setMarkingGarment(String markingGarment)
	{
		this.markingGarment = markingGarment;
	}

	public MasterAccount getMasterAccount()
	{
		return masterAccount;
	}

	/**
	 * Changes the result of getRelatedCustomer for customerRelated 3.
	 */
	public void setMasterAccount(MasterAccount masterAccount)
	{
		this.masterAccount = masterAccount;
	}

	public int getMasterAccountRelation()
	{
		return masterAccountRelation;
	}

	public void setMasterAccountRelation(int masterAccountRelation)
	{
		this.masterAccountRelation = masterAccountRelation;
	}

	public double getMinInvoiceAmountToBeReached()
	{
		return minInvoiceAmountToBeReached;
	}

	public void setMinInvoiceAmountToBeReached(double minInvoiceAmountToBeReached)
	{
		this.minInvoiceAmountToBeReached = minInvoiceAmountToBeReached;
	}

	public int getMinRentWeeks()
	{
		return minRentWeeks;
	}

	public void setMinRentWeeks(int minRentWeeks)
	{
		this.minRentWeeks = minRentWeeks;
	}

	/**
	 * Always returns the flat amount, whatever weeklyMinInvAmount says; use the InvoiceHeader
	 * overload for the per-week figure.
	 */
	public double getMinimumInvoiceAmount()
	{
		return minimumInvoiceAmount;
	}

	/**
	 * When weeklyMinInvAmount is set, this value is also the per-week amount.
	 */
	public void setMinimumInvoiceAmount(double minimumInvoiceAmount)
	{
		this.minimumInvoiceAmount = minimumInvoiceAmount;
	}

	/** The minimum amount of the invoice: per week of its period (start to end date, weeks begun) when the minimum is weekly, else the minimum. */
	public double getMinimumInvoiceAmount(obvatia.bl.billing.InvoiceHeader invoiceHeader)
	{
		// Falls back to the flat minimum when the weekly flag is off or the header or either date
		// is missing, so a null header does not throw here.
		if (!weeklyMinInvAmount || invoiceHeader == null || invoiceHeader.getStartDate() == null || invoiceHeader.getEndDate() == null)
			return minimumInvoiceAmount;
		// The day count includes both ends: start on the 1st and end on the 10th gives 9 days of
		// milliseconds plus 1, so 10. The division truncates any part of a day.
		long days = (invoiceHeader.getEndDate().getTime() - invoiceHeader.getStartDate().getTime()) / (24L * 60 * 60 * 1000) + 1;
		// Weeks begun is (days + 6) / 7, so 10 days gives 16 / 7 = 2 and a minimum of 50 becomes
		// 100; 7 days gives 1 week and 8 days gives 2. An end date before the start gives 0 weeks
		// or fewer, which Math.max raises to 1.
		return minimumInvoiceAmount * Math.max(1, (days + 6) / 7);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public LabelLayout getNameLabelLayout()
	{
		return nameLabelLayout;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout)
	{
		this.nameLabelLayout = nameLabelLayout;
	}

	public NationalAccount getNationalAccount()
	{
		return nationalAccount;
	}

	public void setNationalAccount(NationalAccount nationalAccount)
	{
		this.nationalAccount = nationalAccount;
	}

	public long getNumber()
	{
		return number;
	}

	/**
	 * Also written by setCustomerNumber, so the customer number and the link number cannot differ.
	 */
	public void setNumber(long number)
	{
		this.number = number;
	}

	public StockRoom getOrderingStockRoom()
	{
		return orderingStockRoom;
	}

	public void setOrderingStockRoom(StockRoom orderingStockRoom)
	{
		this.orderingStockRoom = orderingStockRoom;
	}

	public Customer getOtherCustomer()
	{
		return otherCustomer;
	}

	/**
	 * Changes the result of getRelatedCustomer for customerRelated 4 and 5.
	 */
	public void setOtherCustomer(Customer otherCustomer)
	{
		this.otherCustomer = otherCustomer;
	}

	public int getOutScanSort()
	{
		return outScanSort;
	}

	public void setOutScanSort(int outScanSort)
	{
		this.outScanSort = outScanSort;
	}

	public int getOutscanConfirmDeptCPChange()
	{
		return outscanConfirmDeptCPChange;
	}

	public void setOutscanConfirmDeptCPChange(int outscanConfirmDeptCPChange)
	{
		this.outscanConfirmDeptCPChange = outscanConfirmDeptCPChange;
	}

	public int getOwnedContainer()
	{
		return ownedContainer;
	}

	public void setOwnedContainer(int ownedContainer)
	{
		this.ownedContainer = ownedContainer;
	}

	public int getPaymentMethod()
	{
		return paymentMethod;
	}

	public void setPaymentMethod(int paymentMethod)
	{
		this.paymentMethod = paymentMethod;
	}

	public int getPaymentType()
	{
		return paymentType;
	}

	public void setPaymentType(int paymentType)
	{
		this.paymentType = paymentType;
	}

	public int getPhasedDeliverySalesNotes()
	{
		return phasedDeliverySalesNotes;
	}

	public void setPhasedDeliverySalesNotes(int phasedDeliverySalesNotes)
	{
		this.phasedDeliverySalesNotes = phasedDeliverySalesNotes;
	}

	public int getPhasedDeliveryWO()
	{
		return phasedDeliveryWO;
	}

	public void setPhasedDeliveryWO(int phasedDeliveryWO)
	{
		this.phasedDeliveryWO = phasedDeliveryWO;
	}

	public String getPhoneNo()
	{
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo)
	{
		this.phoneNo = phoneNo;
	}

	public Currency getPlantCurrency()
	{
		return plantCurrency;
	}

	public void setPlantCurrency(Currency plantCurrency)
	{
		this.plantCurrency = plantCurrency;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public String getPnNumber()
	{
		return pnNumber;
	}

	public void setPnNumber(String pnNumber)
	{
		this.pnNumber = pnNumber;
	}

	public int getPoRequired()
	{
		return poRequired;
	}

	public void setPoRequired(int poRequired)
	{
		this.poRequired = poRequired;
	}

	public int getPreWashForGarments()
	{
		return preWashForGarments;
	}

	public void setPreWashForGarments(int preWashForGarments)
	{
		this.preWashForGarments = preWashForGarments;
	}

	public String getPriceConcernCode()
	{
		return priceConcernCode;
	}

	public void setPriceConcernCode(String priceConcernCode)
	{
		this.priceConcernCode = priceConcernCode;
	}

	public byte getPrintLoadOptimizerDocument()
	{
		return printLoadOptimizerDocument;
	}

	public void setPrintLoadOptimizerDocument(byte printLoadOptimizerDocument)
	{
		this.printLoadOptimizerDocument = printLoadOptimizerDocument;
	}

	public int getProlongationPeriod()
	{
		return prolongationPeriod;
	}

	public void setProlongationPeriod(int prolongationPeriod)
	{
		this.prolongationPeriod = prolongationPeriod;
	}

	public ArrayList<DeliveryDay> getPwbDeliveryDays()
	{
		return pwbDeliveryDays;
	}

	public void setPwbDeliveryDays(ArrayList<DeliveryDay> pwbDeliveryDays)
	{
		this.pwbDeliveryDays = pwbDeliveryDays;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public int getRentPeriod()
	{
		return rentPeriod;
	}

	public void setRentPeriod(int rentPeriod)
	{
		this.rentPeriod = rentPeriod;
	}

	public int getRepairSpecifOnInvoice()
	{
		return repairSpecifOnInvoice;
	}

	public void setRepairSpecifOnInvoice(int repairSpecifOnInvoice)
	{
		this.repairSpecifOnInvoice = repairSpecifOnInvoice;
	}

	public int getReturnGarments()
	{
		return returnGarments;
	}

	public void setReturnGarments(int returnGarments)
	{
		this.returnGarments = returnGarments;
	}

	public int getReturnLinen()
	{
		return returnLinen;
	}

	public void setReturnLinen(int returnLinen)
	{
		this.returnLinen = returnLinen;
	}

	public int getReturnRentWeeks()
	{
		return returnRentWeeks;
	}

	public void setReturnRentWeeks(int returnRentWeeks)
	{
		this.returnRentWeeks = returnRentWeeks;
	}

	public SalesArea getSalesArea()
	{
		return salesArea;
	}

	public void setSalesArea(SalesArea salesArea)
	{
		this.salesArea = salesArea;
	}

	public Employee getSalesEmployee1()
	{
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1)
	{
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2()
	{
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2)
	{
		this.salesEmployee2 = salesEmployee2;
	}

	public double getSalesOrderDisc()
	{
		return salesOrderDisc;
	}

	public void setSalesOrderDisc(double salesOrderDisc)
	{
		this.salesOrderDisc = salesOrderDisc;
	}

	public int getScansOnDeliveryNote()
	{
		return scansOnDeliveryNote;
	}

	public void setScansOnDeliveryNote(int scansOnDeliveryNote)
	{
		this.scansOnDeliveryNote = scansOnDeliveryNote;
	}

	public int getScrutinyExcludeCheckBags()
	{
		return scrutinyExcludeCheckBags;
	}

	public void setScrutinyExcludeCheckBags(int scrutinyExcludeCheckBags)
	{
		this.scrutinyExcludeCheckBags = scrutinyExcludeCheckBags;
	}

	public int getScrutinyExcludeCheckDV()
	{
		return scrutinyExcludeCheckDV;
	}

	public void setScrutinyExcludeCheckDV(int scrutinyExcludeCheckDV)
	{
		this.scrutinyExcludeCheckDV = scrutinyExcludeCheckDV;
	}

	public String getSearchName()
	{
		return searchName;
	}

	public void setSearchName(String searchName)
	{
		this.searchName = searchName;
	}

	public Language getSecondLanguage()
	{
		return secondLanguage;
	}

	public void setSecondLanguage(Language secondLanguage)
	{
		this.secondLanguage = secondLanguage;
	}

	public int getSendInvoiceTo()
	{
		return sendInvoiceTo;
	}

	public void setSendInvoiceTo(int sendInvoiceTo)
	{
		this.sendInvoiceTo = sendInvoiceTo;
	}

	public Employee getServiceEmployee()
	{
		return serviceEmployee;
	}

	public void setServiceEmployee(Employee serviceEmployee)
	{
		this.serviceEmployee = serviceEmployee;
	}

	public ServiceTeam getServiceTeam()
	{
		return serviceTeam;
	}

	public void setServiceTeam(ServiceTeam serviceTeam)
	{
		this.serviceTeam = serviceTeam;
	}

	public String getSicCode()
	{
		return sicCode;
	}

	public void setSicCode(String sicCode)
	{
		this.sicCode = sicCode;
	}

	public long getSicCodeId()
	{
		return sicCodeId;
	}

	public void setSicCodeId(long sicCodeId)
	{
		this.sicCodeId = sicCodeId;
	}

	public String getSoldToCustomer()
	{
		return soldToCustomer;
	}

	public void setSoldToCustomer(String soldToCustomer)
	{
		this.soldToCustomer = soldToCustomer;
	}

	public Customer getSortCustomer()
	{
		return sortCustomer;
	}

	public void setSortCustomer(Customer sortCustomer)
	{
		this.sortCustomer = sortCustomer;
	}

	public int getSplitInvoices()
	{
		return splitInvoices;
	}

	public void setSplitInvoices(int splitInvoices)
	{
		this.splitInvoices = splitInvoices;
	}

	public int getStackCheckMixedProducts()
	{
		return stackCheckMixedProducts;
	}

	public void setStackCheckMixedProducts(int stackCheckMixedProducts)
	{
		this.stackCheckMixedProducts = stackCheckMixedProducts;
	}

	public int getStandardQtyDefinition()
	{
		return standardQtyDefinition;
	}

	public void setStandardQtyDefinition(int standardQtyDefinition)
	{
		this.standardQtyDefinition = standardQtyDefinition;
	}

	public int getStandardsBasedOn()
	{
		return standardsBasedOn;
	}

	public void setStandardsBasedOn(int standardsBasedOn)
	{
		this.standardsBasedOn = standardsBasedOn;
	}

	public CustomerBillingComment getStatementComment()
	{
		return statementComment;
	}

	public void setStatementComment(CustomerBillingComment statementComment)
	{
		this.statementComment = statementComment;
	}

	public States getStates()
	{
		return states;
	}

	public void setStates(States states)
	{
		this.states = states;
	}

	public Competitor getSubcontractPartner()
	{
		return subcontractPartner;
	}

	public void setSubcontractPartner(Competitor subcontractPartner)
	{
		this.subcontractPartner = subcontractPartner;
	}

	public int getSubcontractor()
	{
		return subcontractor;
	}

	public void setSubcontractor(int subcontractor)
	{
		this.subcontractor = subcontractor;
	}

	public String getTaxExemptCode()
	{
		return taxExemptCode;
	}

	public void setTaxExemptCode(String taxExemptCode)
	{
		this.taxExemptCode = taxExemptCode;
	}

	public long getTdcCode()
	{
		return tdcCode;
	}

	public void setTdcCode(long tdcCode)
	{
		this.tdcCode = tdcCode;
	}

	public ArrayList<CustomerTransportArticle> getTransportArticles()
	{
		return transportArticles;
	}

	public void setTransportArticles(ArrayList<CustomerTransportArticle> transportArticles)
	{
		this.transportArticles = transportArticles;
	}

	public int getUseMasterAccount()
	{
		return useMasterAccount;
	}

	public void setUseMasterAccount(int useMasterAccount)
	{
		this.useMasterAccount = useMasterAccount;
	}

	public int getUseSpecificInvoiceCurrency()
	{
		return useSpecificInvoiceCurrency;
	}

	public void setUseSpecificInvoiceCurrency(int useSpecificInvoiceCurrency)
	{
		this.useSpecificInvoiceCurrency = useSpecificInvoiceCurrency;
	}

	public int getVariableServices()
	{
		return variableServices;
	}

	public void setVariableServices(int variableServices)
	{
		this.variableServices = variableServices;
	}

	public String getVatNumber()
	{
		return vatNumber;
	}

	public void setVatNumber(String vatNumber)
	{
		this.vatNumber = vatNumber;
	}

	public Address getVisitAddress()
	{
		return visitAddress;
	}

	public void setVisitAddress(Address visitAddress)
	{
		this.visitAddress = visitAddress;
	}

	/**
	 * The lowercase c after get is part of the method name; searches for getCNT... will not find
	 * it.
	 */
	public ContactPerson getcNTUsageReportContactPerson()
	{
		return cNTUsageReportContactPerson;
	}

	public void setcNTUsageReportContactPerson(ContactPerson cNTUsageReportContactPerson)
	{
		this.cNTUsageReportContactPerson = cNTUsageReportContactPerson;
	}

	/**
	 * Returns the flag alone; dateInactive is not compared with any date.
	 */
	public boolean isActive()
	{
		return active;
	}

	/**
	 * Does not change dateActive or dateInactive.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isAllowAutomaticSales()
	{
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales)
	{
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public boolean isAllowNegativeStockCount()
	{
		return allowNegativeStockCount;
	}

	public void setAllowNegativeStockCount(boolean allowNegativeStockCount)
	{
		this.allowNegativeStockCount = allowNegativeStockCount;
	}

	public boolean isAllowOtherContracts()
	{
		return allowOtherContracts;
	}

	public void setAllowOtherContracts(boolean allowOtherContracts)
	{
		this.allowOtherContracts = allowOtherContracts;
	}

	public boolean isAllowOtherPriceLists()
	{
		return allowOtherPriceLists;
	}

	public void setAllowOtherPriceLists(boolean allowOtherPriceLists)
	{
		this.allowOtherPriceLists = allowOtherPriceLists;
	}

	public boolean isAllowPartialInvoicing()
	{
		return allowPartialInvoicing;
	}

	public void setAllowPartialInvoicing(boolean allowPartialInvoicing)
	{
		this.allowPartialInvoicing = allowPartialInvoicing;
	}

	public boolean isAllowPrepChargePerTemplate()
	{
		return allowPrepChargePerTemplate;
	}

	public void setAllowPrepChargePerTemplate(boolean allowPrepChargePerTemplate)
	{
		this.allowPrepChargePerTemplate = allowPrepChargePerTemplate;
	}

	public boolean isAllowWearerTotalPrice()
	{
		return allowWearerTotalPrice;
	}

	public void setAllowWearerTotalPrice(boolean allowWearerTotalPrice)
	{
		this.allowWearerTotalPrice = allowWearerTotalPrice;
	}

	public boolean isAlternateSorting()
	{
		return alternateSorting;
	}

	public void setAlternateSorting(boolean alternateSorting)
	{
		this.alternateSorting = alternateSorting;
	}

	public boolean isAutoLoadPacking()
	{
		return autoLoadPacking;
	}

	public void setAutoLoadPacking(boolean autoLoadPacking)
	{
		this.autoLoadPacking = autoLoadPacking;
	}

	public boolean isBonusAgreement()
	{
		return bonusAgreement;
	}

	public void setBonusAgreement(boolean bonusAgreement)
	{
		this.bonusAgreement = bonusAgreement;
	}

	public boolean isBonusPayable()
	{
		return bonusPayable;
	}

	public void setBonusPayable(boolean bonusPayable)
	{
		this.bonusPayable = bonusPayable;
	}

	public boolean isBoxDeliveryDocument()
	{
		return boxDeliveryDocument;
	}

	public void setBoxDeliveryDocument(boolean boxDeliveryDocument)
	{
		this.boxDeliveryDocument = boxDeliveryDocument;
	}

	public boolean isBulkDelivery()
	{
		return bulkDelivery;
	}

	public void setBulkDelivery(boolean bulkDelivery)
	{
		this.bulkDelivery = bulkDelivery;
	}

	/**
	 * The accessors capitalise COG while the field is cogAllowedOnlyPLPC.
	 */
	public boolean isCOGAllowedOnlyPLPC()
	{
		return cogAllowedOnlyPLPC;
	}

	public void setCOGAllowedOnlyPLPC(boolean cogAllowedOnlyPLPC)
	{
		this.cogAllowedOnlyPLPC = cogAllowedOnlyPLPC;
	}

	public boolean isCashDelayCharge()
	{
		return cashDelayCharge;
	}

	public void setCashDelayCharge(boolean cashDelayCharge)
	{
		this.cashDelayCharge = cashDelayCharge;
	}

	public boolean isChargeLossCharge()
	{
		return chargeLossCharge;
	}

	public void setChargeLossCharge(boolean chargeLossCharge)
	{
		this.chargeLossCharge = chargeLossCharge;
	}

	public boolean isChargePreCharge()
	{
		return chargePreCharge;
	}

	public void setChargePreCharge(boolean chargePreCharge)
	{
		this.chargePreCharge = chargePreCharge;
	}

	public boolean isChargeResidualValue()
	{
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue)
	{
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isChargeRestockingFee()
	{
		return chargeRestockingFee;
	}

	public void setChargeRestockingFee(boolean chargeRestockingFee)
	{
		this.chargeRestockingFee = chargeRestockingFee;
	}

	public boolean isChargeServiceCosts()
	{
		return chargeServiceCosts;
	}

	public void setChargeServiceCosts(boolean chargeServiceCosts)
	{
		this.chargeServiceCosts = chargeServiceCosts;
	}

	public boolean isChargeStockCharge()
	{
		return chargeStockCharge;
	}

	public void setChargeStockCharge(boolean chargeStockCharge)
	{
		this.chargeStockCharge = chargeStockCharge;
	}

	public boolean isChargeWashFirstIssue()
	{
		return chargeWashFirstIssue;
	}

	public void setChargeWashFirstIssue(boolean chargeWashFirstIssue)
	{
		this.chargeWashFirstIssue = chargeWashFirstIssue;
	}

	public boolean isCleanReturnFreeOfCharge()
	{
		return cleanReturnFreeOfCharge;
	}

	public void setCleanReturnFreeOfCharge(boolean cleanReturnFreeOfCharge)
	{
		this.cleanReturnFreeOfCharge = cleanReturnFreeOfCharge;
	}

	public boolean isCodeGarmentsUniquely()
	{
		return codeGarmentsUniquely;
	}

	public void setCodeGarmentsUniquely(boolean codeGarmentsUniquely)
	{
		this.codeGarmentsUniquely = codeGarmentsUniquely;
	}

	public boolean isCompletnessCheckContainer()
	{
		return completnessCheckContainer;
	}

	public void setCompletnessCheckContainer(boolean completnessCheckContainer)
	{
		this.completnessCheckContainer = completnessCheckContainer;
	}

	public boolean isConsignmentnoteToEmail()
	{
		return consignmentnoteToEmail;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail)
	{
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	public boolean isCorrectOverDeliveries()
	{
		return correctOverDeliveries;
	}

	public void setCorrectOverDeliveries(boolean correctOverDeliveries)
	{
		this.correctOverDeliveries = correctOverDeliveries;
	}

	public boolean isCorrectShortages()
	{
		return correctShortages;
	}

	public void setCorrectShortages(boolean correctShortages)
	{
		this.correctShortages = correctShortages;
	}

	public boolean isCustomGarmentCharge()
	{
		return customGarmentCharge;
	}

	public void setCustomGarmentCharge(boolean customGarmentCharge)
	{
		this.customGarmentCharge = customGarmentCharge;
	}

	public boolean isCustomerUsedForStatementGeneration()
	{
		return customerUsedForStatementGeneration;
	}

	public void setCustomerUsedForStatementGeneration(boolean customerUsedForStatementGeneration)
	{
		this.customerUsedForStatementGeneration = customerUsedForStatementGeneration;
	}

	public boolean isDeliveryNoteWithPrices()
	{
		return deliveryNoteWithPrices;
	}

	public void setDeliveryNoteWithPrices(boolean deliveryNoteWithPrices)
	{
		this.deliveryNoteWithPrices = deliveryNoteWithPrices;
	}

	public boolean isDepositStockAllowed()
	{
		return depositStockAllowed;
	}

	public void setDepositStockAllowed(boolean depositStockAllowed)
	{
		this.depositStockAllowed = depositStockAllowed;
	}

	public boolean isDepreciationLossCharge()
	{
		return depreciationLossCharge;
	}

	public void setDepreciationLossCharge(boolean depreciationLossCharge)
	{
		this.depreciationLossCharge = depreciationLossCharge;
	}

	public boolean isDirectInvAllServices()
	{
		return directInvAllServices;
	}

	public void setDirectInvAllServices(boolean directInvAllServices)
	{
		this.directInvAllServices = directInvAllServices;
	}

	public boolean isDirectInvCleanWeights()
	{
		return directInvCleanWeights;
	}

	public void setDirectInvCleanWeights(boolean directInvCleanWeights)
	{
		this.directInvCleanWeights = directInvCleanWeights;
	}

	public boolean isDirectInvDeliveries()
	{
		return directInvDeliveries;
	}

	public void setDirectInvDeliveries(boolean directInvDeliveries)
	{
		this.directInvDeliveries = directInvDeliveries;
	}

	public boolean isDirectInvSalesNotes()
	{
		return directInvSalesNotes;
	}

	public void setDirectInvSalesNotes(boolean directInvSalesNotes)
	{
		this.directInvSalesNotes = directInvSalesNotes;
	}

	public boolean isDirectInvSoilWeights()
	{
		return directInvSoilWeights;
	}

	public void setDirectInvSoilWeights(boolean directInvSoilWeights)
	{
		this.directInvSoilWeights = directInvSoilWeights;
	}

	public boolean isExportDelNoteInfo()
	{
		return exportDelNoteInfo;
	}

	public void setExportDelNoteInfo(boolean exportDelNoteInfo)
	{
		this.exportDelNoteInfo = exportDelNoteInfo;
	}

	public boolean isFlatRatedTypeCharge()
	{
		return flatRatedTypeCharge;
	}

	public void setFlatRatedTypeCharge(boolean flatRatedTypeCharge)
	{
		this.flatRatedTypeCharge = flatRatedTypeCharge;
	}

	public boolean isGalaxieIncInLossPoolWS()
	{
		return galaxieIncInLossPoolWS;
	}

	public void setGalaxieIncInLossPoolWS(boolean galaxieIncInLossPoolWS)
	{
		this.galaxieIncInLossPoolWS = galaxieIncInLossPoolWS;
	}

	public boolean isImportOccupancyHHT()
	{
		return importOccupancyHHT;
	}

	public void setImportOccupancyHHT(boolean importOccupancyHHT)
	{
		this.importOccupancyHHT = importOccupancyHHT;
	}

	public boolean isInOutscanConfirmDept()
	{
		return inOutscanConfirmDept;
	}

	public void setInOutscanConfirmDept(boolean inOutscanConfirmDept)
	{
		this.inOutscanConfirmDept = inOutscanConfirmDept;
	}

	public boolean isInformPriceUpdate()
	{
		return informPriceUpdate;
	}

	public void setInformPriceUpdate(boolean informPriceUpdate)
	{
		this.informPriceUpdate = informPriceUpdate;
	}

	/**
	 * Returns only what was last set; edits to other fields leave it unchanged.
	 */
	public boolean isInformationChanged()
	{
		return informationChanged;
	}

	public void setInformationChanged(boolean informationChanged)
	{
		this.informationChanged = informationChanged;
	}

	public boolean isInheritMAPriceList()
	{
		return inheritMAPriceList;
	}

	/**
	 * setInheritMaPriceList writes the same field, so whichever of the two setters runs last
	 * decides the value.
	 */
	public void setInheritMAPriceList(boolean inheritMAPriceList)
	{
		this.inheritMAPriceList = inheritMAPriceList;
	}

	public boolean isInscanBasedForecast()
	{
		return inscanBasedForecast;
	}

	public void setInscanBasedForecast(boolean inscanBasedForecast)
	{
		this.inscanBasedForecast = inscanBasedForecast;
	}

	public boolean isInternetOrdering()
	{
		return internetOrdering;
	}

	public void setInternetOrdering(boolean internetOrdering)
	{
		this.internetOrdering = internetOrdering;
	}

	public boolean isLockerManagement()
	{
		return lockerManagement;
	}

	public void setLockerManagement(boolean lockerManagement)
	{
		this.lockerManagement = lockerManagement;
	}

	public boolean isMinInvoicePerSplitGroup()
	{
		return minInvoicePerSplitGroup;
	}

	public void setMinInvoicePerSplitGroup(boolean minInvoicePerSplitGroup)
	{
		this.minInvoicePerSplitGroup = minInvoicePerSplitGroup;
	}

	public boolean isNewCRMInterface()
	{
		return newCRMInterface;
	}

	public void setNewCRMInterface(boolean newCRMInterface)
	{
		this.newCRMInterface = newCRMInterface;
	}

	public boolean isNotChargeOutstandingLoans()
	{
		return notChargeOutstandingLoans;
	}

	public void setNotChargeOutstandingLoans(boolean notChargeOutstandingLoans)
	{
		this.notChargeOutstandingLoans = notChargeOutstandingLoans;
	}

	public boolean isOccupancyFromStockCount()
	{
		return occupancyFromStockCount;
	}

	public void setOccupancyFromStockCount(boolean occupancyFromStockCount)
	{
		this.occupancyFromStockCount = occupancyFromStockCount;
	}

	public boolean isOutscanconfirmwearerchng()
	{
		return outscanconfirmwearerchng;
	}

	public void setOutscanconfirmwearerchng(boolean outscanconfirmwearerchng)
	{
		this.outscanconfirmwearerchng = outscanconfirmwearerchng;
	}

	public boolean isOwnBatch()
	{
		return ownBatch;
	}

	public void setOwnBatch(boolean ownBatch)
	{
		this.ownBatch = ownBatch;
	}

	public boolean isOwnDebtor()
	{
		return ownDebtor;
	}

	public void setOwnDebtor(boolean ownDebtor)
	{
		this.ownDebtor = ownDebtor;
	}

	public boolean isOwnMasterAccount()
	{
		return ownMasterAccount;
	}

	public void setOwnMasterAccount(boolean ownMasterAccount)
	{
		this.ownMasterAccount = ownMasterAccount;
	}

	public boolean isPasserByCustomer()
	{
		return passerByCustomer;
	}

	public void setPasserByCustomer(boolean passerByCustomer)
	{
		this.passerByCustomer = passerByCustomer;
	}

	public boolean isPreviousUsesBundles()
	{
		return previousUsesBundles;
	}

	public void setPreviousUsesBundles(boolean previousUsesBundles)
	{
		this.previousUsesBundles = previousUsesBundles;
	}

	public boolean isPrintTaxOnAppendix()
	{
		return printTaxOnAppendix;
	}

	public void setPrintTaxOnAppendix(boolean printTaxOnAppendix)
	{
		this.printTaxOnAppendix = printTaxOnAppendix;
	}

	public boolean isReceiveFromLaundryScan()
	{
		return receiveFromLaundryScan;
	}

	public void setReceiveFromLaundryScan(boolean receiveFromLaundryScan)
	{
		this.receiveFromLaundryScan = receiveFromLaundryScan;
	}

	public boolean isRestrictOnMAProducts()
	{
		return restrictOnMAProducts;
	}

	public void setRestrictOnMAProducts(boolean restrictOnMAProducts)
	{
		this.restrictOnMAProducts = restrictOnMAProducts;
	}

	public boolean isReturnSameContainer()
	{
		return returnSameContainer;
	}

	public void setReturnSameContainer(boolean returnSameContainer)
	{
		this.returnSameContainer = returnSameContainer;
	}

	public boolean isRouteAssistantOnSiteSoilScan()
	{
		return routeAssistantOnSiteSoilScan;
	}

	public void setRouteAssistantOnSiteSoilScan(boolean routeAssistantOnSiteSoilScan)
	{
		this.routeAssistantOnSiteSoilScan = routeAssistantOnSiteSoilScan;
	}

	public boolean isSaveGarmentDeliveryDays()
	{
		return saveGarmentDeliveryDays;
	}

	public void setSaveGarmentDeliveryDays(boolean saveGarmentDeliveryDays)
	{
		this.saveGarmentDeliveryDays = saveGarmentDeliveryDays;
	}

	public boolean isSaveLinenDeliveryDays()
	{
		return saveLinenDeliveryDays;
	}

	public void setSaveLinenDeliveryDays(boolean saveLinenDeliveryDays)
	{
		this.saveLinenDeliveryDays = saveLinenDeliveryDays;
	}

	public boolean isSavePwbDeliveryDays()
	{
		return savePwbDeliveryDays;
	}

	public void setSavePwbDeliveryDays(boolean savePwbDeliveryDays)
	{
		this.savePwbDeliveryDays = savePwbDeliveryDays;
	}

	public boolean isSeasonAutoflagAllowed()
	{
		return seasonAutoflagAllowed;
	}

	public void setSeasonAutoflagAllowed(boolean seasonAutoflagAllowed)
	{
		this.seasonAutoflagAllowed = seasonAutoflagAllowed;
	}

	public boolean isSendToLaundryScan()
	{
		return sendToLaundryScan;
	}

	public void setSendToLaundryScan(boolean sendToLaundryScan)
	{
		this.sendToLaundryScan = sendToLaundryScan;
	}

	public boolean isShowReasonCodeOutscan()
	{
		return showReasonCodeOutscan;
	}

	public void setShowReasonCodeOutscan(boolean showReasonCodeOutscan)
	{
		this.showReasonCodeOutscan = showReasonCodeOutscan;
	}

	public boolean isSignatureRequired()
	{
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired)
	{
		this.signatureRequired = signatureRequired;
	}

	public boolean isSoilCount()
	{
		return soilCount;
	}

	public void setSoilCount(boolean soilCount)
	{
		this.soilCount = soilCount;
	}

	public boolean isSplitInvoicesPerActivity()
	{
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity)
	{
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public boolean isSuppressColDelNoteLinen()
	{
		return suppressColDelNoteLinen;
	}

	public void setSuppressColDelNoteLinen(boolean suppressColDelNoteLinen)
	{
		this.suppressColDelNoteLinen = suppressColDelNoteLinen;
	}

	public boolean isSuppressPrintDelNote()
	{
		return suppressPrintDelNote;
	}

	public void setSuppressPrintDelNote(boolean suppressPrintDelNote)
	{
		this.suppressPrintDelNote = suppressPrintDelNote;
	}

	public boolean isSuppressPrintDelNoteBatch()
	{
		return suppressPrintDelNoteBatch;
	}

	public void setSuppressPrintDelNoteBatch(boolean suppressPrintDelNoteBatch)
	{
		this.suppressPrintDelNoteBatch = suppressPrintDelNoteBatch;
	}

	public boolean isSwingSuitDelivery()
	{
		return swingSuitDelivery;
	}

	public void setSwingSuitDelivery(boolean swingSuitDelivery)
	{
		this.swingSuitDelivery = swingSuitDelivery;
	}

	public boolean isTargetAccount()
	{
		return targetAccount;
	}

	public void setTargetAccount(boolean targetAccount)
	{
		this.targetAccount = targetAccount;
	}

	public boolean isTaxable()
	{
		return taxable;
	}

	public void setTaxable(boolean taxable)
	{
		this.taxable = taxable;
	}

	public boolean isUseContractCoefficient()
	{
		return useContractCoefficient;
	}

	public void setUseContractCoefficient(boolean useContractCoefficient)
	{
		this.useContractCoefficient = useContractCoefficient;
	}

	public boolean isUseCoverPage()
	{
		return useCoverPage;
	}

	public void setUseCoverPage(boolean useCoverPage)
	{
		this.useCoverPage = useCoverPage;
	}

	public boolean isUseProdSizeSurchargePricing()
	{
		return useProdSizeSurchargePricing;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing)
	{
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public boolean isUsesBundles()
	{
		return usesBundles;
	}

	public void setUsesBundles(boolean usesBundles)
	{
		this.usesBundles = usesBundles;
	}

	public boolean isUsesGarmentDispenser()
	{
		return usesGarmentDispenser;
	}

	public void setUsesGarmentDispenser(boolean usesGarmentDispenser)
	{
		this.usesGarmentDispenser = usesGarmentDispenser;
	}

	public boolean isWearerGarmentsBudget()
	{
		return wearerGarmentsBudget;
	}

	public void setWearerGarmentsBudget(boolean wearerGarmentsBudget)
	{
		this.wearerGarmentsBudget = wearerGarmentsBudget;
	}

	/**
	 * Read by getMinimumInvoiceAmount(InvoiceHeader) on each call; nothing is cached.
	 */
	public boolean isWeeklyMinInvAmount()
	{
		return weeklyMinInvAmount;
	}

	public void setWeeklyMinInvAmount(boolean weeklyMinInvAmount)
	{
		this.weeklyMinInvAmount = weeklyMinInvAmount;
	}

	/**
	 * Named iscNT... with a lowercase c, like the contact person accessors.
	 */
	public boolean iscNTUsageReportToEmail()
	{
		return cNTUsageReportToEmail;
	}

	public void setcNTUsageReportToEmail(boolean cNTUsageReportToEmail)
	{
		this.cNTUsageReportToEmail = cNTUsageReportToEmail;
	}

	public Date getContractEndDate()
	{
		return contractEndDate;
	}

	public void setContractEndDate(Date contractEndDate)
	{
		this.contractEndDate = contractEndDate;
	}

	public String getDummyString()
	{
		return dummyString;
	}

	public void setDummyString(String dummyString)
	{
		this.dummyString = dummyString;
	}

	public Date getFirstServiceDate()
	{
		return firstServiceDate;
	}

	public void setFirstServiceDate(Date firstServiceDate)
	{
		this.firstServiceDate = firstServiceDate;
	}

	/**
	 * The accessor is named isHasRagReasons, with both is and Has.
	 */
	public boolean isHasRagReasons()
	{
		return hasRagReasons;
	}

	public void setHasRagReasons(boolean hasRagReasons)
	{
		this.hasRagReasons = hasRagReasons;
	}

	/**
	 * Returns the stored text; it is not looked up from lossGraceScheme.
	 */
	public String getLossGraceSchemeCurrentLanguageDesc()
	{
		return lossGraceSchemeCurrentLanguageDesc;
	}

	public void setLossGraceSchemeCurrentLanguageDesc(String lossGraceSchemeCurrentLanguageDesc)
	{
		this.lossGraceSchemeCurrentLanguageDesc = lossGraceSchemeCurrentLanguageDesc;
	}

	/**
	 * Independent of isUsesGarmentDispenser.
	 */
	public boolean isUseDispenserObligated()
	{
		return useDispenserObligated;
	}

	public void setUseDispenserObligated(boolean useDispenserObligated)
	{
		this.useDispenserObligated = useDispenserObligated;
	}

	/**
	 * Independent of isLockerManagement.
	 */
	public boolean isUseLockerObligated()
	{
		return useLockerObligated;
	}

	public void setUseLockerObligated(boolean useLockerObligated)
	{
		this.useLockerObligated = useLockerObligated;
	}

	public ArrayList<CustomerDownPayment> getAllCustomerDownPayments()
	{
		return allCustomerDownPayments;
	}

	public void setAllCustomerDownPayments(ArrayList<CustomerDownPayment> allCustomerDownPayments)
	{
		this.allCustomerDownPayments = allCustomerDownPayments;
	}

	/**
	 * Callers must cast each element, because the list is raw.
	 */
	public ArrayList getAllDeliverySchemes()
	{
		return allDeliverySchemes;
	}

	/**
	 * Accepts any ArrayList, with no check on the element types.
	 */
	public void setAllDeliverySchemes(ArrayList allDeliverySchemes)
	{
		this.allDeliverySchemes = allDeliverySchemes;
	}

	public int getNrActiveDepartments()
	{
		return nrActiveDepartments;
	}

	/**
	 * The caller must keep this count in step with the departments; nothing here recounts them.
	 */
	public void setNrActiveDepartments(int nrActiveDepartments)
	{
		this.nrActiveDepartments = nrActiveDepartments;
	}

	public ArrayList<CustomerActivities> getAllCustomerActivities()
	{
		return allCustomerActivities;
	}

	public void setAllCustomerActivities(ArrayList<CustomerActivities> allCustomerActivities)
	{
		this.allCustomerActivities = allCustomerActivities;
	}

	public int getContractPurchaseOrderType()
	{
		return contractPurchaseOrderType;
	}

	public void setContractPurchaseOrderType(int contractPurchaseOrderType)
	{
		this.contractPurchaseOrderType = contractPurchaseOrderType;
	}

	/**
	 * Declared apart from the other fields but still a plain instance flag, false until
	 * setAddCogPrice(true) is called.
	 */
	private boolean addCogPrice;

	/**
	 * A customer known by its id and customer number.
	 */
	public Customer(long id, long number)
	{
		// Only the id and number are set; name and every other field keep their defaults.
		super(id);
		// Assigns the field directly, which has the same effect as setNumber.
		this.number = number;
	}

	/** A customer known by its id, customer number and name. */
	public Customer(long id, long number, String name)
	{
		// Chains to the (id, number) constructor so the id and number steps are kept in one place.
		this(id, number);
		this.name = name;
	}

	/**
	 * Whether storing the customer also creates its COG price list.
	 */
	public boolean addCogPrice()
	{
		// Read through addCogPrice() rather than a get or is accessor, so searches for
		// getAddCogPrice find nothing.
		return addCogPrice;
	}

	public void setAddCogPrice(boolean addCogPrice)
	{
		this.addCogPrice = addCogPrice;
	}

	/**
	 * Same flag as isInheritMAPriceList, set under the spelling some callers use.
	 */
	public void setInheritMaPriceList(boolean inheritMaPriceList)
	{
		// A later setInheritMAPriceList call overwrites what this stores, and the reverse.
		this.inheritMAPriceList = inheritMaPriceList;
	}

	/**
	 * Whether linen is billed on the given date: the date falls on one of the linen delivery days.
	 */
	public boolean isBilledLinenOnDate(java.util.Date date)
	{
		// A null date returns false before the weekday conversion runs, so ABSDateUtils is never
		// handed null; the list is passed exactly as stored.
		return date != null && Day.containsDay(linenDeliveryDays, ABSDateUtils.getABSDayOfWeek(date));
	}

	/**
	 * Whether garments are billed on the given date: the date falls on one of the garment delivery days.
	 */
	public boolean isBilledGarmOnDate(java.util.Date date)
	{
		// The same check as isBilledLinenOnDate, made against the garment list instead. The
		// java.sql.Date fields of this class can be passed, since they extend java.util.Date.
		return date != null && Day.containsDay(garmentDeliveryDays, ABSDateUtils.getABSDayOfWeek(date));
	}

	/**
	 * The customer that customer-related items belong to, by customerRelated: 1 this customer
	 * (sold to), 2 its debtor (bill to), 3 its master account, 4 and 5 the other customer; none for 0.
	 */
	public Customer getRelatedCustomer()
	{
		// Switches on the stored int at each call, so changing customerRelated or the referenced
		// objects changes the result at once.
		switch (customerRelated)
		{
			case 1:
				// Value 1 gives back the receiver itself, so callers may get the same object they
				// called on.
				return this;
			case 2:
				// Returns the Debtor as a Customer, or null if no debtor is set.
				return debtor;
			case 3:
				// Returns the MasterAccount as a Customer, or null if none is set.
				return masterAccount;
			case 4:
			// Values 4 and 5 fall through to the same return; this switch does not tell them
			// apart.
			case 5:
				return otherCustomer;
			default:
				// 0, negative values and anything above 5 all end here.
				return null;
		}
	}

	/**
	 * False until set; no other method in this class reads it.
	 */
	private boolean insuranceCompany;

	public boolean isInsuranceCompany()
	{
		return insuranceCompany;
	}

	public void setInsuranceCompany(boolean insuranceCompany)
	{
		this.insuranceCompany = insuranceCompany;
	}

	/** A customer is its own link: its number is the link's customer number. */
	@Override
	public long getCustomerNumber()
	{
		// Delegates to getNumber so the link view and the customer view share one stored number.
		return getNumber();
	}

	@Override
	public void setCustomerNumber(long customerNumber)
	{
		// Writes the number field through setNumber, so a caller that renumbers the link renumbers
		// this customer.
		setNumber(customerNumber);
	}

	/** A customer is the customer its link refers to. */
	@Override
	public Customer getCustomer()
	{
		// Returns the receiver, so code that goes from a link to its customer gets this same
		// object, with no lookup.
		return this;
	}
}
