package obvatia.dal.customer;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.DistribPointBgProtection;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The budget protection of a distribution point's garments against loss, maintenance and repair charges (table DISTRIBPOINTBGPROTECTION). */
@Repository
public class PDDistribPointBgProtection extends PersistenceDelegate<DistribPointBgProtection> implements IPDDistribPointBgProtection
{
	public PDDistribPointBgProtection()
	{
		TABLENAME = "DISTRIBPOINTBGPROTECTION";
		// Protection rows are keyed by the distribution point's id.
		TABLENAME_ID = "DISTRIBUTIONPOINT_ID";
	}

	/** Whether the distribution point's garments are protected against loss charges. */
	@Override
	public boolean isDistribPointProtectedForGarmentLoss(long distributionPointID) throws ServerArchipelException
	{
		// A point with no row counts as unprotected, and so does a point whose rows have no
		// GARMENTLOSS 'Y'.
		return PDQueries.queryLong("select count(*) from DISTRIBPOINTBGPROTECTION where DISTRIBUTIONPOINT_ID = ? and GARMENTLOSS = 'Y'", 0, distributionPointID) > 0;
	}
}
