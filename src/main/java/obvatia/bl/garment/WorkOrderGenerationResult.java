/*
 * Bundles the outcome of generating work orders: an error message and the list of work orders
 * produced. The no-argument constructor leaves the message null and the list empty, so callers can
 * add orders to it at once.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkOrderGenerationResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String errorMessage;
	private List<WorkOrder> workOrderList = new ArrayList<>();

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public List<WorkOrder> getWorkOrderList()
	{
		return workOrderList;
	}

	public void setWorkOrderList(List<WorkOrder> workOrderList)
	{
		this.workOrderList = workOrderList;
	}

	public WorkOrderGenerationResult()
	{
	}

	/**
	 * Takes both values as given; passing null for the list replaces the empty default, so
	 * getWorkOrderList may then return null.
	 */
	public WorkOrderGenerationResult(String errorMessage, List<WorkOrder> workOrderList)
	{
		this.errorMessage = errorMessage;
		this.workOrderList = workOrderList;
	}
}
