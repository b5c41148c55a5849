package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

/**
 * A scheme that sets the residual value of a garment over its weeks in service.
 */
public class ResidualValueScheme extends PersistentObjectDesc
{
	private String code;
	private int calculationBasis;
	private int calculationWeeks;
	private double decliningBalanceFactor;
	private int decliningBalanceInterval;
	private double decliningBalanceMinimum;
	private int replacementPriceType;
	private boolean definitionsToBeRecalculated;
	private boolean otherThanDecliningBalanceInfoChanged;
	private ArrayList<ResValSchemeDefinition> definitions;
	private int internalValueMaxWeeks;

	public ResidualValueScheme()
	{
		super();
	}

	public ResidualValueScheme(long id)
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

	public int getCalculationBasis()
	{
		return calculationBasis;
	}

	public void setCalculationBasis(int calculationBasis)
	{
		this.calculationBasis = calculationBasis;
	}

	public int getCalculationWeeks()
	{
		return calculationWeeks;
	}

	public void setCalculationWeeks(int calculationWeeks)
	{
		this.calculationWeeks = calculationWeeks;
	}

	public double getDecliningBalanceFactor()
	{
		return decliningBalanceFactor;
	}

	public void setDecliningBalanceFactor(double decliningBalanceFactor)
	{
		this.decliningBalanceFactor = decliningBalanceFactor;
	}

	public int getDecliningBalanceInterval()
	{
		return decliningBalanceInterval;
	}

	public void setDecliningBalanceInterval(int decliningBalanceInterval)
	{
		this.decliningBalanceInterval = decliningBalanceInterval;
	}

	public double getDecliningBalanceMinimum()
	{
		return decliningBalanceMinimum;
	}

	public void setDecliningBalanceMinimum(double decliningBalanceMinimum)
	{
		this.decliningBalanceMinimum = decliningBalanceMinimum;
	}

	public int getReplacementPriceType()
	{
		return replacementPriceType;
	}

	public void setReplacementPriceType(int replacementPriceType)
	{
		this.replacementPriceType = replacementPriceType;
	}

	public boolean isDefinitionsToBeRecalculated()
	{
		return definitionsToBeRecalculated;
	}

	public void setDefinitionsToBeRecalculated(boolean definitionsToBeRecalculated)
	{
		this.definitionsToBeRecalculated = definitionsToBeRecalculated;
	}

	public boolean isOtherThanDecliningBalanceInfoChanged()
	{
		return otherThanDecliningBalanceInfoChanged;
	}

	public void setOtherThanDecliningBalanceInfoChanged(boolean otherThanDecliningBalanceInfoChanged)
	{
		this.otherThanDecliningBalanceInfoChanged = otherThanDecliningBalanceInfoChanged;
	}

	public ArrayList<ResValSchemeDefinition> getDefinitions()
	{
		return definitions;
	}

	public void setDefinitions(ArrayList<ResValSchemeDefinition> definitions)
	{
		this.definitions = definitions;
	}

	public int getInternalValueMaxWeeks()
	{
		return internalValueMaxWeeks;
	}

	public void setInternalValueMaxWeeks(int internalValueMaxWeeks)
	{
		this.internalValueMaxWeeks = internalValueMaxWeeks;
	}

	/**
	 * The definition whose range holds the age, null when none does.
	 */
	public ResValSchemeDefinition getProperDefinition(int age)
	{
		// Without definitions no range matches, so determineResidualValue falls back to the
		// declining balance.
		if (definitions == null)
		{
			return null;
		}
		// The first match in list order wins. Both range ends are inclusive, so an age on a shared
		// boundary goes to the earlier definition.
		for (ResValSchemeDefinition definition : definitions)
		{
			if (age >= definition.getRangeStart() && age <= definition.getRangeEnd())
			{
				return definition;
			}
		}
		return null;
	}
	/** An item's age on the date by this scheme: its washes (basis 2), else its weeks in circulation. */
	public int getAge(java.util.Date date, int daysInCircPrevIssue, java.util.Date lastIssueDate, int washesTotal)
	{
		// Basis 2 counts washes, and the date and issue fields are ignored.
		if (calculationBasis == 2)
		{
			return washesTotal;
		}
		// Days before the last issue plus days since it. A date before the last issue adds 0, and
		// a missing date adds nothing.
		long days = daysInCircPrevIssue;
		if (lastIssueDate != null && date != null)
		{
			days += Math.max(0, java.time.temporal.ChronoUnit.DAYS.between(obvatia.util.ABSDateUtils.toLocalDate(lastIssueDate), obvatia.util.ABSDateUtils.toLocalDate(date)));
		}
		// Integer division drops part weeks: 10 days before plus 20 since is 30 days, which gives
		// 4 weeks.
		return (int) (days / 7);
	}

	/**
	 * The norm lifetime (weeks) and the residual value percentage of an item on the date: its age is
	 * its washes (basis 2) or its weeks in circulation (days before the last issue plus days since);
	 * the definition of that age gives the percentage, else the declining balance (down to its
	 * minimum), else 0. Index 0 holds an Integer, index 1 a Double.
	 */
	public ArrayList determineResidualValue(java.sql.Date date, int daysInCircPrevIssue, java.sql.Date lastIssueDate, int washesTotal)
	{
		int age = getAge(date, daysInCircPrevIssue, lastIssueDate, washesTotal);
		// Stays 0 when no definition matches and there is no declining balance factor.
		double percentage = 0d;
		ResValSchemeDefinition definition = getProperDefinition(age);
		if (definition != null)
		{
			percentage = definition.getCalculatedValue(age);
		}
		else if (decliningBalanceFactor > 0)
		{
			// With an interval of 0 or below, every unit of age is one period.
			int periods = decliningBalanceInterval > 0 ? age / decliningBalanceInterval : age;
			// Factor 10, interval 4, age 9 gives 2 periods: 100·0.9² = 81, never below the
			// minimum.
			percentage = Math.max(decliningBalanceMinimum, 100d * Math.pow(1d - decliningBalanceFactor / 100d, periods));
		}
		ArrayList result = new ArrayList();
		// Index 0 is always calculationWeeks, whatever the basis.
		result.add(Integer.valueOf(calculationWeeks));
		result.add(Double.valueOf(percentage));
		return result;
	}
}
