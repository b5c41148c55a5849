package obvatia.dal.billing.bm6;

import org.springframework.stereotype.Repository;

import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** The billing method 6 delivery days of a customer's product line (PLPCBM6DELDAYS). */
@Repository
public class PDPLPCBM6DelDays implements IPDPLPCBM6DelDays
{
	@Override
	public void deleteDeliveryDays(long productListPerCustomerID) throws ServerArchipelException
	{
		// Deletes every delivery day row of the product line. Having none is not an error.
		GarmentJdbc.update("delete from PLPCBM6DELDAYS where PRODUCTLISTPERCUSTOMER_ID = ?", productListPerCustomerID);
	}
}
