/*
 * Carries a supplier's number, name, type code, currency and active and inactive dates as
 * java.sql.Date. A Supplier is either fully loaded or a light one built by the four-argument
 * constructor, which fills only the id, number and name. In a light one the other fields stay null
 * or zero until set.
 */
package obvatia.bl.product;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

/** A supplier (SUPPLIER). */
public class Supplier extends PersistentObject
{
	private int supplierNumber;
	private String name;
	private int supplierType;
	private Currency currency;
	private Date dateactive;
	private Date dateinactive;

	public Supplier()
	{
	}

	public Supplier(long id)
	{
		super(id);
	}

	public int getSupplierNumber()
	{
		return supplierNumber;
	}

	public void setSupplierNumber(int supplierNumber)
	{
		this.supplierNumber = supplierNumber;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSupplierType()
	{
		return supplierType;
	}

	public void setSupplierType(int supplierType)
	{
		this.supplierType = supplierType;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public Date getDateactive()
	{
		return dateactive;
	}

	public void setDateactive(Date dateactive)
	{
		this.dateactive = dateactive;
	}

	public Date getDateinactive()
	{
		return dateinactive;
	}

	public void setDateinactive(Date dateinactive)
	{
		this.dateinactive = dateinactive;
	}

	/**
	 * Starts as true, so objects from the no-argument and id-only constructors count as fully
	 * loaded. Only the four-argument constructor or setFullyLoaded can make it false.
	 */
	private boolean fullyLoaded = true;

	/** A supplier with its number and name; fullyLoaded is false when only these were read. */
	public Supplier(long id, boolean fullyLoaded, int supplierNumber, String name)
	{
		super(id);
		// Field initializers run before the constructor body, so this assignment overrides the
		// default of true.
		this.fullyLoaded = fullyLoaded;
		this.supplierNumber = supplierNumber;
		this.name = name;
	}

	public boolean isFullyLoaded()
	{
		return fullyLoaded;
	}

	public void setFullyLoaded(boolean fullyLoaded)
	{
		this.fullyLoaded = fullyLoaded;
	}
}
