package obvatia.bl.customer;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import obvatia.bl.Main;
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
}
