/*
 * Persistence contract for RouteControlRADownload with only the generic IPersistenceDelegate
 * operations.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControlRADownload;
import obvatia.dal.IPersistenceDelegate;

public interface IPDRouteControlRADownload extends IPersistenceDelegate<RouteControlRADownload>
{
}
