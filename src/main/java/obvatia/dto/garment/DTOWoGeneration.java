/*
 * Bundles the inputs for generating work orders: the product and size ids, a start-rent value and
 * date, the wearer inventory lines to use, and two switches, one for an order per inventory line
 * and one for making a reservation. With only the default constructor, every field starts null, 0
 * or false.
 */
package obvatia.dto.garment;

import obvatia.dto.DTONumber;
import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.garment.WearerInventory;

public class DTOWoGeneration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private DTONumber productAndSizeIds;
	private int startRent;
	private Date startRentDate;
	/**
	 * getWearerInventories returns this same list object, not a copy, so changes a caller makes to
	 * it are seen by every holder of this DTO. It is null until setWearerInventories is called.
	 */
	private List<WearerInventory> wearerInventories;
	private boolean createWoPerInventoryLine;
	private boolean makeReservation;

	public DTONumber getProductAndSizeIds()
	{
		return productAndSizeIds;
	}

	public void setProductAndSizeIds(DTONumber productAndSizeIds)
	{
		this.productAndSizeIds = productAndSizeIds;
	}

	public int getStartRent()
	{
		return startRent;
	}

	public void setStartRent(int startRent)
	{
		this.startRent = startRent;
	}

	public Date getStartRentDate()
	{
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate)
	{
		this.startRentDate = startRentDate;
	}

	public List<WearerInventory> getWearerInventories()
	{
		return wearerInventories;
	}

	public void setWearerInventories(List<WearerInventory> wearerInventories)
	{
		this.wearerInventories = wearerInventories;
	}

	public boolean isCreateWoPerInventoryLine()
	{
		return createWoPerInventoryLine;
	}

	public void setCreateWoPerInventoryLine(boolean createWoPerInventoryLine)
	{
		this.createWoPerInventoryLine = createWoPerInventoryLine;
	}

	public boolean isMakeReservation()
	{
		return makeReservation;
	}

	public void setMakeReservation(boolean makeReservation)
	{
		this.makeReservation = makeReservation;
	}

	/** The sales opportunity the generated work orders belong to. */
	private String opportunity;

	public String getOpportunity()
	{
		return opportunity;
	}

	public void setOpportunity(String opportunity)
	{
		this.opportunity = opportunity;
	}
}
