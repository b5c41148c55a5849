/*
 * Represents one purchase order line choice for an invoice, with identity reduced to its two IDs.
 * equals and hashCode compare only contractPurchaseOrderID and contractPurchaseOrderLineID, so the
 * number, line number, type and remaining value ride along without affecting set membership or map
 * keys. All fields are mutable and filled through setters after the no-argument constructor.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** A contract purchase order (and line) as offered for an invoice: equal when purchase order and line are. */
public class DTOContractPONumber implements Serializable
{
	/**
	 * Kept fixed so serialized instances stay readable while fields change compatibly; a new value
	 * makes earlier serialized forms fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private long contractPurchaseOrderID;
	private long contractPurchaseOrderLineID;
	private String purchaseOrderNumber;
	private int lineNumber;
	private int contractPOType;
	/**
	 * Not part of equality: two entries for the same order line with different remaining values
	 * count as one element in a HashSet, and the one added first stays.
	 */
	private double remainingValue;

	public DTOContractPONumber()
	{
	}

	public long getContractPurchaseOrderID()
	{
		return contractPurchaseOrderID;
	}

	public void setContractPurchaseOrderID(long contractPurchaseOrderID)
	{
		this.contractPurchaseOrderID = contractPurchaseOrderID;
	}

	public long getContractPurchaseOrderLineID()
	{
		return contractPurchaseOrderLineID;
	}

	public void setContractPurchaseOrderLineID(long contractPurchaseOrderLineID)
	{
		this.contractPurchaseOrderLineID = contractPurchaseOrderLineID;
	}

	public String getPurchaseOrderNumber()
	{
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber)
	{
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public int getContractPOType()
	{
		return contractPOType;
	}

	public void setContractPOType(int contractPOType)
	{
		this.contractPOType = contractPOType;
	}

	public double getRemainingValue()
	{
		return remainingValue;
	}

	public void setRemainingValue(double remainingValue)
	{
		this.remainingValue = remainingValue;
	}

	/**
	 * The instanceof test makes null and other types return false without a cast error; a subclass
	 * instance with the same two IDs also compares equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if ( !(o instanceof DTOContractPONumber) )
			return false;
		DTOContractPONumber other = (DTOContractPONumber) o;
		return contractPurchaseOrderID == other.contractPurchaseOrderID && contractPurchaseOrderLineID == other.contractPurchaseOrderLineID;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(contractPurchaseOrderID) * 31 + Long.hashCode(contractPurchaseOrderLineID);
	}
}
