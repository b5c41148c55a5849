package obvatia.stubs.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.value.Value;

/**
 * Stand-in for the database package PACK_BM6 (billing method 6), whose functions the server's SQL
 * calls; each is an H2 alias (schema PACK_BM6 in obvatia-schema.sql) onto a method here.
 */
public final class PackBm6
{
	/** The fields of GETCURRENTFACTORS's result, in order. */
	private static final String[] FACTOR_FIELDS = { "WEEKLYUSAGE", "INVENTORYMAINTPERC", "CHANGEDINVENTORYMAINTPERC", "ONEOFFPRICEMULTIPLIER",
			"CHANGEDONEOFFPRICEMULTIPLIER", "BILLINGMULTIPLIER", "CHANGEDBILLINGMULTIPLIER", "CIRCINVENTORYMULTIPLIER", "CHANGEDCIRCINVMULTIPLIER",
			"LOADPERCENTPERDAY", "CHANGEDLOADPERCPERDAY", "DELIVERIESPERWEEK" };

	private PackBm6()
	{
	}

	/**
	 * PACK_BM6.GETCURRENTFACTORS(plpcID): the billing method 6 factors in force for the customer's
	 * product line, as an object of twelve fields: its weekly usage; its inventory maintenance
	 * percentage and one-off price multiplier; the billing multiplier (kept on no level, so 1); and
	 * for its number of deliveries a week (the customer's delivery days) the circulating inventory
	 * multiplier and load percentage per day, with that number. Each factor is the line's own value,
	 * else its contract product's; its changed flag is 'Y' when the line's own value differs from the
	 * contract product's, else 'N'.
	 */
	public static Value getCurrentFactors(Connection con, Long plpcID) throws SQLException
	{
		if (plpcID == null)
			return null;
		Long weeklyUsage = null;
		BigDecimal[] own = new BigDecimal[2];
		BigDecimal[] contract = new BigDecimal[2];
		try (PreparedStatement stmt = con.prepareStatement("select WEEKLYUSAGE, INVENTORYMAINTPERC, ONEOFFPRICEMULTIPLIER from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ?"))
		{
			stmt.setLong(1, plpcID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
				{
					weeklyUsage = wholeNumber(rs.getString(1));
					own[0] = rs.getBigDecimal(2);
					own[1] = rs.getBigDecimal(3);
				}
			}
		}
		Long contractProductID = null;
		try (PreparedStatement stmt = con.prepareStatement("select CP.CONTRACTPRODUCT_ID, CPB.INVENTORYMAINTPERC, CPB.ONEOFFPRICEMULTIPLIER"
				+ " from CONTRACTPRODUCTPLPC CP left outer join CONTRACTPRODUCTBM6 CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
				+ " where CP.PRODUCTLISTPERCUSTOMER_ID = ? order by CP.CONTRACTPRODUCT_ID desc"))
		{
			stmt.setLong(1, plpcID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
				{
					contractProductID = rs.getLong(1);
					contract[0] = rs.getBigDecimal(2);
					contract[1] = rs.getBigDecimal(3);
				}
			}
		}
		int deliveriesPerWeek = deliveriesPerWeek(con, plpcID);
		BigDecimal[] ownDay = delDays(con, "select CIRCINVENTORYMULTIPLIER, LOADPERCENTPERDAY from PLPCBM6DELDAYS"
				+ " where PRODUCTLISTPERCUSTOMER_ID = ? and DELIVERIESPERWEEK = ?", plpcID, deliveriesPerWeek);
		BigDecimal[] contractDay = contractProductID == null ? new BigDecimal[2]
				: delDays(con, "select CIRCINVENTORYMULTIPLIER, LOADPERCENTPERDAY from CONTRACTPRODUCTBM6DELDAYS"
						+ " where CONTRACTPRODUCT_ID = ? and DELIVERIESPERWEEK = ?", contractProductID, deliveriesPerWeek);
		return SqlRows.row(FACTOR_FIELDS, weeklyUsage,
				inForce(own[0], contract[0]), changed(own[0], contract[0]),
				inForce(own[1], contract[1]), changed(own[1], contract[1]),
				BigDecimal.ONE, "N",
				inForce(ownDay[0], contractDay[0]), changed(ownDay[0], contractDay[0]),
				inForce(ownDay[1], contractDay[1]), changed(ownDay[1], contractDay[1]),
				deliveriesPerWeek);
	}

	/** The number of delivery days a week (delivery type D or B) of the line's customer; at least 1. */
	private static int deliveriesPerWeek(Connection con, long plpcID) throws SQLException
	{
		try (PreparedStatement stmt = con.prepareStatement("select count(distinct CDD.DAY_ID) from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERDELIVERYDAY CDD"
				+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and CDD.CUSTOMER_ID = PLPC.CUSTOMER_ID and CDD.DELIVERYTYPE in ('D', 'B')"))
		{
			stmt.setLong(1, plpcID);
			try (ResultSet rs = stmt.executeQuery())
			{
				rs.next();
				return Math.max(1, rs.getInt(1));
			}
		}
	}

	private static BigDecimal[] delDays(Connection con, String sql, long ownerID, int deliveriesPerWeek) throws SQLException
	{
		BigDecimal[] values = new BigDecimal[2];
		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setLong(1, ownerID);
			stmt.setInt(2, deliveriesPerWeek);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
				{
					values[0] = rs.getBigDecimal(1);
					values[1] = rs.getBigDecimal(2);
				}
			}
		}
		return values;
	}

	private static BigDecimal inForce(BigDecimal own, BigDecimal contract)
	{
		return own != null ? own : contract;
	}

	private static String changed(BigDecimal own, BigDecimal contract)
	{
		return own != null && (contract == null || own.compareTo(contract) != 0) ? "Y" : "N";
	}

	private static Long wholeNumber(String value)
	{
		if (value == null || !value.trim().matches("-?\\d{1,18}"))
			return null;
		return Long.valueOf(value.trim());
	}
}
