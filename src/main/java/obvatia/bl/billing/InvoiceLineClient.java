/*
 * Per-client breakdown of an invoice line: the client object plus copies of its number, names and
 * room number, and the quantity, weight and amount charged for that client. Each field is a plain
 * value set by the caller, and nothing here derives or synchronises them. As a result, the copied
 * client data can differ from the linked client if only one side is set.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;

public class InvoiceLineClient extends PersistentObject
{
	private double amount;
	private Client client;
	/**
	 * Kept apart from the client reference, so setClient leaves this number unchanged and the two
	 * must be set together.
	 */
	private long clientNumber;
	private String firstName;
	private InvoiceLine invoiceLine;
	private String name;
	private double quantity;
	private String roomNumber;
	private double weight;

	public InvoiceLineClient()
	{
	}

	public InvoiceLineClient(long id)
	{
		super(id);
	}

	public double getAmount()
	{
		return amount;
	}

	public Client getClient()
	{
		return client;
	}

	public void setClient(Client client)
	{
		this.client = client;
	}

	public long getClientNumber()
	{
		return clientNumber;
	}

	public void setClientNumber(long clientNumber)
	{
		this.clientNumber = clientNumber;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public InvoiceLine getInvoiceLine()
	{
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public String getRoomNumber()
	{
		return roomNumber;
	}

	public double getWeight()
	{
		return weight;
	}

	public void setWeight(double weight)
	{
		this.weight = weight;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setRoomNumber(String roomNumber)
	{
		this.roomNumber = roomNumber;
	}
}
