package obvatia.stubs.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the database stand-in (H2 in Oracle mode, for the Oracle database that can't be had
 * here): the Oracle forms of the program's SQL that H2 does not take, each rewritten into the H2 form
 * with the same result. The bind parameters keep their order, so the caller's binding stays as
 * written. H2OracleDataSource applies them to every statement its connections prepare.
 */
final class OracleSql
{
	private OracleSql()
	{
	}

	/** The statement with every Oracle form below rewritten. */
	static String rewrite(String sql)
	{
		return withContractPricesOnPriceTypeAndDate(withDateDifferenceInDays(withExactRemainder(withExactDivision(withOverflowCount(withXmlAggAsListAgg(
				withNestedAggregatesUnnested(withUpdateReadInAggregateAsMerge(withUpdateOfJoinAsMerge(withGroupByBeforeHaving(withInListOfOne(withPlainInsertColumns(withOuterJoinsAsLeftJoins(withObjectFieldsRead(sql))))))))))))));
	}

	// ---------------------------------------------------------------- object type fields

	/**
	 * A field of the object type value a function answers, "F(...).FIELD", which H2 reads only from
	 * a value typed as a row when the statement is prepared (a Java function's value is not), as
	 * "ORACLE_OBJECT_FIELD(F(...), 'FIELD')": the field of the row the function answers.
	 */
	static String withObjectFieldsRead(String sql)
	{
		Matcher field = OBJECT_FIELD.matcher(sql);
		int from = 0;
		while ( field.find(from) )
		{
			Sql text = new Sql(sql);
			int start = operandStart(sql, text, field.start() + 1);
			from = field.end();
			if ( text.isQuotedOrComment(field.start()) || start < 0 )
				continue;
			String read = "ORACLE_OBJECT_FIELD(" + sql.substring(start, field.start() + 1) + ", '" + field.group(1).toUpperCase() + "')";
			sql = sql.substring(0, start) + read + sql.substring(field.end());
			from = start + read.length();
			field = OBJECT_FIELD.matcher(sql);
		}
		return sql;
	}

	private static final Pattern OBJECT_FIELD = Pattern.compile("\\)\\s*\\.\\s*([A-Za-z_]\\w*+)(?!\\s*\\()");

	// ---------------------------------------------------------------- (+) outer joins

	/**
	 * Oracle's outer join mark, "from T A, U B where B.X (+)= A.X and A.Y = ?", as "from T A left
	 * join U B on (B.X = A.X) where A.Y = ?": the tables of a query level joined in their order,
	 * each marked table after them, left joined on its marked conditions. A level whose where
	 * clause has an "or" of its own, or whose moved text holds a parameter, stays as written.
	 */
	static String withOuterJoinsAsLeftJoins(String sql)
	{
		for ( Matcher mark = OUTER_JOIN_MARK.matcher(sql); mark.find(); )
		{
			Sql text = new Sql(sql);
			if ( text.isQuotedOrComment(mark.start()) )
				continue;
			int level = text.depth(mark.start());
			int where = text.lastKeyword("where", mark.start(), level);
			int from = where < 0 ? -1 : text.lastKeyword("from", where, level);
			if ( from < 0 )
				return sql;
			int end = text.endOfLevel(where);
			for ( String word : new String[] { "group", "order", "having", "union", "minus", "intersect", "connect", "start" } )
			{
				int at = text.keyword(word, where, level);
				if ( at >= 0 && at < end )
					end = at;
			}
			int or = text.keyword("or", where, level);
			if ( or >= 0 && or < end )
				return sql;
			// the where clause's conditions, a "between x and y" kept whole
			List<String> kept = new ArrayList<>();
			Map<String, List<String>> moved = new LinkedHashMap<>();
			int start = where + 5;
			while ( start <= end )
			{
				int and = text.keyword("and", start, level);
				int stop = and < 0 || and > end ? end : and;
				String term = sql.substring(start, stop);
				start = stop + 3;
				if ( stop < end && BETWEEN.matcher(term).find() )
				{
					int second = text.keyword("and", start, level);
					stop = second < 0 || second > end ? end : second;
					term = sql.substring(start - 3 - term.length(), stop);
					start = stop + 3;
				}
				Matcher marked = OUTER_JOIN_MARK.matcher(term);
				if ( !marked.find() )
				{
					kept.add(term.trim());
					continue;
				}
				if ( term.indexOf('?') >= 0 )
					return sql;
				moved.computeIfAbsent(marked.group(1).toUpperCase(), a -> new ArrayList<>()).add(term.replaceAll("\\(\\s*\\+\\s*\\)", "").trim());
			}
			StringBuilder tables = new StringBuilder();
			Map<String, String> outer = new LinkedHashMap<>();
			for ( String item : text.split(from + 4, where) )
			{
				String[] words = item.trim().split("\\s+");
				String alias = words[words.length - 1].toUpperCase();
				if ( moved.containsKey(alias) )
				{
					if ( item.indexOf('?') >= 0 )
						return sql;
					outer.put(alias, item.trim());
				}
				else
					tables.append(tables.length() > 0 ? " cross join " : "").append(item.trim());
			}
			if ( outer.size() != moved.size() || tables.length() == 0 )
				return sql;
			for ( Map.Entry<String, String> table : outer.entrySet() )
				tables.append(" left join ").append(table.getValue()).append(" on (").append(String.join(" and ", moved.get(table.getKey()))).append(")");
			sql = sql.substring(0, from + 4) + " " + tables + " where " + (kept.isEmpty() ? "1 = 1" : String.join(" and ", kept)) + " "
					+ sql.substring(end);
			mark = OUTER_JOIN_MARK.matcher(sql);
		}
		return sql;
	}

