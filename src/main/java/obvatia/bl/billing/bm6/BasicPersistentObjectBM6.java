/*
 * Keeps three nullable Double factors on a persisted record, each paired with a boolean flag that
 * marks it as changed. fillDefaultValues sets neutral values and clears all the flags in one call.
 * A new instance has null factors and false flags, so a caller must run fillDefaultValues or check
 * for null before using a factor as a number.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;

/** The billing method 6 factors of one level (product group, contract product or product list line). */
public class BasicPersistentObjectBM6 extends PersistentObject
{
	/**
	 * Because the field is a boxed Double it can be null until set, and unboxing a null value into
	 * a double throws a NullPointerException.
	 */
	private Double inventoryMaintPerc;
	private boolean changedInventoryMaintPerc;
	private Double oneOffPriceMultiplier;
	private boolean changedOneOffPriceMultiplier;
	private Double dummyBillingMultiplier;
	private boolean dummyChangedBillingMultiplier;

	public BasicPersistentObjectBM6()
	{
	}

	public BasicPersistentObjectBM6(long id)
	{
		super(id);
	}

	/** Neutral factors: no inventory maintenance, multipliers of 1, nothing changed. */
	public void fillDefaultValues()
	{
		// With a percentage of 0.0 and multipliers of 1.0, a value of 80.0 stays 80.0 after the
		// multipliers are applied. The flags are reset along with the values, so a call discards
		// any earlier change marks.
		inventoryMaintPerc = 0.0;
		oneOffPriceMultiplier = 1.0;
		dummyBillingMultiplier = 1.0;
		changedInventoryMaintPerc = false;
		changedOneOffPriceMultiplier = false;
		dummyChangedBillingMultiplier = false;
	}

	public Double getInventoryMaintPerc()
	{
		return inventoryMaintPerc;
	}

	/**
	 * Setting a value does not set its changed flag; the caller keeps the two in step.
	 */
	public void setInventoryMaintPerc(Double inventoryMaintPerc)
	{
		this.inventoryMaintPerc = inventoryMaintPerc;
	}

	public boolean isChangedInventoryMaintPerc()
	{
		return changedInventoryMaintPerc;
	}

	public void setChangedInventoryMaintPerc(boolean changedInventoryMaintPerc)
	{
		this.changedInventoryMaintPerc = changedInventoryMaintPerc;
	}

	public Double getOneOffPriceMultiplier()
	{
		return oneOffPriceMultiplier;
	}

	public void setOneOffPriceMultiplier(Double oneOffPriceMultiplier)
	{
		this.oneOffPriceMultiplier = oneOffPriceMultiplier;
	}

	public boolean isChangedOneOffPriceMultiplier()
	{
		return changedOneOffPriceMultiplier;
	}

	public void setChangedOneOffPriceMultiplier(boolean changedOneOffPriceMultiplier)
	{
		this.changedOneOffPriceMultiplier = changedOneOffPriceMultiplier;
	}

	public Double getDummyBillingMultiplier()
	{
		return dummyBillingMultiplier;
	}

	public void setDummyBillingMultiplier(Double dummyBillingMultiplier)
	{
		this.dummyBillingMultiplier = dummyBillingMultiplier;
	}

	public boolean isDummyChangedBillingMultiplier()
	{
		return dummyChangedBillingMultiplier;
	}

	public void setDummyChangedBillingMultiplier(boolean dummyChangedBillingMultiplier)
	{
		this.dummyChangedBillingMultiplier = dummyChangedBillingMultiplier;
	}
}
