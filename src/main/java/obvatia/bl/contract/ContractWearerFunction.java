package obvatia.bl.contract;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.WearerFunction;

/**
 * A wearer function defined on a contract (CONTRACTWEARERFUNCTION). It is a wearer function, so a
 * copy of it is stored as the customer's own wearer function when the customer is added to the contract.
 */
public class ContractWearerFunction extends WearerFunction
{
	/**
	 * Declared as List, while wearerPrices is an ArrayList. Both stay null until set.
	 */
	private List<ContractStdInventory> defaultInventories;
	private ArrayList<GenericPrice> wearerPrices;

	public ContractWearerFunction()
	{
		super();
	}

	public ContractWearerFunction(long id)
	{
		super(id);
	}

	/** The standard inventories (default garments) of the function. */
	public List<ContractStdInventory> getDefaultInventories()
	{
		// Returns the stored list itself, not a copy, so callers that change it change this
		// function.
		return defaultInventories;
	}

	public void setDefaultInventories(List<ContractStdInventory> defaultInventories)
	{
		this.defaultInventories = defaultInventories;
	}

	/** The wearer prices of the function. */
	public ArrayList<GenericPrice> getWearerPrices()
	{
		return wearerPrices;
	}

	public void setWearerPrices(ArrayList<GenericPrice> wearerPrices)
	{
		this.wearerPrices = wearerPrices;
	}
}
