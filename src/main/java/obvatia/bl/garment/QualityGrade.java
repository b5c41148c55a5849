package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

public class QualityGrade extends PersistentObjectDesc
{
	private String code;
	/**
	 * Also set by the two-argument constructor.
	 */
	private boolean newGarment;
	private int priority;
	private int stockValuationMethod;
	/**
	 * A double, kept as given with no range check.
	 */
	private double internalValuePercentage;
	private boolean defectItem;
	private String description;

	public QualityGrade()
	{
		super(-1);
	}

	public QualityGrade(long id)
	{
		super(id);
	}

	/**
	 * Sets only the ID and whether the garment is new; code and description stay null.
	 */
	public QualityGrade(long id, boolean newGarment)
	{
		super(id);
		this.newGarment = newGarment;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public boolean isNewGarment()
	{
		return newGarment;
	}

	public void setNewGarment(boolean newGarment)
	{
		this.newGarment = newGarment;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getPriority()
	{
		return priority;
	}

	public int getStockValuationMethod()
	{
		return stockValuationMethod;
	}

	public void setStockValuationMethod(int stockValuationMethod)
	{
		this.stockValuationMethod = stockValuationMethod;
	}

	public void setInternalValuePercentage(double internalValuePercentage)
	{
		this.internalValuePercentage = internalValuePercentage;
	}

	public boolean isDefectItem()
	{
		return defectItem;
	}

	public void setDefectItem(boolean defectItem)
	{
		this.defectItem = defectItem;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The grade to issue to the wearer of the customer: the customer's grade for the first days of
	 * a wearer while the wearer is within them (days special grade from its active date), else the
	 * customer's default grade, else the first issue grade, else the default grade of the system;
	 * null when there is none.
	 */
	public static QualityGrade determineDefaultGrade(long productID, long sizeDefinitionID, obvatia.bl.customer.Customer customer,
			WearerEmployment wearerEmployment, ReasonCode reasonCode) throws obvatia.exceptions.ServerArchipelException
	{
		if (customer != null)
		{
			// Without a wearer or its active date, the first-days grade is skipped.
			java.util.Date wearerActive = wearerEmployment != null && wearerEmployment.getWearer() != null ? wearerEmployment.getWearer().getDateActive() : null;
			// Days become milliseconds as a long, so the product cannot overflow an int; e.g. 14
			// days is 1,209,600,000 ms after the active date.
			if (customer.getFirstDaysGrade() != null && wearerActive != null && customer.getDaysSpecialGrade() > 0
					&& System.currentTimeMillis() < wearerActive.getTime() + customer.getDaysSpecialGrade() * 86400000L)
				return customer.getFirstDaysGrade();
			if (customer.getQualityGrade() != null)
				return customer.getQualityGrade();
			if (customer.getFirstIssueGrade() != null)
				return customer.getFirstIssueGrade();
		}
		// Reached only when there is no customer or the customer has none of the three grades.
		long gradeID = obvatia.bl.Main.getBean(obvatia.dal.garment.IPDQualityGrade.class).getDefaultQualityGradeID();
		// An ID of 0 or less means there is none. The grade returned carries only its ID.
		return gradeID > 0 ? new QualityGrade(gradeID) : null;
	}

	public double getInternalValuePercentage()
	{
		return internalValuePercentage;
	}
}
