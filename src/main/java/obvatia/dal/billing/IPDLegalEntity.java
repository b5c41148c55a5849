package obvatia.dal.billing;

import java.util.Map;

import obvatia.bl.billing.LegalEntity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of legal entities. */
public interface IPDLegalEntity extends IPersistenceDelegate<LegalEntity>
{
	/**
	 * Takes no key, so it asks whether any legal entity is stored at all.
	 */
	boolean existsLegalEntity() throws ServerArchipelException;

	/** Fills the map's values with the legal entities of its keys (the ids). */
	void loadInfoMultiple(Map<Long, LegalEntity> legalEntities) throws ServerArchipelException;

	/** The code of the legal entity that the business unit belongs to. */
	String getLegalEntityCodeForBusinessUnit(long businessUnitID) throws ServerArchipelException;
}
