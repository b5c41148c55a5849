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
		if (definitions == null)
		{
			return null;
		}
		for (ResValSchemeDefinition definition : definitions)
		{
			if (age >= definition.getRangeStart() && age <= definition.getRangeEnd())
			{
				return definition;
			}
		}
		return null;
	}
}
