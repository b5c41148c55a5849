package obvatia.dal.garment;

import java.util.List;

import obvatia.bl.garment.SQStockCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The stock charges of the status quo. */
public interface IPDSQStockCharge extends IPersistenceDelegate<SQStockCharge>
{
	/** The customer's stock charges of the business unit not yet invoiced. */
	List<SQStockCharge> getLinesToInvoice(long customerID, long businessUnitID) throws ServerArchipelException;

	/** Links the customer's stock charges of the business unit not yet invoiced to the invoice. */
	void setLinesToInvoiced(long customerID, long businessUnitID, long invoiceHeaderID) throws ServerArchipelException;
}
