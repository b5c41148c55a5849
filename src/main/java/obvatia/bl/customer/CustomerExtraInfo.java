/*
 * Groups extra customer options: four booleans for charges and scanning, a store number string and
 * a mobile template header reference. Each value is stored and returned unchanged, and the
 * booleans default to false while the references default to null.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerExtraInfo extends PersistentObject
{
	private boolean merchandiseBuyoutCharge;
	/**
	 * Typed only as PersistentObject, so any persistent object can be stored here, and callers
	 * must cast it to reach anything PersistentObject does not offer.
	 */
	private PersistentObject mobileTemplateHeader;
	/**
	 * A String, so leading zeros or letters in a store number are kept as entered.
	 */
	private String storeNumber;
	private boolean chargeExchangeCharge;
	private boolean raOnSiteDeliveryScan;
	private boolean specialSizeCharge;

	public CustomerExtraInfo()
	{
		super();
	}

	public CustomerExtraInfo(long id)
	{
		super(id);
	}

	public boolean isMerchandiseBuyoutCharge()
	{
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge)
	{
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public PersistentObject getMobileTemplateHeader()
	{
		return mobileTemplateHeader;
	}

	public void setMobileTemplateHeader(PersistentObject mobileTemplateHeader)
	{
		this.mobileTemplateHeader = mobileTemplateHeader;
	}

	public String getStoreNumber()
	{
		return storeNumber;
	}

	public void setStoreNumber(String storeNumber)
	{
		this.storeNumber = storeNumber;
	}

	public boolean isChargeExchangeCharge()
	{
		return chargeExchangeCharge;
	}

	public void setChargeExchangeCharge(boolean chargeExchangeCharge)
	{
		this.chargeExchangeCharge = chargeExchangeCharge;
	}

	public boolean isRaOnSiteDeliveryScan()
	{
		return raOnSiteDeliveryScan;
	}

	public void setRaOnSiteDeliveryScan(boolean raOnSiteDeliveryScan)
	{
		this.raOnSiteDeliveryScan = raOnSiteDeliveryScan;
	}

	public boolean isSpecialSizeCharge()
	{
		return specialSizeCharge;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge)
	{
		this.specialSizeCharge = specialSizeCharge;
	}
}
