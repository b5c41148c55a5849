package obvatia.dal.customer;

import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PriceListPerMarketSegment records.
 */
public interface IPDPriceListPerMarketSegment extends IPersistenceDelegate<PriceListPerMarketSegment>
{

}
