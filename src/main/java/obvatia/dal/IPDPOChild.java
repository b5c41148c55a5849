package obvatia.dal;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;

/** A persistence delegate of objects stored as the children of a parent object. */
public interface IPDPOChild<T extends PersistentObject> extends IPersistenceDelegate<T>
{
	/** The children of the parent. */
	ArrayList<T> loadAll(long parentID) throws ServerArchipelException;

	/**
	 * Creates, stores or removes each child of the parent as its db flag says; with onlyInfo
	 * without the child actions.
	 */
	void storeAll(long parentID, List<T> children, boolean onlyInfo) throws ServerArchipelException;

	/** As storeAll(parentID, children, false). */
	void storeAll(long parentID, List<T> children) throws ServerArchipelException;

	/** Removes the child from its parent. */
	void remove(T po) throws ServerArchipelException;
}
