/*
 * Persistent record of a wearer function for a customer, holding a code and description, an export
 * code, an initial and an annual wearer budget, and a special minimum and maximum quality grade.
 * Values are stored as given, and nothing here compares the budgets or grades with each other.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class WearerFunction extends PersistentObject
{
	private String code;
	private String description;
	private String exportGDCode;
	/**
	 * The minimum and maximum grades are independent references, both null until set, and no check
	 * keeps the minimum below the maximum.
	 */
	private QualityGrade specialMinimumGrade;
	/**
	 * Plain ints with no range check; both the initial and the annual budget are 0 until set and
	 * are not derived from each other.
	 */
	private int annualWearerBudget;
	private QualityGrade specialMaximumGrade;
	private int initialWearerBudget;
	private Customer customer;

	public WearerFunction()
	{
		super(-1);
	}

	public WearerFunction(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setExportGDCode(String exportGDCode)
	{
		this.exportGDCode = exportGDCode;
	}

	public String getExportGDCode()
	{
		return exportGDCode;
	}

	public void setSpecialMinimumGrade(QualityGrade specialMinimumGrade)
	{
		this.specialMinimumGrade = specialMinimumGrade;
	}

	public void setAnnualWearerBudget(int annualWearerBudget)
	{
		this.annualWearerBudget = annualWearerBudget;
	}

	public QualityGrade getSpecialMinimumGrade()
	{
		return specialMinimumGrade;
	}

	public int getAnnualWearerBudget()
	{
		return annualWearerBudget;
	}

	public QualityGrade getSpecialMaximumGrade()
	{
		return specialMaximumGrade;
	}

	public void setSpecialMaximumGrade(QualityGrade specialMaximumGrade)
	{
		this.specialMaximumGrade = specialMaximumGrade;
	}

	public int getInitialWearerBudget()
	{
		return initialWearerBudget;
	}

	public void setInitialWearerBudget(int initialWearerBudget)
	{
		this.initialWearerBudget = initialWearerBudget;
	}

	/** The customer the function belongs to (WEARERFUNCTION.CUSTOMER_ID). */
	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}
}
