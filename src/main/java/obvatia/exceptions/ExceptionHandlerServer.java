package obvatia.exceptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import obvatia.dal.Transaction;

/**
 * The server's exception handler: writes an exception to the server log and turns it into the
 * ServerArchipelException the callers catch (database errors into their own types by the
 * Oracle error code, or by the standard SQL state for other databases such as H2).
 */
public class ExceptionHandlerServer
{
	private static final Logger logger = Logger.getLogger(ExceptionHandlerServer.class);

	/** ORA-00001 unique constraint violated. */
	public static final int DUP_VAL_ON_INDEX = 1;
	/** ORA-00054 resource busy and acquire with NOWAIT specified. */
	public static final int RESOURCE_BUSY = 54;
	/** ORA-00060 deadlock detected while waiting for resource. */
	public static final int DEADLOCK_DETECTED = 60;
	/** ORA-01403 no data found. */
	public static final int NO_DATA_FOUND = 1403;
	/** ORA-02289 sequence does not exist. */
	public static final int SEQ_NOT_FOUND = 2289;
	/** ORA-02291 integrity constraint violated - parent key not found. */
	public static final int INTEGRITY_CONSTRAINT_PARENT = 2291;
	/** ORA-02292 integrity constraint violated - child record found. */
	public static final int INTEGRITY_CONSTRAINT_CHILD = 2292;
	/** ORA-02437 primary key violated. */
	public static final int PRIMARY_KEY_VIOLATED = 2437;
	/** ORA-08004 sequence exceeds MAXVALUE. */
	public static final int SEQ_EXCEEDS_MAXVALUE = 8004;
	/** ORA-30006 resource busy; acquire with WAIT timeout expired. */
	public static final int RESOURCE_BUSY_TIMEOUT = 30006;

	/**
	 * Vendor error codes taken as a lost connection, besides any SQL state of class 08.
	 */
	private static final int[] CONNECTION_LOST = { 1012, 3113, 3114, 3135, 12514, 12541, 17002, 17008, 17410 };

	/** Logs the exception and throws it as a ServerArchipelException. */
	public static void handle(Exception e) throws ServerArchipelException
	{
		// throwException is true, so this overload always throws.
		handle(e, "", "", true, true);
	}

	/**
	 * As handle(e), the text (user name or what was being done) written to the log with it; an
	 * exception already in the server's terms (a ServerArchipelException, e.g. a sequence that
	 * does not exist) is thrown with the text, when not blank, before its message for the user.
	 */
	public static void handle(Exception e, String context) throws ServerArchipelException
	{
		// For a ServerArchipelException the context goes before its message. For another non-SQL
		// exception it prefixes the text: context "Saving" and a NullPointerException without a
		// message give "Saving: java.lang.NullPointerException". For an SQLException it reaches
		// only the log.
		ServerArchipelException sae = toServerException(e, context, e instanceof ServerArchipelException ? context : null);
		writeToLog(e, context, sae);
		throw sae;
	}

	/** Logs the exception, and throws it as a ServerArchipelException if throwException. */
	public static void handle(Exception e, boolean throwException) throws ServerArchipelException
	{
		handle(e, "", "", throwException, true);
	}

	/**
	 * Handles the exception for the user: message (when not blank) is the text of the exception
	 * thrown for it; it is thrown only if throwException and written to the log only if writeToLog.
	 */
	public static void handle(Exception e, String userName, String message, boolean throwException, boolean writeToLog)
			throws ServerArchipelException
	{
		// The context is null here, so userName reaches only the log line, never the exception
		// text.
		ServerArchipelException sae = toServerException(e, null, message);
		// The log text is "[user] message", or the message alone when userName is blank.
		if (writeToLog)
			writeToLog(e, isBlank(userName) ? message : "[" + userName + "] " + nvl(message), sae);
		// When throwException is false, the converted exception serves only the log line.
		if (throwException)
			throw sae;
	}

	/** Writes the exception to the log and goes on: nothing is thrown. */
	public static void handleWithLogOnly(Exception e, String message)
	{
		// The conversion only picks the type name and text shown in the log.
		writeToLog(e, message, toServerException(e, null, null));
	}

	/** Writes the exception with its stack trace to the log. */
	public static void writeExceptionToLog(Exception e, String message)
	{
		logger.error(isBlank(message) ? describe(e) : message + " " + describe(e), e);
	}

	/** Writes an error message to the log. */
	public static void addToLog(String message)
	{
		logger.error(message);
	}

	/** Writes a message to the log as a warning only. */
	public static void addToLogOnly(String message)
	{
		logger.warn(message);
	}

	/** Message levels of writeMessageToDatabase. */
	public static final int MESSAGE_INFORMATION = 1;
	public static final int MESSAGE_WARNING = 2;
	public static final int MESSAGE_ERROR = 3;

