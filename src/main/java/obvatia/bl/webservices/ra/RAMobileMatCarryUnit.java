package obvatia.bl.webservices.ra;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

/** The mat transport of the route assistant: its transactions (types 420 to 431) and the mat carry units on the route controls. */
@Service
@Scope("prototype")
public class RAMobileMatCarryUnit extends RAMobileTransactionImport
{
	/** Stores the mat transport transactions as route transactions to be processed. */
	public void processMatTransportTransactions(List<TransactionDTO> matTransportTransactions)
	{
		// The shared import does the storing. A null or empty list only logs a message, and a
		// transaction that fails to store is logged and skipped while the rest are still stored.
		storeTransactions(matTransportTransactions, "Mat Transport");
	}

	/** The containers (mat carry units) still loaded on the route control are unloaded at its end. */
	public void processRouteControlContainers(long routeControlID) throws ServerArchipelException
	{
		// Only rows that are not yet unloaded (UNLOADED null or 'N') are updated, so a second call
		// for the same route control changes nothing. All rows of one call get the same unload
		// timestamp.
		int unloaded = GarmentJdbc.update("update ROUTECONTROLCONTAINER set UNLOADED = ?, UNLOADTIMESTAMP = ? where ROUTECONTROL_ID = ? and nvl(UNLOADED, 'N') = 'N'",
				"Y", new Timestamp(System.currentTimeMillis()), routeControlID);
		writeMessage("Unloaded " + unloaded + " mat carry units of route control " + routeControlID, 2);
	}
}
