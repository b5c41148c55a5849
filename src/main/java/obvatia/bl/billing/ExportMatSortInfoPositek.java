package obvatia.bl.billing;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/** The mat sort export for Positek sorters: the same routes as fixed-width rows (route number 6, driving date yyyyMMdd, route control 12). */
@Service
public class ExportMatSortInfoPositek extends AbstractExportMatSortInfo
{
	public File exportMatSortInfoPositek(ProxyCallbackProgressListener proxyPL, List<RouteControl> routes) throws ServerArchipelException
	{
		return exportMatSortInfo(proxyPL, routes);
	}

	@Override
	protected String fileName()
	{
		return "MatSortPositek";
	}

	@Override
	protected String row(RouteControl rc)
	{
		// Example: route 42, route control 7 gives "000042" + 8 date characters + "000000000007",
		// 26 characters. A missing route gives 000000, a missing date eight spaces. Wider numbers
		// widen the row and shift the columns.
		return String.format("%06d%8s%012d", rc.getRoute() != null ? rc.getRoute().getRouteNumber() : 0,
				rc.getDrivingDate() != null ? new SimpleDateFormat("yyyyMMdd").format(rc.getDrivingDate()) : "", rc.getID());
	}
}
