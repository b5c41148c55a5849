package obvatia.dal.billing;

import obvatia.bl.billing.VertexBatchControl;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the batches of invoices sent to the tax service. */
public interface IPDVertexBatchControl extends IPersistenceDelegate<VertexBatchControl>
{
	/** The status of the batch with the given batch id. */
	int getBatchStatus(long batchID) throws ServerArchipelException;

	/** Sets the status of the batch with the given batch id. */
	void updateVertexBatchControlStatus(long batchID, int status) throws ServerArchipelException;

	/** Sets the tax status of the invoice headers of the batch to the given failed status. */
	void updateInvoiceHeaderTaxStatusToFailed(VertexBatchControl vbc, String taxStatus) throws ServerArchipelException;
}
