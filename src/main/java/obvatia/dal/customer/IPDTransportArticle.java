/*
 * Adds one parameterless lookup of a default transport article to the generic delegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.TransportArticle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for TransportArticle records.
 */
public interface IPDTransportArticle extends IPersistenceDelegate<TransportArticle>
{
	public TransportArticle getDefaultTransportArticle() throws ServerArchipelException;
}
