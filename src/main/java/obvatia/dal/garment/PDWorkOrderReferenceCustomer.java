package obvatia.dal.garment;

import java.sql.Date;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;

/** The fixed work order references of customers (WORKORDERREFERENCECUSTOMER) with the date their work is expected complete. */
@Repository
public class PDWorkOrderReferenceCustomer implements IPDWorkOrderReferenceCustomer
{
	/** Sets the date on the customer's row of the reference; the row is added when the customer has none yet. */
	@Override
	public void updateExpectedCompleteDateForReference(Date expectedCompleteDate, long workOrderReferenceNumberID, long customerID) throws ServerArchipelException
	{
		// Without a reference there is no row to write.
		if ( workOrderReferenceNumberID <= 0 )
			return;
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The update runs first; a row is inserted only when none matched, with the same user and
		// time.
		if ( GarmentJdbc.update("update WORKORDERREFERENCECUSTOMER set EXPECTEDCOMPLETEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERREFERENCENUMBER_ID = ? "
				+ "and CUSTOMER_ID = ?", expectedCompleteDate, sysUserID, now, workOrderReferenceNumberID, customerID) == 0 )
			GarmentJdbc.update("insert into WORKORDERREFERENCECUSTOMER (WORKORDERREFERENCENUMBER_ID, CUSTOMER_ID, EXPECTEDCOMPLETEDATE, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (?, ?, ?, ?, ?)", workOrderReferenceNumberID, customerID, expectedCompleteDate, sysUserID, now);
	}
}
