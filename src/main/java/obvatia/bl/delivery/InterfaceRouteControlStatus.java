package obvatia.bl.delivery;

import obvatia.bl.billing.RouteControl;

/** Route control states that decide whether a sales delivery note may still be linked (setting SALESDNONINVOICEDROUTE). */
public final class InterfaceRouteControlStatus
{
	/** Invoice generation status of a route control whose invoices are generated. */
	public static final int INVOICES_GENERATED = 3;

	/**
	 * Holds only constants and static checks and is never instantiated.
	 */
	private InterfaceRouteControlStatus()
	{
	}

	/** With SALESDNONINVOICEDROUTE 1, a route control with generated invoices takes no more sales notes. */
	public static boolean isRouteInvoiceGeneratedCompleted(int invoicesGenStatus, int ssSALESDNONINVOICEDROUTE)
	{
		// Any other setting value never blocks under this check.
		return ssSALESDNONINVOICEDROUTE == 1 && invoicesGenStatus == INVOICES_GENERATED;
	}

	/** With SALESDNONINVOICEDROUTE 3 and the route assistant, a route control already downloaded to the driver's device takes no more sales notes. */
	public static boolean isRouteTransferredToPDA(RouteControl routeControl, boolean hasROUTEASSISTANT, int ssSALESDNONINVOICEDROUTE)
	{
		// Downloaded means a download record with a start timestamp. A null route control never
		// blocks.
		return ssSALESDNONINVOICEDROUTE == 3 && hasROUTEASSISTANT && routeControl != null
			&& routeControl.getRouteControlRADownload() != null
			&& routeControl.getRouteControlRADownload().getStartDownloadTimestamp() != null;
	}
}
