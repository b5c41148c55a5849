package obvatia.dal.pwb;

import java.util.ArrayList;

import obvatia.exceptions.ServerArchipelException;

/** The finishing methods that the clients of a residential customer are filtered on per product. */
public interface IPDClientProdFinishingMethod
{
	/** The clients of the customer with a filter on the product and finishing method. */
	ArrayList<Long> getALLClientProductFinishingMethodFilter(long customerID, long productID, long finishingMethodID) throws ServerArchipelException;

	/** Moves the client's unique resident items of the product from the old finishing method to the new one. */
	void updateURIBeforeRemove(long clientID, long productID, long oldFinishingMethodID, long newFinishingMethodID) throws ServerArchipelException;

	/** Removes the filters of the customer's clients on the product and finishing method. */
	void removeAllForPLPC(long customerID, long productID, long finishingMethodID) throws ServerArchipelException;
}
