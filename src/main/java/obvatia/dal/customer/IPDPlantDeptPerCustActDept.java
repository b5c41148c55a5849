package obvatia.dal.customer;

import java.util.List;

import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the department-level exceptions to the plant departments per customer activity. */
public interface IPDPlantDeptPerCustActDept
{
	/** The internal plant department IDs configured as exceptions for the department of the validation values. */
	List<Long> getInternalPlantDepartmentExceptionsIDs(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException;
}
