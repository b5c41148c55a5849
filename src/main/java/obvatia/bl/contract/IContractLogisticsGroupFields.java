package obvatia.bl.contract;

/** The attributes of the logistics group of a contract product. */
public interface IContractLogisticsGroupFields
{
	/**
	 * Delegates to ContractFieldLabels.label, like the other contract field interfaces.
	 */
	static String getFieldLabel(String fieldName)
	{
		return ContractFieldLabels.label(fieldName);
	}
}
