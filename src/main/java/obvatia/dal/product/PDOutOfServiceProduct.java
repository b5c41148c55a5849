package obvatia.dal.product;

import org.springframework.stereotype.Repository;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The products taken out of service from a stock reservation per grade (OUTOFSERVICEPRODUCT). */
@Repository
public class PDOutOfServiceProduct implements IPDOutOfServiceProduct
{
	/** Removes the out-of-service products of the stock reservation per grade (the interface lets no failure through: it is logged). */
	@Override
	public void deleteOutOfServiceProductForStockReservationPerGradeId(Long stockReservationPerGradeId)
	{
		try
		{
			GarmentJdbc.update("delete from OUTOFSERVICEPRODUCT where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeId);
		}
		catch ( ServerArchipelException e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
