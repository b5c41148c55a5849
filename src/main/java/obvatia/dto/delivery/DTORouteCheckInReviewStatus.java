package obvatia.dto.delivery;

/** The review flags of a route check-in (columns of ROUTECONTROLEXTRAINFO). */
public class DTORouteCheckInReviewStatus
{
	/** A review flag; its name is the ROUTECONTROLEXTRAINFO column that holds it. */
	public enum ReviewCategory
	{
		/**
		 * Renaming or reordering a constant changes its name() or ordinal() for every caller that
		 * stores or compares them.
		 */
		SOILCOUNTREVIEW, ARDEBTREVIEW, INVOICEADJUSTMENTREVIEW, NEXTROUTEREVIEW, WEARERMAINTENANCEREVIEW, CONTACTSREVIEW
	}
}
