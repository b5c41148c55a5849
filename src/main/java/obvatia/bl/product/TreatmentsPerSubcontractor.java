/*
 * Carries only the id held by PersistentObject and adds no fields of its own.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class TreatmentsPerSubcontractor extends PersistentObject
{
	public TreatmentsPerSubcontractor()
	{
		super();
	}

	public TreatmentsPerSubcontractor(long id)
	{
		super(id);
	}
}
