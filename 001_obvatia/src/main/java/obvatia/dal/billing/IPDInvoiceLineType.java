package obvatia.dal.billing;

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

	InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException;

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
}
