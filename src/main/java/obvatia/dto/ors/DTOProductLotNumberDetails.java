/*
 * Flat holder for one row of lot number history. It covers the date and quantity, the stock
 * location, who recorded the row and when, and the supplier or customer involved. It also holds
 * status, employee, sterilizer, product and note data. Every field is set on its own and stays 0
 * or null until set, so a row can leave parts it does not use empty.
 */
package obvatia.dto.ors;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * One movement of a product lot number (receipt, issue or delivery) with who, where and when.
 */
public class DTOProductLotNumberDetails
{
	/**
	 * java.sql.Date holds a day, while the two Timestamp fields below hold a point in time down to
	 * fractions of a second.
	 */
	private Date date;
	/**
	 * Stored as given, with no sign or range check.
	 */
	private int quantity;
	/**
	 * Stock room, row and location are three separate codes; nothing here joins them into one
	 * location string.
	 */
	private String stockRoomCode;
	private String stockRoomName;
	private String rowCode;
	private String locationCode;
	/**
	 * username is text while employeeNumber below is an int; the two are set independently and are
	 * not checked against each other.
	 */
	private String username;
	/**
	 * Separate from deliveryTimestamp further down; each has its own setter.
	 */
	private Timestamp timestamp;
	/**
	 * Supplier and customer numbers are ints, unlike the long noteNumber at the end, so they
	 * cannot hold values above 2147483647.
	 */
	private int supplierNumber;
	private String supplierName;
	private int customerNumber;
	private String customerName;
	/**
	 * primaryID and chargeNumber are strings, so codes with letters or leading zeros are kept
	 * unchanged.
	 */
	private String primaryID;
	private String chargeNumber;
	private String remark;
	/**
	 * An int that starts at 0, so a row with no sequence set reads the same as sequence 0.
	 */
	private int packSequence;
	private Timestamp deliveryTimestamp;
	/**
	 * Status, sterilizer and product each come as a code plus a description set separately;
	 * nothing checks that the two match.
	 */
	private String statusCode;
	private String statusDescription;
	private int employeeNumber;
	private String employeeName;
	private String sterilizerCode;
	private String sterilizerDescription;
	private String productCode;
	private String productDescription;
	/**
	 * A long, wider than the int numbers above, so it can hold values that an int cannot.
	 */
	private long noteNumber;

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public String getStockRoomCode()
	{
		return stockRoomCode;
	}

	public void setStockRoomCode(String stockRoomCode)
	{
		this.stockRoomCode = stockRoomCode;
	}

	public String getStockRoomName()
	{
		return stockRoomName;
	}

	public void setStockRoomName(String stockRoomName)
	{
		this.stockRoomName = stockRoomName;
	}

	public String getRowCode()
	{
		return rowCode;
	}

	public void setRowCode(String rowCode)
	{
		this.rowCode = rowCode;
	}

	public String getLocationCode()
	{
		return locationCode;
	}

	public void setLocationCode(String locationCode)
	{
		this.locationCode = locationCode;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public int getSupplierNumber()
	{
		return supplierNumber;
	}

	public void setSupplierNumber(int supplierNumber)
	{
		this.supplierNumber = supplierNumber;
	}

	public String getSupplierName()
	{
		return supplierName;
	}

	public void setSupplierName(String supplierName)
	{
		this.supplierName = supplierName;
	}

	public int getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(int customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public String getChargeNumber()
	{
		return chargeNumber;
	}

	public void setChargeNumber(String chargeNumber)
	{
		this.chargeNumber = chargeNumber;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public int getPackSequence()
	{
		return packSequence;
	}

	public void setPackSequence(int packSequence)
	{
		this.packSequence = packSequence;
	}

	public Timestamp getDeliveryTimestamp()
	{
		return deliveryTimestamp;
	}

	public void setDeliveryTimestamp(Timestamp deliveryTimestamp)
	{
		this.deliveryTimestamp = deliveryTimestamp;
	}

	public String getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(String statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getStatusDescription()
	{
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription)
	{
		this.statusDescription = statusDescription;
	}

	public int getEmployeeNumber()
	{
		return employeeNumber;
	}

	public void setEmployeeNumber(int employeeNumber)
	{
		this.employeeNumber = employeeNumber;
	}

	public String getEmployeeName()
	{
		return employeeName;
	}

	public void setEmployeeName(String employeeName)
	{
		this.employeeName = employeeName;
	}

	public String getSterilizerCode()
	{
		return sterilizerCode;
	}

	public void setSterilizerCode(String sterilizerCode)
	{
		this.sterilizerCode = sterilizerCode;
	}

	public String getSterilizerDescription()
	{
		return sterilizerDescription;
	}

	public void setSterilizerDescription(String sterilizerDescription)
	{
		this.sterilizerDescription = sterilizerDescription;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public long getNoteNumber()
	{
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber)
	{
		this.noteNumber = noteNumber;
	}
}
