/*
 * Keeps four charge switches for a customer: the non-garment loss charge, the non-garment residual
 * value, and the decrease and the increase of CircInv. All four are false until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerGeneral extends PersistentObject
{
	private boolean nonGarmentChargeLossCharge;
	/**
	 * Decrease and increase are separate flags, so a customer can be charged for one direction
	 * only, and setting one leaves the other as it was.
	 */
	private boolean chargeDecreaseOfCircInv;
	private boolean chargeIncreaseOfCircInv;
	private boolean nonGarmentChargeResidualValue;

	public CustomerGeneral()
	{
		super();
	}

	public CustomerGeneral(long id)
	{
		super(id);
	}

	public boolean isNonGarmentChargeLossCharge()
	{
		return nonGarmentChargeLossCharge;
	}

	public void setNonGarmentChargeLossCharge(boolean nonGarmentChargeLossCharge)
	{
		this.nonGarmentChargeLossCharge = nonGarmentChargeLossCharge;
	}

	public boolean isChargeDecreaseOfCircInv()
	{
		return chargeDecreaseOfCircInv;
	}

	public void setChargeDecreaseOfCircInv(boolean chargeDecreaseOfCircInv)
	{
		this.chargeDecreaseOfCircInv = chargeDecreaseOfCircInv;
	}

	public boolean isChargeIncreaseOfCircInv()
	{
		return chargeIncreaseOfCircInv;
	}

	public void setChargeIncreaseOfCircInv(boolean chargeIncreaseOfCircInv)
	{
		this.chargeIncreaseOfCircInv = chargeIncreaseOfCircInv;
	}

	public boolean isNonGarmentChargeResidualValue()
	{
		return nonGarmentChargeResidualValue;
	}

	public void setNonGarmentChargeResidualValue(boolean nonGarmentChargeResidualValue)
	{
		this.nonGarmentChargeResidualValue = nonGarmentChargeResidualValue;
	}
}
