package obvatia.bl.billing;

import obvatia.bl.customer.CostCenter;
public class CostCenterInvoiceAmounts
{
	/** Weeks per year kept; ISO years have up to 53 weeks. */
	private static final int WEEKS = 53;

	private CostCenter costCenter;
	private int minYear;
	private double[][] amounts;

	/**
	 * Leaves amounts null, so setAmount and getAmount need an instance from the other constructor.
	 */
	public CostCenterInvoiceAmounts()
	{
	}

	/** Amounts of a cost center per week, for the years minYear to maxYear. */
	public CostCenterInvoiceAmounts(CostCenter costCenter, int minYear, int maxYear)
	{
		this.costCenter = costCenter;
		this.minYear = minYear;
		// A reversed range gives zero rows instead of a negative array size; e.g. 2020 to 2022
		// gives 3 rows of 53 weeks.
		this.amounts = new double[Math.max(maxYear - minYear + 1, 0)][WEEKS];
	}

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	/** Sets the amount of the given week (1 to 53) of the given year. */
	public void setAmount(int year, int week, double amount)
	{
		// Week 1 is index 0; a year outside minYear to maxYear, or a week outside 1 to 53, throws
		// ArrayIndexOutOfBoundsException.
		amounts[year - minYear][week - 1] = amount;
	}

	public double getAmount(int year, int week)
	{
		return amounts[year - minYear][week - 1];
	}


}
