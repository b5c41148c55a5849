/*
 * Reads the accountability history rows of a set of customers' wearers for the RA app. It builds
 * one placeholder per customer ID and adds the two window bounds after them. Each row comes from
 * the history joined to its employment and wearer, and is mapped into a DeliveryDateDTO whose
 * delivery date is converted for the app version.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;

/** The accountability history of wearers (WEARERACCOUNTABILITYHIST): per delivery date what a wearer got and returned of a product. */
@Repository
public class PDWearerAccountabilityHist implements IPDWearerAccountabilityHist
{
	/** The entries of the customers' wearers of the last days up to the driving date, newest first. */
	@Override
	public List<DeliveryDateDTO> getWearerAccoutabilityHistForRa(List<Long> customerIDs, int lastDays, Date drivingDate, double raVersion)
			throws ServerArchipelException
	{
		// With no customers the method returns an empty list without querying, because an empty in
		// () list is not valid SQL.
		if ( customerIDs == null || customerIDs.isEmpty() )
			return new ArrayList<>();
		// The parameter order must follow the placeholders: the customer IDs, then the lower
		// bound, then the upper bound.
		List<Object> params = new ArrayList<>(customerIDs);
		// The lower bound is exclusive and lies lastDays days of 86400000 ms before the driving
		// date. For example, lastDays 7 with the driving date on day 10 keeps rows from day 4
		// through day 10. The long literal keeps the product from overflowing int.
		params.add(new Date(drivingDate.getTime() - lastDays * 86400000L));
		params.add(drivingDate);
		// For example, three IDs give "?, ?, ?".
		String in = String.join(", ", Collections.nCopies(customerIDs.size(), "?"));
		return GarmentJdbc.queryList("select H.WEAREREMPLOYMENT_ID, H.PRODUCT_ID, H.DELIVERYDATE, H.QUANTITYDELIVERED, H.QUANTITYRETURNED "
				+ "from WEARERACCOUNTABILITYHIST H join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = H.WEAREREMPLOYMENT_ID "
				+ "join WEARER W on W.WEARER_ID = WE.WEARER_ID where W.CUSTOMER_ID in (" + in + ") and H.DELIVERYDATE > ? and H.DELIVERYDATE <= ? "
				+ "order by H.DELIVERYDATE desc, H.WEAREREMPLOYMENT_ID, H.PRODUCT_ID", rs -> {
					DeliveryDateDTO dto = new DeliveryDateDTO();
					dto.setWearerEmploymentID(rs.getLong(1));
					dto.setProductID(rs.getLong(2));
					// The date is passed as the long form the RA app expects for the given
					// raVersion.
					dto.setDeliveryDate(ABSMobileUtils.fromDateToLongForMobile(rs.getDate(3), MobileAppCode.RA, raVersion));
					dto.setQuantityDelivered(rs.getInt(4));
					dto.setQuantityReturned(rs.getInt(5));
					return dto;
				}, params.toArray());
	}
}
