package obvatia.bl.garment;

import obvatia.bl.scan.UniqueItemLink;

import java.io.Serializable;

public class WorkOrderLineReplacement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private WorkOrderLine workOrderLine;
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
}
