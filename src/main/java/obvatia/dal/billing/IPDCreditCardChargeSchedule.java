/*
 * Persistence contract for CreditCardChargeSchedule objects and for their links to customers and
 * to contracts, each link identified by the owner's id and the schedule id.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CreditCardChargeSchedule;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of credit card charge schedules and of their links to customers and contracts. */
public interface IPDCreditCardChargeSchedule extends IPersistenceDelegate<CreditCardChargeSchedule>
{
	/**
	 * Takes a schedule object and returns a schedule id as a long.
	 */
	long getCreditCardChargeScheduleID(CreditCardChargeSchedule creditCardChargeSchedule) throws ServerArchipelException;

	/**
	 * Returns the schedule linked to the customer, and existsCustomerCCChargeSchedule answers the
	 * same question as a boolean.
	 */
	CreditCardChargeSchedule getCustomerCCChargeSchedule(long customerID) throws ServerArchipelException;

	boolean existsCustomerCCChargeSchedule(long customerID) throws ServerArchipelException;

	boolean existsContractCCCChargeSchedule(long contractID) throws ServerArchipelException;

	/**
	 * Customer links have create, store and delete calls, each keyed by customerID.
	 */
	void createCustomerCCChargeScheduleLink(long customerID, long creditCardChargeScheduleID) throws ServerArchipelException;

	void storeCustomerCCChargeScheduleLink(long customerID, long creditCardChargeScheduleID) throws ServerArchipelException;

	void deleteCustomerCCChargeScheduleLink(long customerID) throws ServerArchipelException;

	/**
	 * Contract links are created and stored with the contract id and the schedule id.
	 */
	void createContractComponentCCChargeSchLink(long contractID, long creditCardChargeScheduleID) throws ServerArchipelException;

	void storeContractComponentCCChargeSchLink(long contractID, long creditCardChargeScheduleID) throws ServerArchipelException;
}
