package obvatia.bl.delivery;

import java.time.LocalDate;

import org.springframework.stereotype.Service;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * The scheduled clean-up of delivery variations (DeliveryService.cleanUpDeliveryVariationsSchedulledProcess):
 * the processed variations of every origin with a delivery date before today, of the customers
 * that the session's business unit processes, are deleted.
 */
@Service
public class DeliveryVariationsCleanUpProcess
{
	private static final long MAX_NUMBER = 9999999999999L;
	/** action 2: delete (1 would process and delete) */
	private static final int ACTION_DELETE = 2;
	/** status 2: processed variations only */
	private static final int STATUS_PROCESSED = 2;

	private DeliveryService deliveryService;

	/** answers how many variations were deleted */
	public int cleanUpDeliveryVariations(PlantProcess plantProcess) throws ServerArchipelException
	{
		// The bound is yesterday, so variations dated today are kept. LocalDate.now() uses the JVM
		// default time zone, so a run near midnight shifts the bound by a day.
		long yesterday = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf(LocalDate.now().minusDays(1)));
		// Only the status and action are named. The other values are positional, so their order
		// must match the service's parameter list.
		return deliveryService.cleanUpDeliveryVariationsSchedulledProcess(0, yesterday, 0, 0, 0, MAX_NUMBER, 0, MAX_NUMBER, 0, MAX_NUMBER,
				STATUS_PROCESSED, 0, 0, true, true, true, true, true, true, true, true, true, true, true, ACTION_DELETE, false, true, false);
	}
}
