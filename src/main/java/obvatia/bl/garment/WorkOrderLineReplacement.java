/*
 * Links a work order line to a unique item and to the unique item that replaces it, with all three
 * references null until set. Having no constructor, it calls PersistentObject's no-argument
 * constructor rather than passing -1 as WorkOrderLine does.
 */
package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemLink;

public class WorkOrderLineReplacement extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private WorkOrderLine workOrderLine;
	private UniqueItemLink uniqueItemLink;
	private UniqueItemLink replacementUniqueitemLink;

	public void setWorkOrderLine(WorkOrderLine workOrderLine)
	{
		this.workOrderLine = workOrderLine;
	}

	public WorkOrderLine getWorkOrderLine()
	{
		return workOrderLine;
	}

	public void setReplacementUniqueitemLink(UniqueItemLink replacementUniqueitemLink)
	{
		this.replacementUniqueitemLink = replacementUniqueitemLink;
	}

	public UniqueItemLink getUniqueItemLink()
	{
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	public UniqueItemLink getReplacementUniqueitemLink()
	{
		return replacementUniqueitemLink;
	}
}
