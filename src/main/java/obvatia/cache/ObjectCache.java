package obvatia.cache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import obvatia.bl.PersistentObject;

/**
 * One cache of a transaction: persistent objects by class and id (a copy of each is kept, so
 * later changes to the loaded object don't change the cache), or any values by a key.
 */
public class ObjectCache
{
	/** The key of a persistent object: its class and id. */
	private static final class POKey
	{
		private final Class<?> type;
		private final long id;

		POKey(Class<?> type, long id)
		{
			this.type = type;
			this.id = id;
		}

		@Override
		public boolean equals(Object o)
		{
			// Classes are compared by identity, so an object of a subclass never matches a key of
			// its superclass with the same id.
			return o instanceof POKey && ((POKey) o).type == type && ((POKey) o).id == id;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(type, id);
		}
	}

	private final Map<Object, Object> entries = new HashMap<>();

	/** The object (a persistent object, by its class and id) or the key is in the cache. */
	public boolean isCached(Object objectOrKey)
	{
		return entries.containsKey(key(objectOrKey));
	}

	/** Keeps a copy of the persistent object under its class and id. */
	public void addToCache(PersistentObject po)
	{
		entries.put(key(po), po.makeCopy());
	}

	public void addToCache(Object key, Object value)
	{
		entries.put(key(key), value);
	}

	/** The value kept under the key (or the copy kept for a persistent object); null if none. */
	public Object get(Object objectOrKey)
	{
		return entries.get(key(objectOrKey));
	}

	public void removeFromCache(Object objectOrKey)
	{
		entries.remove(key(objectOrKey));
	}

	/** Copies the fields of the cached object of target's class with that id into target; false if none is cached. */
	public boolean copyValues(PersistentObject target, long id)
	{
		// Looks up by the target's runtime class, so only a copy cached under exactly that class
		// is found.
		Object cached = entries.get(new POKey(target.getClass(), id));
		if (cached == null)
			return false;
		// Walks from the cached copy's class up to Object and copies each declared field. Static
		// and final fields are left as the target has them.
		for ( Class<?> c = cached.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for ( Field f : c.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
					continue;
				try
				{
					f.setAccessible(true);
					f.set(target, f.get(cached));
				}
				catch ( IllegalAccessException e)
				{
					throw new IllegalStateException("Cannot copy " + f, e);
				}
			}
		}
		return true;
	}

	public void clear()
	{
		entries.clear();
	}

	public int size()
	{
		return entries.size();
	}

	/**
	 * Two loaded instances of the same class and id map to one entry, and a later addToCache
	 * replaces the earlier copy.
	 */
	private static Object key(Object objectOrKey)
	{
		if (objectOrKey instanceof PersistentObject)
		{
			PersistentObject po = (PersistentObject) objectOrKey;
			return new POKey(po.getClass(), po.getID());
		}
		// Any other key is used as given, null included, so it is equal to keys only by its own
		// equals.
		return objectOrKey;
	}
}
