package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactCause;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of contact causes. */
public interface IPDContactCause extends IPersistenceDelegate<ContactCause>
{
}
