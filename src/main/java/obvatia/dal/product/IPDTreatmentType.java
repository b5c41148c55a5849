package obvatia.dal.product;

import java.util.List;

import obvatia.bl.product.TreatmentType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of treatment types (cleanroom treatments). */
public interface IPDTreatmentType extends IPersistenceDelegate<TreatmentType>
{
	/** The active treatment types, ids only; load each for its data. */
	List<TreatmentType> getAllActiveTreatmentTypes() throws ServerArchipelException, java.sql.SQLException;
}
