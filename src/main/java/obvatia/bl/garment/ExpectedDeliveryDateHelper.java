package obvatia.bl.garment;

import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * The dates of the extended customer service for work orders: the internal shipping date (the
 * entry date plus a day per prewash) and the expected delivery date (the customer's next delivery
 * day, of garments unless told otherwise, on or after the shipping date). Dates come in as yyyyMMdd
 * longs.
 */
@Service
@Scope("prototype")
public class ExpectedDeliveryDateHelper
{
	/** type of merchandise of garments in the delivery days */
	private static final int GARMENTS = 2;

	private DeliverySchemeProcedures deliverySchemesProcedures;

	/** The date the line leaves the stock room: the entry date plus one day per prewash. */
	public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerService(long stockRoomID, long customerID, long businessUnitID,
			long entryDate, int preWash) throws ServerArchipelException
	{
		// Only the default delivery date is filled, and it is the shipping date itself.
		DTOWorkOrderDelivery dto = new DTOWorkOrderDelivery();
		dto.setDefaultDeliveryDate(shippingDate(entryDate, preWash));
		return dto;
	}

	/** The customer's next garment delivery day (of the department when given) on or after the date. */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForWI(long stockRoomID, long customerID, long wearerID,
			long businessUnitID, long date, long wearerInventoryID, long departmentID) throws ServerArchipelException
	{
		// A prewash count of zero leaves the date as given, or today when the date is zero or
		// below.
		return nextDelivery(customerID, departmentID, GARMENTS, shippingDate(date, 0));
	}

	/**
	 * The customer's next delivery day for the product's type of merchandise (of the department
	 * when given) on or after the minimum date plus a day per prewash.
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(long stockRoomID, long customerID, long productID,
			long wearerID, long businessUnitID, long minimumDate, int preWash, long departmentID, int typeOfMerchandise) throws ServerArchipelException
	{
		// A type of merchandise of zero or below falls back to garments.
		return nextDelivery(customerID, departmentID, typeOfMerchandise > 0 ? typeOfMerchandise : GARMENTS, shippingDate(minimumDate, preWash));
	}

	private static Date shippingDate(long date, int preWash)
	{
		// A date of zero or below counts as none and falls back to today's date.
		Date from = date > 0 ? ABSDateUtils.fromLongToDate(date) : ABSDateUtils.getTruncSysdate();
		// Negative prewash counts become zero, so the date never moves earlier; a prewash of 2
		// gives the start date plus two days.
		return ABSDateUtils.getDatePlusDays(from, Math.max(preWash, 0));
	}

	private DTOWorkOrderDelivery nextDelivery(long customerID, long departmentID, int typeOfMerchandise, Date from) throws ServerArchipelException
	{
		DTOWorkOrderDelivery dto = new DTOWorkOrderDelivery();
		// Without a customer (ID zero or below) the start date itself is returned as the delivery
		// date.
		dto.setDefaultDeliveryDate(customerID > 0
				? deliverySchemesProcedures.getNextDeliveryDate(from, customerID, departmentID, typeOfMerchandise, true, -1, false)
				: from);
		return dto;
	}
}
