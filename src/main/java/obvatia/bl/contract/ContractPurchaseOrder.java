/*
 * Holds a contract purchase order as a plain bean. The purchase order service reads value minus
 * invoicedAmount as the remaining value. It shifts the stored invoiced amount when invoice lines
 * move between orders, and it bounds customer link periods by the start and expiration dates.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/** A purchase order of a contract (CONTRACTPURCHASEORDER). */
public class ContractPurchaseOrder extends PersistentObject
{
	private Contract contract;
	private String purchaseOrderNumber;
	/**
	 * When either date is null, the service creates or clamps no customer links.
	 */
	private Date startDate;
	private Date expirationDate;
	private double value;
	/**
	 * Goes above value when the order is over-invoiced, which makes the remaining value negative.
	 */
	private double invoicedAmount;
	private int closeAction;
	/**
	 * Starts at -1, so an order covers all business units until one is set.
	 */
	private long businessUnitID = -1;

	public ContractPurchaseOrder()
	{
	}

	public ContractPurchaseOrder(long id)
	{
		super(id);
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public String getPurchaseOrderNumber()
	{
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber)
	{
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public double getInvoicedAmount()
	{
		return invoicedAmount;
	}

	public void setInvoicedAmount(double invoicedAmount)
	{
		this.invoicedAmount = invoicedAmount;
	}

	/** What settlement does when the order is over-invoiced: 0 blocks it, 1 warns. */
	public int getCloseAction()
	{
		return closeAction;
	}

	public void setCloseAction(int closeAction)
	{
		this.closeAction = closeAction;
	}

	/** The business unit the order is for; -1 for all of the contract's. */
	public long getBusinessUnitID()
	{
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID)
	{
		this.businessUnitID = businessUnitID;
	}
}
