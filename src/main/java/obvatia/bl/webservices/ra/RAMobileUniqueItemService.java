package obvatia.bl.webservices.ra;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.dto.ra.TransactionDTO;

/** The unique item service transactions of the route assistant (types 850 to 856). */
@Service
@Scope("prototype")
public class RAMobileUniqueItemService extends RAMobileTransactionImport
{
	/** Stores the service transactions as route transactions to be processed. */
	public void processAllServiceTransactions(List<TransactionDTO> serviceTransactions)
	{
		// A null or empty list only logs a message through the shared import. Each stored
		// transaction waits with process status 0.
		storeTransactions(serviceTransactions, "Unique Item Service");
	}
}
