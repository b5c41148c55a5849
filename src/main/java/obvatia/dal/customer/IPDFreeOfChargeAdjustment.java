/*
 * Extends the generic FreeOfChargeAdjustment delegate with a step run after a record is created
 * from a dialog, and with date-based reads for a product list per distribution point. These reads
 * check for adjustments of type 1 or 4, return the expiry date of the reference contract, and
 * fetch one adjustment.
 */
package obvatia.dal.customer;

import java.sql.Date;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for FreeOfChargeAdjustment records.
 */
public interface IPDFreeOfChargeAdjustment extends IPersistenceDelegate<FreeOfChargeAdjustment>
{
	public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment freeOfChargeAdjustment) throws ServerArchipelException;
	public boolean existsFreeOfChargeAdjustmentType1or4(Date adjustmentDate, long productListPerDistributionPointID) throws ServerArchipelException;
	public Date getExpirationDateOfReferenceContract(Date adjustmentDate, long productListPerDistributionPointID) throws ServerArchipelException;
	/**
	 * Selects by adjustment type together with the product list per distribution point id and the
	 * adjustment's own id.
	 */
	public FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long productListPerDistributionPointID, long freeOfChargeAdjustmentID) throws ServerArchipelException;
}
