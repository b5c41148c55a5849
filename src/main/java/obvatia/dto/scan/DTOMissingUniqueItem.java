/*
 * Pairs a unique item id with a residual value as a small Serializable bean; both read 0 until
 * set.
 */
package obvatia.dto.scan;

import java.io.Serializable;

public class DTOMissingUniqueItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private double residualValue;
	private long id;

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public double getResidualValue()
	{
		return residualValue;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public long getID()
	{
		return id;
	}

}
