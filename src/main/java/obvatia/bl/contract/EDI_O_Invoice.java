/*
 * Holds one record of the outgoing EDI invoice as flat fields: supplier and transaction set,
 * record type, shipment, invoice and contract numbers, order references, quantities and amounts,
 * and carrier and tracking data. A single class serves both record types, so a header and a line
 * have the same fields. Which fields matter for each type is not enforced here. Nothing is
 * computed or validated; every accessor stores or returns its value unchanged.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A record of the outgoing EDI invoice file (EDI_O_INVOICE): type 1 is an invoice header, type 2 an invoice line. */
public class EDI_O_Invoice extends PersistentObject
{
	/**
	 * The supplier id is numeric, while carrierId further down is a String, so the two identifiers
	 * are not interchangeable.
	 */
	private long supplierId;
	private int transactionSetID;
	/**
	 * Expected to be 1 or 2 according to the class comment. The no-argument constructor leaves it
	 * at 0, which is neither, so it must be set before the record means anything.
	 */
	private int recordTypeID;
	private long shipmentID;
	/**
	 * The invoice number is a long here, while the contract and order numbers are Strings, so
	 * leading zeros or letters survive only in the String fields.
	 */
	private long invoiceNumber;
	private String contractNumber;
	/**
	 * The contract line and USPS order line are ints, but their parent numbers are Strings.
	 */
	private int contractLineNumber;
	private String uspsOrderNumber;
	private String supplierOrderNumber;
	private int uspsOrderLine;
	private String unitOfMeasure;
	/**
	 * Quantities are doubles like the amounts, so fractional quantities fit. Tax and freight are
	 * stored per shipment, next to the shipment quantity.
	 */
	private double invoiceQuantity;
	private double invoiceAmount;
	private double shipmentQuantity;
	private double shipmentTax;
	private double shipmentFreight;
	/**
	 * The serial number and property control number are optional references. Like every String
	 * field here, they stay null until set.
	 */
	private String itemSerialNumber;
	private String propertyControlNo;
	private String shipmentCity;
	private String shipmentZipCode;
	private String trackingNumber;
	private String billofLadingNumber;
	private String carrierInvoiceNumber;
	private String carrierId;
	/**
	 * The ship date is a plain long, not a java.sql.Date. No conversion happens in this class, so
	 * the producer and consumer must agree on its encoding.
	 */
	private long shipDate;
	private String fedstripNumber;
	/**
	 * The status is free text; this class neither limits nor checks its values.
	 */
	private String transactionStatus;

	/**
	 * Sets nothing, so numeric fields start at 0 and String fields at null.
	 */
	public EDI_O_Invoice()
	{
	}

	public EDI_O_Invoice(long id)
	{
		super(id);
	}

	public long getSupplierId()
	{
		return supplierId;
	}

	public void setSupplierId(long supplierId)
	{
		this.supplierId = supplierId;
	}

	public int getTransactionSetID()
	{
		return transactionSetID;
	}

	public void setTransactionSetID(int transactionSetID)
	{
		this.transactionSetID = transactionSetID;
	}

	public int getRecordTypeID()
	{
		return recordTypeID;
	}

	public void setRecordTypeID(int recordTypeID)
	{
		this.recordTypeID = recordTypeID;
	}

	public long getShipmentID()
	{
		return shipmentID;
	}

