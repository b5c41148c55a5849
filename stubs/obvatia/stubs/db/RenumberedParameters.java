package obvatia.stubs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;

/**
 * Part of the database stand-in (H2 in Oracle mode, for the Oracle database that can't be had
 * here): the prepared statement of a rewritten statement whose parameters moved (or were
 * repeated) in the rewriting; the caller binds them by their places in the given SQL, this
 * statement binds each value at every place its parameter went.
 */
final class RenumberedParameters implements InvocationHandler
{
	private final PreparedStatement statement;
	/** per parameter of the statement (from 1), the number of the given SQL's parameter it is */
	private final int[] numbers;

	private RenumberedParameters(PreparedStatement statement, int[] numbers)
	{
		this.statement = statement;
		this.numbers = numbers;
	}

	/** The statement, whose parameter i is the given SQL's parameter numbers[i - 1]; as it is where those are 1, 2, ... */
	static PreparedStatement statement(PreparedStatement statement, int[] numbers)
	{
		boolean inOrder = true;
		for ( int i = 0; i < numbers.length; i++ )
			inOrder &= numbers[i] == i + 1;
		if ( inOrder )
			return statement;
		return (PreparedStatement) Proxy.newProxyInstance(RenumberedParameters.class.getClassLoader(), new Class<?>[] { PreparedStatement.class },
				new RenumberedParameters(statement, numbers));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		try
		{
			// A parameter number that no place of the statement maps to binds nothing here, where
			// a JDBC driver throws SQLException for an index without a marker.
			if ( method.getName().startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer )
			{
				for ( int i = 0; i < numbers.length; i++ )
					if ( numbers[i] == (Integer) args[0] )
					{
						Object[] renumbered = args.clone();
						renumbered[0] = i + 1;
						method.invoke(statement, renumbered);
					}
				return null;
			}
			return method.invoke(statement, args);
		}
		catch ( InvocationTargetException e)
		{
			throw e.getCause();
		}
	}
}
