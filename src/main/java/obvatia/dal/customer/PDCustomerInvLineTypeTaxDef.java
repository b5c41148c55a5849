/*
 * Writes and deletes the tax group a customer uses for one invoice line type with direct SQL.
 * create takes the id from a sequence, puts the user and time on the object, inserts the row and
 * answers the id. Removal deletes by customer and line type.
 */
package obvatia.dal.customer;

import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerInvLineTypeTaxDef;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the tax group a customer's invoice lines of one type are taxed by (table CUSTOMERINVLINETYPETAXDEF). */
@Repository
public class PDCustomerInvLineTypeTaxDef implements IPDCustomerInvLineTypeTaxDef
{
	/** Creates the definition (a CustomerInvLineTypeTaxDef) and answers its new id. */
	@Override
	public long create(PersistentObject customerInvLineTypeTaxDef) throws ServerArchipelException
	{
		// Any other PersistentObject fails this cast before anything is written.
		CustomerInvLineTypeTaxDef po = (CustomerInvLineTypeTaxDef) customerInvLineTypeTaxDef;
		po.setID(PDQueries.queryLong("select SEQ_CUSTOMERINVLINETYPETAXDEF.nextval from dual", -1));
		// The id, user and time are put on the object first, so the insert writes the values the
		// object keeps.
		po.setSystemUserID(ServerSessionMgr.getCurrentSysUserID());
		po.setTimestamp(new Timestamp(System.currentTimeMillis()));
		PDQueries.update("insert into CUSTOMERINVLINETYPETAXDEF (CUSTOMERINVLINETYPETAXDEF_ID, CUSTOMER_ID, INVOICELINETYPE_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?)", po.getID(), po.getCustomer().getID(), po.getInvoiceLineType(), po.getTaxGroup().getID(), po.getSystemUserID(), po.getTimestamp());
		return po.getID();
	}

	@Override
	public void removeCustomerInvLineTypeTaxDef(long customerID, long invoiceLineTypeID) throws ServerArchipelException
	{
		// Every definition of the customer and line type pair is deleted, whatever its tax group.
		PDQueries.update("delete from CUSTOMERINVLINETYPETAXDEF where CUSTOMER_ID = ? and INVOICELINETYPE_ID = ?", customerID, invoiceLineTypeID);
	}
}
