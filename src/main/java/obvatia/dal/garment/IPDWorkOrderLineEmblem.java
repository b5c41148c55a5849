package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.dal.IPDPOChild;

/** Persistence of the emblems of a work order line. */
public interface IPDWorkOrderLineEmblem extends IPDPOChild<WorkOrderLineEmblem>
{
}
