/*
 * Serializable row of sales history for one garment line. It carries an invoice header plus
 * department, product, size and wearer identifiers and texts, a week and year, and the price
 * figures, each set and read through plain accessors.
 */
package obvatia.bl.garment;

import obvatia.bl.billing.InvoiceHeader;
import java.io.Serializable;

public class VGarmentSalesHistory implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given: nothing here computes the amount from quantity, sales price and discount,
	 * so amount need not equal quantity times price. As a double it also carries binary rounding,
	 * for example 0.1 + 0.2 gives 0.30000000000000004.
	 */
	private double amount;
	private String departmentDesc;
	private long departmentNumber;
	private double discountPercentage;
	/**
	 * The invoice header is held by reference and, when non-null, must itself be serializable for
	 * an instance to serialize.
	 */
	private InvoiceHeader invoiceHeader;
	private String productCode;
	private String productDesc;
	private int quantity;
	private double salesPrice;
	private String sizeCode;
	private String wearerName;
	private long wearerNumber;
	/**
	 * Week and year are separate ints with no range check, so a week of 0 or 60 is accepted, and
	 * both are 0 until set.
	 */
	private int week;
	private int year;

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setDepartmentDesc(String departmentDesc)
	{
		this.departmentDesc = departmentDesc;
	}

	public void setDepartmentNumber(long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	public void setDiscountPercentage(double discountPercentage)
	{
		this.discountPercentage = discountPercentage;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public void setProductDesc(String productDesc)
	{
		this.productDesc = productDesc;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setSalesPrice(double salesPrice)
	{
		this.salesPrice = salesPrice;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public void setWearerName(String wearerName)
	{
		this.wearerName = wearerName;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public double getAmount()
	{
		return amount;
	}

	public String getDepartmentDesc()
	{
		return departmentDesc;
	}

	public long getDepartmentNumber()
	{
		return departmentNumber;
	}

	public double getDiscountPercentage()
	{
		return discountPercentage;
	}

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public String getProductDesc()
	{
		return productDesc;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public double getSalesPrice()
	{
		return salesPrice;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public String getWearerName()
	{
		return wearerName;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}

	public int getWeek()
	{
		return week;
	}

	public int getYear()
	{
		return year;
	}
}
