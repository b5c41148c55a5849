/*
 * Pairs a garment flag with a transferable switch in a persistent object; both are plain fields
 * that are set and read without checks.
 */
package obvatia.bl.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.PersistentObject;

public class AutomaticFlag extends PersistentObject
{
	private Flag flag;
	private boolean transferable;

	/**
	 * Passes -1 as the id; the flag stays null until setFlag is called.
	 */
	public AutomaticFlag()
	{
		super(-1);
	}

	public AutomaticFlag(long id)
	{
		super(id);
	}

	public Flag getFlag()
	{
		return flag;
	}

	public void setFlag(Flag flag)
	{
		this.flag = flag;
	}

	public void setTransferable(boolean transferable)
	{
		this.transferable = transferable;
	}

	public boolean isTransferable()
	{
		return transferable;
	}
}
