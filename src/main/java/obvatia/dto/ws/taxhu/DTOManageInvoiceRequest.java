/*
 * Gathers the data for one invoice in a request: header id and number, address parts, invoice,
 * start, end and tax fulfilment dates, a finalization timestamp, the pay-this and excl-VAT totals,
 * a rounding amount, the currency code and decimal counts, and two nested DTOs. One nested DTO
 * holds the customer, and the other, where set, holds the credited invoice. The class only stores
 * values; the nested DTOs are kept as references, so changes to them after setting show through.
 * Fields default to null, 0 or 0.0 until set.
 */
package obvatia.dto.ws.taxhu;

import java.sql.Date;
import java.sql.Timestamp;

public class DTOManageInvoiceRequest
{
	private long invoiceHeaderID;
	private long invoiceNumber;
	/**
	 * The address parts are separate strings; nothing here joins or checks them.
	 */
	private String zipCode;
	private String country;
	private String city;
	private String street;
	private String houseNumber;
	private Date invoiceDate;
	/**
	 * These period dates are not checked here, so startDate may follow endDate.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * A Timestamp keeps the time of day, while the other dates are java.sql.Date.
	 */
	private Timestamp finalizationDate;
	/**
	 * The totals are stored as given; nothing here derives payThisAmount from totalAmountExclVAT
	 * or from the rounding amount.
	 */
	private double payThisAmount;
	private double totalAmountExclVAT;
	private double roundingAmount;
	private Date taxFulfilmentDate;
	/**
	 * Null until set; the embedded DTOCustomerInfo object is shared, not copied.
	 */
	private DTOCustomerInfo customerInfo;
	private String currencyCode;
	/**
	 * Decimal counts are kept separately for prices and for invoice amounts. They start at 0, and
	 * this DTO rounds nothing with them.
	 */
	private int priceCurrencyDecimals;
	private int invoiceCurrencyDecimals;
	/**
	 * Null unless set; DTOCreditedInvoiceInfo carries the credited invoice's own id, number and
	 * dates.
	 */
	private DTOCreditedInvoiceInfo creditedInvoiceInfo;

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getHouseNumber()
	{
		return houseNumber;
	}

	public void setHouseNumber(String houseNumber)
	{
		this.houseNumber = houseNumber;
	}

	public Date getInvoiceDate()
	{
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public Timestamp getFinalizationDate()
	{
		return finalizationDate;
	}

	public void setFinalizationDate(Timestamp finalizationDate)
	{
		this.finalizationDate = finalizationDate;
	}

	public double getPayThisAmount()
	{
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount)
	{
		this.payThisAmount = payThisAmount;
	}

	public double getTotalAmountExclVAT()
	{
		return totalAmountExclVAT;
	}

	public void setTotalAmountExclVAT(double totalAmountExclVAT)
	{
		this.totalAmountExclVAT = totalAmountExclVAT;
	}

	public double getRoundingAmount()
	{
		return roundingAmount;
	}

	public void setRoundingAmount(double roundingAmount)
	{
		this.roundingAmount = roundingAmount;
	}

	public Date getTaxFulfilmentDate()
	{
		return taxFulfilmentDate;
	}

	public void setTaxFulfilmentDate(Date taxFulfilmentDate)
	{
		this.taxFulfilmentDate = taxFulfilmentDate;
	}

	public DTOCustomerInfo getCustomerInfo()
	{
		return customerInfo;
	}

	/**
	 * Stores the reference as given, so later changes to that object show through this request.
	 */
	public void setCustomerInfo(DTOCustomerInfo customerInfo)
	{
		this.customerInfo = customerInfo;
	}

	public String getCurrencyCode()
	{
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode)
	{
		this.currencyCode = currencyCode;
	}

	public int getPriceCurrencyDecimals()
	{
		return priceCurrencyDecimals;
	}

	public void setPriceCurrencyDecimals(int priceCurrencyDecimals)
	{
		this.priceCurrencyDecimals = priceCurrencyDecimals;
	}

	public int getInvoiceCurrencyDecimals()
	{
		return invoiceCurrencyDecimals;
	}

	public void setInvoiceCurrencyDecimals(int invoiceCurrencyDecimals)
	{
		this.invoiceCurrencyDecimals = invoiceCurrencyDecimals;
	}

	public DTOCreditedInvoiceInfo getCreditedInvoiceInfo()
	{
		return creditedInvoiceInfo;
	}

	public void setCreditedInvoiceInfo(DTOCreditedInvoiceInfo creditedInvoiceInfo)
	{
		this.creditedInvoiceInfo = creditedInvoiceInfo;
	}
}
