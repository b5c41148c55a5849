/*
 * Identifies one stop that could not be delivered by its ID, stop number and route transaction ID.
 * Two static helpers reduce a list of them to the transaction IDs or to a text of stop numbers for
 * an error message.
 */
package obvatia.dto.delivery;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DTOUndeliverableInfo
{
	private long undeliverableStopId;
	private long undeliverableStopNb;
	private long routeTransactionId;

	public long getUndeliverableStopId()
	{
		return undeliverableStopId;
	}

	public void setUndeliverableStopId(long undeliverableStopId)
	{
		this.undeliverableStopId = undeliverableStopId;
	}

	public long getUndeliverableStopNb()
	{
		return undeliverableStopNb;
	}

	public void setUndeliverableStopNb(long undeliverableStopNb)
	{
		this.undeliverableStopNb = undeliverableStopNb;
	}

	public long getRouteTransactionId()
	{
		return routeTransactionId;
	}

	public void setRouteTransactionId(long routeTransactionId)
	{
		this.routeTransactionId = routeTransactionId;
	}

	/** The route transaction ids of the undeliverable stops. */
	public static List<Long> extractRTIds(List<DTOUndeliverableInfo> undeliverableInfos)
	{
		// Keeps list order and duplicates, one ID per element; an empty list gives an empty list.
		List<Long> ids = new ArrayList<>();
		for (DTOUndeliverableInfo info : undeliverableInfos)
			ids.add(info.getRouteTransactionId());
		return ids;
	}

	/** The stop numbers of the undeliverable stops, comma separated, for an error message. */
	public static String getUndeliverableStopNbForErrorMsg(List<DTOUndeliverableInfo> undeliverableInfos)
	{
		// distinct drops repeated stop numbers and keeps first-seen order; for example, stops 12,
		// 7, 12 give "12, 7", and an empty list gives an empty string.
		return undeliverableInfos.stream().map(info -> String.valueOf(info.getUndeliverableStopNb())).distinct().collect(Collectors.joining(", "));
	}
}
