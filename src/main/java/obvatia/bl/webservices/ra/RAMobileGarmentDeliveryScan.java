package obvatia.bl.webservices.ra;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.dto.ra.TransactionDTO;

/** The on-site garment delivery scans of the route assistant (types 803 and 808), logged per upload. */
@Service
@Scope("prototype")
public class RAMobileGarmentDeliveryScan extends RAMobileTransactionImport
{
	/**
	 * Counts of the current run. startLogging resets them and stopLogging reports them.
	 */
	private int processed;
	private int failed;

	/** Starts the log of a run of delivery scans. */
	public void startLogging()
	{
		processed = 0;
		failed = 0;
		writeMessage("START Processing on-site garment delivery scans for user " + username, 2);
	}

	/** Ends the log of the run with its counts. */
	public void stopLogging()
	{
		writeMessage("END Processing on-site garment delivery scans: " + processed + " stored, " + failed + " failed", 2);
	}

	/** Stores the delivery scan at the stop of the transaction as a route transaction to be processed; the stop (as loaded for logging) names it in the log. */
	public void processGarmentDeliveryTransaction(TransactionDTO transaction, Stop stop, String appVersion)
	{
		// A failing scan is counted and logged but not rethrown, so the other scans of the upload
		// are still stored.
		try
		{
			RouteTransaction rt = toRouteTransaction(transaction);
			// The ID returned by create is set back on the route transaction.
			rt.setID(pdRouteTransaction.create(rt));
			processed++;
			// A missing stop is logged as stop -1.
			writeMessage("Stored garment delivery scan " + transaction.getString1() + " at stop " + (stop != null ? stop.getStopNumber() : -1), 6);
		}
		catch (Exception e)
		{
			failed++;
			writeError("Error while storing garment delivery scan " + transaction.getString1(), e);
		}
	}
}
