package obvatia.bl.contract;

/** The attributes of the billing group of a contract product. */
public interface IContractBillingGroupFields
{
	/**
	 * Delegates to ContractFieldLabels.label, as the other contract field interfaces do.
	 */
	static String getFieldLabel(String fieldName)
	{
		return ContractFieldLabels.label(fieldName);
	}
}
