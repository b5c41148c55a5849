/*
 * Adds two reads keyed by list-per-customer ID: the residual value scheme for one reason code, and
 * all scheme-per-reason-code rows.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ResValSchemePerPLPCReasonCode records.
 */
public interface IPDResValSchemePerPLPCReasonCode extends IPersistenceDelegate<ResValSchemePerPLPCReasonCode>
{
	/**
	 * Returns the ResidualValueScheme itself, not the linking row.
	 */
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException;
	public ArrayList<ResValSchemePerPLPCReasonCode> loadAllResValSchemePerPLPCReasonCodes(long plpcID) throws ServerArchipelException;
}
