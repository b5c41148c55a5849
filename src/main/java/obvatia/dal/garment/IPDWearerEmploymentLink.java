package obvatia.dal.garment;

import java.sql.Connection;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of wearer employment links. */
public interface IPDWearerEmploymentLink extends IPersistenceDelegate<WearerEmploymentLink>
{
	/** Fills the wearer number and related data of the link on the connection. */
	void loadRelatedInfo(Connection connection, WearerEmploymentLink link) throws ServerArchipelException;

	/** Fills the wearer employment with its sequence number and its wearer's number and name, as invoice lines print them. */
	void loadRelatedInfoForInvoice(WearerEmployment wearerEmployment) throws ServerArchipelException;
}
