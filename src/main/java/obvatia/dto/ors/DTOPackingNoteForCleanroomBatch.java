/*
 * Combines a cleanroom batch customer with a delivery date, the route for that date and a
 * distribution point link. All four are business objects, not IDs, and each stays null until set.
 */
package obvatia.dto.ors;

import java.sql.Date;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatchCustomer;

/**
 * A customer of a cleanroom batch with the delivery date, route and distribution point to pack for.
 */
public class DTOPackingNoteForCleanroomBatch
{
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	/**
	 * A java.sql.Date, the JDBC type for a day without a time of day.
	 */
	private Date deliveryDate;
	/**
	 * The name ties this route to deliveryDate, but the setters store each field on its own. A
	 * caller that changes the date must also set the matching route.
	 */
	private Route routeForDeliveryDate;
	private DistributionPointLink distributionPointLink;

	public CleanroomBatchCustomer getCleanroomBatchCustomer()
	{
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer)
	{
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public Route getRouteForDeliveryDate()
	{
		return routeForDeliveryDate;
	}

	public void setRouteForDeliveryDate(Route routeForDeliveryDate)
	{
		this.routeForDeliveryDate = routeForDeliveryDate;
	}

	public DistributionPointLink getDistributionPointLink()
	{
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink)
	{
		this.distributionPointLink = distributionPointLink;
	}
}
