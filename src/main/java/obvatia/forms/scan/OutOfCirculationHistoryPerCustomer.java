/*
 * Holds one history line as plain mutable fields, each read and written through its own getter and
 * setter with no checks or derived values between them; the class implements Serializable, so
 * instances can be written and read with Java serialization.
 */
package obvatia.forms.scan;

import java.io.Serializable;

import obvatia.bl.scan.OutOfCircHistExtraInfo;

/** One out of circulation history line of a customer as the residual value charge screen shows and edits it. */
public class OutOfCirculationHistoryPerCustomer implements Serializable
{
	/**
	 * Fixed at 1, so the serialized form does not change version with edits to this class;
	 * changing it makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private long customerLinkID;
	/**
	 * The numeric fields stay 0 until set.
	 */
	private int status;
	private double amount;
	private double residualValue;
	private double toBeChargePercentage;
	/**
	 * Null until set; when not null it is serialized with the line, so its class must be
	 * serializable too.
	 */
	private OutOfCircHistExtraInfo extraInfo;

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public long getCustomerLinkID()
	{
		return customerLinkID;
	}

	public void setCustomerLinkID(long customerLinkID)
	{
		this.customerLinkID = customerLinkID;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getResidualValue()
	{
		return residualValue;
	}

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public double getToBeChargePercentage()
	{
		return toBeChargePercentage;
	}

	public void setToBeChargePercentage(double toBeChargePercentage)
	{
		this.toBeChargePercentage = toBeChargePercentage;
	}

	public OutOfCircHistExtraInfo getExtraInfo()
	{
		return extraInfo;
	}

	public void setExtraInfo(OutOfCircHistExtraInfo extraInfo)
	{
		this.extraInfo = extraInfo;
	}
}
