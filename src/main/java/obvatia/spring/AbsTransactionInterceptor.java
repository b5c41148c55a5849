package obvatia.spring;

import java.sql.Savepoint;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;

/**
 * Runs a call to an AbsTransactional method within the thread's transaction as its propagation
 * says. The outermost boundary of a thread (and every REQUIRES_NEW one) owns the transaction: it
 * ends it when the call returns, committing when it or a boundary that joined it asked for a
 * commit, rolling back otherwise and whenever the call throws.
 */
public class AbsTransactionInterceptor implements MethodInterceptor
{
	/** the boundary that owns the thread's transaction now; null outside any */
	private static final ThreadLocal<Scope> scope = new ThreadLocal<>();

	private static class Scope
	{
		boolean commit;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable
	{
		Object target = invocation.getThis();
		AbsTransactional annotation = AbsTransactionalAdvisor.findAnnotation(invocation.getMethod(),
				target != null ? target.getClass() : null);
		// Unannotated methods of a proxied class pass straight through and leave the thread's
		// scope alone.
		if ( annotation == null )
			return invocation.proceed();
		// batchMode counts as a request to commit.
		boolean doCommit = annotation.doCommit() || annotation.batchMode();
		Scope owner = scope.get();
		switch ( annotation.propagation())
		{
			case REQUIRES_NEW:
				return runInNewTransaction(invocation, doCommit);
			case NESTED:
				// NESTED with no boundary around it acts as REQUIRED; inside one, a failure undoes
				// only its own work.
				return owner == null ? runAsOwner(invocation, doCommit) : runBehindSavepoint(invocation, doCommit, owner);
			case SUPPORTS:
				return owner == null ? runWithoutOwner(invocation, doCommit) : join(invocation, doCommit, owner);
			case REQUIRED:
			default:
				return owner == null ? runAsOwner(invocation, doCommit) : join(invocation, doCommit, owner);
		}
	}

	/** true while the current thread runs inside a transactional boundary */
	public static boolean isInTransactionalCall()
	{
		return scope.get() != null;
	}

	private static Object join(MethodInvocation invocation, boolean doCommit, Scope owner) throws Throwable
	{
		// A joined call that throws never sets the flag; the owner rolls back only if the
		// exception also leaves the owner's own call.
		Object result = invocation.proceed();
		if ( doCommit )
			owner.commit = true;
		return result;
	}

	private static Object runAsOwner(MethodInvocation invocation, boolean doCommit) throws Throwable
	{
		Scope own = new Scope();
		own.commit = doCommit;
		scope.set(own);
		boolean completed = false;
		try
		{
			Object result = invocation.proceed();
			completed = true;
			return result;
		}
		finally
		{
			// The scope is removed before the end, so code run while ending sees no transactional
			// call.
			scope.remove();
			// Commits only when the call returned normally and a commit was asked for by this
			// boundary or by one that joined it.
			Transaction.end(completed && own.commit);
		}
	}

	private static Object runInNewTransaction(MethodInvocation invocation, boolean doCommit) throws Throwable
	{
		// The outer scope is remembered because runAsOwner removes the thread's scope on exit; it
		// is put back once the suspended transaction resumes.
		Scope outer = scope.get();
		Transaction suspended = Transaction.suspend();
		try
		{
			return runAsOwner(invocation, doCommit);
		}
		finally
		{
			// Resumed in finally, so the outer transaction comes back even when the new one's call
			// throws.
			Transaction.resume(suspended);
			if ( outer != null )
				scope.set(outer);
		}
	}

	private static Object runBehindSavepoint(MethodInvocation invocation, boolean doCommit, Scope owner) throws Throwable
	{
		Savepoint savepoint = Transaction.setSavepoint();
		Object result;
		try
		{
			result = invocation.proceed();
		}
		catch ( Throwable t)
		{
			// Only the work done since the savepoint is undone; the exception still reaches the
			// owner, which rolls back everything unless it catches it.
			Transaction.rollback(savepoint);
			throw t;
		}
		Transaction.releaseSavepoint(savepoint);
		if ( doCommit )
			owner.commit = true;
		return result;
	}

	/**
	 * SUPPORTS outside any boundary: boundaries called from here own their own transactions; a
	 * transaction the method itself left open is ended as doCommit says.
	 */
	private static Object runWithoutOwner(MethodInvocation invocation, boolean doCommit) throws Throwable
	{
		// A transaction already open before the call is left open, since this call did not start
		// it.
		boolean wasActive = Transaction.isActive();
		boolean completed = false;
		try
		{
			Object result = invocation.proceed();
			completed = true;
			return result;
		}
		finally
		{
			if ( !wasActive )
				Transaction.end(completed && doCommit);
		}
	}
}
