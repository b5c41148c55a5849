package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/** The status of the UHF reader of a workstation. */
public class UHFReaderStatus extends PersistentObject
{
	/**
	 * Leaves the id to PersistentObject's no-argument constructor, not -1 as its siblings use.
	 */
	public UHFReaderStatus()
	{
	}

	public UHFReaderStatus(long id)
	{
		super(id);
	}
}
