/*
 * Persistence contract for VertexTransactionLog. It adds a SelectionCriteria search, error updates
 * per batch or per invoice line, the related invoice headers, and yes-or-no checks on a product
 * and a batch.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.VertexTransactionLog;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence of the Vertex tax transaction log. */
public interface IPDVertexTransactionLog extends IPersistenceDelegate<VertexTransactionLog>
{
	ArrayList<VertexTransactionLog> getCollection(SelectionCriteria sc) throws ServerArchipelException;

	void updateErrorCauseAndType(long batchID, String rootCause, String exceptionType) throws ServerArchipelException;

	/**
	 * Targets one invoice line in the batch by invoice number and line number, whereas
	 * updateErrorCauseAndType is keyed by batch ID alone.
	 */
	void updateErrorTextForInvoiceAndLine(long batchID, long invoiceNumber, long invoiceLineNumber, String errorMessage) throws ServerArchipelException;

	List<InvoiceHeader> getListOfInvoicesFromVertexTransactionLog(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	boolean isProductForTaxOnlyAdjustmentInd(long productID) throws ServerArchipelException;

	boolean shouldSkipBatch(long vertexBatchId) throws ServerArchipelException;
}
