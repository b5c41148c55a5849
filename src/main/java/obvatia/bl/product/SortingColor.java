package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A sorting color (SORTINGCOLOR) given to a batch job. */
public class SortingColor extends PersistentObject
{
	public SortingColor()
	{
	}

	/**
	 * Only the id is held, since the class has no fields of its own.
	 */
	public SortingColor(long id)
	{
		super(id);
	}
}
