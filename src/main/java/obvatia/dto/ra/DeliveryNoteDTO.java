/*
 * Carries one delivery note of a stop as plain fields, each with a getter and setter and no logic,
 * so nothing is checked or derived here. A new instance holds zeros and a null id code until its
 * setters are called.
 */
package obvatia.dto.ra;

/**
 * A delivery (packing) note of a stop as the route assistant gets it.
 */
public class DeliveryNoteDTO
{
	/**
	 * The ids are primitive longs, so an id that was never set reads as 0, not null.
	 */
	private long deliveryNoteID;
	private long stopID;
	private long noteNumber;
	private long distributionPointID;
	/**
	 * origin is a bare int; this class gives no meaning to its values.
	 */
	private int origin;
	private String deliveryIdCode;
	private long numberOfColli;

	public long getDeliveryNoteID()
	{
		return deliveryNoteID;
	}

	public void setDeliveryNoteID(long deliveryNoteID)
	{
		this.deliveryNoteID = deliveryNoteID;
	}

	public long getStopID()
	{
		return stopID;
	}

	public void setStopID(long stopID)
	{
		this.stopID = stopID;
	}

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	public long getDistributionPointID()
	{
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID)
	{
		this.distributionPointID = distributionPointID;
	}

	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public String getDeliveryIdCode()
	{
		return deliveryIdCode;
	}

	public void setDeliveryIdCode(String deliveryIdCode)
	{
		this.deliveryIdCode = deliveryIdCode;
	}

	public long getNumberOfColli()
	{
		return numberOfColli;
	}

	public void setNumberOfColli(long numberOfColli)
	{
		this.numberOfColli = numberOfColli;
	}
}
