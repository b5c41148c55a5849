package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.invgen.DTOMerchandiseBuyout;
import obvatia.exceptions.ServerArchipelException;

/** The non garment items customers buy out (merchandise buyout). */
public interface IPDNonGarmentMBYO extends IPersistenceDelegateBasic
{
	/** The customer's non garment items bought out up to the date and not yet charged. */
	ArrayList<DTOMerchandiseBuyout> getLinesToInvoice(long customerID, Date date) throws ServerArchipelException;

	/** Records the invoice lines the items were charged on. */
	void updateMBYOInvoiceLine(List<?> items) throws ServerArchipelException;
}
