/*
 * Persistent object holding only an int loss status; it declares no constructor, so only the
 * implicit no-argument one exists.
 */
package obvatia.bl.scan;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class UniqueItemLostInPlant extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int lossStatus;

	public int getLossStatus()
	{
		return lossStatus;
	}

	public void setLossStatus(int lossStatus)
	{
		this.lossStatus = lossStatus;
	}
}
