/*
 * Holds every column and linked record of a product as one mutable bean: scalar settings,
 * references to lookup records such as fabrics, colours, turnover and tax groups, and child lists
 * such as sizes, pack contents and per-plant settings. Nearly all members are plain accessors that
 * store and return what they are given without checks or copies, so unset fields keep Java
 * defaults. The description helpers build on the language-keyed list inherited from
 * PersistentObjectDesc: setDescription keeps one entry with no language, getStrDescription reads
 * it back with a fallback, and removeAllDescriptions clears both description lists. A fullyLoaded
 * flag marks products built from list columns only.
 */
package obvatia.bl.product;

import obvatia.bl.billing.bm6.ProductBM6;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;

/** A product (PRODUCT): a garment or article that is rented, washed or sold, with its descriptions and settings. */
public class Product extends PersistentObjectDesc
{
	/**
	 * Unset fields keep Java defaults: false for flags, 0 for numbers, and null for strings,
	 * lookup records and lists. None of the setters below checks, converts or copies its argument.
	 */
	private String aBCCode;
	private boolean active;
	/**
	 * One of ten TurnoverGroup references (advance, corrections, loan, loss, rentNotRet, rent,
	 * replacement, sales, washCOG and wash). Each is set and read on its own and may be null.
	 */
	private TurnoverGroup advanceTurnoverGroup;
	/**
	 * These six child lists, like plantsProductSetting and taxGroups, stay null until set, so
	 * callers check for null before iterating. The getters return the stored list itself, and
	 * changes made through it show in the product.
	 */
	private ArrayList<ProductModificationGroup> allModificationGroups;
	/**
	 * Each PackContents line also names its pack through setPack. Storing the list here does not
	 * fill in that back link, so whoever builds the list sets both sides.
	 */
	private ArrayList<PackContents> allPackContents;
	private ArrayList<ProductCatalogue> allProductCatalog;
	private ArrayList<ProductFinishingMethod> allProductFinishingMethods;
	private ArrayList<ProductSize> allProductSizes;
	private ArrayList<ProductWashingProcess> allProductWashingProcesses;
	private boolean allowOrderingOnRA;
	/**
	 * Kept as an int rather than a flag. Like exchangeMethod, putUpType and soilCountMethod, it is
	 * passed through unchanged, and the class gives no particular value a meaning.
	 */
	private int allowPreWash;
	private boolean alternativeSizeReservation;
	/**
	 * A double, so a fractional setting such as 0.5 is kept exactly as given; it reads 0.0 when
	 * never set.
	 */
	private double autoReplacement;
	private boolean autoSoil;
	private boolean benchmarkRelevant;
	private int bulkPackingActiveStockType;
	private boolean chargeLossForPool;
	private boolean cleanRoomBatchPairScan;
	private String code;
	private CodeTapePlacement codeTapePlacement;
	/**
	 * A Color record, whereas FinishingMethod keeps its colour as a plain String; this class
	 * converts neither into the other.
	 */
	private Color color;
	/**
	 * An int rather than a boolean, so more than two settings can be stored; the class checks none
	 * of them.
	 */
	private int confirmProductOnPda;
	private TurnoverGroup correctionsTurnoverGroup;
	private boolean customGarmentCharge;
	/**
	 * The three QualityGrade defaults (mounting, quality and sales) are independent references;
	 * any of them may be null, and none falls back to another in this class.
	 */
	private QualityGrade defaultMountingGrade;
	private ProvisionGroup defaultProvisionGroup;
	private QualityGrade defaultQualityGrade;
	private ResidualValueScheme defaultResidualValueScheme;
	private QualityGrade defaultSalesGrade;
	/**
	 * The default stock room and the fixedStockRoom flag are separate fields; setting the flag
	 * neither requires nor sets a stock room.
	 */
	private StockRoom defaultStockroom;
	/**
	 * Three independent ints for the pick list settings; setting one never changes the other two.
	 */
	private int deliverFromOnPickListRSC;
	private int deliverFromOnPickListRSCMO;
	private int deliverFromOnPickListRSCSN;
	private boolean directDeliveryToBillRelationship;
	/**
	 * Held as a long, so any number of up to 18 digits fits, but leading zeros are lost: a code
	 * written 0012345 is stored and read back as 12345. It reads 0 when never set.
	 */
	private long eANNumber;
	/**
	 * Null for a product without emblem settings; the EmblemProduct is stored as given, and its id
	 * is not compared with this product's id.
	 */
	private EmblemProduct emblemProduct;
	private int exchangeMethod;
	/**
	 * The Timestamp object is shared, not copied, so changing it through another reference changes
	 * this value too; null until set.
	 */
	private Timestamp exportDate;
	private boolean extraBag;
	/**
	 * Three fabric slots filled independently; fabric2 or fabric3 may be set while fabric is null,
	 * because nothing here orders them.
	 */
	private Fabric fabric;
	private Fabric fabric2;
	private Fabric fabric3;
	/**
	 * A FinishingCode record, a different type from the ProductFinishingMethod entries kept in
	 * allProductFinishingMethods.
	 */
	private FinishingCode finishingCode;
	private boolean fixedStockRoom;
	private int fulFillmentGroup;
	private boolean garmentSet;
	/**
	 * The general product image, held apart from myUniformAssistantImage; the two may point to
	 * different Image objects or to the same one.
	 */
	private Image image;
	/**
	 * A reference to an Intrastat record, which adds nothing to its description-holding
	 * superclass; null until set.
	 */
	private Intrastat intrastat;
	private int invoiceColumn;
	private String legacyProductCode;
	private TurnoverGroup loanTurnoverGroup;
	private TurnoverGroup lossTurnoverGroup;
	private boolean lotNumberRequired;
	/**
	 * A MISProduct reference, which carries a code and descriptions; like mrpCode, it is null
	 * until set.
	 */
	private MISProduct mISProduct;
	private double mMPDefaultPercentage;
	private int materialLossProtection;
	private int materialMaintenanceProtection;
	/**
	 * These limits read 0 when never set, so a caller cannot tell an unset bound from a real zero.
	 * noOfWashesNoCheckPoint is the one count held as a nullable Integer instead.
	 */
	private int maxCartQty;
	private int maxQtyToDeliver;
	private int maxWashes;
	private int maximumNumberOfRepairs;
	/**
	 * A product-wide value. PlantProductSettings carries a per-plant field of the same name, and
	 * this class neither reads nor combines it.
	 */
	private int minApprovalQty;
	private int minQtyToDeliver;
	private double minimumTurnAround;
	private boolean model;
	private boolean mountingProduct;
	private MRPCode mrpCode;
	/**
	 * The only boxed number among the fields, so it can hold null, which is a different value from
	 * 0 here.
	 */
	private Integer noOfWashesNoCheckPoint;
	private boolean occupancyRelated;
	private int optimaFactor;
	private int orPackContentsAllowed;
	/**
	 * Whether the product counts as a pack is stored apart from allPackContents. Neither is
	 * derived from the other, so the flag and the list are set separately.
	 */
	private boolean pack;
	private int packType;
	/**
	 * A double, while volumeUnits is a float; the two are independent, and neither is computed
	 * from the other or from the pack contents.
	 */
	private double packVolumeUnits;
	/**
	 * A short, with a range of -32768 to 32767. Callers holding an int must cast, and the cast
	 * wraps out-of-range values: (short) 40000 becomes -25536.
	 */
	private short packingAmount;
	private int packingGroup;
	/**
	 * Packing settings held as plain ints; packingSequence is stored here but not used to sort
	 * anything.
	 */
	private int packingProductType;
	private int packingSequence;
	/**
	 * Another Product object, null when none is set; the reference is kept as given, and the
	 * parent's own fields are neither loaded nor checked here.
	 */
	private Product parentProduct;
	/**
	 * A whole number, so a fraction of a percent cannot be held; it reads 0 until set.
	 */
	private int percentageFirstDelivery;
	/**
	 * PlantProductSettings entries point back to their product through setProduct; this list does
	 * not set that link, and it is null until set.
	 */
	private ArrayList<PlantProductSettings> plantsProductSetting;
	/**
	 * Six ProductInfo slots by topic, plus productInfo below; each is a separate reference, and
	 * setting one leaves the others unchanged.
	 */
	private ProductInfo prodInfoCertificates;
	private ProductInfo prodInfoInternalMeasurementTable;
	private ProductInfo prodInfoMiscellaneous;
	private ProductInfo prodInfoProductDataSheetExtern;
	private ProductInfo prodInfoProductDataSheetIntern;
	private ProductInfo prodInfoTechnicalSketches;
	/**
	 * A flag set from outside; this class never derives it from the product's other fields.
	 */
	private boolean productDefined;
	private ProductDetailMicross productDetailMicross;
	private ProductGroup productGroup;
	private ProductInfo productInfo;
	private ProductORPack productORPack;
	private ProductRanking productRanking;
	private ProductSortGroup productSortGroup;
	private int putUpType;
	private boolean recordPassiveStock;
	private RegistrationUnit registrationUnit;
	/**
	 * Two free-text remarks, a general one and one for the web, stored separately; neither is
	 * copied into the other.
	 */
	private String remark;
	private String remarkForWeb;
	private TurnoverGroup rentNotRetTurnoverGroup;
	private TurnoverGroup rentTurnoverGroup;
	private TurnoverGroup replacementTurnoverGroup;
	private boolean salesOnly;
	private TurnoverGroup salesTurnoverGroup;
	/**
	 * A plain String outside the language-keyed description list; setDescription,
	 * getStrDescription and removeAllDescriptions never touch it.
	 */
	private String shortDescription;
	/**
	 * Separate flags for mounting and dismounting orders, plus showOnPickListRsc; each is set on
	 * its own, and none implies another.
	 */
	private boolean showOnDisMountingOrder;
	private boolean showOnMountingOrder;
	private boolean showOnPickListRsc;
	private boolean sizeBreakDown;
	/**
	 * The size type reference; the product's sizes live in allProductSizes, and the two are not
	 * checked against each other.
	 */
	private SizeType sizeType;
	private int soilCountMethod;
	private String sortAddress;
	/**
	 * A string held apart from the supplier reference; setting one leaves the other as it was.
	 */
	private String supplierProductCode;
	private boolean specialSize;
	private double squareMeters;
	private boolean storeActiveStockLocation;
	private Supplier supplier;
	private boolean suppressOnPackingReports;
	/**
	 * The single tax group reference; the per-country list in taxGroups is a separate field and is
	 * not kept in step with this one.
	 */
	private TaxGroup taxGroup;
	private double theoreticalWeight;
	/**
	 * Stored as given, not summed from allPackContents or from theoreticalWeight.
	 */
	private double totalPackWeight;
	private TreatmentCheckScheme treatmentCheckScheme;
	private int typeOfMerchandise;
	/**
	 * An int, not a flag; values other than 0 and 1 pass through unchanged.
	 */
	private int uhfTagged;
	private ProductUniqueItemService uniqueItemService;
	private boolean uniquePoolItem;
	private boolean useGradeCategoryDefect;
	/**
	 * A float keeps about seven significant digits: 0.1f read into a double is
	 * 0.10000000149011612.
	 */
	private float volumeUnits;
	private TurnoverGroup washCOGTurnoverGroup;
	private TurnoverGroup washTurnoverGroup;
	/**
	 * A single washing process reference, apart from the allProductWashingProcesses list; neither
	 * is derived from the other.
	 */
	private WashingProcess washingProcess;
	private WeighingCategory weighingCategory;

