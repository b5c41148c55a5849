package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the customers' cost centers (table COSTCENTER): their code, description and the
 * invoice address their invoices go to; the group of cost centers they belong to.
 */
@Repository
public class PDCostCenter extends PersistenceDelegate<CostCenter> implements IPDCostCenter
{
	public PDCostCenter()
	{
		// Only the load statement is set. Its column order is the one loadInfo reads by index.
		LOAD = "select CODE, DESCRIPTION, INVOICEADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP from COSTCENTER where COSTCENTER_ID = ?";
		TABLENAME = "COSTCENTER";
		TABLENAME_ID = "COSTCENTER_ID";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CostCenter po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setCode(rs.getString(1));
			po.setDescription(rs.getString(2));
			// getLong answers 0 for SQL null, so wasNull decides whether there is an invoice
			// address.
			long addressID = rs.getLong(3);
			po.setInvoiceAddress(rs.wasNull() ? null : new Address(addressID));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		}
	}

	/** The code and description of the cost center the distribution point link is booked on for the customer link; empty when none. */
	@Override
	public ArrayList getHistoryCostCenter(long distributionPointLinkID, long customerLinkID) throws ServerArchipelException
	{
		// Each row becomes a two-element list, code then description. Only the first row is
		// answered.
		ArrayList<ArrayList<String>> rows = PDQueries.query("select CCL.CODE, CCL.DESCRIPTION from DISTRIBUTIONPOINT_LINK DPL "
				+ "join COSTCENTER_LINK CCL on CCL.COSTCENTER_LINK_ID = DPL.COSTCENTER_LINK_ID where DPL.DISTRIBUTIONPOINT_LINK_ID = ? and CCL.CUSTOMER_LINK_ID = ?", rs -> {
					ArrayList<String> codeAndDescription = new ArrayList<>(2);
					codeAndDescription.add(rs.getString(1));
					codeAndDescription.add(rs.getString(2));
					return codeAndDescription;
				}, distributionPointLinkID, customerLinkID);
		// An empty raw list, not null, is answered when no link matches.
		return rows.isEmpty() ? new ArrayList() : rows.get(0);
	}

	/** The customer's cost centers that are in no group join the customer's (first) group of cost centers. */
	@Override
	public void connectUnlinkedCostCentersToCostCenterGroup(long customerID) throws ServerArchipelException
	{
		// min picks one group when the customer has several. When the customer has none, the
		// subquery answers null and the cost centers stay without a group.
		PDQueries.update("update COSTCENTER set COSTCENTERGROUP_ID = (select min(COSTCENTERGROUP_ID) from COSTCENTERGROUP where CUSTOMER_ID = ?) "
				+ "where CUSTOMER_ID = ? and COSTCENTERGROUP_ID is null", customerID, customerID);
	}

	/** The customer's cost centers that send their invoices to the address no longer do (it is removed). */
	@Override
	public void removeInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException
	{
		// The parameters follow the placeholders, customer first, not the order of the method's
		// arguments.
		PDQueries.update("update COSTCENTER set INVOICEADDRESS_ID = null where CUSTOMER_ID = ? and INVOICEADDRESS_ID = ?", customerID, invoiceAddressID);
	}

	/** The cost centers whose contact person is replaced take the new one. */
	@Override
	public void updateCostCenterForReplacedPerson(long contactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		// Touches every cost center of the old contact person, whatever the customer.
		PDQueries.update("update COSTCENTER set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?", newContactPersonID, contactPersonID);
	}

	/** The customer's groups of cost centers send their invoices to the customer's new invoice address. */
	@Override
	public void updateCostCenterGroupInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException
	{
		PDQueries.update("update COSTCENTERGROUP set INVOICEADDRESS_ID = ? where CUSTOMER_ID = ?", invoiceAddressID, customerID);
	}

	/** The customer's cost centers send their invoices to the customer's new invoice address. */
	@Override
	public void updateCostCenterInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException
	{
		PDQueries.update("update COSTCENTER set INVOICEADDRESS_ID = ? where CUSTOMER_ID = ?", invoiceAddressID, customerID);
	}
}