	/**
	 * Writes a message for the users to the server messages (table SERVERMESSAGE, in the current
	 * transaction) and to the log; a failure to write it is only logged.
	 */
	public static void writeMessageToDatabase(int messageLevel, String userName, String message, String source, String details)
	{
		// 3 or above logs as ERROR, 2 as WARN, and anything else, 0 and negatives included, as
		// INFO.
		Level level = messageLevel >= MESSAGE_ERROR ? Level.ERROR : (messageLevel == MESSAGE_WARNING ? Level.WARN : Level.INFO);
		logger.log(level, (isBlank(userName) ? "" : "[" + userName + "] ") + message);
		// The row goes through the transaction's connection and is not committed here.
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmt = con.prepareStatement("INSERT INTO SERVERMESSAGE (SERVERMESSAGE_ID, MESSAGELEVEL, USERNAME,"
				+ " MESSAGE, SOURCE, DETAILS, CREATED) VALUES (SEQ_SERVERMESSAGE.NEXTVAL, ?, ?, ?, ?, ?, ?)"))
		{
			stmt.setInt(1, messageLevel);
			stmt.setString(2, userName);
			stmt.setString(3, message);
			stmt.setString(4, source);
			stmt.setString(5, details);
			// CREATED comes from this server's clock, not the database's.
			stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			// Only an SQLException is caught. Any other exception reaches the caller.
			logger.error("Message not written to the database: " + message, e);
		}
	}

	/**
	 * The exception as the ServerArchipelException the callers catch: a ServerArchipelException
	 * as it is (of its type, the message when one is given before its own), a database error as
	 * its own type, anything else as a ServerArchipelException with the exception as cause.
	 */
	static ServerArchipelException toServerException(Exception e, String context, String message)
	{
		// No initCause on this path. Calling initCause(e) on e itself would throw
		// IllegalArgumentException, and withMessage sets the cause on its copy.
		if (e instanceof ServerArchipelException)
			return isBlank(message) ? (ServerArchipelException) e : withMessage((ServerArchipelException) e, message);
		ServerArchipelException sae;
		if (e instanceof SQLException)
			sae = fromSQLException((SQLException) e, message);
		else
		{
			String text = isBlank(message) ? describe(e) : message;
			if (!isBlank(context))
				text = context + ": " + text;
			sae = new ServerArchipelException(text, describe(e));
		}
		// initCause works only once. A constructor that set a cause would make it throw
		// IllegalStateException.
		sae.initCause(e);
		return sae;
	}

	/**
	 * The exception of the same type with the message before its own, its original message kept, caused by it;
	 * the exception itself when its type cannot be built with a message and original message.
	 */
	private static ServerArchipelException withMessage(ServerArchipelException e, String message)
	{
		// Message "Saving" and own message "Lock failed" give "Saving: Lock failed".
		if (!isBlank(e.getMessage()))
			message = message + ": " + e.getMessage();
		ServerArchipelException sae;
		try
		{
			// getConstructor finds only a public (String, String) constructor. Types with only
			// (String) or no arguments, such as ExhaustedResultSetException, fall to the catch.
			sae = e.getClass().getConstructor(String.class, String.class).newInstance(message, e.getOriginalMessage());
		}
		catch (ReflectiveOperationException noSuchConstructor)
		{
			// Returned without the message, so the given text appears only in the log.
			return e;
		}
		sae.initCause(e);
		return sae;
	}

	private static ServerArchipelException fromSQLException(SQLException e, String message)
	{
		// Vendor codes are tested alongside SQL states, and the first matching check wins. A
		// driver error code of 0 matches no constant here. A null state becomes "", so the string
		// tests never see null.
		int code = e.getErrorCode();
		String state = e.getSQLState() == null ? "" : e.getSQLState();
		String original = e.getMessage();
		if (code == NO_DATA_FOUND || state.equals("02000"))
			return new NoDataFoundException(text(message, "No data found!"), original);
		if (code == DUP_VAL_ON_INDEX || code == PRIMARY_KEY_VIOLATED || state.equals("23505"))
			return new UniqueConstrainedException(text(message, "The record already exists (unique constraint violated)."), original);
		if (code == INTEGRITY_CONSTRAINT_PARENT || code == INTEGRITY_CONSTRAINT_CHILD || state.equals("23503") || state.equals("23506"))
			return new IntegrityConstraintException(text(message, "The record is referenced by, or refers to a missing, other record (integrity constraint violated)."), original);
		if (code == DEADLOCK_DETECTED || state.equals("40001"))
			return new DeadlockException(text(message, "Deadlock detected: the data was changed by another user meanwhile."), original);
		if (code == RESOURCE_BUSY || code == RESOURCE_BUSY_TIMEOUT || state.equals("HYT00"))
			return new ResourceBusyException(text(message, "The record is locked by another user. Try again later."), original);
		if (code == SEQ_NOT_FOUND || state.equals("90036"))
			return new SequenceNotFound(text(message, "The sequence does not exist."), original);
		if (code == SEQ_EXCEEDS_MAXVALUE || state.equals("90006"))
			return new SeqNextValFailure(text(message, "The sequence has reached its maximum value."), original);
		// Class 08 is the SQL standard's connection exception class. It is tested after the
		// specific states.
		if (state.startsWith("08") || contains(CONNECTION_LOST, code))
			return new NoDatabaseConnectionException(text(message, "The connection to the database is lost."), original);
		// A null original message shows as "Database error: null".
		return new ServerArchipelException(text(message, "Database error: " + original), original);
	}

	private static void writeToLog(Exception e, String message, ServerArchipelException sae)
	{
		StringBuilder sb = new StringBuilder();
		if (!isBlank(message))
			sb.append(message).append(' ');
		sb.append(sae.getClass().getSimpleName()).append(": ").append(sae.getMessage());
		// The original message is added only when it differs, so it is not logged twice.
		if (!isBlank(sae.getOriginalMessage()) && !sae.getOriginalMessage().equals(sae.getMessage()))
			sb.append(" (").append(sae.getOriginalMessage()).append(')');
		logger.error(sb.toString(), e);
	}

	private static String describe(Exception e)
	{
		// With no message, the class name is used, e.g. "java.lang.NullPointerException".
		return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
	}

	private static String text(String message, String defaultText)
	{
		return isBlank(message) ? defaultText : message;
	}

	private static boolean contains(int[] codes, int code)
	{
		for (int c : codes)
			if (c == code)
				return true;
		return false;
	}

	private static boolean isBlank(String s)
	{
		// Whitespace-only counts as blank, so "  " as message falls back to the default text.
		return s == null || s.trim().isEmpty();
	}

	private static String nvl(String s)
	{
		return s == null ? "" : s;
	}
}
