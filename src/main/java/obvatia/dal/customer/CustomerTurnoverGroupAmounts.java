package obvatia.dal.customer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.util.ABSNumberUtils;

/**
 * The amounts of an invoice line booked on the customer's own turnover group, per processing
 * business unit, keyed "turnoverGroupID||businessUnitID" as the invoice line keeps them.
 */
final class CustomerTurnoverGroupAmounts
{
	private CustomerTurnoverGroupAmounts()
	{
	}

	/**
	 * The line's amount on the turnover group: per processing business unit of its activities, or
	 * all of it on the given business unit (the session's when none) without activities; each sum
	 * rounded to the decimals. Null when the customer defines no turnover group (-1).
	 */
	static Map<String, Double> amountsPerBU(long turnoverGroupID, double amount, List<InvoiceLineActivity> activities, long buID, int decimals)
	{
		// Any id of 0 or below returns null, not only -1.
		if ( turnoverGroupID <= 0 )
			return null;
		Map<String, Double> map = new HashMap<>();
		if ( activities != null && !activities.isEmpty() )
		{
			for ( InvoiceLineActivity ila : activities)
				map.merge(turnoverGroupID + "||" + ila.getProcessingBusinessUnit().getID(), ila.getAmount(), Double::sum);
		}
		else
		{
			// A non-positive business unit falls back to the current session's business unit.
			if ( buID <= 0 )
				buID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
			map.put(turnoverGroupID + "||" + buID, amount);
		}
		// Rounding is applied to each sum, not to each activity, so small differences do not add
		// up.
		map.replaceAll((key, value) -> ABSNumberUtils.round(value, decimals));
		return map;
	}
}
