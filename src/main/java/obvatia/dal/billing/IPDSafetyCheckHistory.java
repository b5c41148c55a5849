/*
 * Persistence contract for SafetyCheckHistory with only the generic IPersistenceDelegate
 * operations.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSafetyCheckHistory extends IPersistenceDelegate<SafetyCheckHistory>
{
}
