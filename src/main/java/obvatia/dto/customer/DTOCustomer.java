/*
 * Shows a customer in a list as a CustomerLink subtype with number, name, address, debtor and
 * default business unit with its plant. It maps the link's customer number onto its own number
 * field, so the link view and the list view read and write one value. Instances are built with or
 * without an id.
 */
package obvatia.dto.customer;

import obvatia.bl.customer.CustomerLink;

/**
 * A customer as a list shows it: number, name, address, debtor and default business unit.
 */
public class DTOCustomer extends CustomerLink
{
	private long number;
	private String name;
	private String deliveryAddress;
	private String zipCode;
	private String city;
	/**
	 * A number with its name kept beside it in debtorName; nothing here keeps the two consistent.
	 */
	private long debtor;
	private String debtorName;
	private String defaultBUcode;
	private String defaultBUdescription;
	/**
	 * Code and name of the default business unit's plant, kept next to the unit's own code and
	 * description.
	 */
	private String defaultBUPlantCode;
	private String defaultBUPlantName;

	public DTOCustomer()
	{
	}

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDeliveryAddress()
	{
		return deliveryAddress;
	}

	public void setDeliveryAddress(String deliveryAddress)
	{
		this.deliveryAddress = deliveryAddress;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public long getDebtor()
	{
		return debtor;
	}

	public void setDebtor(long debtor)
	{
		this.debtor = debtor;
	}

	public String getDebtorName()
	{
		return debtorName;
	}

	public void setDebtorName(String debtorName)
	{
		this.debtorName = debtorName;
	}

	public String getDefaultBUcode()
	{
		return defaultBUcode;
	}

	public void setDefaultBUcode(String defaultBUcode)
	{
		this.defaultBUcode = defaultBUcode;
	}

	public String getDefaultBUdescription()
	{
		return defaultBUdescription;
	}

	public void setDefaultBUdescription(String defaultBUdescription)
	{
		this.defaultBUdescription = defaultBUdescription;
	}

	public String getDefaultBUPlantCode()
	{
		return defaultBUPlantCode;
	}

	public void setDefaultBUPlantCode(String defaultBUPlantCode)
	{
		this.defaultBUPlantCode = defaultBUPlantCode;
	}

	public String getDefaultBUPlantName()
	{
		return defaultBUPlantName;
	}

	public void setDefaultBUPlantName(String defaultBUPlantName)
	{
		this.defaultBUPlantName = defaultBUPlantName;
	}

	/**
	 * Passes the id to CustomerLink.
	 */
	public DTOCustomer(long id)
	{
		super(id);
	}

	/** The customer's number is the link's customer number. */
	@Override
	public long getCustomerNumber()
	{
		return getNumber();
	}

	/**
	 * Writes the same field as setNumber and does not call the superclass setter, so
	 * setCustomerNumber(1234) makes both getNumber() and getCustomerNumber() return 1234.
	 */
	@Override
	public void setCustomerNumber(long customerNumber)
	{
		setNumber(customerNumber);
	}
}
