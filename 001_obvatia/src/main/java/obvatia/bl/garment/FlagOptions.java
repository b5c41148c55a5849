package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class FlagOptions extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean confirm;
	private boolean remove;
	private boolean show;

	public boolean isConfirm()
	{
		return confirm;
	}

	public void setConfirm(boolean confirm)
	{
		this.confirm = confirm;
	}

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

}
