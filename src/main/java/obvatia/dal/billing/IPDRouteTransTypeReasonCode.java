/*
 * Query contract, not an IPersistenceDelegate, for reason codes per route transaction type. Its
 * methods return ReasonCode domain objects, a map of IDs, or ReasonCodeDTO transfer objects.
 */
package obvatia.dal.billing;

import java.util.List;
import java.util.Map;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.exceptions.ServerArchipelException;

public interface IPDRouteTransTypeReasonCode
{

	/**
	 * The map's Integer keys match the Integer elements of the ID list passed in.
	 */
	Map<Integer, Long> getReasonCodeIDsPerRTTypes(List<Integer> routeTransactionTypeIDs) throws ServerArchipelException;

	List<ReasonCode> getAvailableReasonCodesForRouteTrans(long routeTransactionTypeID) throws ServerArchipelException;

	List<ReasonCode> getReasonCodesForSpecificRouteTransactionType(long routeTransactionTypeID) throws ServerArchipelException;

	List<ReasonCodeDTO> getAllTransTypeReasonCodesForRA() throws ServerArchipelException;
}
