/*
 * Holds one line of a standard delivery and answers date questions about it: whether it is active
 * on a day, and which temporary stop covers a day in each of three forms. Each stop lookup walks
 * temporaryDeliveryStops in list order and returns the first match, so when stops overlap the
 * earlier one in the list wins; the has methods only test those lookups for null.
 * equalsOnUniqueIndex compares the related objects by id through idOf.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.util.ABSDateUtils;

/**
 * A line of a standard delivery: how many of a product a distribution point gets per day, by a delivery scheme, from its active date.
 */
public class StandardDeliveryLine extends PersistentObject
{
	private StandardDelivery standardDelivery;
	private ProductListPerDistributionPoint productListPerDistrPoint;
	/**
	 * A bare id rather than an object; equalsOnUniqueIndex does not compare it.
	 */
	private long productListPerCustomerID;
	private CustomerDeliverySchemePerWeek deliveryScheme;
	private Date dateActive;
	private Date dateInactive;
	private List allAmounts;
	private ArrayList<StandardDeliveryLine> allRelatedLines;
	private ArrayList<TemporaryDeliveryStop> temporaryDeliveryStops;
	private int changeFlags;
	private int fixedRentQuantity;
	private String location;
	private Season season;

	public StandardDeliveryLine()
	{
		super();
	}

	public StandardDeliveryLine(long id)
	{
		super(id);
	}

	public StandardDelivery getStandardDelivery()
	{
		return standardDelivery;
	}

	public void setStandardDelivery(StandardDelivery standardDelivery)
	{
		this.standardDelivery = standardDelivery;
	}

	public ProductListPerDistributionPoint getProductListPerDistrPoint()
	{
		return productListPerDistrPoint;
	}

	public void setProductListPerDistrPoint(ProductListPerDistributionPoint productListPerDistrPoint)
	{
		this.productListPerDistrPoint = productListPerDistrPoint;
	}

