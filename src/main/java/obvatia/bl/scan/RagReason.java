/*
 * A persistent reason with one flag about charging residual value; the no-argument constructor
 * passes -1 as id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class RagReason extends PersistentObject
{

	public RagReason()
	{
		super(-1);
	}

	public RagReason(long id)
	{
		super(id);
	}

	private boolean chargeResidualValue;

	public boolean isChargeResidualValue()
	{
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue)
	{
		this.chargeResidualValue = chargeResidualValue;
	}
}
