package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A label printer configured for label layouts on workstations. */
public class LabelPrinter extends PersistentObject
{
	public LabelPrinter()
	{
	}

	public LabelPrinter(long id)
	{
		super(id);
	}
}
