package obvatia.dal.contract;

import obvatia.bl.contract.EDI_O_Invoice;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the records of the outgoing EDI invoice file. */
public interface IPDEDI_O_Invoice extends IPersistenceDelegate<EDI_O_Invoice>
{
}
