/*
 * Carries one reason code's identity, text and usage settings as plain fields set through setters
 * and read through getters, with no checks or derived values. Text fields that were never set read
 * as null, the int option as 0 and the two flags as false.
 */
package obvatia.dto.ra;

/**
 * A reason code as the route assistant gets it (flags as "true"/"false" text where the app wants text).
 */
public class ReasonCodeDTO
{
	/**
	 * Primitive long, so an id that was never set reads as 0 rather than null.
	 */
	private long reasonCode_ID;
	private String code;
	private String description;
	/**
	 * These five usage markers are Strings, not booleans, so callers compare text and must allow
	 * for null when a value was never set.
	 */
	private String undeliverableReason;
	private String inventoryReason;
	private String lossChargeReason;
	private String billingReason;
	private String orderingReason;
	private String gainLostReason;
	/**
	 * An int with no range check here; any value a caller stores comes back unchanged.
	 */
	private int undeliverableOption;
	/**
	 * Unlike the String markers above, these two are primitive booleans, so a value that was never
	 * set cannot be told apart from false.
	 */
	private boolean firstIssueReason;
	private boolean byPassCustomerInsurance;

	public long getReasonCode_ID()
	{
		return reasonCode_ID;
	}

	public void setReasonCode_ID(long reasonCode_ID)
	{
		this.reasonCode_ID = reasonCode_ID;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getUndeliverableReason()
	{
		return undeliverableReason;
	}

	public void setUndeliverableReason(String undeliverableReason)
	{
		this.undeliverableReason = undeliverableReason;
	}

	public String getInventoryReason()
	{
		return inventoryReason;
	}

	public void setInventoryReason(String inventoryReason)
	{
		this.inventoryReason = inventoryReason;
	}

	public String getLossChargeReason()
	{
		return lossChargeReason;
	}

	public void setLossChargeReason(String lossChargeReason)
	{
		this.lossChargeReason = lossChargeReason;
	}

	public String getBillingReason()
	{
		return billingReason;
	}

	public void setBillingReason(String billingReason)
	{
		this.billingReason = billingReason;
	}

	public String getOrderingReason()
	{
		return orderingReason;
	}

	public void setOrderingReason(String orderingReason)
	{
		this.orderingReason = orderingReason;
	}

	public String getGainLostReason()
	{
		return gainLostReason;
	}

	public void setGainLostReason(String gainLostReason)
	{
		this.gainLostReason = gainLostReason;
	}

	public int getUndeliverableOption()
	{
		return undeliverableOption;
	}

	public void setUndeliverableOption(int undeliverableOption)
	{
		this.undeliverableOption = undeliverableOption;
	}

	public boolean isFirstIssueReason()
	{
		return firstIssueReason;
	}

	public void setFirstIssueReason(boolean firstIssueReason)
	{
		this.firstIssueReason = firstIssueReason;
	}

	public boolean isByPassCustomerInsurance()
	{
		return byPassCustomerInsurance;
	}

	public void setByPassCustomerInsurance(boolean byPassCustomerInsurance)
	{
		this.byPassCustomerInsurance = byPassCustomerInsurance;
	}
}
