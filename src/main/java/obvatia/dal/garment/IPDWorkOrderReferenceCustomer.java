package obvatia.dal.garment;

import java.sql.Date;

import obvatia.exceptions.ServerArchipelException;

/** Persistence of the fixed work order references of customers. */
public interface IPDWorkOrderReferenceCustomer
{
	/** Sets the expected complete date on the customer's work order reference. */
	void updateExpectedCompleteDateForReference(Date expectedCompleteDate, long workOrderReferenceNumberID, long customerID) throws ServerArchipelException;
}
