package obvatia.dal.customer;

import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ServerArchipelException;

/**
 * The internal plant departments that process a customer's activity for one of its departments,
 * as an exception to those of the customer's activity (table PLANTDEPTPERCUSTACTDEPT).
 */
@Repository
public class PDPlantDeptPerCustActDept implements IPDPlantDeptPerCustActDept
{
	/** The plant departments set for the customer's department, processing and internal business unit (and the activity, when one is given). */
	@Override
	public List<Long> getInternalPlantDepartmentExceptionsIDs(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException
	{
		// The activity id is bound twice; zero or below drops the activity filter. distinct merges
		// departments repeated across activities, and the sort gives a stable order.
		return PDQueries.query("select distinct PLANTDEPARTMENT_ID from PLANTDEPTPERCUSTACTDEPT where CUSTOMER_ID = ? and DEPARTMENT_ID = ? and PROCESSBUSINESSUNIT_ID = ? "
				+ "and INTERNALPROCESSINGBU_ID = ? and (? <= 0 or ACTIVITY_ID = ?) order by PLANTDEPARTMENT_ID", rs -> rs.getLong(1), validationIDs.getCustomerID(),
				validationIDs.getDepartmentID(), validationIDs.getProcessingBuID(), validationIDs.getInternalBuID(), validationIDs.getActivityID(),
				validationIDs.getActivityID());
	}
}