	public void setShipmentID(long shipmentID)
	{
		this.shipmentID = shipmentID;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public String getContractNumber()
	{
		return contractNumber;
	}

	public void setContractNumber(String contractNumber)
	{
		this.contractNumber = contractNumber;
	}

	public int getContractLineNumber()
	{
		return contractLineNumber;
	}

	public void setContractLineNumber(int contractLineNumber)
	{
		this.contractLineNumber = contractLineNumber;
	}

	public String getUspsOrderNumber()
	{
		return uspsOrderNumber;
	}

	public void setUspsOrderNumber(String uspsOrderNumber)
	{
		this.uspsOrderNumber = uspsOrderNumber;
	}

	public String getSupplierOrderNumber()
	{
		return supplierOrderNumber;
	}

	public void setSupplierOrderNumber(String supplierOrderNumber)
	{
		this.supplierOrderNumber = supplierOrderNumber;
	}

	public int getUspsOrderLine()
	{
		return uspsOrderLine;
	}

	public void setUspsOrderLine(int uspsOrderLine)
	{
		this.uspsOrderLine = uspsOrderLine;
	}

	public String getUnitOfMeasure()
	{
		return unitOfMeasure;
	}

	public void setUnitOfMeasure(String unitOfMeasure)
	{
		this.unitOfMeasure = unitOfMeasure;
	}

	public double getInvoiceQuantity()
	{
		return invoiceQuantity;
	}

	public void setInvoiceQuantity(double invoiceQuantity)
	{
		this.invoiceQuantity = invoiceQuantity;
	}

	public double getInvoiceAmount()
	{
		return invoiceAmount;
	}

	public void setInvoiceAmount(double invoiceAmount)
	{
		this.invoiceAmount = invoiceAmount;
	}

	public double getShipmentQuantity()
	{
		return shipmentQuantity;
	}

	public void setShipmentQuantity(double shipmentQuantity)
	{
		this.shipmentQuantity = shipmentQuantity;
	}

	public double getShipmentTax()
	{
		return shipmentTax;
	}

	public void setShipmentTax(double shipmentTax)
	{
		this.shipmentTax = shipmentTax;
	}

	public double getShipmentFreight()
	{
		return shipmentFreight;
	}

	public void setShipmentFreight(double shipmentFreight)
	{
		this.shipmentFreight = shipmentFreight;
	}

	public String getItemSerialNumber()
	{
		return itemSerialNumber;
	}

	public void setItemSerialNumber(String itemSerialNumber)
	{
		this.itemSerialNumber = itemSerialNumber;
	}

	public String getPropertyControlNo()
	{
		return propertyControlNo;
	}

	public void setPropertyControlNo(String propertyControlNo)
	{
		this.propertyControlNo = propertyControlNo;
	}

	public String getShipmentCity()
	{
		return shipmentCity;
	}

	public void setShipmentCity(String shipmentCity)
	{
		this.shipmentCity = shipmentCity;
	}

	public String getShipmentZipCode()
	{
		return shipmentZipCode;
	}

	public void setShipmentZipCode(String shipmentZipCode)
	{
		this.shipmentZipCode = shipmentZipCode;
	}

	public String getTrackingNumber()
	{
		return trackingNumber;
	}

	public void setTrackingNumber(String trackingNumber)
	{
		this.trackingNumber = trackingNumber;
	}

	public String getBillofLadingNumber()
	{
		return billofLadingNumber;
	}

	public void setBillofLadingNumber(String billofLadingNumber)
	{
		this.billofLadingNumber = billofLadingNumber;
	}

	public String getCarrierInvoiceNumber()
	{
		return carrierInvoiceNumber;
	}

	public void setCarrierInvoiceNumber(String carrierInvoiceNumber)
	{
		this.carrierInvoiceNumber = carrierInvoiceNumber;
	}

	public String getCarrierId()
	{
		return carrierId;
	}

	public void setCarrierId(String carrierId)
	{
		this.carrierId = carrierId;
	}

	public long getShipDate()
	{
		return shipDate;
	}

	public void setShipDate(long shipDate)
	{
		this.shipDate = shipDate;
	}

	public String getFedstripNumber()
	{
		return fedstripNumber;
	}

	public void setFedstripNumber(String fedstripNumber)
	{
		this.fedstripNumber = fedstripNumber;
	}

	public String getTransactionStatus()
	{
		return transactionStatus;
	}

	public void setTransactionStatus(String transactionStatus)
	{
		this.transactionStatus = transactionStatus;
	}
}
