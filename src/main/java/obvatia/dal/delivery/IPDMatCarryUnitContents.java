package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/** The mats held by mat carry units. */
public interface IPDMatCarryUnitContents extends IPersistenceDelegateBasic
{
	/** The ids of the mats in the mat carry unit (container); empty when it holds none. */
	List<Long> getMatCarryUnitContentForContainer(long containerID) throws ServerArchipelException;
}
