/*
 * Collects the counts shown when a route is checked in: invoice and contract adjustments, orders
 * and web orders, soil counts, stops, contacts and accounts receivable, plus a list of contacts.
 * Each count is an int that starts at 0 and is only stored; the class does not derive one count
 * from another.
 */
package obvatia.dto.delivery;

import java.util.List;

public class DTORouteCheckInCounts
{
	private int noOfInvoiceAdjustments;
	private int noOfOrders;
	private int noOfContractAdjustments;
	private int noOfSoilCounts;
	private int noOfStops;
	private int noOfWebOrders;
	/**
	 * Set on its own and not computed from the contacts list, so nothing here keeps it equal to
	 * that list's size.
	 */
	private int noOfContacts;
	private int noOfAccountsReceivables;
	/**
	 * Typed List<?>, so a list of any element type fits; readers must cast its elements, and
	 * through this type only null can be added.
	 */
	private List<?> contacts;

	public int getNoOfInvoiceAdjustments()
	{
		return noOfInvoiceAdjustments;
	}

	public void setNoOfInvoiceAdjustments(int noOfInvoiceAdjustments)
	{
		this.noOfInvoiceAdjustments = noOfInvoiceAdjustments;
	}

	public int getNoOfOrders()
	{
		return noOfOrders;
	}

	public void setNoOfOrders(int noOfOrders)
	{
		this.noOfOrders = noOfOrders;
	}

	public int getNoOfContractAdjustments()
	{
		return noOfContractAdjustments;
	}

	public void setNoOfContractAdjustments(int noOfContractAdjustments)
	{
		this.noOfContractAdjustments = noOfContractAdjustments;
	}

	public int getNoOfSoilCounts()
	{
		return noOfSoilCounts;
	}

	public void setNoOfSoilCounts(int noOfSoilCounts)
	{
		this.noOfSoilCounts = noOfSoilCounts;
	}

	public int getNoOfStops()
	{
		return noOfStops;
	}

	public void setNoOfStops(int noOfStops)
	{
		this.noOfStops = noOfStops;
	}

	public int getNoOfWebOrders()
	{
		return noOfWebOrders;
	}

	public void setNoOfWebOrders(int noOfWebOrders)
	{
		this.noOfWebOrders = noOfWebOrders;
	}

	public int getNoOfContacts()
	{
		return noOfContacts;
	}

	public void setNoOfContacts(int noOfContacts)
	{
		this.noOfContacts = noOfContacts;
	}

	public int getNoOfAccountsReceivables()
	{
		return noOfAccountsReceivables;
	}

	public void setNoOfAccountsReceivables(int noOfAccountsReceivables)
	{
		this.noOfAccountsReceivables = noOfAccountsReceivables;
	}

	public List<?> getContacts()
	{
		return contacts;
	}

	public void setContacts(List<?> contacts)
	{
		this.contacts = contacts;
	}
}
