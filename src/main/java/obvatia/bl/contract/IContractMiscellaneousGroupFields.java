package obvatia.bl.contract;

/** The attributes of the miscellaneous group of a contract product. */
public interface IContractMiscellaneousGroupFields
{
	/**
	 * Delegates to ContractFieldLabels, so every contract field group turns a field name into the
	 * same label.
	 */
	static String getFieldLabel(String fieldName)
	{
		return ContractFieldLabels.label(fieldName);
	}
}
