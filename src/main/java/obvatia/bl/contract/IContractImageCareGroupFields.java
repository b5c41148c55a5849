package obvatia.bl.contract;

import java.util.EnumMap;
import java.util.Map;

/**
 * The attributes of the image care group of a contract product. The image care value packs
 * them as bits; codes 2, 3, 6 and 7 are the ones that cover loss, so LOSS is the bit of value 2.
 */
public interface IContractImageCareGroupFields
{
	enum FIELDS
	{
		/**
		 * Each value is a distinct power of two, so all three fit in one int without overlap.
		 */
		DAMAGE(1),
		LOSS(2),
		WEAR_AND_TEAR(4);

		private final int bit;

		FIELDS(int bit)
		{
			this.bit = bit;
		}

		/** The bit of the field in the packed image care value. */
		public int getBit()
		{
			return bit;
		}

		/** The attribute name stored with the compliancy rule. */
		public String getName()
		{
			return ContractFieldLabels.attributeName(name());
		}
	}

	/** Each field of the packed image care value as "Y" or "N". */
	static Map<FIELDS, String> getComponentValues(int imageCare)
	{
		// EnumMap keeps declaration order. For example, 6 gives DAMAGE N, LOSS Y, WEAR_AND_TEAR Y,
		// and 0 gives all N.
		Map<FIELDS, String> values = new EnumMap<>(FIELDS.class);
		for ( FIELDS field : FIELDS.values() )
			values.put(field, (imageCare & field.getBit()) != 0 ? "Y" : "N");
		return values;
	}

	static String getFieldLabel(String fieldName)
	{
		return ContractFieldLabels.label(fieldName);
	}
}
