/*
 * Holds a client's number, first name, name and invoice date, with a link to how the client is
 * billed. ClientResident builds on this class and adds the room the client lives in.
 */
package obvatia.bl.pwb;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class Client extends PersistentObject
{
	/**
	 * A number kept apart from the persistent id, as a long that defaults to 0.
	 */
	private long clientNumber;
	private String firstName;
	private String name;
	private Date invDate;

	public Client()
	{
	}

	public Client(long id)
	{
		super(id);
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setInvDate(Date invDate)
	{
		this.invDate = invDate;
	}

	/**
	 * Stays null until set. The linked ClientBillingInfo uses the client id as its own id and
	 * carries the invoice category.
	 */
	private ClientBillingInfo billingInfo;

	public ClientBillingInfo getBillingInfo()
	{
		return billingInfo;
	}

	public void setBillingInfo(ClientBillingInfo billingInfo)
	{
		this.billingInfo = billingInfo;
	}
}
