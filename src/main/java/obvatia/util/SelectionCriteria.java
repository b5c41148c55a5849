package obvatia.util;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/**
 * The filter of a search: a list of conditions (property, relational operator, value), the
 * visible and ordered columns of the result and its first row. The DAL turns the conditions into
 * the where clause it appends (getWhereClause) and binds their values (bindVariables).
 */
public class SelectionCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The codes are not contiguous; getSQLOperator throws on any value not listed here.
	 */
	public static final int EQUAL = 1;
	public static final int NOT_EQUAL = 2;
	public static final int GREATER = 3;
	public static final int GREATER_OR_EQUAL = 4;
	public static final int LESS_OR_EQUAL = 5;
	public static final int LESS = 6;
	public static final int IS_NULL = 13;
	public static final int IS_NOT_NULL = 14;
	public static final int LIKE = 16;
	public static final int IN = 17;

	/** The condition type all conditions are added with (conditions joined by AND). */
	public static final int AND = 9;

	/** One condition: the property (or column) it filters, the relational operator and the value. */
	public static class ConditionObject implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String field;
		public int relOperator;
		public Object value;
		public int conditionType;

		public ConditionObject(String field, int relOperator, Object value, int conditionType)
		{
			this.field = field;
			this.relOperator = relOperator;
			this.value = value;
			this.conditionType = conditionType;
		}

		public ConditionObject makeCopy()
		{
			// A collection value gets its own list, so changing the copy's list leaves this one as
			// is; arrays and other values are shared.
			Object valueCopy = value instanceof Collection ? new ArrayList<Object>((Collection<?>) value) : value;
			return new ConditionObject(field, relOperator, valueCopy, conditionType);
		}

		@Override
		public String toString()
		{
			return field + " " + relOperator + " " + value;
		}
	}

	/**
	 * getWhereClause and getBindValues walk this list in the same order, which keeps placeholders
	 * and values lined up.
	 */
	private ArrayList<ConditionObject> conditions = new ArrayList<>();
	private ArrayList<Integer> visibleColumns = new ArrayList<>();
	private ArrayList<Integer> orderedColumns;
	private int beginRow;
	private int noOfConditionsUsedToBindVariables;

	public SelectionCriteria()
	{
	}

	public void addCondition(String field, int relOperator, Object value, int conditionType)
	{
		conditions.add(new ConditionObject(field, relOperator, value, conditionType));
	}

	/** Adds field = value. */
	public void addEqualCondition(String field, Object value)
	{
		addCondition(field, EQUAL, value, AND);
	}

	/** Replaces the conditions on the field by this one. */
	public void addConditionWithDeletePrevious(String field, int relOperator, Object value, int conditionType)
	{
		// Iterates a separate list, so removing from conditions does not disturb the loop.
		for ( ConditionObject co : getConditionsForField(field))
			conditions.remove(co);
		addCondition(field, relOperator, value, conditionType);
	}

	/** The first condition on the field (name compared ignoring case), or null. */
	public ConditionObject getConditionForField(String field)
	{
		for ( ConditionObject co : conditions)
			if (co.field != null && co.field.equalsIgnoreCase(field))
				return co;
		return null;
	}

	public List<ConditionObject> getConditionsForField(String field)
	{
		List<ConditionObject> list = new ArrayList<>();
		for ( ConditionObject co : conditions)
			if (co.field != null && co.field.equalsIgnoreCase(field))
				list.add(co);
		return list;
	}

	/** The first condition on the field, taken out of the criteria; null if there is none. */
	public ConditionObject getAndRemoveCondition(String field)
	{
		ConditionObject co = getConditionForField(field);
		if (co != null)
			conditions.remove(co);
		return co;
	}

	/** The values of all conditions on the field (a list value giving its elements), the conditions taken out. */
	public List<Object> getValuesForFieldAndDelete(String field)
	{
		List<Object> values = new ArrayList<>();
		for ( ConditionObject co : getConditionsForField(field))
		{
			if (co.value instanceof Collection)
				values.addAll((Collection<?>) co.value);
			else
				values.add(co.value);
			conditions.remove(co);
		}
		return values;
	}

	public void removeCondition(ConditionObject co)
	{
		// ConditionObject has no equals of its own, so this removes that very object.
		conditions.remove(co);
	}

	/** Removes the conditions on the field with this operator, value and type. */
	public void removeCondition(String field, int relOperator, Object value, int conditionType)
	{
		// Values are compared with Objects.equals, so a null value matches only null.
		conditions.removeIf(co -> co.field != null && co.field.equalsIgnoreCase(field) && co.relOperator == relOperator
				&& java.util.Objects.equals(co.value, value) && co.conditionType == conditionType);
	}

	public void resetConditions()
	{
		conditions.clear();
	}

	public ArrayList<ConditionObject> getConditions()
	{
		// The live list; changes through it change the criteria.
		return conditions;
	}

	public int getNoConditions()
	{
		return conditions.size();
	}

	public String getField(int index)
	{
		return conditions.get(index).field;
	}

	public int getRelOperator(int index)
	{
		return conditions.get(index).relOperator;
	}

	public Object getValue(int index)
	{
		return conditions.get(index).value;
	}

	public ArrayList<Integer> getVisibleColumns()
	{
		return visibleColumns;
	}

	public void setVisibleColumns(ArrayList<Integer> visibleColumns)
	{
		this.visibleColumns = visibleColumns;
	}

	public ArrayList<Integer> getOrderedColumns()
	{
		return orderedColumns;
	}

	public void setOrderedColumns(ArrayList<Integer> orderedColumns)
	{
		this.orderedColumns = orderedColumns;
	}

	public int getBeginRow()
	{
		return beginRow;
	}

	public void setBeginRow(int beginRow)
	{
		this.beginRow = beginRow;
	}

	/** How many variables the last bindVariables bound (where a second copy of the clause starts). */
	public int getNoOfConditionsUsedToBindVariables()
	{
		return noOfConditionsUsedToBindVariables;
	}

	/** A copy whose condition and column lists can be changed without changing this one. */
	public SelectionCriteria makeCopy()
	{
		SelectionCriteria copy = new SelectionCriteria();
		for ( ConditionObject co : conditions)
			copy.conditions.add(co.makeCopy());
		// noOfConditionsUsedToBindVariables is not copied and starts at 0 in the copy.
		copy.visibleColumns = visibleColumns == null ? null : new ArrayList<>(visibleColumns);
		copy.orderedColumns = orderedColumns == null ? null : new ArrayList<>(orderedColumns);
		copy.beginRow = beginRow;
		return copy;
	}

	/**
	 * The conditions as SQL, each as " AND column operator ?" (the column given by columnOf for
	 * the condition's field; a field it answers null for is used as the column itself; an equality
	 * on a column expression holding a "?" is that expression), or null
	 * when there are no conditions. The values are bound by bindVariables in the same order.
	 */
	public String getWhereClause(Function<String, String> columnOf)
	{
		if (conditions.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for ( ConditionObject co : conditions)
		{
			// A null columnOf uses each field as its own column.
			String column = columnOf == null ? null : columnOf.apply(co.field);
			sb.append(" AND ").append(getOneWhereClause(column == null ? co.field : column, co));
		}
		return sb.toString();
	}

	/** One condition as SQL on the column, with a ? for each value to bind. */
	public static String getOneWhereClause(String column, ConditionObject co)
	{
		switch (co.relOperator)
		{
			case IS_NULL:
				return column + " IS NULL";
			case IS_NOT_NULL:
				return column + " IS NOT NULL";
			case IN:
			{
				int n = inValues(co.value).size();
				// An empty or null IN value matches no row and binds nothing; getBindValues adds
				// no values for it either.
				if (n == 0)
					return "1 = 0";
				StringBuilder sb = new StringBuilder(column).append(" IN (");
				// E.g. three values give "COL IN (?, ?, ?)".
				for ( int i = 0; i < n; i++)
					sb.append(i == 0 ? "?" : ", ?");
				return sb.append(')').toString();
			}
			case EQUAL:
				// A null value or the text "null" becomes IS NULL with nothing to bind;
				// getBindValues skips it too.
				if (isNullValue(co.value))
					return column + " IS NULL";
				// a condition a delegate writes out itself places its one value (a "?") where it compares it
				if (column.indexOf('?') >= 0)
					return column;
				return column + " = ?";
			case NOT_EQUAL:
				if (isNullValue(co.value))
					return column + " IS NOT NULL";
				return column + " <> ?";
			default:
				// An unknown operator throws IllegalArgumentException here. A LIKE value is bound
				// as given, with any wildcards it holds.
				return column + " " + getSQLOperator(co.relOperator) + " ?";
		}
	}

	/** The SQL of a relational operator that compares with one value. */
	public static String getSQLOperator(int relOperator)
	{
		switch (relOperator)
		{
			case EQUAL:
				return "=";
			case NOT_EQUAL:
				return "<>";
			case GREATER:
				return ">";
			case GREATER_OR_EQUAL:
				return ">=";
			case LESS_OR_EQUAL:
				return "<=";
			case LESS:
				return "<";
			case LIKE:
				return "LIKE";
			case IS_NULL:
				return "IS NULL";
			case IS_NOT_NULL:
				return "IS NOT NULL";
			case IN:
				return "IN";
			default:
				throw new IllegalArgumentException("Unknown relational operator " + relOperator);
		}
	}

	/** The values that getWhereClause's placeholders stand for, in order (booleans as Y/N). */
	public List<Object> getBindValues()
	{
		List<Object> values = new ArrayList<>();
		for ( ConditionObject co : conditions)
		{
			// Must add exactly one value per placeholder getOneWhereClause writes, in the same
			// order, or every later value binds to the wrong position.
			switch (co.relOperator)
			{
				case IS_NULL:
				case IS_NOT_NULL:
					break;
				case IN:
					for ( Object o : inValues(co.value))
						values.add(toBindValue(o));
					break;
				case EQUAL:
				case NOT_EQUAL:
					if (!isNullValue(co.value))
						values.add(toBindValue(co.value));
					break;
				default:
					values.add(toBindValue(co.value));
			}
		}
		return values;
	}

	/**
	 * Binds the values of getWhereClause's placeholders from startIndex on; returns (and keeps for
	 * getNoOfConditionsUsedToBindVariables) how many it bound.
	 */
	public int bindVariables(PreparedStatement stmt, int startIndex) throws SQLException
	{
		int index = startIndex;
		for ( Object value : getBindValues())
		{
			// Dates and timestamps get their own setters; everything else goes through setObject.
			if (value instanceof java.sql.Date)
				stmt.setDate(index++, (java.sql.Date) value);
			else if (value instanceof Timestamp)
				stmt.setTimestamp(index++, (Timestamp) value);
			else
				stmt.setObject(index++, value);
		}
		// E.g. startIndex 3 with two values binds 3 and 4 and answers 2; a second copy of the
		// clause then starts at 5.
		noOfConditionsUsedToBindVariables = index - startIndex;
		return noOfConditionsUsedToBindVariables;
	}

	private static boolean isNullValue(Object value)
	{
		// The text "null" counts as a null value.
		return value == null || "null".equals(value);
	}

	private static List<Object> inValues(Object value)
	{
		List<Object> list = new ArrayList<>();
		// A null value gives an empty list; a single non-list value gives a list of one.
		if (value instanceof Collection)
			list.addAll((Collection<?>) value);
		else if (value instanceof Object[])
			for ( Object o : (Object[]) value)
				list.add(o);
		else if (value instanceof long[])
			for ( long l : (long[]) value)
				list.add(l);
		else if (value != null)
			list.add(value);
		return list;
	}

	private static Object toBindValue(Object value)
	{
		// Booleans are bound as "Y" or "N".
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? "Y" : "N";
		if (value instanceof Character)
			return value.toString();
		// A java.util.Date becomes a Timestamp, keeping its time of day; java.sql dates and
		// timestamps pass unchanged.
		if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp))
			return new Timestamp(((java.util.Date) value).getTime());
		return value;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("SelectionCriteria[");
		for ( Iterator<ConditionObject> it = conditions.iterator(); it.hasNext();)
			sb.append(it.next()).append(it.hasNext() ? ", " : "");
		return sb.append(']').toString();
	}
}
