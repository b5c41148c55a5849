/*
 * Summarizes the cash of one route control: counts and amounts for cash-on-delivery, charged and
 * settled invoices are set one by one, then computeTotals derives the two totals, which have
 * getters but no setters. The setters do not keep those totals up to date, so computeTotals must
 * run after the last input is set and again after any later change.
 */
package obvatia.dto.billing;

import java.io.Serializable;

/** The cash taken in on a route control: cash on delivery, what was charged and what is settled. */
public class DTOCashInSummary implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long routeControlID;
	private int codInvoiceCount;
	private double codAmount;
	private int chargeInvoiceCount;
	private double chargeAmount;
	private int settledInvoiceCount;
	private double totalSettled;
	/**
	 * Both derived fields stay 0.0 until computeTotals runs.
	 */
	private double openAmount;
	private double totalCashIn;

	public DTOCashInSummary()
	{
	}

	public DTOCashInSummary(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	/** The cash taken in (cash on delivery) and what of the charged amount is still open. */
	public void computeTotals()
	{
		// Only the cash-on-delivery amount counts as cash taken in; charged and settled amounts
		// add nothing to it.
		totalCashIn = codAmount;
		// Open is charged less settled: for 500.0 charged and 320.0 settled, openAmount becomes
		// 180.0; it turns negative when more is settled than charged.
		openAmount = chargeAmount - totalSettled;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public int getCodInvoiceCount()
	{
		return codInvoiceCount;
	}

	public void setCodInvoiceCount(int codInvoiceCount)
	{
		this.codInvoiceCount = codInvoiceCount;
	}

	public double getCodAmount()
	{
		return codAmount;
	}

	public void setCodAmount(double codAmount)
	{
		this.codAmount = codAmount;
	}

	public int getChargeInvoiceCount()
	{
		return chargeInvoiceCount;
	}

	public void setChargeInvoiceCount(int chargeInvoiceCount)
	{
		this.chargeInvoiceCount = chargeInvoiceCount;
	}

	public double getChargeAmount()
	{
		return chargeAmount;
	}

	public void setChargeAmount(double chargeAmount)
	{
		this.chargeAmount = chargeAmount;
	}

	public int getSettledInvoiceCount()
	{
		return settledInvoiceCount;
	}

	public void setSettledInvoiceCount(int settledInvoiceCount)
	{
		this.settledInvoiceCount = settledInvoiceCount;
	}

	public double getTotalSettled()
	{
		return totalSettled;
	}

	public void setTotalSettled(double totalSettled)
	{
		this.totalSettled = totalSettled;
	}

	public double getOpenAmount()
	{
		return openAmount;
	}

	public double getTotalCashIn()
	{
		return totalCashIn;
	}
}
