/*
 * Declares the persistence operations for CustomerInterface records on top of the generic
 * IPersistenceDelegate contract. It loads a record by record number, stores one on a unique index,
 * exports for a plant and customer into a scheduled-process log file, and runs two updates keyed
 * by customer number. Every method reports failure by throwing ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerInterface records.
 */
public interface IPDCustomerInterface extends IPersistenceDelegate<CustomerInterface>
{
	public void loadInfoOnRecNum(CustomerInterface customerInterface) throws ServerArchipelException;
	public void storeOnUniqueIndex(CustomerInterface customerInterface) throws ServerArchipelException;
	public void exportCustomerInterface(Plant plant, Customer customer, ScheduledProcessLogFile logFile, String processed) throws ServerArchipelException;
	/**
	 * Returns an int while the other methods here return nothing, so callers get a count or status
	 * back from this update.
	 */
	public int updateBillCust(long customerNumber, long billToCustomerNumber) throws ServerArchipelException;
	public void updatePlantForCustomer(String plantCode, long customerNumber) throws ServerArchipelException;
}
