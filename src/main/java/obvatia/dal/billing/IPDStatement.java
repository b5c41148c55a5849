/*
 * Query contract for statements, not an IPersistenceDelegate. It covers reads by open charges and
 * bill-to customer link, a reprint search, a SelectionCriteria collection of InvoiceHeader, and
 * InvoiceDTO lists per customer.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDStatement
{

	/**
	 * Both the list passed in and the result are raw ArrayLists.
	 */
	ArrayList getStatementsForOpenCharges(ArrayList openCharges, long billToCustomerLink_ID) throws ServerArchipelException;

	ArrayList getStatementsForReprint(Date date1, long id2, long id3, int type4, long id5, String code6, String code7, long id8, long id9) throws ServerArchipelException;

	ArrayList<InvoiceHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException;

	List<InvoiceDTO> getStatemens(List<Long> customerIDList, double raVersion) throws ServerArchipelException;
}
