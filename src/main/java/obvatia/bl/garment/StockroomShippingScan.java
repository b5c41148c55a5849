/*
 * Persistent record that links one work order line, one workstation and one unique item link. Each
 * link is stored and returned as the same object given to its setter and stays null until set, and
 * the class adds no checks or behaviour of its own.
 */
package obvatia.bl.garment;

import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.applicationaccess.Workstation;
import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class StockroomShippingScan extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private WorkOrderLine workOrderLine;
	private Workstation workstation;

	public WorkOrderLine getWorkOrderLine()
	{
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine)
	{
		this.workOrderLine = workOrderLine;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}

	private UniqueItemLink uniqueItem;

	public UniqueItemLink getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItemLink uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}
}
