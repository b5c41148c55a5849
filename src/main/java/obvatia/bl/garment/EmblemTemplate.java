/*
 * Holds an emblem template: a code, a customer, a description, an embroidery flag, its lines, and
 * prices grouped by an integer price type in a map that each instance creates for itself. Prices
 * are read back per type or flattened into one list. The lines list is typed with a wildcard, so
 * it can hold any EmblemTemplateLine subclass but accepts only null through add.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.PersistentObject;

public class EmblemTemplate extends PersistentObject
{
	private String code;
	private Customer customer;
	private String description;
	private boolean embroidery;
	private Map<Integer, ArrayList<GenericPrice>> allPrices = new HashMap<Integer, ArrayList<GenericPrice>>();
	private ArrayList<? extends EmblemTemplateLine> allEmblems;

	public EmblemTemplate()
	{
		super(-1);
	}

	public EmblemTemplate(long id)
	{
		super(id);
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/** The prices of this template per price type. */
	public ArrayList<GenericPrice> getAllPrices(int priceType)
	{
		// Returns null, not an empty list, for a price type that was never set.
		return allPrices.get(priceType);
	}

	public void setAllPrices(int priceType, ArrayList<GenericPrice> prices)
	{
		allPrices.put(priceType, prices);
	}

	public String getCode()
	{
		return code;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public String getDescription()
	{
		return description;
	}

	/** The prices of all price types of this template in one list (the same price objects). */
	public ArrayList<GenericPrice> getAllPrices()
	{
		// The result follows the HashMap's iteration order, not numeric price-type order. A type
		// mapped to null is skipped, and a list stored under two types appears twice.
		ArrayList<GenericPrice> prices = new ArrayList<GenericPrice>();
		for (ArrayList<GenericPrice> pricesOfType : allPrices.values())
		{
			if (pricesOfType != null)
			{
				prices.addAll(pricesOfType);
			}
		}
		return prices;
	}

	public void setEmbroidery(boolean embroidery)
	{
		this.embroidery = embroidery;
	}

	public ArrayList<? extends EmblemTemplateLine> getAllEmblems()
	{
		return allEmblems;
	}

	public void setAllEmblems(ArrayList<? extends EmblemTemplateLine> allEmblems)
	{
		this.allEmblems = allEmblems;
	}

	/** Takes the lines of any list (an ArrayList is kept as it is). */
	public void setAllEmblems(List<? extends EmblemTemplateLine> allEmblems)
	{
		// A null or an ArrayList is kept by reference, and any other list is copied. An argument
		// typed as ArrayList goes to the other overload, which also keeps it.
		this.allEmblems = allEmblems == null || allEmblems instanceof ArrayList ? (ArrayList<? extends EmblemTemplateLine>) allEmblems : new ArrayList<>(allEmblems);
	}

	public boolean isEmbroidery()
	{
		return embroidery;
	}
}
