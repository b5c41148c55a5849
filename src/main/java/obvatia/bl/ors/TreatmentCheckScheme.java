/*
 * Adds no state to PersistentObjectDesc; its two constructors either pass the id on or leave it
 * out.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObjectDesc;

/** A treatment check scheme (TREATMENTCHECKSCHEME). */
public class TreatmentCheckScheme extends PersistentObjectDesc
{
	public TreatmentCheckScheme()
	{
	}

	public TreatmentCheckScheme(long id)
	{
		super(id);
	}
}
