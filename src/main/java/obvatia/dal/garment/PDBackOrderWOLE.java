package obvatia.dal.garment;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The back orders of work order line emblems (BACKORDERWOLE). */
@Repository
public class PDBackOrderWOLE implements IPDBackOrderWOLE
{
	private static final Logger logger = Logger.getLogger(PDBackOrderWOLE.class);

	/** Deletes the rows of the stock reservation per grade; a failure is logged. */
	@Override
	public void deleteBackOrderWOLEForStockReservationPerGradeId(Long stockReservationPerGradeId)
	{
		// A failure is logged and not rethrown, so the caller carries on with the rows left in
		// place.
		try
		{
			// A null id deletes nothing, because = null is never true in SQL.
			GarmentJdbc.update("delete from BACKORDERWOLE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeId);
		}
		catch ( ServerArchipelException e)
		{
			logger.error("Deleting the BACKORDERWOLE rows of stock reservation per grade " + stockReservationPerGradeId + " failed", e);
		}
	}
}
