package obvatia.dal.garment;

import java.sql.Date;

import obvatia.bl.garment.WearerEmpPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the prices of a wearer employment, each valid from its start date. */
public interface IPDWearerEmpPrice extends IPDPOChild<WearerEmpPrice>
{
	/** The price of the employment that applies today; null when it has none. */
	WearerEmpPrice getActualPrice(long wearerEmploymentID) throws ServerArchipelException;

	/** The price of the employment that applies on the date; null when it has none. */
	WearerEmpPrice getActualPrice(long wearerEmploymentID, Date date) throws ServerArchipelException;
}
