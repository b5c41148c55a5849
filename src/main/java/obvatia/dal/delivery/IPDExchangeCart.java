package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCart;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.List;

/**
 * getCustomersForDate takes the action as a long and the dialog name as a string, besides the
 * criteria.
 */
public interface IPDExchangeCart extends IPersistenceDelegate<ExchangeCart>
{
	/**
	 * Keyed by container id only.
	 */
	boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException;

	/** The customers (with their delivery schemes) that the criteria select for the exchange cart action. */
	List<DTOCustomerPerExchangeCarts> getCustomersForDate(SelectionCriteria criteria, long exchangeCartAction, String dialogName) throws ServerArchipelException;
}
