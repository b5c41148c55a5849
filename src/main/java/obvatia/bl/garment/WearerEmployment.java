/*
 * Persistent child record of one employment of a wearer, holding budgets, prices, card and
 * dispenser data, lockers, delivery and distribution points, embroidery lines, a flag with its
 * start date and the list of inventory lines. Setters store values unchanged and never touch
 * related objects, so links in both directions (wearer to employment, employment to inventory) are
 * set separately. fillDefaultValues prepares a new employment and is the only method here with
 * logic.
 */
package obvatia.bl.garment;

import java.util.ArrayList;

import obvatia.dto.product.DTOPhaseOutWearerInventory;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import java.sql.Date;
import java.util.List;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WearerEmployment extends PersistentObject implements IPOChild
{
	/**
	 * actualBudget and reservedBudget are separate ints; no method here subtracts one from the
	 * other or keeps the reserved amount within the actual one.
	 */
	private int actualBudget;
	/**
	 * Held apart from defaultPrices; nothing checks that the actual price is one of the default
	 * prices or that its employment link points back here.
	 */
	private WearerEmpPrice actualPrice;
	/**
	 * Dates are java.sql.Date objects returned as stored, so changing a returned date changes this
	 * employment.
	 */
	private Date annualBudgetDueDate;
	private String cardNumber;
	private List<WearerEmpPrice> defaultPrices;
	private DeliveryPoint deliveryPoint;
	private int dispenseCredit;
	private DistributionPoint distributionPoint;
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private Locker externalLocker;
	private Flag flag;
	private Date flagStartDate;
	private GarmentDispenser garmentDispenser;
	private Date garmentsBudgetChangeDate;
	private Locker locker;
	/**
	 * prevCardNumber, prevDispenseCredit and prevGarmentDispenser sit beside their current
	 * counterparts. Setting a current value does not copy the old one across, so an earlier value
	 * survives only if saved first.
	 */
	private String prevCardNumber;
	private int prevDispenseCredit;
	private GarmentDispenser prevGarmentDispenser;
	private int reservedBudget;
	/**
	 * A short, with a range of -32768 to 32767; an int cast to short wraps, for example (short)
	 * 40000 gives -25536.
	 */
	private short sequenceNumber;
	/**
	 * Setting the wearer does not add this employment to that wearer's employment list.
	 */
	private Wearer wearer;
	private WearerFunction wearerFunction;
	/**
	 * Null until set. The getter returns the stored list itself, so adding to it changes this
	 * employment's inventories.
	 */
	private List<WearerInventory> wearerInventories;
	/**
	 * Only the id of the web user is kept, and it is 0 until set.
	 */
	private long webUserID;
	private boolean existUniqueItemNonPool;
	/**
	 * Kept beside deliveryPoint; the two are independent, and either may be null.
	 */
	private DeliveryPoint mainCustDeliveryPoint;
	/**
	 * Holds the zero char until set; fillDefaultValues puts 'I' here.
	 */
	private char dbFlag;
	private boolean allStdProductsAdded;
	/**
	 * The only list field initialised at construction, so its getter returns an empty list rather
	 * than null until a setter replaces it. Passing null to the setter brings null back.
	 */
	private List<DTOPhaseOutWearerInventory> wearerInventoriesForProductConversion = new ArrayList<DTOPhaseOutWearerInventory>();
	/**
	 * Plain int that nothing here adds to actualBudget.
	 */
	private int annualBudgetIncrease;

	public WearerEmployment()
	{
		// -1 is passed as the id for a new employment; the other constructor takes an existing id.
		super(-1);
	}

	public WearerEmployment(long id)
	{
		super(id);
	}

	public int getActualBudget()
	{
		return actualBudget;
	}

	public void setActualBudget(int actualBudget)
	{
		this.actualBudget = actualBudget;
	}

	public WearerEmpPrice getActualPrice()
	{
		return actualPrice;
	}

	public void setActualPrice(WearerEmpPrice actualPrice)
	{
		this.actualPrice = actualPrice;
	}

	public Date getAnnualBudgetDueDate()
	{
		return annualBudgetDueDate;
	}

	public void setAnnualBudgetDueDate(Date annualBudgetDueDate)
	{
		this.annualBudgetDueDate = annualBudgetDueDate;
	}

	public String getCardNumber()
	{
		return cardNumber;
	}

	public void setCardNumber(String cardNumber)
	{
		this.cardNumber = cardNumber;
	}

	public List<WearerEmpPrice> getDefaultPrices()
	{
		return defaultPrices;
	}

	public void setDefaultPrices(List<WearerEmpPrice> defaultPrices)
	{
		this.defaultPrices = defaultPrices;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public int getDispenseCredit()
	{
		return dispenseCredit;
	}

	public void setDispenseCredit(int dispenseCredit)
	{
		this.dispenseCredit = dispenseCredit;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public String getEmbroideryLetteringLine1()
	{
		return embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine1(String embroideryLetteringLine1)
	{
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public String getEmbroideryLetteringLine2()
	{
		return embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine2(String embroideryLetteringLine2)
	{
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public String getEmbroideryLetteringLine3()
	{
		return embroideryLetteringLine3;
	}

	public void setEmbroideryLetteringLine3(String embroideryLetteringLine3)
	{
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}

	public Locker getExternalLocker()
	{
		return externalLocker;
	}

	public void setExternalLocker(Locker externalLocker)
	{
		this.externalLocker = externalLocker;
	}

	public Flag getFlag()
	{
		return flag;
	}

	public void setFlag(Flag flag)
	{
		this.flag = flag;
	}

	public Date getFlagStartDate()
	{
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate)
	{
		this.flagStartDate = flagStartDate;
	}

	public GarmentDispenser getGarmentDispenser()
	{
		return garmentDispenser;
	}

	public void setGarmentDispenser(GarmentDispenser garmentDispenser)
	{
		this.garmentDispenser = garmentDispenser;
	}

	public Date getGarmentsBudgetChangeDate()
	{
		return garmentsBudgetChangeDate;
	}

	public void setGarmentsBudgetChangeDate(Date garmentsBudgetChangeDate)
	{
		this.garmentsBudgetChangeDate = garmentsBudgetChangeDate;
	}

	public Locker getLocker()
	{
		return locker;
	}

	public void setLocker(Locker locker)
	{
		this.locker = locker;
	}

	public String getPrevCardNumber()
	{
		return prevCardNumber;
	}

	public void setPrevCardNumber(String prevCardNumber)
	{
		this.prevCardNumber = prevCardNumber;
	}

	public int getPrevDispenseCredit()
	{
		return prevDispenseCredit;
	}

	public void setPrevDispenseCredit(int prevDispenseCredit)
	{
		this.prevDispenseCredit = prevDispenseCredit;
	}

	public GarmentDispenser getPrevGarmentDispenser()
	{
		return prevGarmentDispenser;
	}

	public void setPrevGarmentDispenser(GarmentDispenser prevGarmentDispenser)
	{
		this.prevGarmentDispenser = prevGarmentDispenser;
	}

	public int getReservedBudget()
	{
		return reservedBudget;
	}

	public void setReservedBudget(int reservedBudget)
	{
		this.reservedBudget = reservedBudget;
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public Wearer getWearer()
	{
		return wearer;
	}

	public void setWearer(Wearer wearer)
	{
		this.wearer = wearer;
	}

	public WearerFunction getWearerFunction()
	{
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction)
	{
		this.wearerFunction = wearerFunction;
	}

	public List<WearerInventory> getWearerInventories()
	{
		return wearerInventories;
	}

	public void setWearerInventories(List<WearerInventory> wearerInventories)
	{
		this.wearerInventories = wearerInventories;
	}

	public long getWebUserID()
	{
		return webUserID;
	}

	public void setWebUserID(long webUserID)
	{
		this.webUserID = webUserID;
	}

	public void setExistUniqueItemNonPool(boolean existUniqueItemNonPool)
	{
		this.existUniqueItemNonPool = existUniqueItemNonPool;
	}

	public void setMainCustDeliveryPoint(DeliveryPoint mainCustDeliveryPoint)
	{
		this.mainCustDeliveryPoint = mainCustDeliveryPoint;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public boolean isExistUniqueItemNonPool()
	{
		return existUniqueItemNonPool;
	}

	public DeliveryPoint getMainCustDeliveryPoint()
	{
		return mainCustDeliveryPoint;
	}

	public void setAllStdProductsAdded(boolean allStdProductsAdded)
	{
		this.allStdProductsAdded = allStdProductsAdded;
	}

	public List<DTOPhaseOutWearerInventory> getWearerInventoriesForProductConversion()
	{
		return wearerInventoriesForProductConversion;
	}

	public void setWearerInventoriesForProductConversion(List<DTOPhaseOutWearerInventory> wearerInventoriesForProductConversion)
	{
		this.wearerInventoriesForProductConversion = wearerInventoriesForProductConversion;
	}

	public int getAnnualBudgetIncrease()
	{
		return annualBudgetIncrease;
	}

	public void setAnnualBudgetIncrease(int annualBudgetIncrease)
	{
		this.annualBudgetIncrease = annualBudgetIncrease;
	}

	/** The values of a new employment: to be inserted, no flag, no dispense credit. */
	public void fillDefaultValues()
	{
		setDbFlag('I');
		// The flag and its start date are cleared together, so no start date is left over without
		// a flag.
		setFlag(null);
		setFlagStartDate(null);
		// Budgets, card, dispensers, lockers and other links keep whatever they held, so calling
		// this on a reused object resets only these four fields.
		setDispenseCredit(0);
	}
}
