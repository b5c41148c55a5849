/*
 * Plant-level counterpart of FlagOptions, with the same flag, dialogs, remove and show fields but
 * no confirm option. The booleans default to false, and the accessors do no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.Dialogs;
import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class PlantFlagOptions extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean remove;
	private boolean show;

	public boolean isRemove()
	{
		return remove;
	}

	public void setRemove(boolean remove)
	{
		this.remove = remove;
	}

	public boolean isShow()
	{
		return show;
	}

	public void setShow(boolean show)
	{
		this.show = show;
	}

	/**
	 * Set and read independently of flag; nothing in this class ties the two together.
	 */
	private Dialogs dialogs;

	public Dialogs getDialogs()
	{
		return dialogs;
	}

	public void setDialogs(Dialogs dialogs)
	{
		this.dialogs = dialogs;
	}

	/** the flag the options are of */
	private Flag flag;

	public Flag getFlag()
	{
		return flag;
	}

	public void setFlag(Flag flag)
	{
		this.flag = flag;
	}
}
