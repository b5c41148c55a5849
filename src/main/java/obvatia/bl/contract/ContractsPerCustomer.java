/*
 * Records one contract period of a customer: active and inactive dates, the purchase order, the
 * gain and loss reasons, the competitor lost to, and the people involved. Related records are held
 * in two ways. Customer, reasons and competitor are object references, while the sales employee,
 * account manager and contact person are kept only as ids. Every accessor is a plain get or set
 * with no validation, so nothing here checks that dateInactive falls after dateActive.
 */
package obvatia.bl.contract;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;

/** A contract period of a customer without contract records (CONTRACTSPERCUSTOMER). */
public class ContractsPerCustomer extends PersistentObject
{
	/**
	 * Fixes the serialization version used when instances are serialized. Changing it stops forms
	 * written under the old value from being read back.
	 */
	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * Uses java.sql.Date, unlike EDI_O_Invoice, which keeps its ship date as a long.
	 */
	private Date dateActive;
	private Date dateInactive;
	private String purchaseOrder;
	/**
	 * Gain and loss share the GainLostReason type, so any reason object fits either field.
	 */
	private GainLostReason gainReason;
	private GainLostReason lostReason;
	private Competitor lostCompetitor;
	/**
	 * The three people are stored as primitive ids. An unset one reads 0, whereas the object
	 * fields above read null.
	 */
	private long salesEmployeeID;
	private long accountManagerID;
	private long contactPersonID;

	public ContractsPerCustomer()
	{
	}

	public ContractsPerCustomer(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public String getPurchaseOrder()
	{
		return purchaseOrder;
	}

	public void setPurchaseOrder(String purchaseOrder)
	{
		this.purchaseOrder = purchaseOrder;
	}

	public GainLostReason getGainReason()
	{
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason)
	{
		this.gainReason = gainReason;
	}

	public GainLostReason getLostReason()
	{
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason)
	{
		this.lostReason = lostReason;
	}

	public Competitor getLostCompetitor()
	{
		return lostCompetitor;
	}

	public void setLostCompetitor(Competitor lostCompetitor)
	{
		this.lostCompetitor = lostCompetitor;
	}

	public long getSalesEmployeeID()
	{
		return salesEmployeeID;
	}

	public void setSalesEmployeeID(long salesEmployeeID)
	{
		this.salesEmployeeID = salesEmployeeID;
	}

	public long getAccountManagerID()
	{
		return accountManagerID;
	}

	public void setAccountManagerID(long accountManagerID)
	{
		this.accountManagerID = accountManagerID;
	}

	public long getContactPersonID()
	{
		return contactPersonID;
	}

	public void setContactPersonID(long contactPersonID)
	{
		this.contactPersonID = contactPersonID;
	}
}
