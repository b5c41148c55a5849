package obvatia.dal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import obvatia.util.SelectionCriteria;

/**
 * Builds the statements of the lists a client pages through. The criteria ask either for the
 * number of rows (begin row 0) or for the rows from their begin row on; the select list is the
 * delegate's fixed columns, then its additional columns (additionalColumnsByRowNum: each entry
 * one or more visible column indexes and the column selected when any of them is visible), then
 * the visible columns by index (getDBColumnNameByIndex) in ascending order.
 */
@Component
public class PersistenceDelegateHelper
{
	/** the additional columns a delegate uses instead of its own for its next statements */
	private final Map<Class<?>, Object[][]> additionalColumnsOverride = new ConcurrentHashMap<>();

	/** Makes the delegate of the class use these additional columns instead of its own. */
	public void setAdditionalColumnsByRowNumOverride(Object[][] additionalColumnsByRowNum, Class<?> pdClass)
	{
		// ConcurrentHashMap rejects null keys and values, so an override cannot be cleared by
		// passing null.
		additionalColumnsOverride.put(pdClass, additionalColumnsByRowNum);
	}

	/** The additional columns the delegate selects: its override, else its own. */
	Object[][] getAdditionalColumnsByRowNum(PersistenceDelegate<?> pd)
	{
		// The override is keyed by the exact runtime class, so one set for a superclass does not
		// reach a subclass's delegate.
		Object[][] override = additionalColumnsOverride.get(pd.getClass());
		return override != null ? override : pd.additionalColumnsByRowNum;
	}

	/** As prepareDynamicSql(sc, fromWhere, fixedColumns, idColumn, pd, null, null). */
	public String prepareDynamicSql(SelectionCriteria sc, String fromWhere, String fixedColumns, String idColumn, PersistenceDelegate<?> pd)
	{
		return prepareDynamicSql(sc, fromWhere, fixedColumns, idColumn, pd, null, null);
	}

	/** As prepareDynamicSql(sc, fromWhere, fixedColumns, idColumn, pd, statement, null). */
	public String prepareDynamicSql(SelectionCriteria sc, String fromWhere, String fixedColumns, String idColumn, PersistenceDelegate<?> pd, String statement)
	{
		return prepareDynamicSql(sc, fromWhere, fixedColumns, idColumn, pd, statement, null);
	}

	/**
	 * The statement for the criteria: for a count the number of rows of "select idColumn
	 * fromWhere"; else the complete statement when one is given, or the select list built from
	 * the fixed, additional and visible columns (after the optimizer hint) with fromWhere, ordered
	 * by the criteria's ordered columns where fromWhere has no order, from the begin row on (its
	 * offset is the statement's last parameter, bound by doBindRowLoadVariables). An index whose
	 * column name is null or empty (a value of the fixed columns, or none) adds nothing.
	 */
	public String prepareDynamicSql(SelectionCriteria sc, String fromWhere, String fixedColumns, String idColumn, PersistenceDelegate<?> pd,
			String statement, String hint)
	{
		if ( PersistenceDelegate.isCountSelect(sc) )
			return "select count(*) from (select " + idColumn + " " + fromWhere + ")";
		StringBuilder sql = new StringBuilder();
		if ( statement != null && !statement.trim().isEmpty() )
			sql.append(statement);
		else
		{
			List<String> columns = new ArrayList<>();
			if ( fixedColumns != null && !fixedColumns.trim().isEmpty() )
				columns.add(fixedColumns);
			boolean[] additional = visibleAdditionalColumns(sc, pd);
			Object[][] additionalColumns = getAdditionalColumnsByRowNum(pd);
			for ( int i = 0; i < additional.length; i++)
				if ( additional[i] )
					columns.add(String.valueOf(additionalColumns[i][additionalColumns[i].length - 1]));
			for ( int index : visibleIndexes(sc))
			{
				String column = pd.getDBColumnNameByIndex(index);
				if ( column != null && !column.isEmpty() )
					columns.add(column);
			}
			sql.append("select ").append(hint != null ? hint + " " : "").append(String.join(", ", columns)).append(" ").append(fromWhere);
		}
		String orderBy = orderBy(sc, pd);
		// The check is case-insensitive and matches "order by" anywhere in the text, so a
		// statement containing it keeps its own order.
		if ( orderBy != null && !sql.toString().toLowerCase().contains("order by") )
			sql.append(" order by ").append(orderBy);
		// The offset placeholder is always appended, even to a complete statement and after the
		// order, so every non-count statement takes the begin row as its last parameter.
		return sql.append(" offset ? rows").toString();
	}

	/** Which of the delegate's additional columns the visible columns of the criteria need. */
	boolean[] visibleAdditionalColumns(SelectionCriteria sc, PersistenceDelegate<?> pd)
	{
		Object[][] additionalColumns = getAdditionalColumnsByRowNum(pd);
		boolean[] visible = new boolean[additionalColumns == null ? 0 : additionalColumns.length];
		List<Integer> indexes = sc == null || sc.getVisibleColumns() == null ? new ArrayList<>() : sc.getVisibleColumns();
		for ( int i = 0; i < visible.length; i++)
			for ( int j = 0; j < additionalColumns[i].length - 1; j++)
				if ( indexes.contains(((Number) additionalColumns[i][j]).intValue()) )
					visible[i] = true;
		return visible;
	}

	/** The visible column indexes of the criteria, ascending, each once. */
	static List<Integer> visibleIndexes(SelectionCriteria sc)
	{
		List<Integer> indexes = new ArrayList<>();
		if ( sc != null && sc.getVisibleColumns() != null )
			for ( Integer index : sc.getVisibleColumns())
				if ( index != null && !indexes.contains(index) )
					indexes.add(index);
		// Null indexes are skipped and repeats dropped, so no visible column is selected twice.
		indexes.sort(null);
		return indexes;
	}

	/** The order of the criteria's ordered columns (a column that duplicates another ordered as that one); null for none. */
	private static String orderBy(SelectionCriteria sc, PersistenceDelegate<?> pd)
	{
		if ( sc == null || sc.getOrderedColumns() == null || sc.getOrderedColumns().isEmpty() )
			return null;
		List<String> columns = new ArrayList<>();
		for ( Integer index : sc.getOrderedColumns())
		{
			// Duplicates map to their original first, e.g. pairs {{2, 5}} order index 5 by column
			// 2's name.
			String column = index == null ? null : pd.getDBColumnNameByIndex(original(index, pd.duplicateColumnsByRowNum));
			if ( column != null && !column.isEmpty() && !columns.contains(column) )
				columns.add(column);
		}
		return columns.isEmpty() ? null : String.join(", ", columns);
	}

	private static int original(int index, int[][] duplicates)
	{
		if ( duplicates != null )
			for ( int[] pair : duplicates)
				if ( pair.length > 1 && pair[1] == index )
					return pair[0];
		return index;
	}
}