	/** a column marked as outer joined, "B.X (+)", its table's alias first */
	private static final Pattern OUTER_JOIN_MARK = Pattern.compile("\\b(\\w+)\\s*\\.\\s*\\w+\\s*\\(\\s*\\+\\s*\\)");

	private static final Pattern BETWEEN = Pattern.compile("\\bbetween\\b", Pattern.CASE_INSENSITIVE);

	// ---------------------------------------------------------------- insert columns

	/**
	 * The insert with its table alias and its column list's qualifiers left out ("insert into T A
	 * (A.X, T.Y)" as "insert into T (X, Y)"), which Oracle accepts and H2 not.
	 */
	static String withPlainInsertColumns(String sql)
	{
		Matcher insert = INSERT_COLUMNS.matcher(sql);
		if ( !insert.find() )
			return sql;
		String columns = insert.group(3).replaceAll("(?i)\\b" + Pattern.quote(insert.group(1)) + "\\s*\\.\\s*", "");
		if ( insert.group(2) != null )
			columns = columns.replaceAll("(?i)\\b" + Pattern.quote(insert.group(2)) + "\\s*\\.\\s*", "");
		return sql.substring(0, insert.end(1)) + " (" + columns + sql.substring(insert.end(3));
	}

	private static final Pattern INSERT_COLUMNS = Pattern.compile("^\\s*insert\\s+into\\s+(\\w+)(?:\\s+(?!values\\b|select\\b)(\\w+))?\\s*\\(([^)]*)\\)",
			Pattern.CASE_INSENSITIVE);

	// ---------------------------------------------------------------- in a single name

	/** "X in NAME", an in list of one value without its parentheses, as "X in (NAME)": Oracle takes both, H2 only the second. */
	static String withInListOfOne(String sql)
	{
		Matcher in = IN_NAME.matcher(sql);
		if ( !in.find() )
			return sql;
		Sql text = new Sql(sql);
		StringBuilder out = new StringBuilder();
		int from = 0;
		do
			if ( !text.isQuotedOrComment(in.start()) )
			{
				out.append(sql, from, in.start(1)).append('(').append(in.group(1)).append(')');
				from = in.end(1);
			}
		while ( in.find() );
		return out.append(sql.substring(from)).toString();
	}

	private static final Pattern IN_NAME = Pattern.compile("(?<![\\w.$#])in\\s+([A-Za-z_][\\w$#]*(?:\\s*\\.\\s*[A-Za-z_][\\w$#]*)?)(?![\\w$#]|\\s*[.(])",
			Pattern.CASE_INSENSITIVE);

	// ---------------------------------------------------------------- having before group by

	/** The query ending in "having c group by g" as "group by g having c", the order Oracle also accepts and H2 only. */
	static String withGroupByBeforeHaving(String sql)
	{
		Matcher trailing = HAVING_BEFORE_GROUP_BY.matcher(sql);
		return trailing.find() ? sql.substring(0, trailing.start()) + " group by " + trailing.group(2) + " having " + trailing.group(1) : sql;
	}

	/**
	 * Only a group by that ends the statement is moved. With an order by after it, the statement
	 * stays as written, although Oracle accepts that order too.
	 */
	private static final Pattern HAVING_BEFORE_GROUP_BY = Pattern.compile("\\bhaving\\s+([^;]+?)\\s+group\\s+by\\s+([\\w.,\\s]+?)\\s*$",
			Pattern.CASE_INSENSITIVE);

	// ---------------------------------------------------------------- update of a join

	/**
	 * Oracle's update of a join view, "update (select A.X, B.Y BY, ... from T A, U B where ...) [V]
	 * set X = BY, Z = ?", which updates the rows of T the join selects, as H2's "merge into T [V]
	 * using (select A._ROWID_, A.X X, B.Y BY from T A, U B where ...) VIEW_ on (same row) when
	 * matched then update set X = VIEW_.BY, Z = ?". The updated table is the one whose alias
	 * qualifies the view's first column; a view column on the right of an assignment is read from
	 * the join, a column named on the left is the updated table's column under it.
	 */
	static String withUpdateOfJoinAsMerge(String sql)
	{
		Matcher update = UPDATE_OF_VIEW.matcher(sql);
		if ( !update.find() )
			return sql;
		Sql text = new Sql(sql);
		int open = update.end() - 1;
		int close = text.closing(open);
		if ( close < 0 )
			return sql;
		Matcher rest = VIEW_ALIAS_AND_SET.matcher(sql.substring(close + 1));
		if ( !rest.find() )
			return sql;
		Sql assignmentsText = new Sql(rest.group(2));
		if ( assignmentsText.keyword("where", 0, 0) >= 0 )
			return sql;
		int select = text.keyword("select", open + 1);
		int from = text.keyword("from", open + 1);
		if ( select < 0 || from < 0 || from > close )
			return sql;
		Matcher firstColumn = QUALIFIED_COLUMN.matcher(sql.substring(select + 6, from));
		if ( !firstColumn.find() )
			return sql;
		String alias = firstColumn.group(1);
		String table = tableOfAlias(sql.substring(from + 4, close), alias);
		if ( table == null )
			return sql;
		// the view's columns by name: their expressions in the join
		Map<String, String> columns = new LinkedHashMap<>();
		StringBuilder using = new StringBuilder("select " + alias + "._ROWID_ ROWID_");
		for ( String item : text.split(select + 6, from) )
		{
			Matcher named = NAMED_ITEM.matcher(item.trim());
			String expression = null;
			String name = null;
			if ( named.find() && named.group(2) != null )
			{
				expression = named.group(1).trim();
				name = named.group(2);
			}
			else if ( named.find(0) && named.group(4) != null )
			{
				expression = named.group(3).trim();
				name = named.group(4);
			}
			if ( name == null || columns.containsKey(name.toUpperCase()) )
				continue;
			columns.put(name.toUpperCase(), expression);
			using.append(", ").append(expression).append(" ").append(name);
		}
		String viewAlias = rest.group(1);
		StringBuilder assignments = new StringBuilder();
		for ( String assignment : assignmentsText.split(0, rest.group(2).length()) )
		{
			int equals = assignment.indexOf('=');
			if ( equals < 0 )
				return sql;
			String column = assignment.substring(0, equals).trim().replaceFirst("^\\w+\\s*\\.\\s*", "");
			String expression = columns.get(column.toUpperCase());
			if ( expression != null && expression.matches("(?i)" + Pattern.quote(alias) + "\\s*\\.\\s*\\w+") )
				column = expression.replaceFirst("^\\w+\\s*\\.\\s*", "");
			assignments.append(assignments.length() > 0 ? ", " : " ").append(column).append(" = ")
					.append(viewColumnsRead(assignment.substring(equals + 1), viewAlias, columns));
		}
		String target = viewAlias != null ? viewAlias : table;
		// Oracle refuses to update a join view whose updated table is not key preserved. No such
		// check is made here: the merge updates every row of the table that the join matches.
		return "merge into " + table + (viewAlias != null ? " " + viewAlias : "") + " using (" + using + " " + sql.substring(from, close)
				+ ") VIEW_ on (" + target + "._ROWID_ = VIEW_.ROWID_) when matched then update set" + assignments;
	}

