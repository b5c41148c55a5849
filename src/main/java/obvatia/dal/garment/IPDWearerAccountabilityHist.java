/*
 * Declares one read on top of the basic persistence delegate, returning DeliveryDateDTO records.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.util.List;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.exceptions.ServerArchipelException;

/** The accountability history of wearers. */
public interface IPDWearerAccountabilityHist extends IPersistenceDelegateBasic
{
	/**
	 * Takes a list of customer IDs, a day count, a date and a version number.
	 */
	List<DeliveryDateDTO> getWearerAccoutabilityHistForRa(List<Long> customerIDs, int lastDays, Date drivingDate, double raVersion) throws ServerArchipelException;
}
