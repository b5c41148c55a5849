package obvatia.dal.garment;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The stock allocated to back orders of work order line emblems (BACKORDERALLOCATIONWOLE). */
@Repository
public class PDBackOrderAllocationWOLE implements IPDBackOrderAllocationWOLE
{
	private static final Logger logger = Logger.getLogger(PDBackOrderAllocationWOLE.class);

	/** Deletes the rows of the stock reservation per grade; a failure is logged. */
	@Override
	public void deleteBackOrderAllocationWOLEForStockReservationPerGradeId(Long stockReservationPerGradeId)
	{
		// A failure is logged and not rethrown. The caller carries on even when the rows are still
		// there.
		try
		{
			// A null id matches no row, because = null is never true in SQL.
			GarmentJdbc.update("delete from BACKORDERALLOCATIONWOLE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeId);
		}
		catch ( ServerArchipelException e)
		{
			logger.error("Deleting the BACKORDERALLOCATIONWOLE rows of stock reservation per grade " + stockReservationPerGradeId + " failed", e);
		}
	}
}
