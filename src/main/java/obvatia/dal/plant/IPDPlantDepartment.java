package obvatia.dal.plant;

import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;

/** Persistence delegate for PlantDepartment, the departments of a plant. */
public interface IPDPlantDepartment extends IPersistenceDelegate<PlantDepartment>
{
	/** The default department of the plant, or null when the plant has none. */
	PlantDepartment getDefaultPlantDepartment(long plantID) throws ServerArchipelException;

	/** The department with only its code and description loaded. */
	PlantDepartment getPlantDepartmentCodeAndDesc(long plantDepartmentID) throws ServerArchipelException;

	/** Loads the department of each id in the map, in one go, into the map's values. */
	void loadInfoMultiple(Map<Long, PlantDepartment> plantDepartments) throws ServerArchipelException;

	/** The departments of the plant. */
	List<PlantDepartment> getAllPlantDepartments(long plantID) throws ServerArchipelException;
}