	public long getProductListPerCustomerID()
	{
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID)
	{
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public CustomerDeliverySchemePerWeek getDeliveryScheme()
	{
		return deliveryScheme;
	}

	public void setDeliveryScheme(CustomerDeliverySchemePerWeek deliveryScheme)
	{
		this.deliveryScheme = deliveryScheme;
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

	public List getAllAmounts()
	{
		return allAmounts;
	}

	public void setAllAmounts(List allAmounts)
	{
		this.allAmounts = allAmounts;
	}

	public ArrayList<StandardDeliveryLine> getAllRelatedLines()
	{
		return allRelatedLines;
	}

	public void setAllRelatedLines(ArrayList<StandardDeliveryLine> allRelatedLines)
	{
		this.allRelatedLines = allRelatedLines;
	}

	public ArrayList<TemporaryDeliveryStop> getTemporaryDeliveryStops()
	{
		return temporaryDeliveryStops;
	}

	public void setTemporaryDeliveryStops(ArrayList<TemporaryDeliveryStop> temporaryDeliveryStops)
	{
		this.temporaryDeliveryStops = temporaryDeliveryStops;
	}

	public int getChangeFlags()
	{
		return changeFlags;
	}

	public void setChangeFlags(int changeFlags)
	{
		this.changeFlags = changeFlags;
	}

	public int getFixedRentQuantity()
	{
		return fixedRentQuantity;
	}

	public void setFixedRentQuantity(int fixedRentQuantity)
	{
		this.fixedRentQuantity = fixedRentQuantity;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public Season getSeason()
	{
		return season;
	}

	public void setSeason(Season season)
	{
		this.season = season;
	}

	@Override
	public StandardDeliveryLine makeCopy()
	{
		// The cast relies on the parent's copy having this runtime class; if it does not, a
		// ClassCastException is thrown.
		return (StandardDeliveryLine) super.makeCopy();
	}

	/**
	 * Whether the line is active on the date: from dateActive on, up to (not including) dateInactive.
	 */
	public boolean isActive(java.util.Date date)
	{
		long day = ABSDateUtils.fromDateToLong(date);
		// Example: active from the 1st, inactive from the 8th: the 7th is active and the 8th is
		// not. A null bound leaves that side open, so with both bounds null every date is active.
		return (dateActive == null || ABSDateUtils.fromDateToLong(dateActive) <= day)
				&& (dateInactive == null || ABSDateUtils.fromDateToLong(dateInactive) > day);
	}

	/**
	 * Whether the other line has the same standard delivery, product per distribution point,
	 * delivery scheme and active date.
	 */
	public boolean equalsOnUniqueIndex(StandardDeliveryLine other)
	{
		// Two lines that both lack a delivery scheme match on it, because idOf gives -1 for each;
		// a null other gives false.
		return other != null && idOf(standardDelivery) == idOf(other.standardDelivery)
				&& idOf(productListPerDistrPoint) == idOf(other.productListPerDistrPoint)
				&& idOf(deliveryScheme) == idOf(other.deliveryScheme)
				&& ABSDateUtils.fromDateToLong(dateActive) == ABSDateUtils.fromDateToLong(other.dateActive);
	}

	private static long idOf(PersistentObject po)
	{
		// Maps a missing object to -1, so a missing object and one whose id is -1 compare equal.
		return po == null ? -1 : po.getID();
	}

	/**
	 * The stop that repeats every year and holds the week of the date; a range whose start week
	 * is after its end week runs over the new year.
	 */
	public TemporaryDeliveryStop getWeekStop(java.util.Date date)
	{
		// No stop list or no date gives null rather than an exception.
		if (temporaryDeliveryStops == null || date == null)
		{
			return null;
		}
		int week = ABSDateUtils.getWeekNumber(date);
		for (TemporaryDeliveryStop stop : temporaryDeliveryStops)
		{
			int start = stop.getTemporaryStopStartWeek();
			int end = stop.getTemporaryStopEndWeek();
			// A week of zero or less marks a stop without a yearly range; such a stop may still
			// match by year and week or by date.
			if (start <= 0 || end <= 0)
			{
				continue;
			}
			// Example: start 50, end 2 runs over the new year, so weeks 51 and 1 match and week 10
			// does not; start 10, end 12 matches only weeks 10 to 12.
			if ((start <= end && week >= start && week <= end) || (start > end && (week >= start || week <= end)))
			{
				return stop;
			}
		}
		return null;
	}

	/**
	 * The stop from a week of a year to a week of a year that holds the week of the date.
	 */
	public TemporaryDeliveryStop getYearWeekStop(java.util.Date date)
	{
		if (temporaryDeliveryStops == null || date == null)
		{
			return null;
		}
		int year = ABSDateUtils.getYearNumberOfWeek(date);
		int week = ABSDateUtils.getWeekNumber(date);
		for (TemporaryDeliveryStop stop : temporaryDeliveryStops)
		{
			// Only the years must be positive; the weeks are not checked, so a start week of 0
			// opens the range at the start of its year.
			if (stop.getTemporaryStopStartYear() <= 0 || stop.getTemporaryStopEndYear() <= 0)
			{
				continue;
			}
			boolean afterStart = year > stop.getTemporaryStopStartYear()
					|| (year == stop.getTemporaryStopStartYear() && week >= stop.getTempStopStartWeekForYear());
			// Example: a stop from year Y week 48 to year Y+1 week 3; a date in Y+1 week 2 is
			// after the start year and has 2 <= 3 in the end year, so it matches, while Y+1 week 4
			// fails beforeEnd.
			boolean beforeEnd = year < stop.getTemporaryStopEndYear()
					|| (year == stop.getTemporaryStopEndYear() && week <= stop.getTempStopEndWeekForYear());
			if (afterStart && beforeEnd)
			{
				return stop;
			}
		}
		return null;
	}

	/**
	 * The stop between two dates (both included) that holds the date.
	 */
	public TemporaryDeliveryStop getDateStop(java.util.Date date)
	{
		if (temporaryDeliveryStops == null || date == null)
		{
			return null;
		}
		long day = ABSDateUtils.fromDateToLong(date);
		for (TemporaryDeliveryStop stop : temporaryDeliveryStops)
		{
			// A stop missing either date is skipped; a stop from the 10th to the 12th matches on
			// both the 10th and the 12th.
			if (stop.getStartDate() != null && stop.getEndDate() != null
					&& ABSDateUtils.fromDateToLong(stop.getStartDate()) <= day && ABSDateUtils.fromDateToLong(stop.getEndDate()) >= day)
			{
				return stop;
			}
		}
		return null;
	}

	public boolean hasWeekStop(java.util.Date date)
	{
		// False for a null date or when there are no stops; the two methods below work the same
		// way for their own lookups.
		return getWeekStop(date) != null;
	}

	public boolean hasYearWeekStop(java.util.Date date)
	{
		return getYearWeekStop(date) != null;
	}

	public boolean hasDateStop(java.util.Date date)
	{
		return getDateStop(date) != null;
	}
}
