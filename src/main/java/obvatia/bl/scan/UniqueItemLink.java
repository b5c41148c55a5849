package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A light reference to a unique item by its id. */
public class UniqueItemLink extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public UniqueItemLink()
	{
		// Only an id is held. The no-arg form gives -1.
		super(-1);
	}

	public UniqueItemLink(long id)
	{
		super(id);
	}
}
