/*
 * Links a turnover group to a plant; both references are stored and returned as given, may be
 * null, and the link carries no other data.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantTurnoverGroup extends PersistentObject
{
	private TurnoverGroup turnoverGroup;
	private Plant plant;

	public PlantTurnoverGroup()
	{
	}

	public PlantTurnoverGroup(long id)
	{
		super(id);
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
