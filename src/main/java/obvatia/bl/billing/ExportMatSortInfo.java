package obvatia.bl.billing;

import org.springframework.stereotype.Service;

/** The mat sort export: per route control one row (route control, route number, driving date). */
@Service
public class ExportMatSortInfo extends AbstractExportMatSortInfo
{
	@Override
	protected String fileName()
	{
		return "MatSort";
	}

	@Override
	protected String row(RouteControl rc)
	{
		// A route control without a route gets an empty route number instead of failing.
		return BillingExportFile.join(rc.getID(), rc.getRoute() != null ? rc.getRoute().getRouteNumber() : "", rc.getDrivingDate());
	}
}
