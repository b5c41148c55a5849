package obvatia.bl.contract;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Helpers for the contract compliancy checks: a customer's own record is compared column by
 * column with the contract record it was copied from. Each compared column is held as a
 * ContractPair (customer value, contract value) in a map keyed by column name; the keys
 * EMBLEMTEMPLATE and EMBLEMTEMPLATELINE hold the ids of both records, -1 where a side has none.
 */
public final class ContractCompliancyHelper
{
	/** Map key of the pair of emblem template ids (customer template, contract template). */
	public static final String EMBLEMTEMPLATE = "EMBLEMTEMPLATE";
	/** Map key of the pair of emblem template line ids (customer line, contract line). */
	public static final String EMBLEMTEMPLATELINE = "EMBLEMTEMPLATELINE";

	/**
	 * Also keeps prices out of the whole-number-to-Long conversion in castColumnValue, so a price
	 * read as 12.00 comes out as 12.0, not 12.
	 */
	private static final String PRICE = "PRICE";
	private static final String STARTDATE = "STARTDATE";
	/**
	 * Example: the contract's PRICE column is selected as C_PRICE.
	 */
	private static final String CONTRACT_ALIAS_PREFIX = "C_";

	/** The entities compared, as passed to generateCommonContractColumns. */
	public static final class Entity
	{
		public static final int EMBLEMTEMPLATE = 1;
		public static final int EMBLEMTEMPLATEPRICE = 2;
		public static final int EMBLEMTEMPLATELINE = 3;
		public static final int EMBLEMTEMPLATELINEPRICE = 4;
		public static final int EMBROIDERYCOLOR = 5;

		private Entity()
		{
		}
	}

	/** The contract component group a compliancy check is run for. */
	public enum ComponentGroup
	{
		ET("Emblem template");

		private final String label;

		ComponentGroup(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return label;
		}
	}

	/** A column value of the customer's record and of the contract's record. */
	public static class ContractPair<V, C>
	{
		private final V value;
		private final C contractValue;

		public ContractPair(V value, C contractValue)
		{
			this.value = value;
			this.contractValue = contractValue;
		}

		public V getValue()
		{
			return value;
		}

		public C getContractValue()
		{
			return contractValue;
		}

		/** True when both sides hold the same value (both null counts as the same). */
		public boolean isSymetric()
		{
			// Relies on equals, so both sides must hold the same type: Long 5 and Integer 5
			// differ. castColumnValue exists for this.
			return Objects.equals(value, contractValue);
		}

		@Override
		public String toString()
		{
			return value + "/" + contractValue;
		}
	}

	private ContractCompliancyHelper()
	{
	}

	/** The alias under which the contract's value of a column is selected next to the customer's. */
	public static String synonimAsContract(String columnName)
	{
		return CONTRACT_ALIAS_PREFIX + columnName;
	}

	/** Drops the trailing separator of a built column list, leaving one space before what follows. */
	public static String removeLastCharSqlStatement(String sqlStatement)
	{
		// Only one trailing comma is dropped. Example: "A, B, " gives "A, B "; "A, B" with no
		// comma still gets one space.
		String s = sqlStatement.stripTrailing();
		if ( s.endsWith(",") )
			s = s.substring(0, s.length() - 1);
		return s + " ";
	}

	/**
	 * Brings a value read with getObject to one type per kind, so that the customer and contract
	 * values of a column compare equal when they hold the same value: whole numbers become Long,
	 * other numbers and every PRICE Double, timestamps Date.
	 */
	public static Object castColumnValue(String columnName, Object value)
	{
		if ( value instanceof BigDecimal )
		{
			BigDecimal bd = (BigDecimal) value;
			// A zero counts as whole at any scale. Example: 12.00 gives 12L, 12.50 gives 12.5, and
			// a PRICE of 12.00 gives 12.0.
			if ( !PRICE.equals(columnName) && (bd.signum() == 0 || bd.stripTrailingZeros().scale() <= 0) )
				return bd.longValue();
			// Large or long-fraction values can lose precision here.
			return bd.doubleValue();
		}
		if ( value instanceof Integer || value instanceof Short || value instanceof Byte )
			return ((Number) value).longValue();
		if ( value instanceof Float )
			return ((Float) value).doubleValue();
		// Must come before the java.util.Date test. Timestamp.equals is false for any
		// non-Timestamp, so an unconverted Timestamp never matches a Date of the same instant.
		if ( value instanceof Timestamp )
			return new Date(((Timestamp) value).getTime());
		// A java.sql.Date falls through unchanged; other Date subtypes are rebuilt from their
		// milliseconds.
		if ( value instanceof java.util.Date && !(value instanceof Date) )
			return new Date(((java.util.Date) value).getTime());
		return value;
	}

	/** The index of the start date in effect today (the latest one not after today), or -1. */
	public static int findCurrentDateIndex(List<Date> startDates)
	{
		if ( startDates == null )
			return -1;
		// Uses the default time zone, so the result can change from one day to the next.
		LocalDate today = LocalDate.now();
		int index = -1;
		LocalDate best = null;
		for ( int i = 0; i < startDates.size(); i++ )
		{
			Date d = startDates.get(i);
			if ( d == null )
				continue;
			LocalDate ld = d.toLocalDate();
			// Future dates are skipped. On equal dates the later index wins: for yesterday,
			// tomorrow, yesterday, the result is 2.
			if ( !ld.isAfter(today) && (best == null || !ld.isBefore(best)) )
			{
				best = ld;
				index = i;
			}
		}
		return index;
	}

	public static boolean isCompliant(List<Map<String, ContractPair>> entityList, ComponentGroup group)
	{
		return isCompliant(entityList, group, new StringBuilder());
	}

