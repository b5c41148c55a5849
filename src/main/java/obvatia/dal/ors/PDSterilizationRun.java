package obvatia.dal.ors;

import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** The sterilization runs (STERILIZATIONRUN) of OR packs (UNIQUEORPACKSTERILE). */
@Repository
public class PDSterilizationRun implements IPDSterilizationRun
{
	/** The charge number of the latest sterilization run the unique item went through. */
	@Override
	public String getChargeNumberForUniqueItem(long uniqueItemID) throws ServerArchipelException, SQLException
	{
		// "Latest" means the highest run ID, not a date. Runs without a charge number are skipped.
		return ORSSql.queryFirst("select SR.CHARGENUMBER from STERILIZATIONRUN SR join UNIQUEORPACKSTERILE S on S.STERILIZATIONRUN_ID = SR.STERILIZATIONRUN_ID "
				+ "where S.UNIQUEITEM_ID = ? and SR.CHARGENUMBER is not null order by SR.STERILIZATIONRUN_ID desc", rs -> rs.getString(1), uniqueItemID);
	}
}
