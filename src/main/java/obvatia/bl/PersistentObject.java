package obvatia.bl;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of every object that the persistence delegates store: its id (-1 while it is not stored),
 * and the user and time of the last write, which the record-changed check compares.
 */
public class PersistentObject implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks an object not yet stored; equals and hashCode depend on it.
	 */
	private long ID = -1;
	private long systemUserID;
	private Timestamp timestamp;

	public PersistentObject()
	{
	}

	public PersistentObject(long id)
	{
		this.ID = id;
	}

	public long getID()
	{
		return ID;
	}

	public void setID(long id)
	{
		this.ID = id;
	}

	public long getSystemUserID()
	{
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID)
	{
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	/** Takes over the writer and time of the stored row, so that a later store passes the check. */
	public void updateSystemUserAndTimestampFromPOUpdateInfo(POUpdateInfo poUpdateInfo)
	{
		setSystemUserID(poUpdateInfo.getSystemUserID());
		setTimestamp(poUpdateInfo.getTimestamp());
	}

	/** Objects of one class with the same id are one object; objects not stored yet (id -1) only equal themselves. */
	@Override
	public boolean equals(Object other)
	{
		if ( this == other )
			return true;
		// The class is compared exactly, not with instanceof, so a subclass object with the same
		// id is unequal and equals stays symmetric.
		if ( other == null || other.getClass() != getClass() || ID == -1 )
			return false;
		return ((PersistentObject) other).ID == ID;
	}

	@Override
	public int hashCode()
	{
		// Unstored objects hash by identity, matching equals. Setting the id while the object is
		// in a HashSet changes its hash, and the set no longer finds it.
		return ID == -1 ? System.identityHashCode(this) : Long.hashCode(ID);
	}

	/** The id, as the object is written into statement text. */
	@Override
	public String toString()
	{
		return String.valueOf(ID);
	}

	/** A shallow copy: the fields are copied, the objects they refer to are shared. */
	public PersistentObject makeCopy()
	{
		try
		{
			// clone works since the class is Cloneable; the catch is reached only if a subclass's
			// clone throws.
			return (PersistentObject) clone();
		}
		catch ( CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The elements of both lists (either may be null), each once, in their order. */
	public static <T> ArrayList<T> union(List<? extends T> first, List<? extends T> second)
	{
		ArrayList<T> union = new ArrayList<>();
		for ( List<? extends T> list : Arrays.asList(first, second) )
			if ( list != null )
				for ( T element : list )
					if ( !union.contains(element) )
						union.add(element);
		return union;
	}
}
