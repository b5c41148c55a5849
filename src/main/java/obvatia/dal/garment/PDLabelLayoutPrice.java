package obvatia.dal.garment;

import java.sql.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.IPOPrice;
import obvatia.exceptions.ServerArchipelException;

/** The prices of label layouts (LABELLAYOUTPRICE), each valid from its start date until the next one starts. */
@Repository
public class PDLabelLayoutPrice implements IPDLabelLayoutPrice
{
	/** The price of the layout with the latest start date on or before the date; null when none. */
	@Override
	public IPOPrice getActualPrice(long labelLayoutID, Date date) throws ServerArchipelException
	{
		List<Double> prices = GarmentJdbc.queryList("select PRICE from LABELLAYOUTPRICE where LABELLAYOUT_ID = ? and STARTDATE <= ? order by STARTDATE desc",
				rs -> rs.getDouble(1), labelLayoutID, date);
		if ( prices.isEmpty() )
			return null;
		// The rows come latest start date first, so the first one is the price in force on the
		// date and the rest are ignored.
		double price = prices.get(0);
		// The price is copied into a local so the returned object holds the value itself.
		return () -> price;
	}
}
