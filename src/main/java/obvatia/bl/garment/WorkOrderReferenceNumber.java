/*
 * A persistent object with no fields of its own; its only data is the id passed to the long
 * constructor.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import java.io.Serializable;

public class WorkOrderReferenceNumber extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public WorkOrderReferenceNumber()
	{
	}

	public WorkOrderReferenceNumber(long id)
	{
		super(id);
	}
}
