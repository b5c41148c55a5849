package obvatia.bl.webservices.ra;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.dto.ra.TransactionDTO;

/** The one-off orders of the route assistant (types 360 to 362). */
@Service
@Scope("prototype")
public class RAMobileOneOffOrdering extends RAMobileTransactionImport
{
	/** Stores the one-off order transactions as route transactions to be processed. */
	public void processAllOneOffOrderTransactions(List<TransactionDTO> oneOffOrderTransactions)
	{
		// The caller sets username before this call. It appears only in the log label of the
		// import and is not stored on the transactions.
		storeTransactions(oneOffOrderTransactions, "One Off Order (user " + username + ")");
	}
}
