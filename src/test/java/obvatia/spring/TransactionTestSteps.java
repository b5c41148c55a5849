package obvatia.spring;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

import obvatia.bl.MethodObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;

/** Steps for the transaction tests: each inserts a row into T_TX_STEP in the thread's transaction. */
@Component
public class TransactionTestSteps implements MethodObject
{
	/** Inserts outerID, then innerID in a transaction of its own, then fails. */
	@AbsTransactional(doCommit = true)
	public void insertThenFail(long outerID, long innerID) throws SQLException
	{
		insert(outerID);
		// Called through the proxy, so that the REQUIRES_NEW annotation takes effect; a plain call
		// on this does not pass the proxy.
		runThroughProxy(this).insertInOwnTransaction(innerID);
		// Thrown after the inner step has committed, so only the insert of outerID is rolled back.
		throw new IllegalStateException("the caller fails after its step");
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void insertInOwnTransaction(long id) throws SQLException
	{
		insert(id);
	}

	/** Inserts outerID, then innerID behind a savepoint where it fails; keeps outerID. */
	@AbsTransactional(doCommit = true)
	public void insertWithFailingNestedStep(long outerID, long innerID) throws SQLException
	{
		insert(outerID);
		try
		{
			// Through the proxy, so that the NESTED annotation takes effect.
			runThroughProxy(this).insertNestedThenFail(innerID);
		}
		catch ( IllegalStateException expected)
		{
			// the nested step is undone, this step goes on
		}
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.NESTED)
	public void insertNestedThenFail(long id) throws SQLException
	{
		insert(id);
		throw new IllegalStateException("the nested step fails");
	}

	/**
	 * Uses the thread's connection, so the row belongs to whichever transaction is current.
	 */
	private static void insert(long id) throws SQLException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("INSERT INTO T_TX_STEP (ID) VALUES (?)"))
		{
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
	}
}
