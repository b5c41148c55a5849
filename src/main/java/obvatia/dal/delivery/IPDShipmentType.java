/*
 * Persistence contract for shipment types; adds nothing to IPersistenceDelegateBasic.
 */
package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;

public interface IPDShipmentType extends IPersistenceDelegateBasic
{
}