	/**
	 * True when every record exists on both sides and all its columns match; otherwise the
	 * first difference is written to output.
	 */
	public static boolean isCompliant(List<Map<String, ContractPair>> entityList, ComponentGroup group, StringBuilder output)
	{
		// Stops at the first difference, so output holds one message. Output is appended to, never
		// cleared. An empty list is compliant.
		for ( Map<String, ContractPair> map : entityList )
		{
			// Checked before the columns. The id pairs always differ between the two records, so
			// they are skipped below.
			if ( isMissingOnOneSide(map) )
			{
				output.append(group.getLabel()).append(": ").append(describeIds(map)).append(" exists on one side only");
				return false;
			}
			for ( Map.Entry<String, ContractPair> entry : map.entrySet() )
			{
				if ( isIdKey(entry.getKey()) )
					continue;
				if ( !entry.getValue().isSymetric() )
				{
					output.append(group.getLabel()).append(": ").append(describeIds(map)).append(' ')
						.append(entry.getKey()).append(' ').append(entry.getValue());
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isPriceCompliant(List<Map<String, ContractPair>> priceList, ComponentGroup group)
	{
		return isPriceCompliant(priceList, group, new StringBuilder());
	}

	/**
	 * True when, for every record, the price in effect today is the same on both sides (or
	 * neither side has one). Records missing on a side are left to the record check.
	 */
	@SuppressWarnings("unchecked")
	public static boolean isPriceCompliant(List<Map<String, ContractPair>> priceList, ComponentGroup group, StringBuilder output)
	{
		for ( Map<String, ContractPair> map : priceList )
		{
			// Records without a PRICE or STARTDATE pair count as compliant.
			if ( isMissingOnOneSide(map) || map.get(PRICE) == null || map.get(STARTDATE) == null )
				continue;
			// PRICE and STARTDATE hold parallel lists. Price i applies from start date i, and each
			// side picks its own index.
			List<Object> prices = (List<Object>) map.get(PRICE).getValue();
			List<Object> contractPrices = (List<Object>) map.get(PRICE).getContractValue();
			int idx = findCurrentDateIndex((List<Date>) map.get(STARTDATE).getValue());
			int contractIdx = findCurrentDateIndex((List<Date>) map.get(STARTDATE).getContractValue());
			Object price = idx == -1 ? null : prices.get(idx);
			Object contractPrice = contractIdx == -1 ? null : contractPrices.get(contractIdx);
			// When neither side has a price in effect, they count as equal.
			if ( !Objects.equals(price, contractPrice) )
			{
				output.append(group.getLabel()).append(": ").append(describeIds(map)).append(' ')
					.append(PRICE).append(' ').append(price).append('/').append(contractPrice);
				return false;
			}
		}
		return true;
	}

	public static boolean isEmbroideryColorCompliant(List<Map<String, ContractPair>> colorList)
	{
		return isEmbroideryColorCompliant(colorList, new StringBuilder());
	}

	/**
	 * True when every line present on both sides has the contract's embroidery colors, in the
	 * same order; a contract line without colors asks for nothing.
	 */
	@SuppressWarnings("unchecked")
	public static boolean isEmbroideryColorCompliant(List<Map<String, ContractPair>> colorList, StringBuilder output)
	{
		for ( Map<String, ContractPair> map : colorList )
		{
			if ( isMissingOnOneSide(map) )
				continue;
			for ( Map.Entry<String, ContractPair> entry : map.entrySet() )
			{
				if ( isIdKey(entry.getKey()) )
					continue;
				List<Object> contractColors = (List<Object>) entry.getValue().getContractValue();
				// An empty or null contract color list passes whatever colors the customer has.
				if ( contractColors == null || contractColors.isEmpty() )
					continue;
				// List equality depends on order, so the same colors in another order fail.
				if ( !entry.getValue().isSymetric() )
				{
					output.append(ComponentGroup.ET.getLabel()).append(": ").append(describeIds(map))
						.append(" embroidery color ").append(entry.getKey()).append(' ').append(entry.getValue());
					return false;
				}
			}
		}
		return true;
	}

	/** One line per record of the list, for the debug log. */
	public static String outputEntityList(String title, List<Map<String, ContractPair>> entityList)
	{
		StringBuilder sb = new StringBuilder(title).append(" (").append(entityList == null ? 0 : entityList.size()).append(')');
		if ( entityList != null )
		{
			for ( Map<String, ContractPair> map : entityList )
				sb.append(System.lineSeparator()).append("  ").append(map);
		}
		return sb.toString();
	}

	private static boolean isIdKey(String key)
	{
		return EMBLEMTEMPLATE.equals(key) || EMBLEMTEMPLATELINE.equals(key);
	}

	private static boolean isMissingOnOneSide(Map<String, ContractPair> map)
	{
		for ( String key : new String[] { EMBLEMTEMPLATE, EMBLEMTEMPLATELINE } )
		{
			ContractPair ids = map.get(key);
			// An absent id key does not count as missing. Only a null or -1 id does.
			if ( ids != null && (isNoID(ids.getValue()) || isNoID(ids.getContractValue())) )
				return true;
		}
		return false;
	}

	private static boolean isNoID(Object id)
	{
		// Any Number type whose long value is -1 counts.
		return id == null || (id instanceof Number && ((Number) id).longValue() == -1);
	}

	private static String describeIds(Map<String, ContractPair> map)
	{
		// The line ids are reported in preference to the template ids.
		ContractPair line = map.get(EMBLEMTEMPLATELINE);
		if ( line != null )
			return EMBLEMTEMPLATELINE + " " + line;
		return EMBLEMTEMPLATE + " " + map.get(EMBLEMTEMPLATE);
	}
}
