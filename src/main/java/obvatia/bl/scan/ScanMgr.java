package obvatia.bl.scan;

/**
 * The scanning dialogs' manager: its class is the owner under which the scan session values
 * (scanProcedures, plantProcess, uismrCache) are kept in the session cache.
 */
public final class ScanMgr
{
	/**
	 * Never instantiated; only the class object itself serves as the owner key.
	 */
	private ScanMgr()
	{
	}
}
