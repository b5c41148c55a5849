package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A range of weeks of a residual value scheme with its residual value percentage: fixed (type 1) or running from a start to an end percentage over the range.
 */
public class ResValSchemeDefinition extends PersistentObject
{
	private ResidualValueScheme residualValueScheme;
	private int definitionType;
	private int rangeStart;
	private int rangeEnd;
	private double fixedPercentage;
	private double startPercentage;
	private double endPercentage;

	public ResValSchemeDefinition()
	{
		super();
	}

	public ResValSchemeDefinition(long id)
	{
		super(id);
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}

	public int getDefinitionType()
	{
		return definitionType;
	}

	public void setDefinitionType(int definitionType)
	{
		this.definitionType = definitionType;
	}

	public int getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(int rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public int getRangeEnd()
	{
		return rangeEnd;
	}

	public void setRangeEnd(int rangeEnd)
	{
		this.rangeEnd = rangeEnd;
	}

	public double getFixedPercentage()
	{
		return fixedPercentage;
	}

	public void setFixedPercentage(double fixedPercentage)
	{
		this.fixedPercentage = fixedPercentage;
	}

	public double getStartPercentage()
	{
		return startPercentage;
	}

	public void setStartPercentage(double startPercentage)
	{
		this.startPercentage = startPercentage;
	}

	public double getEndPercentage()
	{
		return endPercentage;
	}

	public void setEndPercentage(double endPercentage)
	{
		this.endPercentage = endPercentage;
	}

	/**
	 * The residual value percentage at the given age (in the scheme's unit, weeks or washes).
	 */
	public double getCalculatedValue(int age)
	{
		// A fixed type, or a range with no width, gives a constant. The width check also keeps the
		// division below from dividing by zero.
		if (definitionType == 1 || rangeEnd <= rangeStart)
		{
			return definitionType == 1 ? fixedPercentage : startPercentage;
		}
		// The age is clamped to the range, so ages before it give the start percentage and ages
		// after it the end percentage.
		int position = Math.max(rangeStart, Math.min(rangeEnd, age)) - rangeStart;
		// Linear between the two percentages. For range 0–52 from 100 to 20, age 13 gives 100 −
		// 80·13/52 = 80. The arithmetic is in double, so it does not truncate.
		return startPercentage + (endPercentage - startPercentage) * position / (rangeEnd - rangeStart);
	}
}
