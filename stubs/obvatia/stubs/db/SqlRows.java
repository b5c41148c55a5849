package obvatia.stubs.db;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

import org.h2.value.ExtTypeInfoRow;
import org.h2.value.TypeInfo;
import org.h2.value.Value;
import org.h2.value.ValueBigint;
import org.h2.value.ValueNull;
import org.h2.value.ValueNumeric;
import org.h2.value.ValueRow;
import org.h2.value.ValueVarchar;

/**
 * Part of the database stand-in: the value of a database function that returns an Oracle object
 * type, as an H2 row of named fields; H2OracleDataSource hands it to the server as the
 * java.sql.Struct that the Oracle driver gives.
 */
final class SqlRows
{
	private SqlRows()
	{
	}

	/** A row of the named fields with the values (Long, Integer, BigDecimal, Double, String or null). */
	static Value row(String[] names, Object... values)
	{
		LinkedHashMap<String, TypeInfo> fields = new LinkedHashMap<>();
		Value[] row = new Value[values.length];
		for (int i = 0; i < values.length; i++)
		{
			row[i] = value(values[i]);
			fields.put(names[i], row[i].getType());
		}
		return ValueRow.get(new ExtTypeInfoRow(fields), row);
	}

	private static Value value(Object value)
	{
		if (value == null)
			return ValueNull.INSTANCE;
		if (value instanceof Long || value instanceof Integer)
			return ValueBigint.get(((Number) value).longValue());
		if (value instanceof BigDecimal)
			return ValueNumeric.get(((BigDecimal) value).scale() < 0 ? ((BigDecimal) value).setScale(0) : (BigDecimal) value);
		if (value instanceof Double)
			return ValueNumeric.get(BigDecimal.valueOf((Double) value));
		return ValueVarchar.get(value.toString());
	}
}
