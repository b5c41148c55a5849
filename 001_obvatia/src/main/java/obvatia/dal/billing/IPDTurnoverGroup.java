package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.IPersistenceDelegate;

public interface IPDTurnoverGroup extends IPersistenceDelegate<TurnoverGroup>
{

	TurnoverGroup getTurnoverGroupForInvoiceLineSubType(long invoiceLineTypeID, long subType) throws ServerArchipelException;

	String getTurnoverGroupCodeForInvoiceLineType(int invLineType) throws ServerArchipelException;

	String getRentTurnoverGroupCodeForProduct(long productID) throws ServerArchipelException;

	ArrayList getTurnoverGroupsNotTaxableByStates() throws ServerArchipelException;

	/** The turnover group of the invoice line type (its type number); null when it has none. */
	TurnoverGroup getTurnoverGroupForInvoiceLineType(int invoiceLineType) throws ServerArchipelException;
}
