package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A dialog of the client (e.g. OutScan, DeliveryNote) that options such as flag options refer to. */
public class Dialogs extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public Dialogs()
	{
		// A new dialog gets the ID -1 instead of going through the no-argument constructor of
		// PersistentObject.
		super(-1);
	}

	public Dialogs(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
