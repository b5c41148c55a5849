package obvatia.dal.garment;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The FIFO value lots of stock (STOCKVALUEFIFO). */
@Repository
public class PDStockValueFifo implements IPDStockValueFifo
{
	private static final Logger logger = Logger.getLogger(PDStockValueFifo.class);

	/** Deletes the rows of the stock reservation per grade; a failure is logged. */
	@Override
	public void deleteStockValueFifoForStockReservationPerGradeId(Long stockReservationPerGradeId)
	{
		// A failed delete is only logged and not rethrown, so the caller gets no sign of it.
		try
		{
			GarmentJdbc.update("delete from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeId);
		}
		catch ( ServerArchipelException e)
		{
			logger.error("Deleting the STOCKVALUEFIFO rows of stock reservation per grade " + stockReservationPerGradeId + " failed", e);
		}
	}
}
