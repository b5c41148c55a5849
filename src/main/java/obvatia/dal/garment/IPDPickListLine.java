package obvatia.dal.garment;

import obvatia.bl.garment.PickListLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for PickListLine. */
public interface IPDPickListLine extends IPersistenceDelegate<PickListLine>
{
	/** Deletes the rows that refer to the stock reservation per grade; a failure is logged, not thrown. */
	void deletePickListLineForStockReservationPerGradeId(Long stockReservationPerGradeId);
}
