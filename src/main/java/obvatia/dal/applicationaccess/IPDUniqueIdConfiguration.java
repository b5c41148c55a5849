package obvatia.dal.applicationaccess;

import java.util.List;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.UniqueIdConfigurationDTO;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the unique id code configurations per package type. */
public interface IPDUniqueIdConfiguration extends IPersistenceDelegate<UniqueIdConfiguration>
{
	/** The configuration that generates codes of the package type for the current business unit (none: null). */
	UniqueIdConfiguration getGenerateConfiguration(int packageType) throws ServerArchipelException;

	/** The configuration that generates codes of the package type for the business unit (none: null). */
	UniqueIdConfiguration getGenerateConfigurationBU(int packageType, long businessUnitID) throws ServerArchipelException;

	/** The configuration that generates codes of the package type for the whole database (none: null). */
	UniqueIdConfiguration getGenerateConfigurationForDatabase(int packageType) throws ServerArchipelException;

	/** The configuration of the package type in the business unit whose range the id code falls in (none: null). */
	UniqueIdConfiguration getMatchedConfigurationForIDCode(long businessUnitID, int packageType, String idCode) throws ServerArchipelException;

	/** Whether a non-generating configuration (of primary or of secondary ids) has a range the id code falls in. */
	boolean hasMatchingNonGenerateIDCodeRangeConfiguration(String idCode, boolean primaryID) throws ServerArchipelException;

	/** The same check for id codes received on an external purchase order. */
	boolean hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(String idCode, boolean uniqueItemPOL) throws ServerArchipelException;

	/** The configurations of the package type of the current plant, as the route assistant gets them. */
	List<UniqueIdConfigurationDTO> getConfigurationsForPlantAndPackType(int packageType) throws ServerArchipelException;
}
