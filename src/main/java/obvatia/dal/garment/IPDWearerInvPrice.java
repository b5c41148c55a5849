package obvatia.dal.garment;

import java.sql.Date;

import obvatia.bl.garment.WearerInvPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the prices of a wearer inventory line, each valid from its start date. */
public interface IPDWearerInvPrice extends IPDPOChild<WearerInvPrice>
{
	/** The price of the inventory line that applies today; null when it has none. */
	WearerInvPrice getActualPrice(long wearerInventoryID) throws ServerArchipelException;

	/** The price of the inventory line that applies on the date; null when it has none. */
	WearerInvPrice getActualPrice(long wearerInventoryID, Date date) throws ServerArchipelException;
}
