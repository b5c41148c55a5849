package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the e-mail settings per document type. */
public interface IPDEmailSetting extends IPersistenceDelegate<EmailSetting>
{
	/** Whether the plant has an e-mail setting for the document type (1 invoices, 2 statements). */
	boolean existEmailSettingForDocType(long plantID, int documentType) throws ServerArchipelException;
}
