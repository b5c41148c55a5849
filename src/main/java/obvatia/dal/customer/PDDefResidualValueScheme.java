package obvatia.dal.customer;

import org.springframework.stereotype.Repository;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The residual value scheme a market segment's product group gets by default (DEFRESIDUALVALUESCHEME). */
@Repository
public class PDDefResidualValueScheme implements IPDDefResidualValueScheme
{
	/** The default scheme of the market segment and product group; -1 when there is none. */
	@Override
	public long getDefaultResidualValueID(long marketSegmentID, long productGroupID) throws ServerArchipelException
	{
		// The market segment is bound first and the product group second, in placeholder order.
		return GarmentJdbc.queryLong("select RESIDUALVALUESCHEME_ID from DEFRESIDUALVALUESCHEME where MARKETSEGMENT_ID = ? and PRODUCTGROUP_ID = ?", marketSegmentID,
				productGroupID);
	}
}
