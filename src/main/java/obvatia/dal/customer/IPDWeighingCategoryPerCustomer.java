/*
 * Extends the generic delegate for weighing categories per customer with five getCollectionByBU
 * overloads that filter a customer's categories by process, invoice and internal processing
 * business units and by flags. It also declares lookups by date, an EAN uniqueness check, detail
 * loading and bulk inactivation.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Persistence delegate for WeighingCategoryPerCustomer records.
 */
public interface IPDWeighingCategoryPerCustomer extends IPersistenceDelegate<WeighingCategoryPerCustomer>
{
	/**
	 * Three-ID overload without any of the flags.
	 */
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, long invoiceBusinessUnitID) throws ServerArchipelException;
	/** The customer's weighing categories processed at the business unit. */
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID) throws ServerArchipelException;
	/** The customer's weighing categories processed (or, with checkInternalBU, internally processed) at the business units and invoiced by the invoice business unit when checkInvoiceBU. */
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, long invoiceBusinessUnitID, long internalProcessingBusinessUnitID, boolean callFromWeighingTicket, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException;
	/** The customer's weighing categories to invoice on the invoice date (invoiced per weight). */
	public ArrayList<WeighingCategoryPerCustomer> getWCPCToInvoice(Customer customer, Date invoiceDate) throws ServerArchipelException;
	/**
	 * Takes the flags but no invoice business unit ID, even though checkInvoiceBU is among them.
	 */
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, boolean callFromWeighingTicket, boolean checkInvoiceBU) throws ServerArchipelException;
	/**
	 * Adds the invoice business unit ID to the previous overload.
	 */
	public ArrayList<WeighingCategoryPerCustomer> getCollectionByBU(long customerID, long processBusinessUnitID, long invoiceBusinessUnitID, boolean callFromWeighingTicket, boolean checkInvoiceBU) throws ServerArchipelException;
	/**
	 * Returns a WeighingCategory, not a per-customer row, for one customer and delivery date.
	 */
	public WeighingCategory getResidentialWeighingCategory(long customerID, Date deliveryDate) throws ServerArchipelException;
	/**
	 * Looks up one record by customer, weighing category and date.
	 */
	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer(long customerID, long weighingCategoryID, Date date) throws ServerArchipelException;
	/**
	 * Takes the EAN number as a long, together with the customer and a per-customer row ID.
	 */
	public boolean isEANNumberUnique(long customerID, long weighingCategoryPerCustomerID, long eanNumber) throws ServerArchipelException;
	/**
	 * Returns nothing and works on the given object; withPrices is its only option.
	 */
	public void loadWeighingCategoryPerCustomerDetails(WeighingCategoryPerCustomer weighingCategoryPerCustomer, boolean withPrices) throws ServerArchipelException;
	/**
	 * Follows the progress listener pattern of
	 * IPDProductGroupPerCustomer.setProductGroupPerCustomerInactive, but takes an inactive date
	 * instead of an activity.
	 */
	public void setWeighingCategoryPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws ServerArchipelException;
}
