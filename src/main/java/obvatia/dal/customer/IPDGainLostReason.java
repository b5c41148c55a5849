/*
 * Extends the generic GainLostReason delegate with a read that returns every gain/lost reason code
 * as a typed list for the PDA.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.bl.customer.GainLostReason;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for GainLostReason records.
 */
public interface IPDGainLostReason extends IPersistenceDelegate<GainLostReason>
{
	public List<GainLostReason> getAllGainLostReasonCodesForPDA() throws ServerArchipelException;
}
