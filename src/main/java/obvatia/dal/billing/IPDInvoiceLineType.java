package obvatia.dal.billing;

import java.sql.Date;
import java.util.Map;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence of invoice line types. */
public interface IPDInvoiceLineType extends IPersistenceDelegate<InvoiceLineType>
{
	ArrayList<InvoiceLineType> getCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException;

	/**
	 * Keyed by the int type; the methods taking a long invoiceLineTypeID key by id instead.
	 */
	InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException;

	/** As getInvoiceLineTypeForType(type); with withDescriptions the descriptions in all languages are loaded too. */
	InvoiceLineType getInvoiceLineTypeForType(int type, boolean withDescriptions) throws ServerArchipelException;

	/**
	 * The invoice line types linked to a parent, read by the given select (one parameter, the
	 * parent id; first column the invoice line type id), as objects of the named class.
	 */
	ArrayList loadRelatedChildren(String sqlStatement, Long parentID, String className) throws ServerArchipelException;

	/**
	 * Links the children to the parent: the remove statement (parameter: parent id) unlinks all,
	 * the add statement (parameters: parent id, child id) links each child.
	 */
	void updateRelatedChildren(String addStatement, String removeStatement, Long parentID, List children) throws ServerArchipelException;

	String getDescriptionByType(int type, long languageID) throws ServerArchipelException;

	/**
	 * The language is an untyped Object here, while getDescriptionByType takes a long language id.
	 */
	Map<Integer, InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int type, int subTypeMin, int subTypeMax, Object language) throws ServerArchipelException;

	List<InvoiceLineSubType> getInvoiceLineSubtypePerType(long invoiceLineTypeID) throws ServerArchipelException;

	/**
	 * Raw ArrayList, as in the other child reads and getCustomerInvLineTypeTaxTurnoverDef; callers
	 * cast the elements.
	 */
	ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Narrowed to one plant, one customer and the period from fromDate to toDate.
	 */
	ArrayList getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId, Date fromDate, Date toDate, long customerID) throws ServerArchipelException;

	/**
	 * As the overload above, narrowed to one contract purchase order.
	 */
	ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc, long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * A count, returned as long, for the line type and the new tax id.
	 */
	long getNoOfCustGDefTaxChangedForInvoiceLineType(long invLineTypeID, long newTaxID) throws ServerArchipelException;

	ArrayList getCustomerInvLineTypeTaxTurnoverDef(long customerID, long invoiceLineTypeID) throws ServerArchipelException;

	TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) throws ServerArchipelException;

	TurnoverGroup getTurnoverGroupOfInvoiceLineType(int type) throws ServerArchipelException;

	int getTaxType(long invoiceLineTypeID) throws ServerArchipelException;

	List<InvoiceLineType> getAllInvoiceLineTypesForPDA() throws ServerArchipelException;
}
