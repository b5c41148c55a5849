package obvatia.bl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.log4j.Logger;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.CreditFlowService;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.product.ProductService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.AbsTransactionProxyCreator;
import obvatia.util.ABSResourceBundle;

/**
 * Base of the managers the clients call: the current session, logging, the helper service,
 * generic access to any persistent class (its writes ask for the commit, as the managers' own
 * writing methods do) and the manager's own Spring proxy.
 */
public abstract class GenericManager
{
	/**
	 * getClass() gives each concrete manager its own logger name, not GenericManager's.
	 */
	protected final Logger logger = Logger.getLogger(getClass());

	protected HelperService helperService;

	/** the other services, filled by type like every bean field */
	protected BillingService billingService;
	protected ContractService contractService;
	protected CustomerService customerService;
	protected ProductService productService;
	protected ApplicationAccessService applicationAccessService;
	protected CreditFlowService creditFlowService;

	/** the session of the current call */
	public Session getSession()
	{
		return ServerSessionMgr.getCurrentSession();
	}

	/** the server's messages in the language of the current session */
	public ABSResourceBundle getResourceBundle()
	{
		Session session = getSession();
		// Without a current session, the messages come in the JVM's default locale.
		return ABSResourceBundle.getBundle(ABSResourceBundle.SERVER_MESSAGES, session != null ? session.getLocale() : Locale.getDefault());
	}

	/** the named message bundle in the language of the current session */
	public ABSResourceBundle getResourceBundle(String name)
	{
		Session session = getSession();
		// Without a current session, the named bundle is taken in the JVM's default locale.
		return ABSResourceBundle.getBundle(name, session != null ? session.getLocale() : Locale.getDefault());
	}

	/**
	 * The object as seen through its Spring proxy, so that calls on it apply their
	 * AbsTransactional annotations (a call on this itself would not).
	 */
	public <T> T runThroughProxy(T object)
	{
		return AbsTransactionProxyCreator.proxyOf(object);
	}

	/** A new object of the class with the id, loaded with its details. */
	public <X extends PersistentObject> X genericLoad(long id, Class<X> poClass) throws ServerArchipelException
	{
		// The class needs a public constructor taking its id as a long; without one, newInstance
		// throws ServerArchipelException before any load.
		X po = GenericService.newInstance(id, poClass);
		GenericService.delegate(poClass).load(po);
		return po;
	}

	/** As genericLoad(id, poClass); without logError a failure is thrown without being written to the log. */
	public <X extends PersistentObject> X genericLoad(long id, Class<X> poClass, boolean logError) throws ServerArchipelException
	{
		X po = GenericService.newInstance(id, poClass);
		GenericService.delegate(poClass).load(po, logError);
		return po;
	}

	/** Creates the object through the delegate of its class; returns the new id. */
	@AbsTransactional(doCommit = true)
	public <X extends PersistentObject> long genericCreate(X po) throws ServerArchipelException
	{
		// The delegate is picked by the runtime class of po, so a subclass object is created by
		// the subclass's delegate.
		return GenericService.delegateOf(po).create(po);
	}

	/** Stores the object through the delegate of its class. */
	@AbsTransactional(doCommit = true)
	public <X extends PersistentObject> void genericUpdate(X po) throws ServerArchipelException
	{
		GenericService.delegateOf(po).store(po);
	}

	/** The children of the parent, loaded by the child delegate of the class. */
	public <X extends PersistentObject> ArrayList<X> genericLoadAll(long parentID, Class<X> poClass) throws ServerArchipelException
	{
		// Throws IllegalStateException when the class's delegate is no PDPOChild.
		return GenericService.loadAll(parentID, poClass);
	}

	/** Removes the object of the class with the id. */
	@AbsTransactional(doCommit = true)
	public <X extends PersistentObject> void genericDelete(long id, Class<X> poClass) throws ServerArchipelException
	{
		GenericService.delegate(poClass).remove(id);
	}

	/**
	 * Sets one column of the row of the class's table whose keyColumn is id; NoDataFoundException
	 * when there is no such row.
	 */
	@AbsTransactional(doCommit = true)
	public <X extends PersistentObject> void genericUpdateColumn(Class<X> poClass, String table, String column, String keyColumn, long id,
			Object value) throws ServerArchipelException
	{
		// updateColumns also returns 0 when ExceptionHandlerServer.handle returns after an
		// SQLException, so that case also ends in NoDataFoundException. poClass only names the
		// class in the message; the caller gives the table and key column.
		if ( helperService.updateColumns(table, keyColumn, id, Collections.singletonMap(column, value)) == 0 )
			throw new NoDataFoundException("No " + poClass.getSimpleName() + " row in " + table + " with " + keyColumn + " " + id, null);
	}
}
