package obvatia.bl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

import obvatia.bl.billing.BillingService;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.scan.ReturnToStockService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

/**
 * Base of the server's services: the current session, logging, the helper service and loading
 * objects of any persistent class through that class's persistence delegate.
 */
public abstract class GenericService
{
	/**
	 * getClass() names the logger after the concrete service.
	 */
	protected final Logger logger = Logger.getLogger(getClass());

	protected HelperService helperService;

	/** the other services, filled by type like every bean field */
	protected BillingService billingService;
	protected ContractService contractService;
	protected CustomerService customerService;
	protected DeliveryService deliveryService;
	protected GarmentService garmentService;
	protected ScanService scanService;
	protected StockRoomService stockRoomService;
	protected ReturnToStockService returnToStockService;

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
		return ABSResourceBundle.getBundle(name, session != null ? session.getLocale() : Locale.getDefault());
	}

	/** A new object of the class with the id, loaded with its details. */
	public <X extends PersistentObject> X genericLoad(long id, Class<X> poClass) throws ServerArchipelException
	{
		// The class needs a public constructor taking a long id; the delegate then fills the
		// object in place.
		X po = newInstance(id, poClass);
		delegate(poClass).load(po);
		return po;
	}

	/** A new object of the class with the id, its own row loaded. */
	public <X extends PersistentObject> X genericLoadInfo(long id, Class<X> poClass) throws ServerArchipelException
	{
		X po = newInstance(id, poClass);
		delegate(poClass).loadInfo(po);
		return po;
	}

	/** Creates the object through the delegate of its class; returns the new id. */
	public <X extends PersistentObject> long genericCreate(X po) throws ServerArchipelException
	{
		return delegateOf(po).create(po);
	}

	/** Stores the object through the delegate of its class. */
	public <X extends PersistentObject> void genericStore(X po) throws ServerArchipelException
	{
		delegateOf(po).store(po);
	}

	/**
	 * The cast holds because po is an X. Its runtime class may be a subclass of X, and then that
	 * subclass's delegate is used.
	 */
	@SuppressWarnings("unchecked")
	static <X extends PersistentObject> IPersistenceDelegate<X> delegateOf(X po)
	{
		return delegate((Class<X>) po.getClass());
	}

	/** The objects of the class that match the criteria (all of them for null), through the class's delegate. */
	public <X extends PersistentObject> ArrayList<X> genericGetAll(SelectionCriteria sc, Class<X> poClass) throws ServerArchipelException
	{
		PersistenceDelegate<X> pd = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		return pd.getCollection(sc);
	}

	/** Removes every child of the parent through the child delegate of the class. */
	public <X extends PersistentObject> void genericRemoveAll(long parentID, Class<X> poClass) throws ServerArchipelException
	{
		// Throws IllegalStateException, before any database access, when the class's delegate
		// keeps no children.
		childDelegate(poClass).removeAll(parentID);
	}

	/**
	 * Static and package-private, so GenericManager reaches the same delegates without a service
	 * instance.
	 */
	static <X extends PersistentObject> IPersistenceDelegate<X> delegate(Class<X> poClass)
	{
		return PersistenceDelegate.getPersistenceDelegateByPO(poClass);
	}

	/**
	 * Only a PDPOChild delegate can load or remove by parent id. Any other delegate is rejected
	 * here rather than failing later.
	 */
	static <X extends PersistentObject> PDPOChild<X> childDelegate(Class<X> poClass)
	{
		IPersistenceDelegate<X> pd = delegate(poClass);
		if ( !(pd instanceof PDPOChild) )
			throw new IllegalStateException("The persistence delegate of " + poClass.getName() + " keeps no children");
		return (PDPOChild<X>) pd;
	}

	static <X extends PersistentObject> ArrayList<X> loadAll(long parentID, Class<X> poClass) throws ServerArchipelException
	{
		return childDelegate(poClass).loadAll(parentID);
	}

	/**
	 * getConstructor finds only a public constructor with exactly one long parameter. Every
	 * reflective failure ends in the catch, an exception thrown inside the constructor
	 * (InvocationTargetException) as well, and e.toString() carries which one it was.
	 */
	static <X extends PersistentObject> X newInstance(long id, Class<X> poClass) throws ServerArchipelException
	{
		try
		{
			Constructor<X> constructor = poClass.getConstructor(long.class);
			return constructor.newInstance(id);
		}
		catch ( ReflectiveOperationException e)
		{
			throw new ServerArchipelException(poClass.getName() + " has no public constructor taking its id", e.toString());
		}
	}
}
