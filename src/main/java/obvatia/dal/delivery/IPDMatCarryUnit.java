package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.ra.MatCarryUnitDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/** Mat carry units: containers that carry mats to the customers of a route. */
public interface IPDMatCarryUnit extends IPersistenceDelegateBasic
{
	/** The mat carry units of the route controls with their contents, for the route assistant. */
	List<MatCarryUnitDTO> getMatCarryUnitListDetails(List<Long> routeControlIDList) throws ServerArchipelException;

	/** The ids of the mats at the customers of the route controls. */
	List<Long> getAllMatsThatAreAtCustomer(List<Long> routeControlIDList) throws ServerArchipelException;

	/** Whether the container is a mat carry unit. */
	boolean existsMatCarryUnitForContainerID(long containerID) throws ServerArchipelException;
}
