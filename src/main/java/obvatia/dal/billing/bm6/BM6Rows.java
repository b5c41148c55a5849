package obvatia.dal.billing.bm6;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import obvatia.bl.billing.bm6.BasicPersistentObjectBM6;
import obvatia.bl.billing.bm6.BasicPersistentObjectBM6DelDays;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * The billing method 6 factors as the product line, product and product group rows hold them
 * (INVENTORYMAINTPERC, ONEOFFPRICEMULTIPLIER; empty where not set) and the delivery days of a
 * product line (PLPCBM6DELDAYS).
 */
final class BM6Rows
{
	/**
	 * The column order matters: readFactors reads INVENTORYMAINTPERC at the given column and
	 * ONEOFFPRICEMULTIPLIER at the next.
	 */
	static final String FACTORS = "INVENTORYMAINTPERC, ONEOFFPRICEMULTIPLIER";

	private BM6Rows()
	{
	}

	/** Reads the two factors from the column on into the object. */
	static void readFactors(ResultSet rs, int column, BasicPersistentObjectBM6 po) throws SQLException
	{
		// wasNull refers to the column read last, so it is checked right after each get. A SQL
		// null becomes null, not 0.
		double value = rs.getDouble(column);
		po.setInventoryMaintPerc(rs.wasNull() ? null : value);
		value = rs.getDouble(column + 1);
		po.setOneOffPriceMultiplier(rs.wasNull() ? null : value);
	}

	/** The delivery days rows of the product line, by deliveries per week, read into new objects of the kind the supplier makes. */
	static <D extends BasicPersistentObjectBM6DelDays> List<D> deliveryDays(long plpcID, java.util.function.LongFunction<D> make) throws ServerArchipelException
	{
		// Each row goes into a new object made from its id. Deliveries per week, circulating
		// inventory multiplier and load percent stay null where the column is null.
		return GarmentJdbc.queryList("select PLPCBM6DELDAYS_ID, DELIVERIESPERWEEK, CIRCINVENTORYMULTIPLIER, LOADPERCENTPERDAY from PLPCBM6DELDAYS"
				+ " where PRODUCTLISTPERCUSTOMER_ID = ? order by DELIVERIESPERWEEK", rs -> {
					D days = make.apply(rs.getLong(1));
					int deliveries = rs.getInt(2);
					days.setDeliveriesPerWeek(rs.wasNull() ? null : deliveries);
					double value = rs.getDouble(3);
					days.setCircInventoryMultiplier(rs.wasNull() ? null : value);
					value = rs.getDouble(4);
					days.setLoadPercentPerDay(rs.wasNull() ? null : value);
					return days;
				}, plpcID);
	}
}
