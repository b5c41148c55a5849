package obvatia.bl.contract;

/** The attributes of the pricing group of a contract. */
public interface IContractPricingGroupFields
{
	/**
	 * Renaming a constant changes the attribute name that getName derives from it, and so the name
	 * stored with compliancy rules.
	 */
	enum FIELDS
	{
		LOSS_CHARGE_PERCENTAGE,
		SR_CHARGE_PERCENTAGE;

		/** The attribute name stored with the compliancy rule. */
		public String getName()
		{
			return ContractFieldLabels.attributeName(name());
		}
	}

	/**
	 * Uses the same label lookup as the miscellaneous group.
	 */
	static String getFieldLabel(String fieldName)
	{
		return ContractFieldLabels.label(fieldName);
	}
}
