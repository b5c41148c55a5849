package obvatia.dal.scan;

import obvatia.bl.scan.RagReason;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of rag reasons. */
public interface IPDRagReason extends IPersistenceDelegate<RagReason>
{
}
