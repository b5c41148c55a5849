/*
 * Holds the data of one work order line: what is ordered (product, size, finishing method,
 * requested grade), its quantities, its dates and its links to the work order, the purchase order
 * line, the emblems and the modifications. Every method is a plain getter or setter, so no value
 * is checked, derived or kept in step with another. The object only carries state between the code
 * that loads it, changes it and saves it.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

public class WorkOrderLine extends PersistentObject implements IPOChild
{
	/**
	 * Raw list, so the compiler checks no element type and code reading it must cast each element;
	 * it is null until setAllEmblems is called.
	 */
	private List allEmblems;
	/**
	 * Null until set; the getter hands out this same list, so a caller adding to or removing from
	 * it changes this line's modifications directly.
	 */
	private ArrayList<WorkOrderLineModification> allWorkOrderLineModification;
	/**
	 * These java.sql.Date fields are null until set; the getters return the stored object, so
	 * changing a returned Date changes this line too.
	 */
	private Date expectedDate;
	private FinishingMethod finishingMethod;
	private WearerInventory oldWearerInventory;
	private int prewash;
	private Product product;
	private PurchaseOrderLine purchaseOrderLine;
	/**
	 * quantityCancelled, quantityOrdered and quantityTODO are set one by one; nothing in this
	 * class derives quantityTODO from the other two or keeps them within each other, so any
	 * relation among them is up to the code calling the setters.
	 */
	private int quantityCancelled;
	private int quantityOrdered;
	private int quantityTODO;
	private ReasonCode reasonCode;
	/**
	 * No range is checked on prewash or replaceOption; any int is stored and returned as given.
	 */
	private int replaceOption;
	private QualityGrade requestedGrade;
	private SizeDefinition sizeDefinition;
	/**
	 * Back reference to the owning work order; setWorkOrder only assigns it and does not add this
	 * line to that work order.
	 */
	private WorkOrder workOrder;
	private boolean codeUniquely;
	private Date completionDate;
	/**
	 * The zero char until setDbFlag is called; this class attaches no meaning to its values and
	 * only stores and returns them.
	 */
	private char dbFlag;
	private Date startRentDate;
	private Supplier defaultSupplier;
	private EmblemTemplate emblemTemplate;
	private Date internalShippingDate;
	private String instructions;

	public WorkOrderLine()
	{
		// Passes -1 as the id, so this is the same as calling new WorkOrderLine(-1).
		super(-1);
	}

	public WorkOrderLine(long id)
	{
		super(id);
	}

	public List getAllEmblems()
	{
		// Returns the stored list itself, not a copy, so changes through it affect this line.
		return allEmblems;
	}

	public void setAllEmblems(List allEmblems)
	{
		// Stores the caller's list, not a copy, so later changes the caller makes to it show up
		// here.
		this.allEmblems = allEmblems;
	}

	public ArrayList<WorkOrderLineModification> getAllWorkOrderLineModification()
	{
		return allWorkOrderLineModification;
	}

	public void setAllWorkOrderLineModification(ArrayList<WorkOrderLineModification> allWorkOrderLineModification)
	{
		this.allWorkOrderLineModification = allWorkOrderLineModification;
	}

	public Date getExpectedDate()
	{
		return expectedDate;
	}

	public void setExpectedDate(Date expectedDate)
	{
		this.expectedDate = expectedDate;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public WearerInventory getOldWearerInventory()
	{
		return oldWearerInventory;
	}

	public void setOldWearerInventory(WearerInventory oldWearerInventory)
	{
		this.oldWearerInventory = oldWearerInventory;
	}

	public int getPrewash()
	{
		return prewash;
	}

	public void setPrewash(int prewash)
	{
		this.prewash = prewash;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public PurchaseOrderLine getPurchaseOrderLine()
	{
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine)
	{
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public int getQuantityCancelled()
	{
		return quantityCancelled;
	}

	public void setQuantityCancelled(int quantityCancelled)
	{
		this.quantityCancelled = quantityCancelled;
	}

	public int getQuantityOrdered()
	{
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered)
	{
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantityTODO()
	{
		return quantityTODO;
	}

	public void setQuantityTODO(int quantityTODO)
	{
		this.quantityTODO = quantityTODO;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public int getReplaceOption()
	{
		return replaceOption;
	}

	public void setReplaceOption(int replaceOption)
	{
		this.replaceOption = replaceOption;
	}

	public QualityGrade getRequestedGrade()
	{
		return requestedGrade;
	}

	public void setRequestedGrade(QualityGrade requestedGrade)
	{
		this.requestedGrade = requestedGrade;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public WorkOrder getWorkOrder()
	{
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder)
	{
		this.workOrder = workOrder;
	}

	public boolean isCodeUniquely()
	{
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely)
	{
		this.codeUniquely = codeUniquely;
	}

	public void setCompletionDate(Date completionDate)
	{
		this.completionDate = completionDate;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public void setStartRentDate(Date startRentDate)
	{
		this.startRentDate = startRentDate;
	}

	public void setDefaultSupplier(Supplier defaultSupplier)
	{
		this.defaultSupplier = defaultSupplier;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate)
	{
		this.emblemTemplate = emblemTemplate;
	}

	public Date getCompletionDate()
	{
		return completionDate;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public Date getStartRentDate()
	{
		return startRentDate;
	}

	public Supplier getDefaultSupplier()
	{
		return defaultSupplier;
	}

	public EmblemTemplate getEmblemTemplate()
	{
		return emblemTemplate;
	}

	public void setInternalShippingDate(Date internalShippingDate)
	{
		this.internalShippingDate = internalShippingDate;
	}

	public void setInstructions(String instructions)
	{
		this.instructions = instructions;
	}

	public String getInstructions()
	{
		return instructions;
	}

	public Date getInternalShippingDate()
	{
		return internalShippingDate;
	}

	/**
	 * Like the counters further down (quantityPhaseIn, quantitySubstitute, qtyPrepared,
	 * qtyReserved), these start at 0 and accept any int, negative included, with no link to
	 * quantityOrdered.
	 */
	private int wearerGarmentBudgetValue;
	private int maxInventoryIncrease;
	private int quantityFilled;

	public int getWearerGarmentBudgetValue()
	{
		return wearerGarmentBudgetValue;
	}

	public void setWearerGarmentBudgetValue(int wearerGarmentBudgetValue)
	{
		this.wearerGarmentBudgetValue = wearerGarmentBudgetValue;
	}

	public int getMaxInventoryIncrease()
	{
		return maxInventoryIncrease;
	}

	public void setMaxInventoryIncrease(int maxInventoryIncrease)
	{
		this.maxInventoryIncrease = maxInventoryIncrease;
	}

	public int getQuantityFilled()
	{
		return quantityFilled;
	}

	public void setQuantityFilled(int quantityFilled)
	{
		this.quantityFilled = quantityFilled;
	}

	private int quantityPhaseIn;

	public int getQuantityPhaseIn()
	{
		return quantityPhaseIn;
	}

	public void setQuantityPhaseIn(int quantityPhaseIn)
	{
		this.quantityPhaseIn = quantityPhaseIn;
	}

	private int quantitySubstitute;

	public int getQuantitySubstitute()
	{
		return quantitySubstitute;
	}

	public void setQuantitySubstitute(int quantitySubstitute)
	{
		this.quantitySubstitute = quantitySubstitute;
	}

	private int qtyPrepared;

	public int getQtyPrepared()
	{
		return qtyPrepared;
	}

	public void setQtyPrepared(int qtyPrepared)
	{
		this.qtyPrepared = qtyPrepared;
	}

	private int qtyReserved;

	public int getQtyReserved()
	{
		return qtyReserved;
	}

	public void setQtyReserved(int qtyReserved)
	{
		this.qtyReserved = qtyReserved;
	}
}
