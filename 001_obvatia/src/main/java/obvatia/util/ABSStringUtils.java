package obvatia.util;

/**
 * String helpers shared by the server.
 */
public class ABSStringUtils
{
	public static StringBuilder formatStackTrace(Throwable e)
	{
		StringBuilder sb = new StringBuilder(String.valueOf(e));
		for ( StackTraceElement element : e.getStackTrace())
			sb.append("\n\tat ").append(element);
		return sb;
	}

	/**
	 * The calling thread's stack from frame 'from' up to frame 'to' (-1: to the bottom), one frame
	 * a line; frame 0 is the caller of this method.
	 */
	public static String getPrintStackTrace(int from, int to)
	{
		StackTraceElement[] stack = new Throwable().getStackTrace();
		int last = to < 0 ? stack.length - 1 : Math.min(to + 1, stack.length - 1);
		StringBuilder sb = new StringBuilder();
		for ( int i = from + 1; i <= last; i++)
			sb.append("\n\tat ").append(stack[i]);
		return sb.toString();
	}
}
