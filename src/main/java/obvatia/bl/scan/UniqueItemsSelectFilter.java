/*
 * Serializable bean of filter values for selecting unique items, with toString methods that turn
 * each value into text. Unset values are null for objects and -1 for the employment and washes
 * bounds; the text methods render an unset value as an empty string, but the employment methods
 * also blank 0 while the washes methods print it. Customers and departments render by number,
 * wearers by wearer number, functions, products, sizes and finishing methods by code, and dates
 * through ABSDateUtils.formatSimpleDate. The flag filter counts and the maximum inventory always
 * render, even when 0.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSDateUtils;

/**
 * The selection of unique items to put a flag on or remove a flag from in batch: ranges of customers,
 * departments, wearers, products and so on; a range is used only when both ends are set.
 */
public class UniqueItemsSelectFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Personalized garments (true) or pool items (false). */
	private boolean personalizedGarments;
	/** 1 no further filter, 2 dates and washes, 3 number of flags. */
	private int filterType;
	/** For pool items: 1 without related customer, 2 of the from customer, 3 within the customer range. */
	private int poolItemsType;
	private Customer fromCustomer;
	private Customer toCustomer;
	private Department fromDepartment;
	private Department toDepartment;
	private Wearer fromWearer;
	private Wearer toWearer;
	/**
	 * -1 marks an unset employment bound; its text methods also blank 0.
	 */
	private int fromEmployment = -1;
	private int toEmployment = -1;
	private WearerFunction fromFunction;
	private WearerFunction toFunction;
	private Product fromProduct;
	private Product toProduct;
	private SizeDefinition fromSize;
	private SizeDefinition toSize;
	private FinishingMethod fromFinishingMethod;
	private FinishingMethod toFinishingMethod;
	/**
	 * -1 marks an unset washes bound; 0 is a real bound, since text(long) blanks only negatives.
	 * Example: from 0 to 50 renders as "0" and "50".
	 */
	private int fromNrOfWashes = -1;
	private int toNrOfWashes = -1;
	/**
	 * Date bounds stay null when unset, which the text methods render as an empty string.
	 */
	private Date notScannedFrom;
	private Date notScannedTo;
	private Date issueDateFrom;
	private Date issueDateTo;
	private Date flagDateFrom;
	private Date flagDateTo;
	/**
	 * The flag to remove is held as a Flag object and has no text method here.
	 */
	private Flag flagToBeRemoved;
	/**
	 * Rendered by toStringdateInactivFrom and toStringdateInactiveTo.
	 */
	private Date dateInactiveFrom;
	private Date dateInactiveTo;
	/** With filter type 3: 1 flag only a number of items per wearer, 2 leave a number of items unflagged. */
	private int flagFilterType;
	/**
	 * Read with flag filter type 1; its default is 0, not the -1 of the range bounds.
	 */
	private int flagFilterItemsPerWearer;
	/**
	 * Read with flag filter type 2; also 0 by default.
	 */
	private int flagFilterItemsUnFlagged;
	/** Only inventory lines with this maximum inventory; 0 for all. */
	private int onlyInvLinesWithMaxInventory;
	/** 1 flag the oldest items, 2 the youngest. */
	private int processFlagType;

	public boolean isPersonalizedGarments()
	{
		return personalizedGarments;
	}

	public void setPersonalizedGarments(boolean personalizedGarments)
	{
		this.personalizedGarments = personalizedGarments;
	}

	/**
	 * Returns the stored code as is; nothing here keeps it within 1 to 3.
	 */
	public int getFilterType()
	{
		return filterType;
	}

	public void setFilterType(int filterType)
	{
		this.filterType = filterType;
	}

	public int getPoolItemsType()
	{
		return poolItemsType;
	}

	public void setPoolItemsType(int poolItemsType)
	{
		this.poolItemsType = poolItemsType;
	}

	public Customer getFromCustomer()
	{
		return fromCustomer;
	}

	public void setFromCustomer(Customer fromCustomer)
	{
		this.fromCustomer = fromCustomer;
	}

	public Customer getToCustomer()
	{
		return toCustomer;
	}

	public void setToCustomer(Customer toCustomer)
	{
		this.toCustomer = toCustomer;
	}

	public Department getFromDepartment()
	{
		return fromDepartment;
	}

	public void setFromDepartment(Department fromDepartment)
	{
		this.fromDepartment = fromDepartment;
	}

	public Department getToDepartment()
	{
		return toDepartment;
	}

	public void setToDepartment(Department toDepartment)
	{
		this.toDepartment = toDepartment;
	}

	public Wearer getFromWearer()
	{
		return fromWearer;
	}

	public void setFromWearer(Wearer fromWearer)
	{
		this.fromWearer = fromWearer;
	}

	public Wearer getToWearer()
	{
		return toWearer;
	}

	public void setToWearer(Wearer toWearer)
	{
		this.toWearer = toWearer;
	}

	public int getFromEmployment()
	{
		return fromEmployment;
	}

	public void setFromEmployment(int fromEmployment)
	{
		this.fromEmployment = fromEmployment;
	}

	public int getToEmployment()
	{
		return toEmployment;
	}

	public void setToEmployment(int toEmployment)
	{
		this.toEmployment = toEmployment;
	}

	public WearerFunction getFromFunction()
	{
		return fromFunction;
	}

	public void setFromFunction(WearerFunction fromFunction)
	{
		this.fromFunction = fromFunction;
	}

	public WearerFunction getToFunction()
	{
		return toFunction;
	}

	public void setToFunction(WearerFunction toFunction)
	{
		this.toFunction = toFunction;
	}

	public Product getFromProduct()
	{
		return fromProduct;
	}

	public void setFromProduct(Product fromProduct)
	{
		this.fromProduct = fromProduct;
	}

	public Product getToProduct()
	{
		return toProduct;
	}

	public void setToProduct(Product toProduct)
	{
		this.toProduct = toProduct;
	}

	public SizeDefinition getFromSize()
	{
		return fromSize;
	}

	public void setFromSize(SizeDefinition fromSize)
	{
		this.fromSize = fromSize;
	}

	public SizeDefinition getToSize()
	{
		return toSize;
	}

	public void setToSize(SizeDefinition toSize)
	{
		this.toSize = toSize;
	}

	public FinishingMethod getFromFinishingMethod()
	{
		return fromFinishingMethod;
	}

	public void setFromFinishingMethod(FinishingMethod fromFinishingMethod)
	{
		this.fromFinishingMethod = fromFinishingMethod;
	}

	public FinishingMethod getToFinishingMethod()
	{
		return toFinishingMethod;
	}

	public void setToFinishingMethod(FinishingMethod toFinishingMethod)
	{
		this.toFinishingMethod = toFinishingMethod;
	}

	public int getFromNrOfWashes()
	{
		return fromNrOfWashes;
	}

	public void setFromNrOfWashes(int fromNrOfWashes)
	{
		this.fromNrOfWashes = fromNrOfWashes;
	}

	public int getToNrOfWashes()
	{
		return toNrOfWashes;
	}

	public void setToNrOfWashes(int toNrOfWashes)
	{
		this.toNrOfWashes = toNrOfWashes;
	}

	public Date getNotScannedFrom()
	{
		return notScannedFrom;
	}

	public void setNotScannedFrom(Date notScannedFrom)
	{
		this.notScannedFrom = notScannedFrom;
	}

	public Date getNotScannedTo()
	{
		return notScannedTo;
	}

	public void setNotScannedTo(Date notScannedTo)
	{
		this.notScannedTo = notScannedTo;
	}

	public Date getIssueDateFrom()
	{
		return issueDateFrom;
	}

	public void setIssueDateFrom(Date issueDateFrom)
	{
		this.issueDateFrom = issueDateFrom;
	}

	public Date getIssueDateTo()
	{
		return issueDateTo;
	}

	public void setIssueDateTo(Date issueDateTo)
	{
		this.issueDateTo = issueDateTo;
	}

	public Date getFlagDateFrom()
	{
		return flagDateFrom;
	}

	public void setFlagDateFrom(Date flagDateFrom)
	{
		this.flagDateFrom = flagDateFrom;
	}

	public Date getFlagDateTo()
	{
		return flagDateTo;
	}

	public void setFlagDateTo(Date flagDateTo)
	{
		this.flagDateTo = flagDateTo;
	}

	public Flag getFlagToBeRemoved()
	{
		return flagToBeRemoved;
	}

	public void setFlagToBeRemoved(Flag flagToBeRemoved)
	{
		this.flagToBeRemoved = flagToBeRemoved;
	}

	public Date getDateInactiveFrom()
	{
		return dateInactiveFrom;
	}

	public void setDateInactiveFrom(Date dateInactiveFrom)
	{
		this.dateInactiveFrom = dateInactiveFrom;
	}

	public Date getDateInactiveTo()
	{
		return dateInactiveTo;
	}

	public void setDateInactiveTo(Date dateInactiveTo)
	{
		this.dateInactiveTo = dateInactiveTo;
	}

	public int getFlagFilterType()
	{
		return flagFilterType;
	}

	public void setFlagFilterType(int flagFilterType)
	{
		this.flagFilterType = flagFilterType;
	}

	public int getFlagFilterItemsPerWearer()
	{
		return flagFilterItemsPerWearer;
	}

	public void setFlagFilterItemsPerWearer(int flagFilterItemsPerWearer)
	{
		this.flagFilterItemsPerWearer = flagFilterItemsPerWearer;
	}

	public int getFlagFilterItemsUnFlagged()
	{
		return flagFilterItemsUnFlagged;
	}

	public void setFlagFilterItemsUnFlagged(int flagFilterItemsUnFlagged)
	{
		this.flagFilterItemsUnFlagged = flagFilterItemsUnFlagged;
	}

	public int getOnlyInvLinesWithMaxInventory()
	{
		return onlyInvLinesWithMaxInventory;
	}

	public void setOnlyInvLinesWithMaxInventory(int onlyInvLinesWithMaxInventory)
	{
		this.onlyInvLinesWithMaxInventory = onlyInvLinesWithMaxInventory;
	}

	public int getProcessFlagType()
	{
		return processFlagType;
	}

	public void setProcessFlagType(int processFlagType)
	{
		this.processFlagType = processFlagType;
	}

	/**
	 * Negative numbers, including the -1 default, become an empty string; 0 and up print as
	 * digits. Example: -1 gives "", 0 gives "0", 12 gives "12". The int washes bounds widen to
	 * long on the call.
	 */
	private static String text(long number)
	{
		return number < 0 ? "" : String.valueOf(number);
	}

	/**
	 * The null check comes before formatting, so an unset date renders blank instead of reaching
	 * the formatter.
	 */
	private static String text(Date date)
	{
		return date == null ? "" : ABSDateUtils.formatSimpleDate(date);
	}

	/**
	 * Uses the customer number rather than the object's id; null gives an empty string.
	 */
	public String toStringFromCustomer()
	{
		return fromCustomer == null ? "" : String.valueOf(fromCustomer.getNumber());
	}

	public String toStringToCustomer()
	{
		return toCustomer == null ? "" : String.valueOf(toCustomer.getNumber());
	}

	public String toStringFromDepartment()
	{
		return fromDepartment == null ? "" : String.valueOf(fromDepartment.getNumber());
	}

	public String toStringToDepartment()
	{
		return toDepartment == null ? "" : String.valueOf(toDepartment.getNumber());
	}

	/**
	 * Uses getWearerNumber; a null wearer gives an empty string.
	 */
	public String toStringFromWearer()
	{
		return fromWearer == null ? "" : String.valueOf(fromWearer.getWearerNumber());
	}

	public String toStringToWearer()
	{
		return toWearer == null ? "" : String.valueOf(toWearer.getWearerNumber());
	}

	/**
	 * Values below 1 render blank, so both the -1 default and 0 give ""; 3 gives "3".
	 */
	public String toStringFromEmployment()
	{
		return fromEmployment < 1 ? "" : String.valueOf(fromEmployment);
	}

	public String toStringToEmployment()
	{
		return toEmployment < 1 ? "" : String.valueOf(toEmployment);
	}

	/**
	 * The code is returned as is, so a set function with a null code yields null rather than an
	 * empty string; the same holds for products, sizes and finishing methods.
	 */
	public String toStringFromFunction()
	{
		return fromFunction == null ? "" : fromFunction.getCode();
	}

	public String toStringToFunction()
	{
		return toFunction == null ? "" : toFunction.getCode();
	}

	public String toStringFromProduct()
	{
		return fromProduct == null ? "" : fromProduct.getCode();
	}

	public String toStringToProduct()
	{
		return toProduct == null ? "" : toProduct.getCode();
	}

	public String toStringFromSize()
	{
		return fromSize == null ? "" : fromSize.getCode();
	}

	public String toStringToSize()
	{
		return toSize == null ? "" : toSize.getCode();
	}

	public String toStringFromFinishingMethod()
	{
		return fromFinishingMethod == null ? "" : fromFinishingMethod.getCode();
	}

	public String toStringToFinishingMethod()
	{
		return toFinishingMethod == null ? "" : toFinishingMethod.getCode();
	}

	/**
	 * Goes through text(long), unlike the employment methods, so 0 renders as "0".
	 */
	public String toStringFromNrOfWashes()
	{
		return text(fromNrOfWashes);
	}

	public String toStringToNrOfWashes()
	{
		return text(toNrOfWashes);
	}

	/**
	 * All date bounds render through text(Date).
	 */
	public String toStringNotScannedFrom()
	{
		return text(notScannedFrom);
	}

	public String toStringNotScannedTo()
	{
		return text(notScannedTo);
	}

	public String toStringIssueDateFrom()
	{
		return text(issueDateFrom);
	}

	public String toStringIssueDateTo()
	{
		return text(issueDateTo);
	}

	public String toStringFlagDateFrom()
	{
		return text(flagDateFrom);
	}

	public String toStringFlagDateTo()
	{
		return text(flagDateTo);
	}

	/**
	 * Renders dateInactiveFrom.
	 */
	public String toStringdateInactivFrom()
	{
		return text(dateInactiveFrom);
	}

	public String toStringdateInactiveTo()
	{
		return text(dateInactiveTo);
	}

	/**
	 * No unset check: the default 0 renders as "0".
	 */
	public String toStringFlagFilterItemsPerWearer()
	{
		return String.valueOf(flagFilterItemsPerWearer);
	}

	public String toStringFlagFilterItemsUnFlagged()
	{
		return String.valueOf(flagFilterItemsUnFlagged);
	}

	/**
	 * The value 0, meaning all inventory lines, renders as "0" rather than blank.
	 */
	public String toStringOnlyInvLinesWithMaxInventory()
	{
		return String.valueOf(onlyInvLinesWithMaxInventory);
	}
}
