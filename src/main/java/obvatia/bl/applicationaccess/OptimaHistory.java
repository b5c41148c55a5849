/*
 * A plain persistent bean pairing a plant department and workstation with a delivery date and a
 * quantity; accessors store and return values unchanged.
 */
package obvatia.bl.applicationaccess;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

/** The optima figure booked per plant department, workstation and delivery date. */
public class OptimaHistory extends PersistentObject
{
	private PlantDepartment plantDepartment;
	private Workstation workstation;
	private Date deliveryDate;
	/**
	 * A double, so fractional quantities are kept; it stays 0 until set.
	 */
	private double quantity;

	public OptimaHistory()
	{
		// Starts with id -1 instead of leaving the id to the PersistentObject no-argument
		// constructor.
		super(-1);
	}

	public OptimaHistory(long id)
	{
		super(id);
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}
}
