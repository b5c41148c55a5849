/*
 * Serializable holder of IDs, counts and flags for a customer, product, wearer inventory and work
 * order. It has only plain setters and getters, with no checks, defaults or links between fields.
 * A field never set keeps Java's default of 0 or false, so a zero ID cannot be told apart from one
 * that was never filled in.
 */
package obvatia.bl.wof;

import java.io.Serializable;

public class InfoDataForScanUniqueItemDTO implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds as long as it
	 * stays unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All ID fields are primitive longs, so none of them can be null; a missing value shows up as
	 * 0.
	 */
	private long customerId;
	private long productId;
	private boolean replacementWo;
	/**
	 * These inventory numbers are plain ints and are stored exactly as given; nothing here
	 * compares them with their maximum counterparts.
	 */
	private int wearerInventoryCircInventory;
	private int wearerInventoryFreeOfCharge;
	private long wearerInventoryId;
	private int wearerInventoryMaxFreeOfCharge;
	private int wearerInventoryMaxInventory;
	private long woProcessingStockroomId;
	private int wolReasoncodeInventoryTrigger;
	private long workOrderId;
	private long workOrderLineReasonCodeId;
	private int workOrderOrigin;

	/**
	 * Each setter stores its value as given, with no range or consistency check.
	 */
	public void setCustomerId(long customerId)
	{
		this.customerId = customerId;
	}

	public void setProductId(long productId)
	{
		this.productId = productId;
	}

	public void setReplacementWo(boolean replacementWo)
	{
		this.replacementWo = replacementWo;
	}

	public void setWearerInventoryCircInventory(int wearerInventoryCircInventory)
	{
		this.wearerInventoryCircInventory = wearerInventoryCircInventory;
	}

	public void setWearerInventoryFreeOfCharge(int wearerInventoryFreeOfCharge)
	{
		this.wearerInventoryFreeOfCharge = wearerInventoryFreeOfCharge;
	}

	public void setWearerInventoryId(long wearerInventoryId)
	{
		this.wearerInventoryId = wearerInventoryId;
	}

	public void setWearerInventoryMaxFreeOfCharge(int wearerInventoryMaxFreeOfCharge)
	{
		this.wearerInventoryMaxFreeOfCharge = wearerInventoryMaxFreeOfCharge;
	}

	public void setWearerInventoryMaxInventory(int wearerInventoryMaxInventory)
	{
		this.wearerInventoryMaxInventory = wearerInventoryMaxInventory;
	}

	public void setWoProcessingStockroomId(long woProcessingStockroomId)
	{
		this.woProcessingStockroomId = woProcessingStockroomId;
	}

	public void setWolReasoncodeInventoryTrigger(int wolReasoncodeInventoryTrigger)
	{
		this.wolReasoncodeInventoryTrigger = wolReasoncodeInventoryTrigger;
	}

	public void setWorkOrderId(long workOrderId)
	{
		this.workOrderId = workOrderId;
	}

	public void setWorkOrderLineReasonCodeId(long workOrderLineReasonCodeId)
	{
		this.workOrderLineReasonCodeId = workOrderLineReasonCodeId;
	}

	public void setWorkOrderOrigin(int workOrderOrigin)
	{
		this.workOrderOrigin = workOrderOrigin;
	}

	/**
	 * Each getter returns the field exactly as last set, or its default.
	 */
	public long getCustomerId()
	{
		return customerId;
	}

	public long getProductId()
	{
		return productId;
	}

	public boolean isReplacementWo()
	{
		return replacementWo;
	}

	public int getWearerInventoryCircInventory()
	{
		return wearerInventoryCircInventory;
	}

	public int getWearerInventoryFreeOfCharge()
	{
		return wearerInventoryFreeOfCharge;
	}

	public long getWearerInventoryId()
	{
		return wearerInventoryId;
	}

	public int getWearerInventoryMaxFreeOfCharge()
	{
		return wearerInventoryMaxFreeOfCharge;
	}

	public int getWearerInventoryMaxInventory()
	{
		return wearerInventoryMaxInventory;
	}

	public long getWoProcessingStockroomId()
	{
		return woProcessingStockroomId;
	}

	public int getWolReasoncodeInventoryTrigger()
	{
		return wolReasoncodeInventoryTrigger;
	}

	public long getWorkOrderId()
	{
		return workOrderId;
	}

	public long getWorkOrderLineReasonCodeId()
	{
		return workOrderLineReasonCodeId;
	}

	public int getWorkOrderOrigin()
	{
		return workOrderOrigin;
	}
}
