package obvatia.bl.contract;

/** The contract attributes and groups that a compliancy rule can be kept for (CONTRACTCOMPLIANCY). */
public interface IContractFields
{
	/**
	 * Reordering the constants changes their ordinal() values.
	 */
	enum FIELDS
	{
		BILLING_GROUP,
		EMBLEM_TEMPLATE_GROUP,
		PLPC_BUDGET_PROTECTION_FIELD,
		PLPC_IMAGECARE_FIELD,
		RB_CREDIT_CARD_PAYMENT,
		BTN_SCHEDULE;

		/** The attribute name stored with the compliancy rule. */
		public String getName()
		{
			// Looked up by the constant name, so renaming a constant changes the lookup key.
			return ContractFieldLabels.attributeName(name());
		}
	}

	static String getFieldLabel(String fieldName)
	{
		return ContractFieldLabels.label(fieldName);
	}
}
