package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of contact categories. */
public interface IPDContactCategory extends IPersistenceDelegate<ContactCategory>
{
}
