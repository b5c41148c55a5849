/*
 * Persists invoice line types per plant, tells whether a type is defined per plant, and stores a
 * plant's whole list at once.
 */
package obvatia.dal.billing;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPlantInvoiceLineType extends IPersistenceDelegate<PlantInvoiceLineType>
{

	boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException;

	void storeAll(long plantID, List invoiceLineTypes) throws ServerArchipelException;
}
