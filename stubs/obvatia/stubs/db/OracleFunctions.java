package obvatia.stubs.db;

/**
 * Stand-ins for Oracle's built-in SQL functions that H2 lacks; each is an H2 alias (in
 * obvatia-schema.sql) onto a method here.
 */
public final class OracleFunctions
{
	private OracleFunctions()
	{
	}

	/** EMPTY_BLOB(): a BLOB of no bytes, to be filled later. */
	public static byte[] emptyBlob()
	{
		return new byte[0];
	}

	/**
	 * ORACLE_DAYS_BETWEEN(d1, d2): d1 minus d2 in days, as Oracle's date minus date, with 20
	 * decimals rounded away from zero, so that a whole number of minutes times 24 * 60 truncates to
	 * it as in Oracle's 38 digits (a half hour is 0.0208...334 days, 30 minutes).
	 */
	public static java.math.BigDecimal daysBetween(java.sql.Timestamp d1, java.sql.Timestamp d2)
	{
		if ( d1 == null || d2 == null )
			return null;
		long nanos = java.time.Duration.between(d2.toInstant(), d1.toInstant()).toNanos();
		return java.math.BigDecimal.valueOf(nanos).divide(java.math.BigDecimal.valueOf(86_400_000_000_000L), 20, java.math.RoundingMode.UP)
				.stripTrailingZeros();
	}

	/** NUMTODSINTERVAL(n, unit): n days, hours, minutes or seconds (unit 'DAY', 'HOUR', 'MINUTE', 'SECOND') as an interval. */
	public static java.time.Duration numToDsInterval(java.math.BigDecimal n, String unit)
	{
		if ( n == null || unit == null )
			return null;
		long nanosPerUnit;
		switch ( unit.trim().toUpperCase() )
		{
			case "DAY":
				nanosPerUnit = 86_400_000_000_000L;
				break;
			case "HOUR":
				nanosPerUnit = 3_600_000_000_000L;
				break;
			case "MINUTE":
				nanosPerUnit = 60_000_000_000L;
				break;
			case "SECOND":
				nanosPerUnit = 1_000_000_000L;
				break;
			default:
				throw new IllegalArgumentException("Not an interval unit: " + unit);
		}
		return java.time.Duration.ofNanos(n.multiply(java.math.BigDecimal.valueOf(nanosPerUnit)).longValue());
	}

	/** ORACLE_OBJECT_FIELD(object, field): the named field of an object type's value (a row of named fields), as Oracle's "object.field". */
	public static org.h2.value.Value objectField(org.h2.value.Value object, String field)
	{
		if ( !(object instanceof org.h2.value.ValueRow) )
			return org.h2.value.ValueNull.INSTANCE;
		int i = 0;
		for ( java.util.Map.Entry<String, org.h2.value.TypeInfo> named : ((org.h2.value.ExtTypeInfoRow) object.getType().getExtTypeInfo()).getFields() )
		{
			if ( named.getKey().equalsIgnoreCase(field) )
				return ((org.h2.value.ValueRow) object).getList()[i];
			i++;
		}
		throw new IllegalArgumentException("No field " + field + " in " + object.getTraceSQL());
	}
}
