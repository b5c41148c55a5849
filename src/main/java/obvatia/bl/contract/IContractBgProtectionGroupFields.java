package obvatia.bl.contract;

/** The attributes of the budget protection group of a contract product. */
public interface IContractBgProtectionGroupFields
{
	/**
	 * Delegates to ContractFieldLabels.label, the same lookup every contract field interface here
	 * uses.
	 */
	static String getFieldLabel(String fieldName)
	{
		return ContractFieldLabels.label(fieldName);
	}
}
