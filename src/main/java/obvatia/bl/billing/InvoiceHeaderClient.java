/*
 * Persistent record that links an invoice header to a client and a room number; both values are
 * stored exactly as given, with no checks, and read back through the accessors.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;

public class InvoiceHeaderClient extends PersistentObject
{
	private Client client;
	private String roomNumber;

	public InvoiceHeaderClient()
	{
	}

	public InvoiceHeaderClient(long id)
	{
		super(id);
	}

	public void setClient(Client client)
	{
		this.client = client;
	}

	public void setRoomNumber(String roomNumber)
	{
		this.roomNumber = roomNumber;
	}

	public Client getClient()
	{
		return client;
	}

	public String getRoomNumber()
	{
		return roomNumber;
	}
}
