package obvatia.dal.billing;

import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of turnover groups, including lookups by invoice line type, subtype and product.
 */
public interface IPDTurnoverGroup extends IPersistenceDelegate<TurnoverGroup>
{

	/**
	 * Takes the invoice line type as a long id plus a subtype. The two methods below take the type
	 * as an int.
	 */
	TurnoverGroup getTurnoverGroupForInvoiceLineSubType(long invoiceLineTypeID, long subType) throws ServerArchipelException;

	/**
	 * Takes the type as an int, like getTurnoverGroupForInvoiceLineType, but returns only the
	 * code.
	 */
	String getTurnoverGroupCodeForInvoiceLineType(int invLineType) throws ServerArchipelException;

	String getRentTurnoverGroupCodeForProduct(long productID) throws ServerArchipelException;

	/**
	 * Raw ArrayList: the element type is agreed between callers and the implementation.
	 */
	ArrayList getTurnoverGroupsNotTaxableByStates() throws ServerArchipelException;

	/** The turnover group of the invoice line type (its type number); null when it has none. */
	TurnoverGroup getTurnoverGroupForInvoiceLineType(int invoiceLineType) throws ServerArchipelException;

	/** The turnover groups matching the criteria, with their ledger accounts when loadLedgerAccounts. */
	ArrayList getCollection(SelectionCriteria sc, boolean loadLedgerAccounts) throws ServerArchipelException;

	/** As getCollection(sc, loadLedgerAccounts), with the descriptions in all languages when loadDescriptions. */
	ArrayList getCollection(SelectionCriteria sc, boolean loadLedgerAccounts, boolean loadDescriptions) throws ServerArchipelException;
}
