package obvatia.dal.garment;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The quantities prepared for work order lines before they are issued (WORKORDERLINEPREPARATION, ISSUED Y once issued). */
@Repository
public class PDWorkOrderLinePreparation implements IPDWorkOrderLinePreparation
{
	/** The quantity prepared for the line; notIssuedOnly: only the preparations not issued yet. */
	@Override
	public int getQuantityPreparedNotIssued(boolean notIssuedOnly, long workOrderLineID) throws ServerArchipelException
	{
		// With notIssuedOnly, "Y" makes the first test false, so only rows whose ISSUED is N or
		// NULL count. Otherwise every row counts. No rows sum to 0.
		return (int) GarmentJdbc.queryLong("select nvl(sum(QUANTITY), 0) from WORKORDERLINEPREPARATION where WORKORDERLINE_ID = ? "
				+ "and (? = 'N' or nvl(ISSUED, 'N') = 'N')", workOrderLineID, notIssuedOnly ? "Y" : "N");
	}
}
