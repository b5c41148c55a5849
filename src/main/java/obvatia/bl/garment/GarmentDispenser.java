/*
 * Persistent dispenser record with a code, the delivery point it belongs to, a number, a
 * description and a flag for using the secondary ID; every method is a plain accessor, and the
 * no-argument constructor passes -1 as the id.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.PersistentObject;

public class GarmentDispenser extends PersistentObject
{
	private String code;
	/**
	 * Reference held as given; the setter accepts null.
	 */
	private DeliveryPoint deliveryPoint;
	private int dispenserNumber;
	private String description;
	private boolean useSecondaryID;

	public GarmentDispenser()
	{
		super(-1);
	}

	public GarmentDispenser(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDispenserNumber(int dispenserNumber)
	{
		this.dispenserNumber = dispenserNumber;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Only stored here; nothing in this class reads it except its getter.
	 */
	public void setUseSecondaryID(boolean useSecondaryID)
	{
		this.useSecondaryID = useSecondaryID;
	}

	public int getDispenserNumber()
	{
		return dispenserNumber;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isUseSecondaryID()
	{
		return useSecondaryID;
	}
}
