package obvatia.dal.customer;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The plants (business units) a regional service contract (category 4) covers (PLANTSPERRSCONTRACT). */
@Repository
public class PDPlantsPerRSContract implements IPDPlantsPerRSContract
{
	/** The contract covers the plants of the list and no others. */
	@Override
	public void storeAll(long contractID, List plantsPerContract) throws ServerArchipelException
	{
		// All rows are deleted first, so the list replaces the contract's plants. A null or empty
		// list leaves the contract with none. Each element must be a BusinessUnit.
		GarmentJdbc.update("delete from PLANTSPERRSCONTRACT where CONTRACT_ID = ?", contractID);
		if ( plantsPerContract == null )
			return;
		for ( Object plant : plantsPerContract)
			GarmentJdbc.update("insert into PLANTSPERRSCONTRACT (CONTRACT_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)", contractID,
					((BusinessUnit) plant).getID(), ServerSessionMgr.getCurrentSysUserID(), new Timestamp(System.currentTimeMillis()));
	}
}
