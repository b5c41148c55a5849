/*
 * Pairs a plant with a depot in final fields that the constructor sets once; either one may be
 * null.
 */
package obvatia.bl.plant;

import java.io.Serializable;

/** A plant with one of its depots. */
public class PlantDepotDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Plant plant;
	private final Depot depot;

	public PlantDepotDTO(Plant plant, Depot depot)
	{
		this.plant = plant;
		this.depot = depot;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public Depot getDepot()
	{
		return depot;
	}
}