	/**
	 * Calls the superclass's no-argument constructor and leaves every field unset; fullyLoaded
	 * still starts true through its initializer.
	 */
	public Product()
	{
	}

	/**
	 * Passes the id up. Code, descriptions and settings stay unset, and fullyLoaded is true.
	 */
	public Product(long id)
	{
		super(id);
	}

	public String getABCCode()
	{
		return aBCCode;
	}

	public void setABCCode(String aBCCode)
	{
		this.aBCCode = aBCCode;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public TurnoverGroup getAdvanceTurnoverGroup()
	{
		return advanceTurnoverGroup;
	}

	public void setAdvanceTurnoverGroup(TurnoverGroup advanceTurnoverGroup)
	{
		this.advanceTurnoverGroup = advanceTurnoverGroup;
	}

	/**
	 * Returns the stored list itself, or null if none was set.
	 */
	public ArrayList<ProductModificationGroup> getAllModificationGroups()
	{
		return allModificationGroups;
	}

	public void setAllModificationGroups(ArrayList<ProductModificationGroup> allModificationGroups)
	{
		this.allModificationGroups = allModificationGroups;
	}

	public ArrayList<PackContents> getAllPackContents()
	{
		return allPackContents;
	}

	public void setAllPackContents(ArrayList<PackContents> allPackContents)
	{
		this.allPackContents = allPackContents;
	}

	public ArrayList<ProductCatalogue> getAllProductCatalog()
	{
		return allProductCatalog;
	}

	public void setAllProductCatalog(ArrayList<ProductCatalogue> allProductCatalog)
	{
		this.allProductCatalog = allProductCatalog;
	}

	public ArrayList<ProductFinishingMethod> getAllProductFinishingMethods()
	{
		return allProductFinishingMethods;
	}

	public void setAllProductFinishingMethods(ArrayList<ProductFinishingMethod> allProductFinishingMethods)
	{
		this.allProductFinishingMethods = allProductFinishingMethods;
	}

	public ArrayList<ProductSize> getAllProductSizes()
	{
		return allProductSizes;
	}

	public void setAllProductSizes(ArrayList<ProductSize> allProductSizes)
	{
		// Replaces the reference; entries of the previous list are not carried over.
		this.allProductSizes = allProductSizes;
	}

	public ArrayList<ProductWashingProcess> getAllProductWashingProcesses()
	{
		return allProductWashingProcesses;
	}

	public void setAllProductWashingProcesses(ArrayList<ProductWashingProcess> allProductWashingProcesses)
	{
		this.allProductWashingProcesses = allProductWashingProcesses;
	}

	public boolean isAllowOrderingOnRA()
	{
		return allowOrderingOnRA;
	}

	public void setAllowOrderingOnRA(boolean allowOrderingOnRA)
	{
		this.allowOrderingOnRA = allowOrderingOnRA;
	}

	public int getAllowPreWash()
	{
		return allowPreWash;
	}

	public void setAllowPreWash(int allowPreWash)
	{
		this.allowPreWash = allowPreWash;
	}

	public boolean isAlternativeSizeReservation()
	{
		return alternativeSizeReservation;
	}

	public void setAlternativeSizeReservation(boolean alternativeSizeReservation)
	{
		this.alternativeSizeReservation = alternativeSizeReservation;
	}

	public double getAutoReplacement()
	{
		return autoReplacement;
	}

	public void setAutoReplacement(double autoReplacement)
	{
		this.autoReplacement = autoReplacement;
	}

	public boolean isAutoSoil()
	{
		return autoSoil;
	}

	public void setAutoSoil(boolean autoSoil)
	{
		this.autoSoil = autoSoil;
	}

	public boolean isBenchmarkRelevant()
	{
		return benchmarkRelevant;
	}

	public void setBenchmarkRelevant(boolean benchmarkRelevant)
	{
		this.benchmarkRelevant = benchmarkRelevant;
	}

	public int getBulkPackingActiveStockType()
	{
		return bulkPackingActiveStockType;
	}

	public void setBulkPackingActiveStockType(int bulkPackingActiveStockType)
	{
		this.bulkPackingActiveStockType = bulkPackingActiveStockType;
	}

	public boolean isChargeLossForPool()
	{
		return chargeLossForPool;
	}

	public void setChargeLossForPool(boolean chargeLossForPool)
	{
		this.chargeLossForPool = chargeLossForPool;
	}

	public boolean isCleanRoomBatchPairScan()
	{
		return cleanRoomBatchPairScan;
	}

	public void setCleanRoomBatchPairScan(boolean cleanRoomBatchPairScan)
	{
		this.cleanRoomBatchPairScan = cleanRoomBatchPairScan;
	}

	public String getCode()
	{
		return code;
	}

	/**
	 * Replaces the code only; no other field in this class depends on it.
	 */
	public void setCode(String code)
	{
		this.code = code;
	}

	public CodeTapePlacement getCodeTapePlacement()
	{
		return codeTapePlacement;
	}

	public void setCodeTapePlacement(CodeTapePlacement codeTapePlacement)
	{
		this.codeTapePlacement = codeTapePlacement;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	public int getConfirmProductOnPda()
	{
		return confirmProductOnPda;
	}

	public void setConfirmProductOnPda(int confirmProductOnPda)
	{
		this.confirmProductOnPda = confirmProductOnPda;
	}

	public TurnoverGroup getCorrectionsTurnoverGroup()
	{
		return correctionsTurnoverGroup;
	}

	public void setCorrectionsTurnoverGroup(TurnoverGroup correctionsTurnoverGroup)
	{
		this.correctionsTurnoverGroup = correctionsTurnoverGroup;
	}

	public boolean isCustomGarmentCharge()
	{
		return customGarmentCharge;
	}

	public void setCustomGarmentCharge(boolean customGarmentCharge)
	{
		this.customGarmentCharge = customGarmentCharge;
	}

	public QualityGrade getDefaultMountingGrade()
	{
		return defaultMountingGrade;
	}

	public void setDefaultMountingGrade(QualityGrade defaultMountingGrade)
	{
		this.defaultMountingGrade = defaultMountingGrade;
	}

	public ProvisionGroup getDefaultProvisionGroup()
	{
		return defaultProvisionGroup;
	}

	public void setDefaultProvisionGroup(ProvisionGroup defaultProvisionGroup)
	{
		this.defaultProvisionGroup = defaultProvisionGroup;
	}

	public QualityGrade getDefaultQualityGrade()
	{
		return defaultQualityGrade;
	}

	public void setDefaultQualityGrade(QualityGrade defaultQualityGrade)
	{
		this.defaultQualityGrade = defaultQualityGrade;
	}

	public ResidualValueScheme getDefaultResidualValueScheme()
	{
		return defaultResidualValueScheme;
	}

	public void setDefaultResidualValueScheme(ResidualValueScheme defaultResidualValueScheme)
	{
		this.defaultResidualValueScheme = defaultResidualValueScheme;
	}

	public QualityGrade getDefaultSalesGrade()
	{
		return defaultSalesGrade;
	}

	public void setDefaultSalesGrade(QualityGrade defaultSalesGrade)
	{
		this.defaultSalesGrade = defaultSalesGrade;
	}

	public StockRoom getDefaultStockroom()
	{
		return defaultStockroom;
	}

	public void setDefaultStockroom(StockRoom defaultStockroom)
	{
		this.defaultStockroom = defaultStockroom;
	}

	public int getDeliverFromOnPickListRSC()
	{
		return deliverFromOnPickListRSC;
	}

	public void setDeliverFromOnPickListRSC(int deliverFromOnPickListRSC)
	{
		this.deliverFromOnPickListRSC = deliverFromOnPickListRSC;
	}

	public int getDeliverFromOnPickListRSCMO()
	{
		return deliverFromOnPickListRSCMO;
	}

	public void setDeliverFromOnPickListRSCMO(int deliverFromOnPickListRSCMO)
	{
		this.deliverFromOnPickListRSCMO = deliverFromOnPickListRSCMO;
	}

	public int getDeliverFromOnPickListRSCSN()
	{
		return deliverFromOnPickListRSCSN;
	}

	public void setDeliverFromOnPickListRSCSN(int deliverFromOnPickListRSCSN)
	{
		this.deliverFromOnPickListRSCSN = deliverFromOnPickListRSCSN;
	}

	public boolean isDirectDeliveryToBillRelationship()
	{
		return directDeliveryToBillRelationship;
	}

	public void setDirectDeliveryToBillRelationship(boolean directDeliveryToBillRelationship)
	{
		this.directDeliveryToBillRelationship = directDeliveryToBillRelationship;
	}

	/**
	 * Reads 0 when never set, because the field is a primitive long.
	 */
	public long getEANNumber()
	{
		return eANNumber;
	}

	public void setEANNumber(long eANNumber)
	{
		this.eANNumber = eANNumber;
	}

	public EmblemProduct getEmblemProduct()
	{
		return emblemProduct;
	}

	public void setEmblemProduct(EmblemProduct emblemProduct)
	{
		this.emblemProduct = emblemProduct;
	}

	public int getExchangeMethod()
	{
		return exchangeMethod;
	}

	public void setExchangeMethod(int exchangeMethod)
	{
		this.exchangeMethod = exchangeMethod;
	}

	public Timestamp getExportDate()
	{
		return exportDate;
	}

	public void setExportDate(Timestamp exportDate)
	{
		this.exportDate = exportDate;
	}

	public boolean isExtraBag()
	{
		return extraBag;
	}

	public void setExtraBag(boolean extraBag)
	{
		this.extraBag = extraBag;
	}

	public Fabric getFabric()
	{
		return fabric;
	}

	public void setFabric(Fabric fabric)
	{
		this.fabric = fabric;
	}

	public Fabric getFabric2()
	{
		return fabric2;
	}

	public void setFabric2(Fabric fabric2)
	{
		this.fabric2 = fabric2;
	}

	public Fabric getFabric3()
	{
		return fabric3;
	}

	public void setFabric3(Fabric fabric3)
	{
		this.fabric3 = fabric3;
	}

	public FinishingCode getFinishingCode()
	{
		return finishingCode;
	}

	public void setFinishingCode(FinishingCode finishingCode)
	{
		this.finishingCode = finishingCode;
	}

	public boolean isFixedStockRoom()
	{
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom)
	{
		this.fixedStockRoom = fixedStockRoom;
	}

	public int getFulFillmentGroup()
	{
		return fulFillmentGroup;
	}

	public void setFulFillmentGroup(int fulFillmentGroup)
	{
		this.fulFillmentGroup = fulFillmentGroup;
	}

	public boolean isGarmentSet()
	{
		return garmentSet;
	}

	public void setGarmentSet(boolean garmentSet)
	{
		this.garmentSet = garmentSet;
	}

	public Image getImage()
	{
		return image;
	}

	public void setImage(Image image)
	{
		this.image = image;
	}

	public Intrastat getIntrastat()
	{
		return intrastat;
	}

	public void setIntrastat(Intrastat intrastat)
	{
		this.intrastat = intrastat;
	}

	public int getInvoiceColumn()
	{
		return invoiceColumn;
	}

	public void setInvoiceColumn(int invoiceColumn)
	{
		this.invoiceColumn = invoiceColumn;
	}

	public String getLegacyProductCode()
	{
		return legacyProductCode;
	}

	public void setLegacyProductCode(String legacyProductCode)
	{
		this.legacyProductCode = legacyProductCode;
	}

	public TurnoverGroup getLoanTurnoverGroup()
	{
		return loanTurnoverGroup;
	}

	public void setLoanTurnoverGroup(TurnoverGroup loanTurnoverGroup)
	{
		this.loanTurnoverGroup = loanTurnoverGroup;
	}

	public TurnoverGroup getLossTurnoverGroup()
	{
		return lossTurnoverGroup;
	}

	public void setLossTurnoverGroup(TurnoverGroup lossTurnoverGroup)
	{
		this.lossTurnoverGroup = lossTurnoverGroup;
	}

	public boolean isLotNumberRequired()
	{
		return lotNumberRequired;
	}

	public void setLotNumberRequired(boolean lotNumberRequired)
	{
		this.lotNumberRequired = lotNumberRequired;
	}

	public MISProduct getMISProduct()
	{
		return mISProduct;
	}

	public void setMISProduct(MISProduct mISProduct)
	{
		this.mISProduct = mISProduct;
	}

	public double getMMPDefaultPercentage()
	{
		return mMPDefaultPercentage;
	}

	public void setMMPDefaultPercentage(double mMPDefaultPercentage)
	{
		this.mMPDefaultPercentage = mMPDefaultPercentage;
	}

	public int getMaterialLossProtection()
	{
		return materialLossProtection;
	}

	public void setMaterialLossProtection(int materialLossProtection)
	{
		this.materialLossProtection = materialLossProtection;
	}

	public int getMaterialMaintenanceProtection()
	{
		return materialMaintenanceProtection;
	}

	public void setMaterialMaintenanceProtection(int materialMaintenanceProtection)
	{
		this.materialMaintenanceProtection = materialMaintenanceProtection;
	}

	public int getMaxCartQty()
	{
		return maxCartQty;
	}

	public void setMaxCartQty(int maxCartQty)
	{
		this.maxCartQty = maxCartQty;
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

	public int getMaximumNumberOfRepairs()
	{
		return maximumNumberOfRepairs;
	}

	public void setMaximumNumberOfRepairs(int maximumNumberOfRepairs)
	{
		this.maximumNumberOfRepairs = maximumNumberOfRepairs;
	}

	public int getMinApprovalQty()
	{
		return minApprovalQty;
	}

	public void setMinApprovalQty(int minApprovalQty)
	{
		this.minApprovalQty = minApprovalQty;
	}

	public int getMinQtyToDeliver()
	{
		return minQtyToDeliver;
	}

	public void setMinQtyToDeliver(int minQtyToDeliver)
	{
		this.minQtyToDeliver = minQtyToDeliver;
	}

	public double getMinimumTurnAround()
	{
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(double minimumTurnAround)
	{
		this.minimumTurnAround = minimumTurnAround;
	}

	public boolean isModel()
	{
		return model;
	}

	public void setModel(boolean model)
	{
		this.model = model;
	}

	public boolean isMountingProduct()
	{
		return mountingProduct;
	}

	public void setMountingProduct(boolean mountingProduct)
	{
		this.mountingProduct = mountingProduct;
	}

	public MRPCode getMrpCode()
	{
		return mrpCode;
	}

	public void setMrpCode(MRPCode mrpCode)
	{
		this.mrpCode = mrpCode;
	}

	/**
	 * May return null; assigning the result to an int unboxes it and throws NullPointerException
	 * in that case.
	 */
	public Integer getNoOfWashesNoCheckPoint()
	{
		return noOfWashesNoCheckPoint;
	}

	public void setNoOfWashesNoCheckPoint(Integer noOfWashesNoCheckPoint)
	{
		this.noOfWashesNoCheckPoint = noOfWashesNoCheckPoint;
	}

	public boolean isOccupancyRelated()
	{
		return occupancyRelated;
	}

	public void setOccupancyRelated(boolean occupancyRelated)
	{
		this.occupancyRelated = occupancyRelated;
	}

	public int getOptimaFactor()
	{
		return optimaFactor;
	}

	public void setOptimaFactor(int optimaFactor)
	{
		this.optimaFactor = optimaFactor;
	}

	public int getOrPackContentsAllowed()
	{
		return orPackContentsAllowed;
	}

	public void setOrPackContentsAllowed(int orPackContentsAllowed)
	{
		this.orPackContentsAllowed = orPackContentsAllowed;
	}

	public boolean isPack()
	{
		return pack;
	}

	/**
	 * Sets only the flag; allPackContents is left as it is.
	 */
	public void setPack(boolean pack)
	{
		this.pack = pack;
	}

	public int getPackType()
	{
		return packType;
	}

	public void setPackType(int packType)
	{
		this.packType = packType;
	}

	public double getPackVolumeUnits()
	{
		return packVolumeUnits;
	}

	public void setPackVolumeUnits(double packVolumeUnits)
	{
		this.packVolumeUnits = packVolumeUnits;
	}

	public short getPackingAmount()
	{
		return packingAmount;
	}

	/**
	 * Takes a short, so an int argument needs an explicit (short) cast, which wraps values outside
	 * the range.
	 */
	public void setPackingAmount(short packingAmount)
	{
		this.packingAmount = packingAmount;
	}

	public int getPackingGroup()
	{
		return packingGroup;
	}

	public void setPackingGroup(int packingGroup)
	{
		this.packingGroup = packingGroup;
	}

	public int getPackingProductType()
	{
		return packingProductType;
	}

	public void setPackingProductType(int packingProductType)
	{
		this.packingProductType = packingProductType;
	}

	public int getPackingSequence()
	{
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence)
	{
		this.packingSequence = packingSequence;
	}

	public Product getParentProduct()
	{
		return parentProduct;
	}

	public void setParentProduct(Product parentProduct)
	{
		this.parentProduct = parentProduct;
	}

	public int getPercentageFirstDelivery()
	{
		return percentageFirstDelivery;
	}

	public void setPercentageFirstDelivery(int percentageFirstDelivery)
	{
		this.percentageFirstDelivery = percentageFirstDelivery;
	}

	public ArrayList<PlantProductSettings> getPlantsProductSetting()
	{
		return plantsProductSetting;
	}

	/**
	 * Stores the list reference as given, replacing any earlier list rather than merging with it.
	 */
	public void setPlantsProductSetting(ArrayList<PlantProductSettings> plantsProductSetting)
	{
		this.plantsProductSetting = plantsProductSetting;
	}

	public ProductInfo getProdInfoCertificates()
	{
		return prodInfoCertificates;
	}

	public void setProdInfoCertificates(ProductInfo prodInfoCertificates)
	{
		this.prodInfoCertificates = prodInfoCertificates;
	}

	public ProductInfo getProdInfoInternalMeasurementTable()
	{
		return prodInfoInternalMeasurementTable;
	}

	public void setProdInfoInternalMeasurementTable(ProductInfo prodInfoInternalMeasurementTable)
	{
		this.prodInfoInternalMeasurementTable = prodInfoInternalMeasurementTable;
	}

	public ProductInfo getProdInfoMiscellaneous()
	{
		return prodInfoMiscellaneous;
	}

	public void setProdInfoMiscellaneous(ProductInfo prodInfoMiscellaneous)
	{
		this.prodInfoMiscellaneous = prodInfoMiscellaneous;
	}

	public ProductInfo getProdInfoProductDataSheetExtern()
	{
		return prodInfoProductDataSheetExtern;
	}

	public void setProdInfoProductDataSheetExtern(ProductInfo prodInfoProductDataSheetExtern)
	{
		this.prodInfoProductDataSheetExtern = prodInfoProductDataSheetExtern;
	}

	public ProductInfo getProdInfoProductDataSheetIntern()
	{
		return prodInfoProductDataSheetIntern;
	}

	public void setProdInfoProductDataSheetIntern(ProductInfo prodInfoProductDataSheetIntern)
	{
		this.prodInfoProductDataSheetIntern = prodInfoProductDataSheetIntern;
	}

	public ProductInfo getProdInfoTechnicalSketches()
	{
		return prodInfoTechnicalSketches;
	}

	public void setProdInfoTechnicalSketches(ProductInfo prodInfoTechnicalSketches)
	{
		this.prodInfoTechnicalSketches = prodInfoTechnicalSketches;
	}

	public boolean isProductDefined()
	{
		return productDefined;
	}

	public void setProductDefined(boolean productDefined)
	{
		this.productDefined = productDefined;
	}

	public ProductDetailMicross getProductDetailMicross()
	{
		return productDetailMicross;
	}

	public void setProductDetailMicross(ProductDetailMicross productDetailMicross)
	{
		this.productDetailMicross = productDetailMicross;
	}

	public ProductGroup getProductGroup()
	{
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup)
	{
		this.productGroup = productGroup;
	}

	public ProductInfo getProductInfo()
	{
		return productInfo;
	}

	public void setProductInfo(ProductInfo productInfo)
	{
		this.productInfo = productInfo;
	}

	public ProductORPack getProductORPack()
	{
		return productORPack;
	}

	public void setProductORPack(ProductORPack productORPack)
	{
		this.productORPack = productORPack;
	}

	public ProductRanking getProductRanking()
	{
		return productRanking;
	}

	public void setProductRanking(ProductRanking productRanking)
	{
		this.productRanking = productRanking;
	}

	public ProductSortGroup getProductSortGroup()
	{
		return productSortGroup;
	}

	public void setProductSortGroup(ProductSortGroup productSortGroup)
	{
		this.productSortGroup = productSortGroup;
	}

	public int getPutUpType()
	{
		return putUpType;
	}

	public void setPutUpType(int putUpType)
	{
		this.putUpType = putUpType;
	}

	public boolean isRecordPassiveStock()
	{
		return recordPassiveStock;
	}

	public void setRecordPassiveStock(boolean recordPassiveStock)
	{
		this.recordPassiveStock = recordPassiveStock;
	}

	public RegistrationUnit getRegistrationUnit()
	{
		return registrationUnit;
	}

	public void setRegistrationUnit(RegistrationUnit registrationUnit)
	{
		this.registrationUnit = registrationUnit;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getRemarkForWeb()
	{
		return remarkForWeb;
	}

	public void setRemarkForWeb(String remarkForWeb)
	{
		this.remarkForWeb = remarkForWeb;
	}

	public TurnoverGroup getRentNotRetTurnoverGroup()
	{
		return rentNotRetTurnoverGroup;
	}

	public void setRentNotRetTurnoverGroup(TurnoverGroup rentNotRetTurnoverGroup)
	{
		this.rentNotRetTurnoverGroup = rentNotRetTurnoverGroup;
	}

	public TurnoverGroup getRentTurnoverGroup()
	{
		return rentTurnoverGroup;
	}

	public void setRentTurnoverGroup(TurnoverGroup rentTurnoverGroup)
	{
		this.rentTurnoverGroup = rentTurnoverGroup;
	}

	public TurnoverGroup getReplacementTurnoverGroup()
	{
		return replacementTurnoverGroup;
	}

	public void setReplacementTurnoverGroup(TurnoverGroup replacementTurnoverGroup)
	{
		this.replacementTurnoverGroup = replacementTurnoverGroup;
	}

	public boolean isSalesOnly()
	{
		return salesOnly;
	}

	public void setSalesOnly(boolean salesOnly)
	{
		this.salesOnly = salesOnly;
	}

	public TurnoverGroup getSalesTurnoverGroup()
	{
		return salesTurnoverGroup;
	}

	public void setSalesTurnoverGroup(TurnoverGroup salesTurnoverGroup)
	{
		this.salesTurnoverGroup = salesTurnoverGroup;
	}

	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	public boolean isShowOnDisMountingOrder()
	{
		return showOnDisMountingOrder;
	}

	public void setShowOnDisMountingOrder(boolean showOnDisMountingOrder)
	{
		this.showOnDisMountingOrder = showOnDisMountingOrder;
	}

	public boolean isShowOnMountingOrder()
	{
		return showOnMountingOrder;
	}

	public void setShowOnMountingOrder(boolean showOnMountingOrder)
	{
		this.showOnMountingOrder = showOnMountingOrder;
	}

	public boolean isShowOnPickListRsc()
	{
		return showOnPickListRsc;
	}

	public void setShowOnPickListRsc(boolean showOnPickListRsc)
	{
		this.showOnPickListRsc = showOnPickListRsc;
	}

	public boolean isSizeBreakDown()
	{
		return sizeBreakDown;
	}

	public void setSizeBreakDown(boolean sizeBreakDown)
	{
		this.sizeBreakDown = sizeBreakDown;
	}

	public SizeType getSizeType()
	{
		return sizeType;
	}

	public void setSizeType(SizeType sizeType)
	{
		this.sizeType = sizeType;
	}

	public int getSoilCountMethod()
	{
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod)
	{
		this.soilCountMethod = soilCountMethod;
	}

	public String getSortAddress()
	{
		return sortAddress;
	}

	public void setSortAddress(String sortAddress)
	{
		this.sortAddress = sortAddress;
	}

	public String getSupplierProductCode()
	{
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode)
	{
		this.supplierProductCode = supplierProductCode;
	}

	public boolean isSpecialSize()
	{
		return specialSize;
	}

	public void setSpecialSize(boolean specialSize)
	{
		this.specialSize = specialSize;
	}

	public double getSquareMeters()
	{
		return squareMeters;
	}

	public void setSquareMeters(double squareMeters)
	{
		this.squareMeters = squareMeters;
	}

	public boolean isStoreActiveStockLocation()
	{
		return storeActiveStockLocation;
	}

	public void setStoreActiveStockLocation(boolean storeActiveStockLocation)
	{
		this.storeActiveStockLocation = storeActiveStockLocation;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	/**
	 * Replaces only the supplier reference; supplierProductCode keeps its value.
	 */
	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public boolean isSuppressOnPackingReports()
	{
		return suppressOnPackingReports;
	}

	public void setSuppressOnPackingReports(boolean suppressOnPackingReports)
	{
		this.suppressOnPackingReports = suppressOnPackingReports;
	}

	public TaxGroup getTaxGroup()
	{
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup)
	{
		this.taxGroup = taxGroup;
	}

	public double getTheoreticalWeight()
	{
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight)
	{
		this.theoreticalWeight = theoreticalWeight;
	}

	public double getTotalPackWeight()
	{
		return totalPackWeight;
	}

	public void setTotalPackWeight(double totalPackWeight)
	{
		this.totalPackWeight = totalPackWeight;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme()
	{
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme)
	{
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	public int getTypeOfMerchandise()
	{
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise)
	{
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public int getUhfTagged()
	{
		return uhfTagged;
	}

	public void setUhfTagged(int uhfTagged)
	{
		this.uhfTagged = uhfTagged;
	}

	public ProductUniqueItemService getUniqueItemService()
	{
		return uniqueItemService;
	}

	public void setUniqueItemService(ProductUniqueItemService uniqueItemService)
	{
		this.uniqueItemService = uniqueItemService;
	}

	public boolean isUniquePoolItem()
	{
		return uniquePoolItem;
	}

	public void setUniquePoolItem(boolean uniquePoolItem)
	{
		this.uniquePoolItem = uniquePoolItem;
	}

	public boolean isUseGradeCategoryDefect()
	{
		return useGradeCategoryDefect;
	}

	public void setUseGradeCategoryDefect(boolean useGradeCategoryDefect)
	{
		this.useGradeCategoryDefect = useGradeCategoryDefect;
	}

	public float getVolumeUnits()
	{
		return volumeUnits;
	}

	public void setVolumeUnits(float volumeUnits)
	{
		this.volumeUnits = volumeUnits;
	}

	public TurnoverGroup getWashCOGTurnoverGroup()
	{
		return washCOGTurnoverGroup;
	}

	public void setWashCOGTurnoverGroup(TurnoverGroup washCOGTurnoverGroup)
	{
		this.washCOGTurnoverGroup = washCOGTurnoverGroup;
	}

	public TurnoverGroup getWashTurnoverGroup()
	{
		return washTurnoverGroup;
	}

	public void setWashTurnoverGroup(TurnoverGroup washTurnoverGroup)
	{
		this.washTurnoverGroup = washTurnoverGroup;
	}

	public WashingProcess getWashingProcess()
	{
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess)
	{
		this.washingProcess = washingProcess;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	/** A product with its id and code. */
	public Product(long id, String code)
	{
		// Writes code straight into the field, with the same effect as setCode here; the
		// descriptions are left untouched.
		super(id);
		this.code = code;
	}

	/** Sets the description read without a language, replacing an earlier one. */
	public void setDescription(String description)
	{
		// Edits the list returned by the inherited getAllDescriptions. Only when that is null is a
		// new list created and handed to setAllDescriptions, before any entry changes.
		ArrayList<DescriptionObject> descriptions = getAllDescriptions();
		if ( descriptions == null )
		{
			descriptions = new ArrayList<>();
			setAllDescriptions(descriptions);
		}
		// Removes every entry with a null language, not just the first. Example: [nl 'A', none
		// 'old', none 'older'] becomes [nl 'A', none 'new'] after setDescription("new"), with the
		// new entry at the end.
		descriptions.removeIf(d -> d.getLanguage() == null);
		// The new entry gets the char 'X' and a null language; a null description string is stored
		// as given.
		descriptions.add(new DescriptionObject('X', null, description));
	}

	/** The description read without a language, else the first one; null when there is none. */
	public String getStrDescription()
	{
		// getDescription(null) is asked first; only if it returns null is the first list entry
		// taken, whatever its language. Example: with entries [nl 'A', de 'B'] and
		// getDescription(null) returning null, the result is 'A'.
		DescriptionObject d = getDescription(null);
		// The null and isEmpty checks come before get(0), so a missing or empty list gives null
		// instead of an exception.
		if ( d == null && getAllDescriptions() != null && !getAllDescriptions().isEmpty() )
			d = getAllDescriptions().get(0);
		return d == null ? null : d.getDescription();
	}

	/** A product with its id, code and one description. */
	public Product(long id, String code, DescriptionObject description)
	{
		// The code is set first. The single description then goes through the inherited
		// addDescription rather than setDescription, so the given DescriptionObject is passed on
		// as it is.
		super(id);
		this.code = code;
		addDescription(description);
	}

	/** A product with its id; fullyLoaded is false when only the columns of a list were read. */
	public Product(long id, boolean fullyLoaded)
	{
		super(id);
		// Overrides the true set by the field initializer, which Java runs after super(id) and
		// before this line.
		this.fullyLoaded = fullyLoaded;
	}

	/**
	 * Every constructor except Product(long, boolean) leaves this true.
	 */
	private boolean fullyLoaded = true;
	/**
	 * Null until set; it holds one TaxGroup per entry and is not kept in step with the single
	 * taxGroup field.
	 */
	private ArrayList<TaxGroup> taxGroups;
	private ProductBM6 productBM6;
	private Image myUniformAssistantImage;

	/**
	 * When false, fields outside those read for a list hold Java defaults, so a 0, false or null
	 * from a getter may not reflect stored data.
	 */
	public boolean isFullyLoaded()
	{
		return fullyLoaded;
	}

	/**
	 * Only changes the flag; no fields are loaded or cleared.
	 */
	public void setFullyLoaded(boolean fullyLoaded)
	{
		this.fullyLoaded = fullyLoaded;
	}

	/** The tax group of the product per country (PRODUCTTAX). */
	public ArrayList<TaxGroup> getTaxGroups()
	{
		return taxGroups;
	}

	/**
	 * Stores the reference as given, so a later change to the caller's list shows here.
	 */
	public void setTaxGroups(ArrayList<TaxGroup> taxGroups)
	{
		this.taxGroups = taxGroups;
	}

	/** The billing method 6 data of the product; it shares the product's id. */
	public ProductBM6 getProductBM6()
	{
		return productBM6;
	}

	/**
	 * Stores the given object without checking that its id matches this product's id.
	 */
	public void setProductBM6(ProductBM6 productBM6)
	{
		this.productBM6 = productBM6;
	}

	/** The product's image for My Uniform Assistant; it shares the product's id. */
	public Image getMyUniformAssistantImage()
	{
		return myUniformAssistantImage;
	}

	/**
	 * Kept apart from the image field; setting one does not change the other.
	 */
	public void setMyUniformAssistantImage(Image myUniformAssistantImage)
	{
		this.myUniformAssistantImage = myUniformAssistantImage;
	}

	/** Drops all descriptions (short and long) of the product. */
	public void removeAllDescriptions()
	{
		// Both lists are replaced with new empty lists rather than set to null; shortDescription
		// and every other field stay as they were.
		setAllDescriptions(new java.util.ArrayList<>());
		setAllLongDescriptions(new java.util.ArrayList<>());
	}
}
