/*
 * One line of a soil count: the SoilLine quantities plus the customer's product list entry and
 * three processed quantities, with a back reference to its SoilCount.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.ProductListPerCustomer;

public class SoilCountLine extends SoilLine
{
	private ProductListPerCustomer plpc;
	/**
	 * Each int is 0 until set.
	 */
	private int processedCleanReturn;
	private int processedHeavySoil;
	private int processedSoilCount;
	/**
	 * Back reference only: setting it does not add this line to the count's getAllSoilLines list,
	 * so callers keep both sides in step.
	 */
	private SoilCount soilCount;

	public SoilCountLine()
	{
	}

	public SoilCountLine(long id)
	{
		super(id);
	}

	public ProductListPerCustomer getPlpc()
	{
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc)
	{
		this.plpc = plpc;
	}

	public int getProcessedCleanReturn()
	{
		return processedCleanReturn;
	}

	public void setProcessedCleanReturn(int processedCleanReturn)
	{
		this.processedCleanReturn = processedCleanReturn;
	}

	public int getProcessedHeavySoil()
	{
		return processedHeavySoil;
	}

	public void setProcessedHeavySoil(int processedHeavySoil)
	{
		this.processedHeavySoil = processedHeavySoil;
	}

	public int getProcessedSoilCount()
	{
		return processedSoilCount;
	}

	public void setProcessedSoilCount(int processedSoilCount)
	{
		this.processedSoilCount = processedSoilCount;
	}

	public SoilCount getSoilCount()
	{
		return soilCount;
	}

	public void setSoilCount(SoilCount soilCount)
	{
		this.soilCount = soilCount;
	}
}
