package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * A sterilization run, with the charge number of the sterilizer load.
 */
public class SterilizationRun extends PersistentObject
{
	/**
	 * Kept as a String, so leading zeros or letters in a charge number are preserved. It is null
	 * until set.
	 */
	private String chargeNumber;

	public SterilizationRun()
	{
	}

	public SterilizationRun(long id)
	{
		super(id);
	}

	public String getChargeNumber()
	{
		return chargeNumber;
	}

	public void setChargeNumber(String chargeNumber)
	{
		this.chargeNumber = chargeNumber;
	}
}
