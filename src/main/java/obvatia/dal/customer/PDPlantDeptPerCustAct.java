package obvatia.dal.customer;

import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ServerArchipelException;

/**
 * The internal plant departments that process a customer's activity for a processing business
 * unit in an internal business unit (table PLANTDEPTPERCUSTACT).
 */
@Repository
public class PDPlantDeptPerCustAct implements IPDPlantDeptPerCustAct
{
	/** The plant departments set for the customer, processing and internal business unit (and the activity, when one is given). */
	@Override
	public List<Long> getInternalPlantDepartmentIDs(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException
	{
		// The activity id is bound twice. An id of zero or below turns off the activity filter, so
		// all activities count. distinct merges a department set for several activities, and the
		// sort keeps the order stable.
		return PDQueries.query("select distinct PLANTDEPARTMENT_ID from PLANTDEPTPERCUSTACT where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ? "
				+ "and INTERNALPROCESSINGBU_ID = ? and (? <= 0 or ACTIVITY_ID = ?) order by PLANTDEPARTMENT_ID", rs -> rs.getLong(1), validationIDs.getCustomerID(),
				validationIDs.getProcessingBuID(), validationIDs.getInternalBuID(), validationIDs.getActivityID(), validationIDs.getActivityID());
	}
}
