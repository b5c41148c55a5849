package obvatia.dal.garment;

import java.util.List;

import obvatia.bl.garment.EmblemTemplate;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the emblem templates of customers, with their lines and prices. */
public interface IPDEmblemTemplate extends IPersistenceDelegate<EmblemTemplate>
{
	/** The emblem templates of the customers, as the route assistant receives them. */
	List<EmblemTemplate> getAllEmblemTemplatesForRA(List<Long> customerIDs) throws ServerArchipelException;
}
