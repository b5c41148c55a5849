/*
 * Adds a lookup of one web service log entry by code and type strings.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.WebServiceLog;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for WebServiceLog records.
 */
public interface IPDWebServiceLog extends IPersistenceDelegate<WebServiceLog>
{
	public WebServiceLog getWebSrvLog(String code, String type) throws ServerArchipelException;
}
