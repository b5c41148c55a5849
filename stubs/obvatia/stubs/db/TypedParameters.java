package obvatia.stubs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the database stand-in (H2 in Oracle mode, for the Oracle database that can't be had
 * here): a prepared statement whose parameters H2 can't type from the statement alone (Oracle's
 * TRUNC(?) with a bound date, "select ? X from DUAL" in a MERGE's source). Oracle types such a
 * parameter by its bound value; so does this statement: it keeps the bound values and prepares
 * the statement at its first execution, each parameter cast to the type of its value
 * ("TRUNC(CAST(? AS TIMESTAMP))"), then hands every call on to it.
 */
final class TypedParameters implements InvocationHandler
{
	private final Connection connection;
	private final Object[] prepareArguments;
	private final List<Object[]> calls = new ArrayList<>();
	private final Map<Integer, String> types = new TreeMap<>();
	private PreparedStatement prepared;
	private boolean closed;

	private TypedParameters(Connection connection, Object[] prepareArguments)
	{
		this.connection = connection;
		this.prepareArguments = prepareArguments;
	}

	/** The statement of the connection's prepareStatement with these arguments (the SQL first). */
	static PreparedStatement statement(Connection connection, Object[] prepareArguments)
	{
		return (PreparedStatement) Proxy.newProxyInstance(TypedParameters.class.getClassLoader(), new Class<?>[] { PreparedStatement.class },
				new TypedParameters(connection, prepareArguments.clone()));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		if ( prepared == null )
		{
			if ( "close".equals(name) )
			{
				closed = true;
				return null;
			}
			if ( "isClosed".equals(name) )
				return closed;
			if ( "clearParameters".equals(name) )
			{
				calls.removeIf(call -> ((Object[]) call[1]).length > 1 && ((Object[]) call[1])[0] instanceof Integer);
				types.clear();
				return null;
			}
			if ( name.startsWith("set") && method.getReturnType() == void.class )
			{
				if ( args.length > 1 && args[0] instanceof Integer && !"setFetchDirection".equals(name) )
					types.put((Integer) args[0], type(name, args));
				calls.add(new Object[] { method, args });
				return null;
			}
			prepare();
		}
		try
		{
			return method.invoke(prepared, args);
		}
		catch ( InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	private void prepare() throws Throwable
	{
		Object[] arguments = prepareArguments.clone();
		arguments[0] = typed((String) arguments[0]);
		Class<?>[] parameterTypes = new Class<?>[arguments.length];
		for ( int i = 0; i < arguments.length; i++ )
			parameterTypes[i] = arguments[i] instanceof String ? String.class : arguments[i] instanceof int[] ? int[].class
					: arguments[i] instanceof String[] ? String[].class : int.class;
		try
		{
			prepared = (PreparedStatement) Connection.class.getMethod("prepareStatement", parameterTypes).invoke(connection, arguments);
			for ( Object[] call : calls )
				((Method) call[0]).invoke(prepared, (Object[]) call[1]);
		}
		catch ( InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	/** The SQL with each parameter whose value is bound cast to the value's type. */
	private String typed(String sql)
	{
		StringBuilder out = new StringBuilder();
		int parameter = 0;
		for ( int i = 0; i < sql.length(); i++ )
		{
			char c = sql.charAt(i);
			int end = -1;
			if ( c == '\'' || c == '"' )
				end = sql.indexOf(c, i + 1);
			else if ( c == '/' && sql.startsWith("/*", i) )
				end = sql.indexOf("*/", i + 2) + 1;
			else if ( c == '-' && sql.startsWith("--", i) )
				end = sql.indexOf('\n', i);
			if ( end > i )
			{
				out.append(sql, i, end + 1);
				i = end;
				continue;
			}
			if ( c == '?' )
			{
				String type = types.get(++parameter);
				out.append(type == null ? "?" : "CAST(? AS " + type + ")");
				continue;
			}
			out.append(c);
		}
		return out.toString();
	}

	/** The SQL type of the value that the setter binds. */
	private static String type(String setter, Object[] args)
	{
		switch ( setter )
		{
			case "setInt":
			case "setShort":
			case "setByte":
				return "INTEGER";
			case "setLong":
				return "BIGINT";
			case "setDouble":
			case "setFloat":
				return "DOUBLE PRECISION";
			case "setBigDecimal":
				return "NUMERIC";
			case "setBoolean":
				return "BOOLEAN";
			case "setDate":
				return "DATE";
			case "setTimestamp":
				return "TIMESTAMP";
			case "setTime":
				return "TIME";
			case "setBytes":
			case "setBinaryStream":
			case "setBlob":
				return "BLOB";
			case "setClob":
			case "setCharacterStream":
				return "CLOB";
			case "setNull":
				return sqlType((Integer) args[1]);
			case "setObject":
				return args.length > 2 && args[2] instanceof Integer ? sqlType((Integer) args[2]) : typeOf(args[1]);
			default:
				return "VARCHAR";
		}
	}

	private static String typeOf(Object value)
	{
		if ( value instanceof Integer || value instanceof Short || value instanceof Byte )
			return "INTEGER";
		if ( value instanceof Long )
			return "BIGINT";
		if ( value instanceof BigDecimal )
			return "NUMERIC";
		if ( value instanceof Number )
			return "DOUBLE PRECISION";
		if ( value instanceof java.sql.Timestamp || value instanceof java.util.Date && !(value instanceof java.sql.Date) )
			return "TIMESTAMP";
		if ( value instanceof java.sql.Date )
			return "DATE";
		if ( value instanceof Boolean )
			return "BOOLEAN";
		return "VARCHAR";
	}

	private static String sqlType(int type)
	{
		switch ( type )
		{
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return "INTEGER";
			case Types.BIGINT:
				return "BIGINT";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "NUMERIC";
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return "DOUBLE PRECISION";
			case Types.DATE:
				return "DATE";
			case Types.TIMESTAMP:
				return "TIMESTAMP";
			default:
				return "VARCHAR";
		}
	}
}
