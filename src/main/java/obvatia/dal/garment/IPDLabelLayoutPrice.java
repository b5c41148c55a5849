package obvatia.dal.garment;

import java.sql.Date;

import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The prices of label layouts. */
public interface IPDLabelLayoutPrice extends IPersistenceDelegateBasic
{
	/** The price of the label layout valid on the date; null when none. */
	IPOPrice getActualPrice(long labelLayoutID, Date date) throws ServerArchipelException;
}
