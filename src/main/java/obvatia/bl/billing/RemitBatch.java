/*
 * Holds one remit batch: batch number, status, total amount, batch date, business unit, payment
 * type and lowest route number, stored as given with no checks.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

public class RemitBatch extends PersistentObject
{
	/**
	 * Defaults to 0 until set; the class does not compare it with any route.
	 */
	private long minRouteNumber;
	private String batchNumber;
	/**
	 * Null until set; callers must allow for a batch without a status.
	 */
	private Status status;
	private double totalAmount;
	private Date batchDate;
	private BusinessUnit businessUnit;
	private int paymentType;

	/**
	 * Builds an empty batch; the id constructor passes the id on to PersistentObject.
	 */
	public RemitBatch()
	{
	}

	public RemitBatch(long id)
	{
		super(id);
	}

	public String getBatchNumber()
	{
		return batchNumber;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public double getTotalAmount()
	{
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount)
	{
		this.totalAmount = totalAmount;
	}

	public void setBatchDate(Date batchDate)
	{
		this.batchDate = batchDate;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public void setPaymentType(int paymentType)
	{
		this.paymentType = paymentType;
	}

	public Date getBatchDate()
	{
		return batchDate;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public int getPaymentType()
	{
		return paymentType;
	}

	public void setBatchNumber(String batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public long getMinRouteNumber()
	{
		return minRouteNumber;
	}

	public void setMinRouteNumber(long minRouteNumber)
	{
		this.minRouteNumber = minRouteNumber;
	}
}
