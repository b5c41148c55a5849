package obvatia.stubs.db;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.SimpleResultSet;

/**
 * Part of the database stand-in (H2 in Oracle mode, for the Oracle database that can't be had
 * here): H2's data source, whose connections report errors with the Oracle error codes the server
 * compares against (a duplicate key as 1, a missing parent row as 2291, ...), as the Oracle driver
 * does, run an insert, update or delete given to executeQuery as the Oracle driver runs it, and
 * report in their metadata the version of the Oracle database stood in for (19.0), as the Oracle
 * driver reports its server's. The settings' DBConnectionFactoryClassName names it.
 */
public class H2OracleDataSource implements DataSource
{
	private final JdbcDataSource h2 = new JdbcDataSource();

	/** the version of the Oracle database stood in for, whose SQL (LISTAGG ... WITHIN GROUP, ...) the stand-in takes */
	private static final int ORACLE_MAJOR_VERSION = 19, ORACLE_MINOR_VERSION = 0;

	/** H2's error code to Oracle's */
	private static final Map<Integer, Integer> ORACLE_CODES = Map.of(
			ErrorCode.DUPLICATE_KEY_1, 1,
			ErrorCode.LOCK_TIMEOUT_1, 54,
			ErrorCode.DEADLOCK_1, 60,
			ErrorCode.SEQUENCE_NOT_FOUND_1, 2289,
			ErrorCode.REFERENTIAL_INTEGRITY_VIOLATED_PARENT_MISSING_1, 2291,
			ErrorCode.REFERENTIAL_INTEGRITY_VIOLATED_CHILD_EXISTS_1, 2292,
			ErrorCode.SEQUENCE_EXHAUSTED, 8004);

	public void setURL(String url)
	{
		h2.setURL(url);
	}

	public String getURL()
	{
		return h2.getURL();
	}

	public void setUser(String user)
	{
		h2.setUser(user);
	}

