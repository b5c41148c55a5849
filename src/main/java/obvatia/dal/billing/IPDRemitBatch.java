/*
 * Persistence contract for RemitBatch: it adds to the generic IPersistenceDelegate operations
 * lookups of batches by customer, business unit, date and payment type, and two writes of a
 * batch's total amount.
 */
package obvatia.dal.billing;


import java.sql.Date;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.RemitBatch;
import obvatia.dal.IPersistenceDelegate;

public interface IPDRemitBatch extends IPersistenceDelegate<RemitBatch>
{

	RemitBatch findRemitBatchOrCreateNewOne(long customerID, BusinessUnit invoiceBusinessUnit) throws ServerArchipelException;

	/**
	 * Returns nothing and takes the batch to work on as its first argument, as
	 * getMinRouteForRemitBatch does; the date is a java.sql.Date.
	 */
	void loadOpenRemitBatchForBUDateAndPaymentType(RemitBatch remitBatch, long buID, Date date, int paymentType) throws ServerArchipelException;

	void increaseRBTotalAmount(long remitBatchID, double amount) throws ServerArchipelException;

	void getMinRouteForRemitBatch(RemitBatch rb) throws ServerArchipelException;

	boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long businessUnitID, long customerID) throws ServerArchipelException;

	void updateRBTotalAmount(long remitID, double totalBatchAmount) throws ServerArchipelException;
}
