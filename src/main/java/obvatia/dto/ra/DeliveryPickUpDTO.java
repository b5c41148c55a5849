/*
 * Holds one row for a stop and a delivery note: a source id, a type code, the ids consPointId,
 * productId, sizeId, finMethodId and deliverySchemeId, a scheme code, two quantities and a tube
 * value. Each field has a plain getter and setter with no checks or conversion, so a new instance
 * reads 0 for every number and null for every string until set.
 */
package obvatia.dto.ra;

public class DeliveryPickUpDTO
{
	private int sourceID;
	/**
	 * deliverPickUpType is a bare int; this class defines no values for it.
	 */
	private int deliverPickUpType;
	private long stopId;
	private long deliveryNoteId;
	private long consPointId;
	private long productId;
	private long sizeId;
	private long finMethodId;
	private long deliverySchemeId;
	private String deliverySchemeCode;
	/**
	 * Both quantities are held as strings, not numbers, so a caller that adds or compares them
	 * must parse them itself and decide what a null or blank value means.
	 */
	private String toDeliverQty;
	private String toPickUpQty;
	private String tube;

	public int getSourceID()
	{
		return sourceID;
	}

	public void setSourceID(int sourceID)
	{
		this.sourceID = sourceID;
	}

	public int getDeliverPickUpType()
	{
		return deliverPickUpType;
	}

	public void setDeliverPickUpType(int deliverPickUpType)
	{
		this.deliverPickUpType = deliverPickUpType;
	}

	public long getStopId()
	{
		return stopId;
	}

	public void setStopId(long stopId)
	{
		this.stopId = stopId;
	}

	public long getDeliveryNoteId()
	{
		return deliveryNoteId;
	}

	public void setDeliveryNoteId(long deliveryNoteId)
	{
		this.deliveryNoteId = deliveryNoteId;
	}

	public long getConsPointId()
	{
		return consPointId;
	}

	public void setConsPointId(long consPointId)
	{
		this.consPointId = consPointId;
	}

	public long getProductId()
	{
		return productId;
	}

	public void setProductId(long productId)
	{
		this.productId = productId;
	}

	public long getSizeId()
	{
		return sizeId;
	}

	public void setSizeId(long sizeId)
	{
		this.sizeId = sizeId;
	}

	public long getFinMethodId()
	{
		return finMethodId;
	}

	public void setFinMethodId(long finMethodId)
	{
		this.finMethodId = finMethodId;
	}

	public long getDeliverySchemeId()
	{
		return deliverySchemeId;
	}

	public void setDeliverySchemeId(long deliverySchemeId)
	{
		this.deliverySchemeId = deliverySchemeId;
	}

	public String getDeliverySchemeCode()
	{
		return deliverySchemeCode;
	}

	public void setDeliverySchemeCode(String deliverySchemeCode)
	{
		this.deliverySchemeCode = deliverySchemeCode;
	}

	public String getToDeliverQty()
	{
		return toDeliverQty;
	}

	public void setToDeliverQty(String toDeliverQty)
	{
		this.toDeliverQty = toDeliverQty;
	}

	public String getToPickUpQty()
	{
		return toPickUpQty;
	}

	public void setToPickUpQty(String toPickUpQty)
	{
		this.toPickUpQty = toPickUpQty;
	}

	public String getTube()
	{
		return tube;
	}

	public void setTube(String tube)
	{
		this.tube = tube;
	}
}
