/*
 * Plain persistent bean for a delivery variation. It holds what is varied (distribution point,
 * plant department, product, size, finishing method, delivery date and amount) and its bookkeeping
 * (origin, reference, reason, two notes, cleanroom batch, soil count date and subtype, three
 * flags). Getters and setters only read and write fields, with no checks or side effects. The two
 * constructors give a new object or one bound to an existing ID.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class DeliveryVariations extends PersistentObject
{
	private DistributionPoint distributionPoint;
	private PlantDepartment plantDepartment;
	/**
	 * A separate field beside plantDepartment, so a previous and a current department can both be
	 * held; neither setter changes the other field.
	 */
	private PlantDepartment oldPlantDepartment;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * java.sql.Date values carry a date as JDBC maps it; deliveryDate and soilCountDate are
	 * independent and both start null.
	 */
	private Date deliveryDate;
	/**
	 * With either constructor, amount, origin and soilCountSubType start at 0 and the three flags
	 * start false, because no constructor sets them.
	 */
	private int amount;
	private int origin;
	private String reference;
	private ReasonCode adjustmentReason;
	/**
	 * causeNote and packingNote are two independent references; either may be null and setting one
	 * leaves the other unchanged.
	 */
	private PackingNote causeNote;
	private PackingNote packingNote;
	private CleanroomBatch cleanroomBatch;
	private Date soilCountDate;
	private int soilCountSubType;
	private boolean fixedAmount;
	private boolean processed;
	private boolean updateRentQty;

	public DeliveryVariations()
	{
	}

	/**
	 * Only binds the ID through PersistentObject; no related object is loaded, so every reference
	 * getter returns null until set.
	 */
	public DeliveryVariations(long id)
	{
		super(id);
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public PlantDepartment getOldPlantDepartment()
	{
		return oldPlantDepartment;
	}

	public void setOldPlantDepartment(PlantDepartment oldPlantDepartment)
	{
		this.oldPlantDepartment = oldPlantDepartment;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public ReasonCode getAdjustmentReason()
	{
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason)
	{
		this.adjustmentReason = adjustmentReason;
	}

	public PackingNote getCauseNote()
	{
		return causeNote;
	}

	public void setCauseNote(PackingNote causeNote)
	{
		this.causeNote = causeNote;
	}

	public PackingNote getPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote)
	{
		this.packingNote = packingNote;
	}

	public CleanroomBatch getCleanroomBatch()
	{
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch)
	{
		this.cleanroomBatch = cleanroomBatch;
	}

	public Date getSoilCountDate()
	{
		return soilCountDate;
	}

	public void setSoilCountDate(Date soilCountDate)
	{
		this.soilCountDate = soilCountDate;
	}

	public int getSoilCountSubType()
	{
		return soilCountSubType;
	}

	public void setSoilCountSubType(int soilCountSubType)
	{
		this.soilCountSubType = soilCountSubType;
	}

	public boolean isFixedAmount()
	{
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount)
	{
		this.fixedAmount = fixedAmount;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed(boolean processed)
	{
		this.processed = processed;
	}

	public boolean isUpdateRentQty()
	{
		return updateRentQty;
	}

	public void setUpdateRentQty(boolean updateRentQty)
	{
		this.updateRentQty = updateRentQty;
	}
}
