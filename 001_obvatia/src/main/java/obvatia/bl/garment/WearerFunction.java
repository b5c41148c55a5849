package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerFunction extends PersistentObject
{
	private String code;
	private String description;
	private String exportGDCode;
	private QualityGrade specialMinimumGrade;
	private int annualWearerBudget;
	private QualityGrade specialMaximumGrade;
	private int initialWearerBudget;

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
}
