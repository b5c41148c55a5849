/*
 * Declares one read, on top of the basic persistence delegate, that returns a quantity for a work
 * order line and a flag.
 */
package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The preparations of work order lines. */
public interface IPDWorkOrderLinePreparation extends IPersistenceDelegateBasic
{
	int getQuantityPreparedNotIssued(boolean notIssuedOnly, long workOrderLineID) throws ServerArchipelException;
}
