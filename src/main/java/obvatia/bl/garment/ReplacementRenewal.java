/*
 * Carries the current and destination sides of replacing or renewing a wearer's inventory line.
 * The current side holds the wearer, employment, department, function, product, size, finishing
 * method, maximum inventory and start date. The destination side, prefixed dest, holds product,
 * size, season, emblem template, grade, dates, price, changes per week, dispense credit and a
 * fixed set of three modification slots. It is a serializable holder with no persistent id. Beyond
 * getters and setters, its only logic is the slot array and appending unique item ids. The two id
 * lists start empty, while allPrices starts null.
 */
package obvatia.bl.garment;

import java.util.List;
import java.util.ArrayList;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.io.Serializable;
import java.sql.Date;

public class ReplacementRenewal implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Plain ids rather than objects, so they start at 0, not -1, when never set.
	 */
	private long alternativePhaseInDestEmblemTemplateID;
	private long alternativePhaseInDestSizeID;
	private int destDispenseCredit;
	private Date destEndDate;
	/**
	 * One chosen price. allPrices is a separate list, and nothing here keeps destPrice among its
	 * entries.
	 */
	private WearerInvPrice destPrice;
	private int employmentNr;
	/**
	 * A java.sql.Date, like every date in this class, so values pass straight to JDBC date
	 * parameters.
	 */
	private Date issuedBefore;
	/**
	 * Created empty with the object so callers can add without a null check. setNonUniqueIDs can
	 * still replace it with null.
	 */
	private ArrayList<Long> nonUniqueIDs = new ArrayList<Long>();
	/**
	 * addUniqueID appends here, and duplicates are kept because an ArrayList does not reject them.
	 */
	private ArrayList<Long> uniqueIDs = new ArrayList<Long>();
	private int nrChanges;
	private int nrWashes;
	private int nrWeeks;

	private Department department;
	private int destChangesPerWeek;
	private EmblemTemplate destEmblemTemplate;
	private FinishingMethod destFinishingMethod;
	/**
	 * Destination counterpart of maxInventory. Both are ints defaulting to 0, so 0 also means
	 * never set.
	 */
	private int destMaxInventory;
	private Product destProduct;
	private Season destSeason;
	private SizeDefinition destSize;
	private QualityGrade destSpecialGrade;
	private Date destStartDate;
	private FinishingMethod finishingMethod;
	private WearerFunction function;
	private int maxInventory;
	private int orderedQty;
	private Product product;
	/**
	 * An int option code whose allowed values are not checked here.
	 */
	private int replaceOption;
	private SizeDefinition size;
	private Date startDate;
	private Wearer wearer;
	private WearerEmployment wearerEmployment;
	/**
	 * Identifies the inventory line by id alone, next to the object references for wearer and
	 * employment. It is 0 until set.
	 */
	private long wearerInventoryId;
	/**
	 * Each flag starts false and is set and read on its own. No rule here links orderOnlyNoReplace
	 * and replaceOnlyQty.
	 */
	private boolean endContractInPast;
	private boolean nullPrice;
	private boolean orderOnlyNoReplace;
	private boolean replaceOnlyQty;
	/** none given: each slot keeps the inventory's own modification (-1) */
	private WearerInventoryModification[] destModifications = { new WearerInventoryModification(-1), new WearerInventoryModification(-1),
			new WearerInventoryModification(-1) };
	/**
	 * Null until setAllPrices is called, unlike the id lists. getAllPrices returns the stored list
	 * itself, so changes made through it show here.
	 */
	private List<WearerInvPrice> allPrices;

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public int getDestChangesPerWeek()
	{
		return destChangesPerWeek;
	}

	public void setDestChangesPerWeek(int destChangesPerWeek)
	{
		this.destChangesPerWeek = destChangesPerWeek;
	}

	public EmblemTemplate getDestEmblemTemplate()
	{
		return destEmblemTemplate;
	}

	public void setDestEmblemTemplate(EmblemTemplate destEmblemTemplate)
	{
		this.destEmblemTemplate = destEmblemTemplate;
	}

	public FinishingMethod getDestFinishingMethod()
	{
		return destFinishingMethod;
	}

	public void setDestFinishingMethod(FinishingMethod destFinishingMethod)
	{
		this.destFinishingMethod = destFinishingMethod;
	}

	public int getDestMaxInventory()
	{
		return destMaxInventory;
	}

	public void setDestMaxInventory(int destMaxInventory)
	{
		this.destMaxInventory = destMaxInventory;
	}

	public Product getDestProduct()
	{
		return destProduct;
	}

	public void setDestProduct(Product destProduct)
	{
		this.destProduct = destProduct;
	}

	public Season getDestSeason()
	{
		return destSeason;
	}

	public void setDestSeason(Season destSeason)
	{
		this.destSeason = destSeason;
	}

	public SizeDefinition getDestSize()
	{
		return destSize;
	}

	public void setDestSize(SizeDefinition destSize)
	{
		this.destSize = destSize;
	}

	public QualityGrade getDestSpecialGrade()
	{
		return destSpecialGrade;
	}

	public void setDestSpecialGrade(QualityGrade destSpecialGrade)
	{
		this.destSpecialGrade = destSpecialGrade;
	}

	public Date getDestStartDate()
	{
		return destStartDate;
	}

	public void setDestStartDate(Date destStartDate)
	{
		this.destStartDate = destStartDate;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public WearerFunction getFunction()
	{
		return function;
	}

	public void setFunction(WearerFunction function)
	{
		this.function = function;
	}

	public int getMaxInventory()
	{
		return maxInventory;
	}

	public void setMaxInventory(int maxInventory)
	{
		this.maxInventory = maxInventory;
	}

	public int getOrderedQty()
	{
		return orderedQty;
	}

	public void setOrderedQty(int orderedQty)
	{
		this.orderedQty = orderedQty;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getReplaceOption()
	{
		return replaceOption;
	}

	public void setReplaceOption(int replaceOption)
	{
		this.replaceOption = replaceOption;
	}

	public SizeDefinition getSize()
	{
		return size;
	}

	public void setSize(SizeDefinition size)
	{
		this.size = size;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Wearer getWearer()
	{
		return wearer;
	}

	public void setWearer(Wearer wearer)
	{
		this.wearer = wearer;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public long getWearerInventoryId()
	{
		return wearerInventoryId;
	}

	public void setWearerInventoryId(long wearerInventoryId)
	{
		this.wearerInventoryId = wearerInventoryId;
	}

	public boolean isEndContractInPast()
	{
		return endContractInPast;
	}

	public void setEndContractInPast(boolean endContractInPast)
	{
		this.endContractInPast = endContractInPast;
	}

	public boolean isNullPrice()
	{
		return nullPrice;
	}

	public void setNullPrice(boolean nullPrice)
	{
		this.nullPrice = nullPrice;
	}

	public boolean isOrderOnlyNoReplace()
	{
		return orderOnlyNoReplace;
	}

	public void setOrderOnlyNoReplace(boolean orderOnlyNoReplace)
	{
		this.orderOnlyNoReplace = orderOnlyNoReplace;
	}

	public boolean isReplaceOnlyQty()
	{
		return replaceOnlyQty;
	}

	public void setReplaceOnlyQty(boolean replaceOnlyQty)
	{
		this.replaceOnlyQty = replaceOnlyQty;
	}

	public long getAlternativePhaseInDestEmblemTemplateID()
	{
		return alternativePhaseInDestEmblemTemplateID;
	}

	public void setAlternativePhaseInDestEmblemTemplateID(long alternativePhaseInDestEmblemTemplateID)
	{
		this.alternativePhaseInDestEmblemTemplateID = alternativePhaseInDestEmblemTemplateID;
	}

	public long getAlternativePhaseInDestSizeID()
	{
		return alternativePhaseInDestSizeID;
	}

	public void setAlternativePhaseInDestSizeID(long alternativePhaseInDestSizeID)
	{
		this.alternativePhaseInDestSizeID = alternativePhaseInDestSizeID;
	}

	public int getDestDispenseCredit()
	{
		return destDispenseCredit;
	}

	public void setDestDispenseCredit(int destDispenseCredit)
	{
		this.destDispenseCredit = destDispenseCredit;
	}

	public Date getDestEndDate()
	{
		return destEndDate;
	}

	public void setDestEndDate(Date destEndDate)
	{
		this.destEndDate = destEndDate;
	}

	public WearerInvPrice getDestPrice()
	{
		return destPrice;
	}

	public void setDestPrice(WearerInvPrice destPrice)
	{
		this.destPrice = destPrice;
	}

	public int getEmploymentNr()
	{
		return employmentNr;
	}

	public void setEmploymentNr(int employmentNr)
	{
		this.employmentNr = employmentNr;
	}

	public Date getIssuedBefore()
	{
		return issuedBefore;
	}

	public void setIssuedBefore(Date issuedBefore)
	{
		this.issuedBefore = issuedBefore;
	}

	/**
	 * Returns the live list, not a copy, so adding to the result changes this object.
	 */
	public ArrayList<Long> getNonUniqueIDs()
	{
		return nonUniqueIDs;
	}

	public void setNonUniqueIDs(ArrayList<Long> nonUniqueIDs)
	{
		this.nonUniqueIDs = nonUniqueIDs;
	}

	public ArrayList<Long> getUniqueIDs()
	{
		return uniqueIDs;
	}

	/**
	 * Stores the caller's list itself, so later changes by the caller show here. Passing null
	 * makes a later addUniqueID throw a NullPointerException.
	 */
	public void setUniqueIDs(ArrayList<Long> uniqueIDs)
	{
		this.uniqueIDs = uniqueIDs;
	}

	public int getNrChanges()
	{
		return nrChanges;
	}

	public void setNrChanges(int nrChanges)
	{
		this.nrChanges = nrChanges;
	}

	public int getNrWashes()
	{
		return nrWashes;
	}

	public void setNrWashes(int nrWashes)
	{
		this.nrWashes = nrWashes;
	}

	public int getNrWeeks()
	{
		return nrWeeks;
	}

	public void setNrWeeks(int nrWeeks)
	{
		this.nrWeeks = nrWeeks;
	}

	/** The modification for the destination inventory in slot j (0 to 2): id -2 skips the slot, -1 keeps the existing one. */
	public WearerInventoryModification getDestModification(int j)
	{
		// The array always has length 3, so an index outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		return destModifications[j];
	}

	/**
	 * Replaces slot j with the given object, which may be null. A later getDestModification(j)
	 * then returns that null rather than the -1 default.
	 */
	public void setDestModification(int j, WearerInventoryModification modification)
	{
		destModifications[j] = modification;
	}

	/**
	 * Boxes the id into uniqueIDs. There is no matching add for non-unique ids, so those go in
	 * through getNonUniqueIDs or setNonUniqueIDs.
	 */
	public void addUniqueID(long uniqueItemID)
	{
		uniqueIDs.add(uniqueItemID);
	}

	/**
	 * Returns the stored list or null, so a caller iterating it on a fresh object must handle the
	 * null.
	 */
	public List<WearerInvPrice> getAllPrices()
	{
		return allPrices;
	}

	public void setAllPrices(List<WearerInvPrice> allPrices)
	{
		this.allPrices = allPrices;
	}
}
