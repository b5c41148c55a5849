/*
 * Carries the input for returning one unique item to stock. It holds the item, its new size,
 * quality grade and reason, the action and transaction type as ints, a replacement work order id,
 * the customer's product list entry, the norm lifetime, and a calculated and an entered residual
 * percentage. Because it is serializable, every non-transient field, including the item and the
 * percentage object, is written with it and must have a serializable type.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.ResidualValueAmtPerc;
import java.io.Serializable;

public class ReturnToStockUIPO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UniqueItem uniqueItem;
	/**
	 * action and transactionType are plain ints; no constant or check here limits their values.
	 */
	private int action;
	private boolean createWearerGarmBudgetTrans;
	private int normLifeTime;
	private QualityGrade qualityGrade;
	private ReasonCode reasonCode;
	/**
	 * Held as an id rather than an object; 0 until set.
	 */
	private long replacementWorkOrderID;
	private SizeDefinition size;
	private int transactionType;
	private ResidualValueAmtPerc enteredPercentage;

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public void setCreateWearerGarmBudgetTrans(boolean createWearerGarmBudgetTrans)
	{
		this.createWearerGarmBudgetTrans = createWearerGarmBudgetTrans;
	}

	public void setNormLifeTime(int normLifeTime)
	{
		this.normLifeTime = normLifeTime;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public void setReplacementWorkOrderID(long replacementWorkOrderID)
	{
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	public void setSize(SizeDefinition size)
	{
		this.size = size;
	}

	public void setTransactionType(int transactionType)
	{
		this.transactionType = transactionType;
	}

	public void setEnteredPercentage(ResidualValueAmtPerc enteredPercentage)
	{
		this.enteredPercentage = enteredPercentage;
	}

	private ProductListPerCustomer pLPC;

	public ProductListPerCustomer getPLPC()
	{
		return pLPC;
	}

	public void setPLPC(ProductListPerCustomer pLPC)
	{
		this.pLPC = pLPC;
	}

	/**
	 * The percentage as computed, kept apart from enteredPercentage; nothing here chooses between
	 * the two.
	 */
	private double calculatedPercentage;

	public double getCalculatedPercentage()
	{
		return calculatedPercentage;
	}

	public void setCalculatedPercentage(double calculatedPercentage)
	{
		this.calculatedPercentage = calculatedPercentage;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public ResidualValueAmtPerc getEnteredPercentage()
	{
		return enteredPercentage;
	}

	public int getNormLifeTime()
	{
		return normLifeTime;
	}

	public SizeDefinition getSize()
	{
		return size;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}
}
