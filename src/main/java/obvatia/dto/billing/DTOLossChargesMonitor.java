/*
 * Holds one loss charge row: the customer, invoice line, product and size, quantity, loss price,
 * loss and next billing dates, and descriptive fields for depot, plant, route, business units,
 * finishing method and wearer. It is a plain holder filled through setters. Identifying and
 * pricing values have getters, while most descriptive fields are only set. Nothing is computed or
 * validated, so each value reads back exactly as set, and unset numbers stay 0 and unset strings
 * null.
 */
package obvatia.dto.billing;

import java.sql.Date;

public class DTOLossChargesMonitor
{
	private long customerID;
	private long customerNumber;
	/**
	 * The id can come from the constructor or from setID, and whichever call runs last decides the
	 * value.
	 */
	private long id;
	private long invoiceLineID;
	/**
	 * The loss price is a double stored as given; this class does not multiply it by quantity.
	 */
	private double lossPrice;
	/**
	 * nextBillingDate and lossDate keep the java.sql.Date references passed in, so a caller that
	 * later changes such a Date object also changes the value held here.
	 */
	private Date nextBillingDate;
	private String productCode;
	/**
	 * The quantity is an int, while ids and wearerNumber are longs; values outside the int range
	 * cannot be stored.
	 */
	private int quantity;
	private String sizeCode;
	private long wearerNumber;
	private String bank;
	private String customerName;
	private String depotCode;
	private long depotID;
	private String depotName;
	private String finishingMethodCode;
	private String finishingMethodDescription;
	private String invoicingBUCode;
	private String invoicingBUDescription;
	private Date lossDate;
	private String plantCode;
	private String plantName;
	private String processingBUCode;
	private String processingBUDescription;
	private String productDescription;
	private String routeCode;
	private String routeDescription;
	private int routeNumber;
	private String sizeDescription;
	/**
	 * The loss type is an int code whose values are not defined in this class, and it is stored
	 * without a range check.
	 */
	private int typeOfLoss;
	private String wearerLockerNumber;

	/**
	 * Leaves every field at its default; callers then set the values they have.
	 */
	public DTOLossChargesMonitor()
	{
	}

	/**
	 * Sets only the id; setID can still replace it afterwards.
	 */
	public DTOLossChargesMonitor(long id)
	{
		this.id = id;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public long getInvoiceLineID()
	{
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID)
	{
		this.invoiceLineID = invoiceLineID;
	}

	public double getLossPrice()
	{
		return lossPrice;
	}

	public void setLossPrice(double lossPrice)
	{
		this.lossPrice = lossPrice;
	}

	public Date getNextBillingDate()
	{
		return nextBillingDate;
	}

	public void setNextBillingDate(Date nextBillingDate)
	{
		this.nextBillingDate = nextBillingDate;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}

	public void setBank(String bank)
	{
		this.bank = bank;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public void setDepotCode(String depotCode)
	{
		this.depotCode = depotCode;
	}

	public void setDepotID(long depotID)
	{
		this.depotID = depotID;
	}

	public void setDepotName(String depotName)
	{
		this.depotName = depotName;
	}

	public void setFinishingMethodCode(String finishingMethodCode)
	{
		this.finishingMethodCode = finishingMethodCode;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription)
	{
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public void setInvoicingBUCode(String invoicingBUCode)
	{
		this.invoicingBUCode = invoicingBUCode;
	}

	public void setInvoicingBUDescription(String invoicingBUDescription)
	{
		this.invoicingBUDescription = invoicingBUDescription;
	}

	public void setLossDate(Date lossDate)
	{
		this.lossDate = lossDate;
	}

	public void setPlantCode(String plantCode)
	{
		this.plantCode = plantCode;
	}

	public void setPlantName(String plantName)
	{
		this.plantName = plantName;
	}

	public void setProcessingBUCode(String processingBUCode)
	{
		this.processingBUCode = processingBUCode;
	}

	public void setProcessingBUDescription(String processingBUDescription)
	{
		this.processingBUDescription = processingBUDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public void setRouteCode(String routeCode)
	{
		this.routeCode = routeCode;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}

	public void setTypeOfLoss(int typeOfLoss)
	{
		this.typeOfLoss = typeOfLoss;
	}

	public void setWearerLockerNumber(String wearerLockerNumber)
	{
		this.wearerLockerNumber = wearerLockerNumber;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	/**
	 * totalValue is kept separately and is not derived here from lossPrice and quantity, so it
	 * stays 0 unless setTotalValue is called.
	 */
	private double totalValue;

	public void setTotalValue(double totalValue)
	{
		this.totalValue = totalValue;
	}

	/**
	 * The wearer name is null until setWearerName is called; no check is made on the value passed.
	 */
	private String wearerName;

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}
}
