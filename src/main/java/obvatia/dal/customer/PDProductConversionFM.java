package obvatia.dal.customer;

import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The finishing methods a product conversion converts and the one each becomes (PRODUCTCONVERSIONFM). */
@Repository
public class PDProductConversionFM implements IPDProductConversionFM
{
	/**
	 * Moves the conversion's rows from a source finishing method (or, with -1 there, from a
	 * destination finishing method) to the new finishing method; the number of rows moved.
	 */
	@Override
	public int updateFinishingMethodID(long productConversionID, long sourceFinishingMethodID, long destinationFinishingMethodID, long newFinishingMethodID) throws ServerArchipelException
	{
		// A source of -1 switches both the SET and the WHERE to the destination column. For
		// example, source -1, destination 5, new 8 turns DESTINATIONFINISHINGMETHOD_ID 5 into 8
		// and leaves the source column unchanged.
		String column = sourceFinishingMethodID != -1 ? "SOURCEFINISHINGMETHOD_ID" : "DESTINATIONFINISHINGMETHOD_ID";
		return GarmentJdbc.update("update PRODUCTCONVERSIONFM set " + column + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSION_ID = ? and " + column + " = ?",
				newFinishingMethodID, ServerSessionMgr.getCurrentSysUserID(), new Timestamp(System.currentTimeMillis()), productConversionID,
				sourceFinishingMethodID != -1 ? sourceFinishingMethodID : destinationFinishingMethodID);
	}
}
