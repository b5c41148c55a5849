/*
 * Holds one delivery line's location, scheme and season labels with a single compliance flag, as
 * plain fields filled through setters after construction with an id. The flag is stored, not
 * computed: isCompliant returns whatever setCompliant last received, and false by default.
 * DTOCustomerContractCompliancy keeps one instance of this type in its deliveryFrequencyCompliancy
 * field.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

/** A consumption point delivery line of a contract product's customer, and whether its delivery frequency complies with the contract. */
public class DTOContractDeliveryFrequencyCompliancy extends PersistentObject
{
	/**
	 * Links the row to its customer by ID only; no customer object is held.
	 */
	private long customerID;
	private long consumptionPointNumber;
	private String consumptionPointDesc;
	/**
	 * Only codes and descriptions of the scheme and season are carried, with no IDs for them,
	 * unlike DTODeliveryCompliancyStatus, which holds both the IDs and the texts.
	 */
	private String deliverySchemeCode;
	private String deliverySchemeDesc;
	private String seasonCode;
	/**
	 * A primitive long, so an unset ID reads as 0 and cannot be told apart from a stored 0.
	 */
	private long standardDeliveryLineID;
	private boolean compliant;

	/**
	 * Sole constructor; the id goes to PersistentObject and all other fields keep their defaults
	 * until set.
	 */
	public DTOContractDeliveryFrequencyCompliancy(long id)
	{
		super(id);
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getConsumptionPointNumber()
	{
		return consumptionPointNumber;
	}

	public void setConsumptionPointNumber(long consumptionPointNumber)
	{
		this.consumptionPointNumber = consumptionPointNumber;
	}

	public String getConsumptionPointDesc()
	{
		return consumptionPointDesc;
	}

	public void setConsumptionPointDesc(String consumptionPointDesc)
	{
		this.consumptionPointDesc = consumptionPointDesc;
	}

	public String getDeliverySchemeCode()
	{
		return deliverySchemeCode;
	}

	public void setDeliverySchemeCode(String deliverySchemeCode)
	{
		this.deliverySchemeCode = deliverySchemeCode;
	}

	public String getDeliverySchemeDesc()
	{
		return deliverySchemeDesc;
	}

	public void setDeliverySchemeDesc(String deliverySchemeDesc)
	{
		this.deliverySchemeDesc = deliverySchemeDesc;
	}

	public String getSeasonCode()
	{
		return seasonCode;
	}

	public void setSeasonCode(String seasonCode)
	{
		this.seasonCode = seasonCode;
	}

	public long getStandardDeliveryLineID()
	{
		return standardDeliveryLineID;
	}

	public void setStandardDeliveryLineID(long standardDeliveryLineID)
	{
		this.standardDeliveryLineID = standardDeliveryLineID;
	}

	public boolean isCompliant()
	{
		return compliant;
	}

	public void setCompliant(boolean compliant)
	{
		this.compliant = compliant;
	}
}
