package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** The quantities delivered per wearer inventory line and date (DELIVEREDQTYPERINVENTORY), invoiced once INVOICEHEADER_ID is set. */
@Repository
public class PDDeliveredQtyPerInventory implements IPDDeliveredQtyPerInventory
{
	/** The not yet invoiced deliveries up to the driving date of the wearer inventories (objects or ids) get the invoice. */
	@Override
	public void setLinesToInvoiced(long invoiceHeaderID, List wearerInventories, Date drivingDate) throws ServerArchipelException
	{
		// With no inventories, no update runs.
		if ( wearerInventories == null || wearerInventories.isEmpty() )
			return;
		// Parameters follow the statement: the invoice first, then the driving date, then one id
		// per inventory.
		List<Object> params = new ArrayList<>();
		params.add(invoiceHeaderID);
		params.add(drivingDate);
		for ( Object wi : wearerInventories)
			params.add(wi instanceof PersistentObject ? ((PersistentObject) wi).getID() : ((Number) wi).longValue());
		// Only rows without an invoice change, so deliveries that are already invoiced keep their
		// invoice.
		GarmentJdbc.update("update DELIVEREDQTYPERINVENTORY set INVOICEHEADER_ID = ? where INVOICEHEADER_ID is null and DELIVERYDATE <= ? and "
				+ PersistenceDelegate.prepareConditionsForSqlInSplitted("WEARERINVENTORY_ID", wearerInventories.size()), params.toArray());
	}
}
