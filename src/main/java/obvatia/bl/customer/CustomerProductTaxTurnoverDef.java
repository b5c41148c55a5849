/*
 * Gathers, for one customer ID and one product, the tax group and the list of turnover group rows
 * for each of five charge kinds: rent, wash, wash COG, sales and replacement. It is a persistent
 * object, but unlike the single-row tax and turnover definitions it refers to the customer only by
 * ID and is not an IPOChild. It only stores values, and callers fill every field through its
 * setters.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.Product;

/**
 * The tax groups and turnover groups of a customer's product, per type of charge.
 */
public class CustomerProductTaxTurnoverDef extends PersistentObject
{
	/**
	 * A bare ID, not a loaded Customer, and 0 until set.
	 */
	private long customerID;
	private Product product;
	/**
	 * Each tax group stays null until set, so readers must treat null as no tax group given for
	 * that charge kind.
	 */
	private TaxGroup rentTax;
	private TaxGroup washTax;
	private TaxGroup washCOGTax;
	private TaxGroup salesTax;
	private TaxGroup replacementTax;
	/**
	 * Each list stays null until its setter runs. The setter keeps the caller's list itself, so
	 * later changes to that list show through this object, and the getter hands out that same
	 * list. Nothing here checks that the entries in a list carry the matching charge type in their
	 * own type field.
	 */
	private ArrayList<CustomerProductTogDef> rentTurnoverGroups;
	private ArrayList<CustomerProductTogDef> washTurnoverGroups;
	private ArrayList<CustomerProductTogDef> washCOGTurnoverGroups;
	private ArrayList<CustomerProductTogDef> salesTurnoverGroups;
	private ArrayList<CustomerProductTogDef> replacementTurnoverGroups;

	/**
	 * Leaves every field at its Java default and relies on the implicit no-argument super
	 * constructor.
	 */
	public CustomerProductTaxTurnoverDef()
	{
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public TaxGroup getRentTax()
	{
		return rentTax;
	}

	public void setRentTax(TaxGroup rentTax)
	{
		this.rentTax = rentTax;
	}

	public TaxGroup getWashTax()
	{
		return washTax;
	}

	public void setWashTax(TaxGroup washTax)
	{
		this.washTax = washTax;
	}

	public TaxGroup getWashCOGTax()
	{
		return washCOGTax;
	}

	public void setWashCOGTax(TaxGroup washCOGTax)
	{
		this.washCOGTax = washCOGTax;
	}

	public TaxGroup getSalesTax()
	{
		return salesTax;
	}

	public void setSalesTax(TaxGroup salesTax)
	{
		this.salesTax = salesTax;
	}

	public TaxGroup getReplacementTax()
	{
		return replacementTax;
	}

	public void setReplacementTax(TaxGroup replacementTax)
	{
		this.replacementTax = replacementTax;
	}

	public ArrayList<CustomerProductTogDef> getRentTurnoverGroups()
	{
		return rentTurnoverGroups;
	}

	public void setRentTurnoverGroups(ArrayList<CustomerProductTogDef> rentTurnoverGroups)
	{
		this.rentTurnoverGroups = rentTurnoverGroups;
	}

	public ArrayList<CustomerProductTogDef> getWashTurnoverGroups()
	{
		return washTurnoverGroups;
	}

	public void setWashTurnoverGroups(ArrayList<CustomerProductTogDef> washTurnoverGroups)
	{
		this.washTurnoverGroups = washTurnoverGroups;
	}

	public ArrayList<CustomerProductTogDef> getWashCOGTurnoverGroups()
	{
		return washCOGTurnoverGroups;
	}

	public void setWashCOGTurnoverGroups(ArrayList<CustomerProductTogDef> washCOGTurnoverGroups)
	{
		this.washCOGTurnoverGroups = washCOGTurnoverGroups;
	}

	public ArrayList<CustomerProductTogDef> getSalesTurnoverGroups()
	{
		return salesTurnoverGroups;
	}

	public void setSalesTurnoverGroups(ArrayList<CustomerProductTogDef> salesTurnoverGroups)
	{
		this.salesTurnoverGroups = salesTurnoverGroups;
	}

	public ArrayList<CustomerProductTogDef> getReplacementTurnoverGroups()
	{
		return replacementTurnoverGroups;
	}

	public void setReplacementTurnoverGroups(ArrayList<CustomerProductTogDef> replacementTurnoverGroups)
	{
		this.replacementTurnoverGroups = replacementTurnoverGroups;
	}
}
