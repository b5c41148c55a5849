/*
 * Collects one soil ticket line's ids, inventory count and auto-soil flag through setters only;
 * the class itself has no getters, so nothing in it reads the values back.
 */
package obvatia.dto.ra;

public class SoilTicketLineDTO
{
	private boolean autoSoil;
	private long finMethodId;
	/**
	 * An int count; the ids around it are longs that read 0 when never set.
	 */
	private int inventory;
	private long productId;
	private long sizeDefinitionId;
	private long soilTicketLineId;
	private long stopId;

	public SoilTicketLineDTO()
	{
	}

	public void setAutoSoil(boolean autoSoil)
	{
		this.autoSoil = autoSoil;
	}

	public void setFinMethodId(long finMethodId)
	{
		this.finMethodId = finMethodId;
	}

	public void setInventory(int inventory)
	{
		this.inventory = inventory;
	}

	public void setProductId(long productId)
	{
		this.productId = productId;
	}

	public void setSizeDefinitionId(long sizeDefinitionId)
	{
		this.sizeDefinitionId = sizeDefinitionId;
	}

	public void setSoilTicketLineId(long soilTicketLineId)
	{
		this.soilTicketLineId = soilTicketLineId;
	}

	public void setStopId(long stopId)
	{
		this.stopId = stopId;
	}
}
