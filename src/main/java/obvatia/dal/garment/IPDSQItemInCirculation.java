package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The items in circulation of the status quo, for invoicing. */
public interface IPDSQItemInCirculation extends IPersistenceDelegateBasic
{
	/** The customer's items in circulation on the date, per product, size and finishing method. */
	ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM(long customerID, Date date) throws ServerArchipelException;

	/** The customer's maximum inventory on the date, per product, size and finishing method. */
	ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM_MaxQty(long customerID, Date date) throws ServerArchipelException;
}