	public void setPassword(String password)
	{
		h2.setPassword(password);
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		return wrap(h2.getConnection(), Connection.class);
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException
	{
		return wrap(h2.getConnection(user, password), Connection.class);
	}

	@Override
	public PrintWriter getLogWriter()
	{
		return h2.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out)
	{
		h2.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds)
	{
		h2.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout()
	{
		return h2.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger()
	{
		return h2.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return h2.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return h2.isWrapperFor(iface);
	}

	/** The object, its statements and their errors in Oracle's codes. */
	private static <T> T wrap(T target, Class<T> type)
	{
		InvocationHandler handler = (proxy, method, args) -> {
			try
			{
				if ( "prepareCall".equals(method.getName()) && args[0] instanceof String )
					args[0] = toJdbcCall((String) args[0]);
				else if ( args != null && args.length > 0 && args[0] instanceof String
						&& (method.getName().startsWith("prepare") || method.getName().startsWith("execute") || "addBatch".equals(method.getName())) )
					args[0] = OracleSql.rewrite((String) args[0]);
				Object result;
				if ( "prepareStatement".equals(method.getName()) && target instanceof Connection )
					result = prepare((Connection) target, method, args);
				else if ( "getMetaData".equals(method.getName()) && target instanceof Connection )
					result = oracleVersioned((DatabaseMetaData) method.invoke(target, args));
				else
					result = method.invoke(target, args);
				if ( result instanceof ResultSet )
					return wrapResultSet((ResultSet) result);
				if ( result instanceof CallableStatement )
					return wrap((CallableStatement) result, CallableStatement.class);
				if ( result instanceof PreparedStatement )
					return wrap((PreparedStatement) result, PreparedStatement.class);
				if ( result instanceof Statement )
					return wrap((Statement) result, Statement.class);
				return result;
			}
			catch ( InvocationTargetException e)
			{
				if ( "executeQuery".equals(method.getName()) && e.getCause() instanceof SQLException
						&& ((SQLException) e.getCause()).getErrorCode() == ErrorCode.METHOD_ONLY_ALLOWED_FOR_QUERY )
					return executeAsQuery((Statement) target, args);
				throw toOracle(e.getCause());
			}
		};
		return type.cast(Proxy.newProxyInstance(H2OracleDataSource.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/** H2's metadata, with the database version of the Oracle database stood in for. */
	private static DatabaseMetaData oracleVersioned(DatabaseMetaData h2)
	{
		InvocationHandler handler = (proxy, method, args) -> {
			if ( "getDatabaseMajorVersion".equals(method.getName()) )
				return ORACLE_MAJOR_VERSION;
			if ( "getDatabaseMinorVersion".equals(method.getName()) )
				return ORACLE_MINOR_VERSION;
			// Every other metadata call answers as H2, so the product name reads H2 here, not
			// Oracle as from the Oracle driver.
			try
			{
				return method.invoke(h2, args);
			}
			catch ( InvocationTargetException e)
			{
				throw e.getCause();
			}
		};
		return (DatabaseMetaData) Proxy.newProxyInstance(H2OracleDataSource.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class }, handler);
	}

	/**
	 * An insert, update or delete run through executeQuery, which H2 refuses before running it:
	 * Oracle's driver runs it and answers an empty result set, so does this.
	 */
	private static ResultSet executeAsQuery(Statement target, Object[] args) throws SQLException
	{
		try
		{
			if ( args != null && args.length > 0 )
				target.executeUpdate((String) args[0]);
			else
				((PreparedStatement) target).executeUpdate();
		}
		catch ( SQLException e)
		{
			throw (SQLException) toOracle(e);
		}
		return wrapResultSet(new SimpleResultSet());
	}

	/**
	 * The connection's prepared statement. Where H2 does not find a column that a derived table
	 * takes from the query around it, the statement with such derived tables merged
	 * (OracleSql.withDerivedTablesMerged), its values bound where its parameters went
	 * (RenumberedParameters); where H2 can't tell the type of a parameter (TRUNC(?),
	 * "select ? X from DUAL") or takes a date's parameter for a number ("D >= ? - ?"), a statement
	 * prepared when its values are bound, each parameter cast to its value's type, as Oracle takes
	 * the bound value's type (TypedParameters).
	 */
	private static Object prepare(Connection target, java.lang.reflect.Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch ( InvocationTargetException e)
		{
			if ( !(e.getCause() instanceof SQLException) )
				throw e;
			int code = ((SQLException) e.getCause()).getErrorCode();
			if ( code == ErrorCode.COLUMN_NOT_FOUND_1 )
			{
				String marked = OracleSql.withParametersNumbered((String) args[0]);
				String merged = OracleSql.withDerivedTablesMerged(marked);
				if ( merged.equals(marked) )
					throw e;
				Object[] mergedArgs = args.clone();
				mergedArgs[0] = OracleSql.withoutParameterNumbers(merged);
				PreparedStatement statement = (PreparedStatement) prepare(target, method, mergedArgs);
				return RenumberedParameters.statement(statement, OracleSql.parameterNumbers(merged));
			}
			// a parameter's type taken from the statement alone: unknown (TRUNC(?)), a number where
			// it is a date's ("D >= ? - ?"), or unknown beside a date ("sysdate - ?")
			if ( code == ErrorCode.UNKNOWN_DATA_TYPE_1 || ((String) args[0]).indexOf('?') >= 0 && (code == ErrorCode.TYPES_ARE_NOT_COMPARABLE_2
					|| code == ErrorCode.FEATURE_NOT_SUPPORTED_1 && e.getCause().getMessage().contains("UNKNOWN")) )
				return TypedParameters.statement(target, args);
			throw e;
		}
	}

	/** The PL/SQL call "{call ? := f(...)}" that the Oracle driver passes on, as the JDBC call "{? = call f(...)}". */
	private static String toJdbcCall(String sql)
	{
		Matcher plsql = PLSQL_FUNCTION_CALL.matcher(sql);
		return plsql.matches() ? "{? = call " + plsql.group(1) + "}" : sql;
	}

	private static final Pattern SEQUENCE_VALUE = Pattern.compile("Column \"[^\"]*\\.(?:NEXTVAL|CURRVAL)\" not found", Pattern.CASE_INSENSITIVE);

	private static final Pattern PLSQL_FUNCTION_CALL = Pattern.compile("\\s*\\{\\s*call\\s+\\?\\s*:=\\s*(.*?)\\s*;?\\s*\\}\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The result set, whose object values of a database object type (H2 rows) come as java.sql.Struct, as from the Oracle driver. */
	private static ResultSet wrapResultSet(ResultSet target)
	{
		InvocationHandler handler = (proxy, method, args) -> {
			try
			{
				Object result = method.invoke(target, args);
				if ( "getObject".equals(method.getName()) && args != null && args.length == 1 && result instanceof ResultSet )
					return toStruct((ResultSet) result);
				return result;
			}
			catch ( InvocationTargetException e)
			{
				throw toOracle(e.getCause());
			}
		};
		return (ResultSet) Proxy.newProxyInstance(H2OracleDataSource.class.getClassLoader(), new Class<?>[] { ResultSet.class }, handler);
	}

	/** An H2 row (which H2 gives as a result set of one row) as a Struct of its fields. */
	private static Struct toStruct(ResultSet row) throws SQLException
	{
		Object[] attributes = new Object[row.getMetaData().getColumnCount()];
		if ( row.next() )
			for ( int i = 0; i < attributes.length; i++ )
				attributes[i] = row.getObject(i + 1);
		return new Struct()
		{
			@Override
			public String getSQLTypeName()
			{
				// This stub always gives the fixed name ROW, whereas the Oracle driver's Struct
				// gives the name of the row's database object type.
				return "ROW";
			}

			@Override
			public Object[] getAttributes()
			{
				return attributes.clone();
			}

			@Override
			public Object[] getAttributes(Map<String, Class<?>> map)
			{
				// The type map is ignored here, whereas JDBC applies it to attributes of mapped
				// types.
				return getAttributes();
			}
		};
	}

	private static Throwable toOracle(Throwable e)
	{
		if ( !(e instanceof SQLException) )
			return e;
		SQLException h2 = (SQLException) e;
		Integer oracleCode = ORACLE_CODES.get(h2.getErrorCode());
		// a sequence that does not exist is to H2 a column "SEQ.NEXTVAL" it does not find
		if ( h2.getErrorCode() == ErrorCode.COLUMN_NOT_FOUND_1 && SEQUENCE_VALUE.matcher(h2.getMessage()).find() )
			oracleCode = 2289;
		// Only the codes in ORACLE_CODES and a missing sequence are translated; any other error
		// keeps H2's own code, whereas the Oracle driver always reports an Oracle error number.
		if ( oracleCode == null )
			return h2;
		SQLException oracle = new SQLException(h2.getMessage(), h2.getSQLState(), oracleCode, h2);
		oracle.setStackTrace(h2.getStackTrace());
		return oracle;
	}
}
