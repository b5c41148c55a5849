package obvatia.dal.garment;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The stock reserved for the emblems of work order lines (WORKORDERLINEEMBLEMRESERVATION). */
@Repository
public class PDWorkOrderLineEmblemReservation implements IPDWorkOrderLineEmblemReservation
{
	private static final Logger logger = Logger.getLogger(PDWorkOrderLineEmblemReservation.class);

	/** Deletes the rows of the stock reservation per grade; a failure is logged. */
	@Override
	public void deleteWorkOrderLineEmblemReservationForStockReservationPerGradeId(Long stockReservationPerGradeId)
	{
		// A failure is logged and not thrown, so the caller carries on with the rows still
		// present.
		try
		{
			GarmentJdbc.update("delete from WORKORDERLINEEMBLEMRESERVATION where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeId);
		}
		catch ( ServerArchipelException e)
		{
			logger.error("Deleting the WORKORDERLINEEMBLEMRESERVATION rows of stock reservation per grade " + stockReservationPerGradeId + " failed", e);
		}
	}
}
