/*
 * Carries one price change awaiting ratification as a persistent object. It holds the ratification
 * start date, the creating user and time, the customer, product, size and finishing method by code
 * and description, and the price terms themselves. Every value is a plain field with a getter and
 * setter, and none is checked or derived here. Several fields are int codes whose values this
 * class does not define, so their meaning lies with the code that fills them.
 */
package obvatia.dto.customer;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * A price change waiting for ratification, with the customer, product and price it concerns.
 */
public class DTOPriceRatification extends PersistentObject
{
	/**
	 * An int code, like priceType, typeOfRent, selectableFor, volumePrice and
	 * invoiceFrequencyNumber below; none is range checked, and each defaults to 0.
	 */
	private int priceListType;
	/**
	 * A java.sql.Date, the JDBC date type, unlike creationTimestamp, which is a
	 * java.sql.Timestamp.
	 */
	private Date ratificationStartDate;
	/**
	 * An int count defaulting to 0; no limit is checked here.
	 */
	private int changesPerWeek;
	private Timestamp creationTimestamp;
	/**
	 * Held as text, as is systemUser, rather than as a numeric id.
	 */
	private String creationUser;
	private String currencyCode;
	private String customerName;
	/**
	 * Text here, while DTOCustomer holds its number as a long, so moving between the two needs a
	 * conversion. For example, 1234 becomes "1234", and leading zeros in the text would be lost
	 * going back.
	 */
	private String customerNumber;
	private String finishingMethodCode;
	private String finishingMethodDescription;
	private int invoiceFrequencyNumber;
	/**
	 * The bounds are independent doubles; nothing here keeps minimumAmount at or below
	 * maximumAmount.
	 */
	private double maximumAmount;
	private double minimumAmount;
	/**
	 * A double stored as given; no scale is applied here.
	 */
	private double percentage;
	private double price;
	/**
	 * A second price beside price; both default to 0, and this class does not choose between them.
	 */
	private double pricePerMinute;
	private int priceType;
	private String productCode;
	private String productDescription;
	private int selectableFor;
	private String sizeCode;
	private String sizeDescription;
	private boolean soil;
	private String systemUser;
	private int typeOfRent;
	private int volumePrice;

	/**
	 * The only constructor; every field starts at its default and the id is left to
	 * PersistentObject.
	 */
	public DTOPriceRatification()
	{
	}

	public int getPriceListType()
	{
		return priceListType;
	}

	public void setPriceListType(int priceListType)
	{
		this.priceListType = priceListType;
	}

	public Date getRatificationStartDate()
	{
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate)
	{
		this.ratificationStartDate = ratificationStartDate;
	}

	public int getChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public Timestamp getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public String getCreationUser()
	{
		return creationUser;
	}

	public void setCreationUser(String creationUser)
	{
		this.creationUser = creationUser;
	}

	public String getCurrencyCode()
	{
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode)
	{
		this.currencyCode = currencyCode;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getFinishingMethodCode()
	{
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode)
	{
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescription()
	{
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription)
	{
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public int getInvoiceFrequencyNumber()
	{
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber)
	{
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public double getMaximumAmount()
	{
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount)
	{
		this.maximumAmount = maximumAmount;
	}

	public double getMinimumAmount()
	{
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount)
	{
		this.minimumAmount = minimumAmount;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public double getPricePerMinute()
	{
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute)
	{
		this.pricePerMinute = pricePerMinute;
	}

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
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

	public int getSelectableFor()
	{
		return selectableFor;
	}

	public void setSelectableFor(int selectableFor)
	{
		this.selectableFor = selectableFor;
	}

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}

	public boolean isSoil()
	{
		return soil;
	}

	public void setSoil(boolean soil)
	{
		this.soil = soil;
	}

	public String getSystemUser()
	{
		return systemUser;
	}

	public void setSystemUser(String systemUser)
	{
		this.systemUser = systemUser;
	}

	public int getTypeOfRent()
	{
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent)
	{
		this.typeOfRent = typeOfRent;
	}

	public int getVolumePrice()
	{
		return volumePrice;
	}

	public void setVolumePrice(int volumePrice)
	{
		this.volumePrice = volumePrice;
	}
}
