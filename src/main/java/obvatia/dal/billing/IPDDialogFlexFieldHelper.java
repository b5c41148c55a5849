package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;

/**
 * Loads and stores the flex field values of an object, kept per dialog (the object's class name).
 */
public interface IPDDialogFlexFieldHelper<T>
{
	void loadFlexFields(T po, String dialogName) throws ServerArchipelException;

	/**
	 * Uses the same dialogName key as loadFlexFields, so a load and a store for one object must
	 * pass the same name.
	 */
	void storeFlexFields(T po, String dialogName) throws ServerArchipelException;
}