	/** The expression with the view's columns that it names read from the join's row (VIEW_). */
	private static String viewColumnsRead(String expression, String viewAlias, Map<String, String> columns)
	{
		Matcher name = Pattern.compile("(?i)(?<![.\\w'])(?:" + (viewAlias != null ? Pattern.quote(viewAlias) : "\\b\\B") + "\\s*\\.\\s*)?(\\w+)(?!\\s*[.(])")
				.matcher(expression);
		StringBuilder out = new StringBuilder();
		while ( name.find() )
			name.appendReplacement(out, Matcher.quoteReplacement(columns.containsKey(name.group(1).toUpperCase()) ? "VIEW_." + name.group(1) : name.group()));
		name.appendTail(out);
		return out.toString();
	}

	private static final Pattern UPDATE_OF_VIEW = Pattern.compile("^\\s*update\\s*\\((?=\\s*select\\b)", Pattern.CASE_INSENSITIVE);

	private static final Pattern VIEW_ALIAS_AND_SET = Pattern.compile("^\\s*(?:(?!set\\b)(\\w+)\\s+)?set\\b(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern QUALIFIED_COLUMN = Pattern.compile("^\\s*(?:/\\*.*?\\*/\\s*)?(\\w+)\\s*\\.\\s*(?:\\w+|\\*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The table that the alias (or the table's own name) stands for in a from clause. */
	private static String tableOfAlias(String fromClause, String alias)
	{
		Matcher aliased = Pattern.compile("(?i)(?:^|,|\\bjoin)\\s*(\\w+)\\s+(?:as\\s+)?" + Pattern.quote(alias) + "\\b").matcher(fromClause);
		if ( aliased.find() )
			return aliased.group(1);
		Matcher own = Pattern.compile("(?i)(?:^|,|\\bjoin)\\s*(" + Pattern.quote(alias) + ")\\b").matcher(fromClause);
		return own.find() ? own.group(1) : null;
	}

	// ---------------------------------------------------------------- nested aggregates

	/**
	 * Oracle's nested aggregates, "select count(count(X)) from ... group by G", which aggregate
	 * the per group values over all groups, as the outer aggregate over a derived table of the
	 * inner ones: "select count(A1_) from (select count(X) A1_ from ... group by G) AGGREGATES_".
	 */
	static String withNestedAggregatesUnnested(String sql)
	{
		Matcher nested = NESTED_AGGREGATE.matcher(sql);
		while ( nested.find() )
		{
			Sql text = new Sql(sql);
			if ( text.isQuotedOrComment(nested.start()) )
				continue;
			int depth = text.depth(nested.start());
			int select = text.lastKeyword("select", nested.start(), depth);
			if ( select < 0 )
				return sql;
			int from = text.keyword("from", select + 6, depth);
			int end = text.endOfLevel(select);
			if ( from < 0 || from > end )
				return sql;
			List<String> items = text.split(select + 6, from);
			StringBuilder outer = new StringBuilder();
			StringBuilder inner = new StringBuilder();
			for ( int i = 0; i < items.size(); i++ )
			{
				String item = items.get(i).trim();
				Matcher outerCall = OUTER_AGGREGATE_CALL.matcher(item);
				if ( !outerCall.find() )
					return sql;
				int argumentClose = new Sql(item).closing(item.indexOf('('));
				// an aggregate of aggregates over a window is H2's as well
				if ( argumentClose < 0 || WINDOW.matcher(item.substring(argumentClose + 1)).find() )
					return sql;
				String column = "AGGREGATE" + (i + 1) + "_";
				outer.append(i > 0 ? ", " : "").append(outerCall.group(1)).append("(").append(outerCall.group(2) != null ? "distinct " : "").append(column)
						.append(")").append(item.substring(argumentClose + 1));
				inner.append(i > 0 ? ", " : "").append(item, outerCall.end(), argumentClose).append(" ").append(column);
			}
			sql = sql.substring(0, select) + "select " + outer + " from (select " + inner + " " + sql.substring(from, end) + ") AGGREGATES_" + sql.substring(end);
			nested = NESTED_AGGREGATE.matcher(sql);
		}
		return sql;
	}

	private static final String AGGREGATE = "(?:count|sum|max|min|avg)";

	private static final Pattern WINDOW = Pattern.compile("^\\s*over\\b", Pattern.CASE_INSENSITIVE);

	private static final Pattern NESTED_AGGREGATE = Pattern.compile("\\b" + AGGREGATE + "\\s*\\(\\s*(?:distinct\\s+)?" + AGGREGATE + "\\s*\\(",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern OUTER_AGGREGATE_CALL = Pattern.compile("^(" + AGGREGATE + ")\\s*\\(\\s*(distinct\\s+)?(?=" + AGGREGATE + "\\s*\\()",
			Pattern.CASE_INSENSITIVE);

	// ---------------------------------------------------------------- updated row read in an aggregate

	/**
	 * An update with a subquery that aggregates rows and reads a column of the updated row beside
	 * them, "update T A set X = (select sum(B.Y) * A.Z from B where B.K = A.K), W = ? where ...",
	 * which Oracle reads as one value per updated row and H2 refuses ("A.Z must be in the GROUP BY
	 * list": it takes a column of a data change's target in an aggregate query as ungrouped), as
	 * H2's "merge into T A using (select A._ROWID_ ROWID_, (select sum(B.Y) * A.Z from B where B.K
	 * = A.K) V1_, ? V2_ from T A where ...) VALUES_ on (A._ROWID_ = VALUES_.ROWID_) when matched
	 * then update set X = VALUES_.V1_, W = VALUES_.V2_": the new values read by a query of the
	 * rows, the parameters in their order.
	 */
	static String withUpdateReadInAggregateAsMerge(String sql)
	{
		Matcher update = UPDATE_SET.matcher(sql);
		if ( !update.find() )
			return sql;
		String target = update.group(1) + (update.group(2) != null ? " " + update.group(2) : "");
		String alias = update.group(2) != null ? update.group(2) : update.group(1);
		Sql text = new Sql(sql);
		if ( !readInAggregate(sql, text, alias) )
			return sql;
		int where = text.keyword("where", update.end(), 0);
		StringBuilder values = new StringBuilder("select " + alias + "._ROWID_ ROWID_");
		StringBuilder assignments = new StringBuilder();
		int n = 0;
		for ( String assignment : text.split(update.end(), where >= 0 ? where : sql.length()) )
		{
			int equals = assignment.indexOf('=');
			if ( equals < 0 || assignment.trim().startsWith("(") )
				return sql;
			n++;
			values.append(", ").append(assignment.substring(equals + 1).trim()).append(" V").append(n).append('_');
			assignments.append(n > 1 ? ", " : " ").append(assignment.substring(0, equals).trim().replaceFirst("^\\w+\\s*\\.\\s*", ""))
					.append(" = VALUES_.V").append(n).append('_');
		}
		return "merge into " + target + " using (" + values + " from " + target + (where >= 0 ? " " + sql.substring(where) : "") + ") VALUES_ on ("
				+ alias + "._ROWID_ = VALUES_.ROWID_) when matched then update set" + assignments;
	}

	/** Whether a subquery's select list has an aggregate and reads a column of the alias. */
	private static boolean readInAggregate(String sql, Sql text, String alias)
	{
		Pattern column = Pattern.compile("(?i)(?<![\\w.])" + Pattern.quote(alias) + "\\s*\\.");
		Matcher subquery = SUBQUERY.matcher(sql);
		while ( subquery.find() )
		{
			int from = text.keyword("from", subquery.end());
			if ( text.isQuotedOrComment(subquery.start()) || from < 0 )
				continue;
			String list = sql.substring(subquery.end(), from);
			if ( AGGREGATE_CALL.matcher(list).find() && column.matcher(list).find() )
				return true;
		}
		return false;
	}

	private static final Pattern UPDATE_SET = Pattern.compile("^\\s*update\\s+(\\w+)(?:\\s+(?!set\\b)(\\w+))?\\s+set\\b", Pattern.CASE_INSENSITIVE);

	private static final Pattern AGGREGATE_CALL = Pattern.compile("(?<![\\w.])" + AGGREGATE + "\\s*\\(", Pattern.CASE_INSENSITIVE);

	// ---------------------------------------------------------------- XMLAGG

	/**
	 * Oracle's string aggregation through XML, "xmlagg(xmlelement(E, X, ...).extract('//text()')
	 * [order by O]).getClobVal()" (the extract inside or after the xmlagg), which joins the text of
	 * the elements, as H2's "listagg(X || ..., '') within group (order by O)".
	 */
	static String withXmlAggAsListAgg(String sql)
	{
		Matcher xmlagg = XMLAGG.matcher(sql);
		while ( xmlagg.find() )
		{
			Sql text = new Sql(sql);
			if ( text.isQuotedOrComment(xmlagg.start()) )
				continue;
			int close = text.closing(xmlagg.end() - 1);
			if ( close < 0 )
				return sql;
			String argument = sql.substring(xmlagg.end(), close);
			Matcher element = XMLELEMENT.matcher(argument);
			if ( !element.find() )
				return sql;
			Sql argumentText = new Sql(argument);
			int elementClose = argumentText.closing(element.end() - 1);
			if ( elementClose < 0 )
				return sql;
			List<String> contents = argumentText.split(element.end(), elementClose);
			contents.remove(0); // the element's name
			String afterElement = argument.substring(elementClose + 1).replaceFirst("(?is)^\\s*\\.\\s*extract\\s*\\(\\s*'[^']*'\\s*\\)", "");
			Matcher order = ORDER_BY.matcher(afterElement);
			String orderBy = order.find() ? order.group(1).trim() : "NULL";
			String after = sql.substring(close + 1).replaceFirst("(?is)^\\s*\\.\\s*extract\\s*\\(\\s*'[^']*'\\s*\\)", "")
					.replaceFirst("(?is)^\\s*\\.\\s*get(?:clob|string)val\\s*\\(\\s*\\)", "");
			// Oracle's extract gives the text serialized as XML, so &, < and > come out escaped.
			// The listagg joins the values as they are.
			sql = sql.substring(0, xmlagg.start()) + "listagg(" + String.join(" || ", contents) + ", '') within group (order by " + orderBy + ")" + after;
			xmlagg = XMLAGG.matcher(sql);
		}
		return sql;
	}

	private static final Pattern XMLAGG = Pattern.compile("\\bxmlagg\\s*\\(", Pattern.CASE_INSENSITIVE);

	private static final Pattern XMLELEMENT = Pattern.compile("^\\s*xmlelement\\s*\\(", Pattern.CASE_INSENSITIVE);

	private static final Pattern ORDER_BY = Pattern.compile("^\\s*order\\s+by\\s+(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// ---------------------------------------------------------------- division

	/**
	 * Oracle divides numbers exactly (count(X) / count(*) of 1 and 2 is 0.5), H2 divides integers
	 * as integers (0): each divisor "A / B" as "A / CAST(B AS DECFLOAT)", the divisor being the
	 * parenthesized expression, function call, name, number or parameter after the "/".
	 */
	static String withExactDivision(String sql)
	{
		if ( sql.indexOf('/') < 0 )
			return sql;
		Sql text = new Sql(sql);
		StringBuilder out = new StringBuilder(sql);
		for ( int i = sql.length() - 1; i >= 0; i-- )
		{
			if ( sql.charAt(i) != '/' || text.isQuotedOrComment(i) )
				continue;
			Matcher divisor = DIVISOR.matcher(sql);
			if ( !divisor.find(i + 1) || divisor.start() != i + 1 )
				continue;
			int start = divisor.start(1);
			int end = divisor.end(1);
			if ( sql.charAt(end - 1) == '(' )
			{
				end = text.closing(end - 1) + 1;
				if ( end <= 0 )
					continue;
			}
			out.replace(start, end, "CAST(" + sql.substring(start, end) + " AS DECFLOAT)");
		}
		return out.toString();
	}

	/** after a "/": a parameter, a number, a name (possibly qualified) or function call, or "(" */
	private static final Pattern DIVISOR = Pattern.compile("\\s*(\\?|\\d+(?:\\.\\d+)?(?![\\w.])|[A-Za-z_][\\w$#]*(?:\\s*\\.\\s*[A-Za-z_][\\w$#]*)*(?:\\s*\\()?|\\()");

	// ---------------------------------------------------------------- remainder

	/**
	 * Oracle's MOD(A, B) keeps the fraction of A (MOD(0.125, 1) is 0.125, the part of a day in a
	 * number of days), H2's MOD has the type of B (an integer 0): "MOD(A, B)" as
	 * "MOD(A, CAST(B AS DECFLOAT))", as for the division.
	 */
	static String withExactRemainder(String sql)
	{
		Matcher mod = MOD.matcher(sql);
		int from = 0;
		while ( mod.find(from) )
		{
			from = mod.end();
			Sql text = new Sql(sql);
			int open = mod.end() - 1;
			int close = text.closing(open);
			if ( text.isQuotedOrComment(mod.start()) || close < 0 )
				continue;
			List<String> arguments = text.split(open + 1, close);
			if ( arguments.size() != 2 )
				continue;
			sql = sql.substring(0, close - arguments.get(1).length()) + "CAST(" + arguments.get(1) + " AS DECFLOAT)" + sql.substring(close);
			mod = MOD.matcher(sql);
		}
		return sql;
	}

	private static final Pattern MOD = Pattern.compile("(?<![\\w.$#])mod\\s*\\(", Pattern.CASE_INSENSITIVE);

	// ---------------------------------------------------------------- date minus date

	/**
	 * Oracle's date minus date is a number of days, H2's an interval: "D1 - D2" where both are
	 * dates (sysdate, systimestamp, trunc(...), min/max(...) or nvl(...) of a date, a column named
	 * as a date, a timestamp or a time of day) as "ORACLE_DAYS_BETWEEN(D1, D2)".
	 */
	static String withDateDifferenceInDays(String sql)
	{
		if ( sql.indexOf('-') < 0 )
			return sql;
		Sql text = new Sql(sql);
		StringBuilder out = new StringBuilder(sql);
		for ( int i = sql.length() - 1; i > 0; i-- )
		{
			if ( sql.charAt(i) != '-' || text.isQuotedOrComment(i) || sql.charAt(i - 1) == '-' || i + 1 < sql.length() && sql.charAt(i + 1) == '-' )
				continue;
			int leftEnd = i;
			while ( leftEnd > 0 && Character.isWhitespace(sql.charAt(leftEnd - 1)) )
				leftEnd--;
			int leftStart = operandStart(sql, text, leftEnd);
			Matcher right = OPERAND.matcher(sql);
			if ( leftStart < 0 || !right.find(i + 1) || right.start() != i + 1 )
				continue;
			int rightStart = right.start(1);
			int rightEnd = right.end(1);
			if ( sql.charAt(rightEnd - 1) == '(' )
			{
				rightEnd = text.closing(rightEnd - 1) + 1;
				if ( rightEnd <= 0 )
					continue;
			}
			String left = sql.substring(leftStart, leftEnd);
			String rightOperand = sql.substring(rightStart, rightEnd);
			// systimestamp and names holding TIMESTAMP are rewritten too, so their difference is a
			// number of days here. In Oracle, timestamp minus timestamp gives an interval.
			if ( isDate(left) && isDate(rightOperand) )
				out.replace(leftStart, rightEnd, "ORACLE_DAYS_BETWEEN(" + left + ", " + rightOperand + ")");
		}
		return out.toString();
	}

	/** Where the operand that ends at end begins: a name (possibly qualified), a function call or a parenthesized expression; -1 for none. */
	private static int operandStart(String sql, Sql text, int end)
	{
		int start = end;
		if ( start > 0 && sql.charAt(start - 1) == ')' )
		{
			start = -1;
			for ( int j = end - 2; j >= 0; j-- )
				if ( sql.charAt(j) == '(' && !text.isQuotedOrComment(j) && text.closing(j) == end - 1 )
				{
					start = j;
					break;
				}
			if ( start < 0 )
				return -1;
		}
		while ( start > 0 && (Character.isLetterOrDigit(sql.charAt(start - 1)) || "_$#.".indexOf(sql.charAt(start - 1)) >= 0) )
			start--;
		return start < end ? start : -1;
	}

	/** whether the operand is a date: sysdate, a date function, or a name of a date or timestamp */
	private static boolean isDate(String operand)
	{
		String o = operand.trim();
		Matcher call = Pattern.compile("(?is)^(trunc|min|max|nvl|coalesce)\\s*\\((.*)\\)$").matcher(o);
		if ( call.find() )
			return isDate(new Sql(call.group(2)).split(0, call.group(2).length()).get(0));
		if ( o.startsWith("(") && o.endsWith(")") )
		{
			// a scalar subquery of a date
			Sql inner = new Sql(o.substring(1, o.length() - 1));
			int select = inner.keyword("select", 0, 0);
			int from = inner.keyword("from", 0, 0);
			return select >= 0 && from > select && isDate(inner.split(select + 6, from).get(0));
		}
		return DATE_NAME.matcher(o).matches();
	}

	private static final Pattern OPERAND = Pattern.compile("\\s*([A-Za-z_][\\w$#]*(?:\\s*\\.\\s*[A-Za-z_][\\w$#]*)*(?:\\s*\\()?)");

	/**
	 * A name counts as a date by its spelling alone, unlike Oracle, which goes by the column's
	 * type. A number column named DATE_COUNT matches, while names ending in LIFETIME or
	 * DEFAULTTIME never do.
	 */
	private static final Pattern DATE_NAME = Pattern.compile(
			"(?i)sysdate|systimestamp|current_date|current_timestamp|(?:\\w+\\s*\\.\\s*)?(?:\\w*DATE|DATE\\w*|\\w*TIMESTAMP\\w*|\\w*(?<!LIFE|DEFAULT)TIME)");

	// ---------------------------------------------------------------- LISTAGG overflow

	/** LISTAGG's "on overflow truncate ['...']" with Oracle's default "with count" written out, which H2 requires. */
	static String withOverflowCount(String sql)
	{
		return OVERFLOW_TRUNCATE.matcher(sql).replaceAll("$1 with count");
	}

	private static final Pattern OVERFLOW_TRUNCATE = Pattern.compile("(\\bon\\s+overflow\\s+truncate(?:\\s*'[^']*')?+)(?!\\s*with(?:out)?\\s+count)",
			Pattern.CASE_INSENSITIVE);

	// ---------------------------------------------------------------- contract prices

	/**
	 * The table function of the contracts' prices of a type on a date, called with named arguments
	 * and the joined table's columns, "F_GETCONTRACTPRICE_TYPE(FP_CONTRACTID => CPI.CONTRACT_ID,
	 * FP_PRICETYPE => 2, FP_DATE => ?, FP_PRODUCTID => ..., FP_SIZEID => ...,
	 * FP_FINISHINGMETHODID => ...) V on V.CONTRACT_ID = CPI.CONTRACT_ID and ...", which H2 takes
	 * neither, as "F_GETCONTRACTPRICE_TYPE(2, ?)": the prices of all contract products, which
	 * the join's condition matches on contract, product, size and finishing method.
	 */
	static String withContractPricesOnPriceTypeAndDate(String sql)
	{
		Matcher call = CONTRACT_PRICE_TYPE_CALL.matcher(sql);
		int from = 0;
		while ( call.find(from) )
		{
			Sql text = new Sql(sql);
			int close = text.closing(call.end() - 1);
			from = call.end();
			if ( text.isQuotedOrComment(call.start()) || close < 0 )
				continue;
			Map<String, String> arguments = new LinkedHashMap<>();
			for ( String argument : text.split(call.end(), close) )
			{
				Matcher named = NAMED_ARGUMENT.matcher(argument);
				if ( named.find() )
					arguments.put(named.group(1).toUpperCase(), named.group(2).trim());
			}
			if ( !arguments.containsKey("FP_PRICETYPE") || !arguments.containsKey("FP_DATE") )
				continue;
			sql = sql.substring(0, call.start()) + "F_GETCONTRACTPRICE_TYPE(" + arguments.get("FP_PRICETYPE") + ", " + arguments.get("FP_DATE") + ")"
					+ sql.substring(close + 1);
			call = CONTRACT_PRICE_TYPE_CALL.matcher(sql);
		}
		return sql;
	}

	private static final Pattern CONTRACT_PRICE_TYPE_CALL = Pattern.compile("(?<![\\w.$#])F_GETCONTRACTPRICE_TYPE\\s*\\(", Pattern.CASE_INSENSITIVE);

	private static final Pattern NAMED_ARGUMENT = Pattern.compile("^\\s*(\\w+)\\s*=>(.*)$", Pattern.DOTALL);

	// ---------------------------------------------------------------- derived tables

	/**
	 * Oracle lets a derived table refer to the columns of the query around the subquery that holds
	 * it, H2 not: "(select X.A from (select ROW_NUMBER() over (...) RN, T.A from T where T.K =
	 * OUTER.K) X where X.RN = 1)". Such a subquery whose only source is the derived table is merged
	 * with it: "(select T.A from T where T.K = OUTER.K qualify ROW_NUMBER() over (...) = 1)". An
	 * ordered derived table read up to a ROWNUM, "(select X.A from (select T.A from T where T.K =
	 * OUTER.K order by T.B desc) X where ROWNUM = 1)", keeps its order and gives its first rows:
	 * "(select T.A from T where T.K = OUTER.K order by T.B desc fetch first 1 rows only)". Used
	 * for a statement that H2 refuses for a column it does not find.
	 */
	static String withDerivedTablesMerged(String sql)
	{
		Matcher subquery = SUBQUERY.matcher(sql);
		int from = 0;
		while ( subquery.find(from) )
		{
			from = subquery.end();
			Sql text = new Sql(sql);
			if ( text.isQuotedOrComment(subquery.start()) )
				continue;
			int outerOpen = subquery.start();
			int outerClose = text.closing(outerOpen);
			int outerFrom = text.keyword("from", subquery.end());
			Matcher derivedTable = DERIVED_TABLE.matcher(sql);
			if ( outerClose < 0 || outerFrom < 0 || outerFrom > outerClose || !derivedTable.find(outerFrom + 4) || derivedTable.start() != outerFrom + 4 )
				continue;
			int innerOpen = derivedTable.end() - 1;
			int innerClose = text.closing(innerOpen);
			if ( outerClose < 0 || innerClose < 0 )
				continue;
			Matcher alias = DERIVED_TABLE_ALIAS.matcher(sql.substring(innerClose + 1, outerClose));
			if ( !alias.find() )
				continue;
			String outerCondition = alias.group(2) == null ? null : alias.group(2).trim();
			String inner = sql.substring(innerOpen + 1, innerClose);
			Sql innerText = new Sql(inner);
			int innerFrom = innerText.keyword("from", 0, 0);
			Matcher firstRows = FIRST_ROWS.matcher(outerCondition != null ? outerCondition : "");
			boolean ordered = innerFrom >= 0 && innerText.keyword("order", innerFrom, 0) >= 0;
			if ( innerFrom < 0 || innerText.keyword("group", innerFrom, 0) >= 0 || ordered && !firstRows.matches()
					|| innerText.keyword("union", 0, 0) >= 0 || innerText.keyword("distinct", 0, 0) >= 0 || innerText.keyword("rownum", 0, 0) >= 0 )
				continue;
			Map<String, String> columns = new LinkedHashMap<>();
			for ( String item : innerText.split(innerText.keyword("select", 0, 0) + 6, innerFrom) )
			{
				Matcher named = NAMED_ITEM.matcher(item.trim());
				if ( named.find() && named.group(2) != null )
					columns.put(named.group(2).toUpperCase(), named.group(1).trim());
				else if ( named.find(0) && named.group(4) != null )
					columns.put(named.group(4).toUpperCase(), named.group(3).trim());
			}
			String selectList = replaceColumns(sql.substring(subquery.end(), outerFrom), alias.group(1), columns);
			StringBuilder merged = new StringBuilder("(select").append(selectList).append(inner.substring(innerFrom));
			if ( ordered )
			{
				int rows = Integer.parseInt(firstRows.group(2));
				merged.append(" fetch first ").append(firstRows.group(1).equals("=") ? (rows == 1 ? 1 : 0) : firstRows.group(1).equals("<") ? rows - 1 : rows)
						.append(" rows only");
			}
			else if ( outerCondition != null )
			{
				String condition = replaceColumns(outerCondition, alias.group(1), columns);
				merged.append(OVER.matcher(condition).find() ? " qualify " : (innerText.keyword("where", innerFrom, 0) >= 0 ? " and " : " where ")).append(condition);
			}
			merged.append(")");
			sql = sql.substring(0, outerOpen) + merged + sql.substring(outerClose + 1);
			subquery = SUBQUERY.matcher(sql);
			from = outerOpen + merged.length();
		}
		return sql;
	}

	private static final Pattern SUBQUERY = Pattern.compile("\\(\\s*select\\b", Pattern.CASE_INSENSITIVE);

	/** right after a from: a derived table's "(select" */
	private static final Pattern DERIVED_TABLE = Pattern.compile("\\s*\\(\\s*(?=select\\b)", Pattern.CASE_INSENSITIVE);

	private static final Pattern DERIVED_TABLE_ALIAS = Pattern.compile("^\\s*(?:(?:as\\s+)?(?!where\\b)(\\w+))?\\s*(?:where\\b(.*))?$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern NAMED_ITEM = Pattern.compile("^(.*?)(?:\\s+as)?\\s+(\\w+)$|^((?:\\w+\\s*\\.\\s*)?(\\w+))$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern OVER = Pattern.compile("\\bover\\s*\\(", Pattern.CASE_INSENSITIVE);

	/** an outer condition that only counts the rows: "ROWNUM = 1", "ROWNUM <= N", "ROWNUM < N" */
	private static final Pattern FIRST_ROWS = Pattern.compile("rownum\\s*(<=|<|=)\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	/** The text with the derived table's columns (alias.NAME, or NAME where it has no alias) as their expressions. */
	private static String replaceColumns(String text, String alias, Map<String, String> columns)
	{
		Matcher column = (alias != null ? Pattern.compile("(?i)\\b" + Pattern.quote(alias) + "\\s*\\.\\s*(\\w+)")
				: Pattern.compile("(?<![.\\w'])(\\w+)(?!\\s*[.(])")).matcher(text);
		StringBuilder out = new StringBuilder();
		while ( column.find() )
		{
			if ( new Sql(text).isQuotedOrComment(column.start()) )
			{
				column.appendReplacement(out, Matcher.quoteReplacement(column.group()));
				continue;
			}
			String expression = columns.get(column.group(1).toUpperCase());
			column.appendReplacement(out, Matcher.quoteReplacement(expression != null ? expression : column.group()));
		}
		column.appendTail(out);
		return out.toString();
	}

	// ---------------------------------------------------------------- parameter numbers

	/** The statement with each parameter "?" followed by a comment holding its number, "#1" for the first. */
	static String withParametersNumbered(String sql)
	{
		Sql text = new Sql(sql);
		StringBuilder out = new StringBuilder();
		int number = 0;
		for ( int i = 0; i < sql.length(); i++ )
		{
			out.append(sql.charAt(i));
			if ( sql.charAt(i) == '?' && !text.isQuotedOrComment(i) )
				out.append("/*#").append(++number).append("*/");
		}
		return out.toString();
	}

	/** The numbers of withParametersNumbered of the statement's parameters, in their order in it. */
	static int[] parameterNumbers(String sql)
	{
		return PARAMETER_NUMBER.matcher(sql).results().mapToInt(m -> Integer.parseInt(m.group(1))).toArray();
	}

	static String withoutParameterNumbers(String sql)
	{
		return PARAMETER_NUMBER.matcher(sql).replaceAll("?");
	}

	private static final Pattern PARAMETER_NUMBER = Pattern.compile("\\?/\\*#(\\d+)\\*/");

	// ---------------------------------------------------------------- reading SQL text

	/** The text of a statement with its nesting depth per character; quoted text and comments do not count. */
	private static final class Sql
	{
		private final String text;
		private final int[] depth;
		private final boolean[] quoted;

		Sql(String text)
		{
			this.text = text;
			depth = new int[text.length() + 1];
			quoted = new boolean[text.length() + 1];
			int level = 0;
			for ( int i = 0; i < text.length(); i++ )
			{
				char c = text.charAt(i);
				// Oracle's other quoting, q'[...]', is not recognized here: the quote after the q
				// opens a run that ends at the next plain quote, wherever that falls.
				if ( c == '\'' || c == '"' )
				{
					int end = text.indexOf(c, i + 1);
					end = end < 0 ? text.length() - 1 : end;
					for ( int j = i; j <= end; j++ )
					{
						depth[j] = level;
						quoted[j] = true;
					}
					i = end;
					continue;
				}
				if ( c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*' || c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-' )
				{
					int end = c == '/' ? text.indexOf("*/", i + 2) : text.indexOf('\n', i + 2);
					end = end < 0 ? text.length() - 1 : (c == '/' ? end + 1 : end);
					for ( int j = i; j <= end; j++ )
					{
						depth[j] = level;
						quoted[j] = true;
					}
					i = end;
					continue;
				}
				if ( c == '(' )
				{
					depth[i] = level;
					level++;
					continue;
				}
				if ( c == ')' )
					level--;
				depth[i] = level;
			}
			depth[text.length()] = level;
		}

		boolean isQuotedOrComment(int at)
		{
			return quoted[at];
		}

		int depth(int at)
		{
			return depth[at];
		}

		/** The ")" that closes the "(" at open, or -1. */
		int closing(int open)
		{
			for ( int i = open + 1; i < text.length(); i++ )
				if ( !quoted[i] && text.charAt(i) == ')' && depth[i] == depth[open] )
					return i;
			return -1;
		}

		/** Where the query level of the position ends: its closing ")" or the end of the text. */
		int endOfLevel(int at)
		{
			for ( int i = at; i < text.length(); i++ )
				if ( !quoted[i] && text.charAt(i) == ')' && depth[i] < depth[at] )
					return i;
			return text.length();
		}

		/** The first whole word keyword at or after from, at the position's depth, or -1. */
		int keyword(String word, int from)
		{
			return keyword(word, from, depth[Math.min(from, text.length())]);
		}

		int keyword(String word, int from, int level)
		{
			Matcher m = Pattern.compile("(?i)\\b" + word + "\\b").matcher(text);
			while ( m.find(from) )
			{
				if ( !quoted[m.start()] && depth[m.start()] == level )
					return m.start();
				if ( depth[m.start()] < level && !quoted[m.start()] )
					return -1;
				from = m.end();
			}
			return -1;
		}

		/** The last whole word keyword before the position at the depth, or -1. */
		int lastKeyword(String word, int before, int level)
		{
			int found = -1;
			Matcher m = Pattern.compile("(?i)\\b" + word + "\\b").matcher(text.substring(0, before));
			while ( m.find() )
				if ( !quoted[m.start()] && depth[m.start()] == level )
					found = m.start();
			return found;
		}

		/** The text from begin to end split at its commas of the depth of begin. */
		List<String> split(int begin, int end)
		{
			List<String> parts = new ArrayList<>();
			int start = begin;
			for ( int i = begin; i < end; i++ )
				if ( !quoted[i] && text.charAt(i) == ',' && depth[i] == depth[begin] )
				{
					parts.add(text.substring(start, i));
					start = i + 1;
				}
			parts.add(text.substring(start, end));
			return parts;
		}
	}
}
