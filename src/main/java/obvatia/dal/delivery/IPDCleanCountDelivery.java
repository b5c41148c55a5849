package obvatia.dal.delivery;

import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;

/**
 * Only getCleanCountDeliveriesForCleanroomBatch documents -1 as any distribution point; the
 * packing note form does not.
 */
public interface IPDCleanCountDelivery extends IPersistenceDelegate<CleanCountDelivery>
{
	/** The clean count deliveries of the cleanroom batch for the distribution point (-1: any) on the delivery date. */
	List<CleanCountDelivery> getCleanCountDeliveriesForCleanroomBatch(long distributionPointID, long cleanroomBatchID, Date deliveryDate) throws ServerArchipelException;

	/** The clean counts of the cleanroom batch for the distribution point on the delivery date, per customer and delivery point, to be put on packing notes. */
	List<DTOCleanCountsForPackingNote> getCleanCountsForPackingNotes(long distributionPointID, long cleanroomBatchID, Date deliveryDate) throws ServerArchipelException;
}
