/*
 * Extends the generic persistence contract for UniqueItemFixedInfo with updates that set or reset
 * loss invoice line and charge date data for wearer inventory lines, and one that links id codes
 * to a damage invoice line.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.List;

import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the fixed information of unique items. */
public interface IPDUniqueItemFixedInfo extends IPersistenceDelegate<UniqueItemFixedInfo>
{
	/**
	 * Two overloads exist: this one takes only the inventory lines and the basedOnStay switch,
	 * while the next one adds an invoice date and a maxInventory switch.
	 */
	void updateLossInvoiceLine(List<WearerInventory> wearerInventories, boolean basedOnStay) throws ServerArchipelException;

	void updateLossInvoiceLine(List<WearerInventory> wearerInventories, Date invoiceDate, boolean basedOnStay, boolean maxInventory) throws ServerArchipelException;

	void updateLossChargeDate(long invoiceLineID, Date chargeDate) throws ServerArchipelException;

	/**
	 * The quantity to reset is a double, not a count of items.
	 */
	void resetToZeroLossInvoiceLineFromSettlement(List<WearerInventory> wearerInventories, double quantityToReset) throws ServerArchipelException;

	void resetToZeroLossInvoiceLineForItemsReturnedFromRA(List<WearerInventory> wearerInventories) throws ServerArchipelException;

	void setDamageInvoiceLink(InvoiceLineProduct invoiceLine, List<String> idCodes) throws ServerArchipelException;
}
