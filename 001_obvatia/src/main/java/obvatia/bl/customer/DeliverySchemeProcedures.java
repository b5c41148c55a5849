package obvatia.bl.customer;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Map;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dto.delivery.DTODayOfWeekDeliveryScheme;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import org.springframework.stereotype.Service;

/**
 * Procedures on delivery schemes: which weeks and dates a scheme delivers in.
 */
@Service
public class DeliverySchemeProcedures
{
	private IPDDeliveryScheme pdDeliveryScheme;

	/**
	 * Whether a scheme of the frequency and offset delivers in the ISO week of the year, counted
	 * from the reference week of the database settings.
	 */
	public static boolean isWeekDeliveryWeek(int year, int week, int frequency, int offsetWeek)
	{
		DatabaseSettingsCache settings = Main.getBean(DatabaseSettingsCache.class);
		long weeksFromReference = ChronoUnit.WEEKS.between(
				DeliverySchemeProceduresUtil.referenceMonday(settings.getReferenceWeek(), settings.getReferenceYear(), year),
				DeliverySchemeProceduresUtil.mondayOfWeek(year, week));
		return DeliverySchemeProceduresUtil.isDeliveryWeek(weeksFromReference, frequency, offsetWeek);
	}

	/**
	 * Whether the scheme delivers in the week of the date.
	 */
	public static boolean isDeliverySchemeActive(DeliveryScheme deliveryScheme, java.util.Date date)
	{
		return isWeekDeliveryWeek(ABSDateUtils.getYearNumberOfWeek(date), ABSDateUtils.getWeekNumber(date),
				deliveryScheme.getFrequency(), deliveryScheme.getOffsetWeek());
	}

	/**
	 * Whether one of the schemes delivers in the week of the date.
	 */
	public boolean isDateInDelSchemeList(java.util.Date date, ArrayList<DeliveryScheme> deliverySchemes)
	{
		if (deliverySchemes == null)
		{
			return false;
		}
		for (DeliveryScheme deliveryScheme : deliverySchemes)
		{
			if (isDeliverySchemeActive(deliveryScheme, date))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the customer has a delivery on a day from the date (from the day after it when
	 * afterDate) to the end of the date's week, by the days and schemes of its route stops and of
	 * its own delivery schemes, each scheme delivering in the date's week.
	 */
	public boolean isCustomerVisitedByEndOfWeek(java.util.Date date, long customerID, boolean afterDate) throws ServerArchipelException
	{
		int firstDayNumber = ABSDateUtils.getABSDayOfWeek(date) + (afterDate ? 1 : 0);
		Map<Long, DeliveryScheme> schemes = pdDeliveryScheme.getDeliverySchemesMinInfo();
		for (DTODayOfWeekDeliveryScheme delivery : pdDeliveryScheme.getNextPossibleDeliveriesBasedOnDayOfWeekAndDeliveryScheme(customerID))
		{
			DeliveryScheme scheme = schemes.get(delivery.getDeliverySchemeID());
			if (scheme == null || !isDeliverySchemeActive(scheme, date))
			{
				continue;
			}
			long dayNumber = HelperService.getIDByCode("DAY", "DAY_ID", "DAYNUMBER", (long) delivery.getDayID());
			if (dayNumber >= firstDayNumber)
			{
				return true;
			}
		}
		return false;
	}
}
