/*
 * Records one weighing. It links a customer, a department, a distribution point and a weighing
 * category through their link objects, dates the weighing, and keeps two business units along with
 * the soil and clean weights. The day number, week and year are separate ints beside weighingDate
 * and are not derived from it, so callers must keep them consistent.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;

import java.sql.Date;

public class WeighingHistory extends PersistentObject
{
	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private WeighingCategoryLink weighingCategoryLink;
	private Date weighingDate;
	/**
	 * Neither week nor dayNumber has a range check, so a dayNumber of 0 or 8 is stored as given.
	 */
	private int dayNumber;
	private int week;
	private int year;
	/**
	 * Two separate BusinessUnit fields; they may name the same unit or different ones, and each
	 * setter changes only its own field.
	 */
	private BusinessUnit processBusinessUnit;
	private BusinessUnit invoiceBusinessUnit;
	/**
	 * Both weights are doubles set independently, and nothing here keeps the clean weight below
	 * the soil weight or works out their difference. Sums of doubles can carry rounding error; for
	 * example, 0.1 + 0.2 gives 0.30000000000000004.
	 */
	private double soilWeight;
	private double cleanWeight;

	public WeighingHistory()
	{
	}

	public WeighingHistory(long id)
	{
		super(id);
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	public DepartmentLink getDepartmentLink()
	{
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink)
	{
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink()
	{
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink)
	{
		this.distributionPointLink = distributionPointLink;
	}

	public WeighingCategoryLink getWeighingCategoryLink()
	{
		return weighingCategoryLink;
	}

	public void setWeighingCategoryLink(WeighingCategoryLink weighingCategoryLink)
	{
		this.weighingCategoryLink = weighingCategoryLink;
	}

	public Date getWeighingDate()
	{
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate)
	{
		this.weighingDate = weighingDate;
	}

	public int getDayNumber()
	{
		return dayNumber;
	}

	public void setDayNumber(int dayNumber)
	{
		this.dayNumber = dayNumber;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
	}

	public BusinessUnit getInvoiceBusinessUnit()
	{
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit)
	{
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public double getSoilWeight()
	{
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight)
	{
		this.soilWeight = soilWeight;
	}

	public double getCleanWeight()
	{
		return cleanWeight;
	}

	public void setCleanWeight(double cleanWeight)
	{
		this.cleanWeight = cleanWeight;
	}
}
