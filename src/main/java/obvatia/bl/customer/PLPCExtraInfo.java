package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Further settings of a product of a customer; its id is the product list id.
 */
public class PLPCExtraInfo extends PersistentObject
{
	/**
	 * A type code that is 0 until set; no value range is checked here.
	 */
	private int specificBulkPackingType;
	/**
	 * A separate field from ProductListPerCustomer.galaxieIncInLossPoolWs; neither class copies
	 * one into the other.
	 */
	private boolean galaxieIncInLossPoolWs;

	public PLPCExtraInfo()
	{
		super();
	}

	public PLPCExtraInfo(long id)
	{
		super(id);
	}

	public int getSpecificBulkPackingType()
	{
		return specificBulkPackingType;
	}

	public void setSpecificBulkPackingType(int specificBulkPackingType)
	{
		this.specificBulkPackingType = specificBulkPackingType;
	}

	public boolean isGalaxieIncInLossPoolWs()
	{
		return galaxieIncInLossPoolWs;
	}

	public void setGalaxieIncInLossPoolWs(boolean galaxieIncInLossPoolWs)
	{
		this.galaxieIncInLossPoolWs = galaxieIncInLossPoolWs;
	}
}
