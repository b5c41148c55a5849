package obvatia.dal.customer;

import java.util.List;

import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the internal plant departments configured per customer activity. */
public interface IPDPlantDeptPerCustAct
{
	/** The internal plant department IDs configured for the customer activity of the validation values. */
	List<Long> getInternalPlantDepartmentIDs(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException;
}
