package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the invoice categories of clients. */
public interface IPDClientInvoiceCategory extends IPersistenceDelegate<ClientInvoiceCategory>
{
}
