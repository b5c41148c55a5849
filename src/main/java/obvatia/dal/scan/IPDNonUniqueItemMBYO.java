package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.dto.invgen.DTOMerchandiseBuyout;

/** The made-by-your-order charges of non-unique items. */
public interface IPDNonUniqueItemMBYO extends IPersistenceDelegateBasic
{
	/**
	 * Works on one work order line, unlike the invoicing methods below that go by customer and
	 * date.
	 */
	void updateChargeAfterDate(long workOrderLineID) throws ServerArchipelException;

	/** The customer's items bought out up to the date and not yet charged. */
	ArrayList<DTOMerchandiseBuyout> getLinesToInvoice(long customerID, Date date) throws ServerArchipelException;

	/** Records the invoice lines the items were charged on. */
	void updateMBYOInvoiceLine(List<?> items) throws ServerArchipelException;
}
