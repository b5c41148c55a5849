/*
 * A persistent charge record that holds a date, a code, a description, a quantity, a price, an
 * amount, the customer charged, the business unit that charges it, and a status. It only stores
 * these through getters and setters. The amount is set on its own and is never derived from
 * quantity and price here, and chargeStatus starts at 0.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class MiscellaneousCharge extends PersistentObject
{
	private java.sql.Date chargeDate;
	/**
	 * Kept separate from price and quantity: a caller who sets quantity 2 and price 5 must also
	 * set amount 10 if the three are to agree.
	 */
	private double amount;
	private double price;
	private double quantity;
	private String description;
	private String code;
	/** the customer charged */
	private obvatia.bl.customer.Customer customer;
	/** the business unit that charges it */
	private obvatia.bl.plant.BusinessUnit businessUnit;
	/** 0 open, 1 cancelled */
	private int chargeStatus;


	public MiscellaneousCharge()
	{
	}

	/**
	 * The id goes to PersistentObject; every field keeps its default of 0, 0.0 or null until its
	 * setter is called.
	 */
	public MiscellaneousCharge(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public java.sql.Date getChargeDate()
	{
		return chargeDate;
	}

	public void setChargeDate(java.sql.Date chargeDate)
	{
		this.chargeDate = chargeDate;
	}

	public obvatia.bl.customer.Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(obvatia.bl.customer.Customer customer)
	{
		this.customer = customer;
	}

	public obvatia.bl.plant.BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(obvatia.bl.plant.BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public int getChargeStatus()
	{
		return chargeStatus;
	}

	public void setChargeStatus(int chargeStatus)
	{
		this.chargeStatus = chargeStatus;
	}
}
