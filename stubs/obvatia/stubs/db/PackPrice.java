package obvatia.stubs.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the database package PACK_PRICE, whose price functions the server's SQL calls;
 * each is an H2 alias (schema PACK_PRICE in obvatia-schema.sql) onto a method here. A price is
 * looked up as PricesPDHelper does: in the customer's price lists of the price type active on the
 * date, highest priority (lowest number) first; a list without general price list holds the
 * customer's own prices, a general list its prices for the product and size (else for the star
 * size "*"); of a list's prices the one with the latest start date on or before the date. Null
 * when no list has a price.
 */
public final class PackPrice
{
	/** Price types of the price lists. */
	private static final int WASH = 1, RENT = 2, REPLACEMENT = 3, SALES = 4;

	/** The wash price kind (PRICETYPE of the wash price tables) when none is asked for: the normal wash price. */
	private static final int NORMAL_WASH = 1;

	private PackPrice()
	{
	}

	/** PACK_PRICE.RENT_PRICE(customerID, productID, sizeID, finishingMethodID, date): the rent price. */
	public static BigDecimal rentPrice(Connection con, Long customerID, Long productID, Long sizeID, Long finishingMethodID, Timestamp date)
			throws SQLException
	{
		return price(con, RENT, customerID, productID, sizeID, finishingMethodID, date, null);
	}

	/** PACK_PRICE.RENT_PRICE(customerID, productID, sizeID, finishingMethodID, date, changesPerWeek): the rent price for the number of changes a week (any number when null). */
	public static BigDecimal rentPrice(Connection con, Long customerID, Long productID, Long sizeID, Long finishingMethodID, Timestamp date,
			Integer changesPerWeek) throws SQLException
	{
		return price(con, RENT, customerID, productID, sizeID, finishingMethodID, date, changesPerWeek);
	}

	/** PACK_PRICE.WASH_PRICE(customerID, productID, sizeID, finishingMethodID, date): the normal wash price. */
	public static BigDecimal washPrice(Connection con, Long customerID, Long productID, Long sizeID, Long finishingMethodID, Timestamp date)
			throws SQLException
	{
		return washPrice(con, customerID, productID, sizeID, finishingMethodID, date, NORMAL_WASH);
	}

	/** PACK_PRICE.WASH_PRICE(customerID, productID, sizeID, finishingMethodID, date, washKind): the wash price of the kind (1 normal, 2 customer-owned garments). */
	public static BigDecimal washPrice(Connection con, Long customerID, Long productID, Long sizeID, Long finishingMethodID, Timestamp date,
			Integer washKind) throws SQLException
	{
		return price(con, WASH, customerID, productID, sizeID, finishingMethodID, date, washKind == null ? NORMAL_WASH : washKind);
	}

	/** PACK_PRICE.WASH_PRICE_DISPLAY(customerID, productID, sizeID, finishingMethodID): today's normal wash price. */
	public static BigDecimal washPriceDisplay(Connection con, Long customerID, Long productID, Long sizeID, Long finishingMethodID)
			throws SQLException
	{
		return washPrice(con, customerID, productID, sizeID, finishingMethodID, Timestamp.valueOf(LocalDate.now().atStartOfDay()));
	}

	/** PACK_PRICE.SALES_PRICE(customerID, productID, sizeID, date): the sales price. */
	public static BigDecimal salesPrice(Connection con, Long customerID, Long productID, Long sizeID, Timestamp date) throws SQLException
	{
		return price(con, SALES, customerID, productID, sizeID, null, date, null);
	}

	/**
	 * PACK_PRICE.REPLACEMENT_PRICE(customerID, productID, sizeID, finishingMethodID, date): the
	 * replacement price; replacement prices are kept per product and size, so the finishing method
	 * does not narrow them.
	 */
	public static BigDecimal replacementPrice(Connection con, Long customerID, Long productID, Long sizeID, Long finishingMethodID,
			Timestamp date) throws SQLException
	{
		return price(con, REPLACEMENT, customerID, productID, sizeID, null, date, null);
	}

	/** washKind: of a wash price its kind, of a rent price its number of changes a week (null: any). */
	private static BigDecimal price(Connection con, int priceType, Long customerID, Long productID, Long sizeID, Long finishingMethodID,
			Timestamp date, Integer washKind) throws SQLException
	{
		if (customerID == null || productID == null || sizeID == null || date == null)
			return null;
		Timestamp day = Timestamp.valueOf(date.toLocalDateTime().toLocalDate().atStartOfDay());
		for (Long generalPriceListID : priceLists(con, customerID, priceType, day))
		{
			BigDecimal price = generalPriceListID == null
					? customerPrice(con, priceType, customerID, productID, sizeID, finishingMethodID, day, washKind)
					: generalPrice(con, priceType, generalPriceListID, productID, sizeID, finishingMethodID, day, washKind);
			if (price == null && generalPriceListID != null)
			{
				Long starSizeID = starSizeID(con);
				if (starSizeID != null && !starSizeID.equals(sizeID))
					price = generalPrice(con, priceType, generalPriceListID, productID, starSizeID, finishingMethodID, day, washKind);
			}
			if (price != null)
				return price;
		}
		return null;
	}

	/** The general price list ids (null for the customer's own list) of the customer's lists of the type active on the day, by priority. */
	private static List<Long> priceLists(Connection con, long customerID, int priceType, Timestamp day) throws SQLException
	{
		List<Long> lists = new ArrayList<>();
		try (PreparedStatement stmt = con.prepareStatement("select GENERALPRICELIST_ID from PRICELISTPERCUSTOMER"
				+ " where CUSTOMER_ID = ? and PRICETYPE = ? and DATEACTIVE <= ? and DATEINACTIVE > ? order by PRIORITY, PRICELISTPERCUSTOMER_ID"))
		{
			stmt.setLong(1, customerID);
			stmt.setInt(2, priceType);
			stmt.setTimestamp(3, day);
			stmt.setTimestamp(4, day);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					long id = rs.getLong(1);
					lists.add(rs.wasNull() || id == 0 ? null : id);
				}
			}
		}
		return lists;
	}

	/** The customer's own price: wash and rent prices are kept per product line of the customer, sales and replacement prices per customer, product and size. */
	private static BigDecimal customerPrice(Connection con, int priceType, long customerID, long productID, long sizeID, Long finishingMethodID,
			Timestamp day, Integer washKind) throws SQLException
	{
		String lines = "PRODUCTLISTPERCUSTOMER_ID in (select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER"
				+ " where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and nvl(FINISHINGMETHOD_ID, 0) = ?)";
		long finishingMethod = finishingMethodID == null ? 0 : finishingMethodID;
		switch (priceType)
		{
			case WASH:
				return first(con, "select PRICE from CUSTOMERWASHPRICE where " + lines + " and nvl(PRICETYPE, 1) = ? and STARTDATE <= ?"
						+ " order by STARTDATE desc", customerID, productID, sizeID, finishingMethod, washKind, day);
			case RENT:
				return first(con, "select PRICE from CUSTOMERRENTPRICE where " + lines + " and STARTDATE <= ?" + changes(washKind) + " order by STARTDATE desc",
						withChanges(washKind, customerID, productID, sizeID, finishingMethod, day));
			default:
				return first(con, "select PRICE from " + (priceType == SALES ? "CUSTOMERSALESPRICE" : "CUSTOMERREPLACEMENTPRICE")
						+ " where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and STARTDATE <= ? order by STARTDATE desc",
						customerID, productID, sizeID, day);
		}
	}

	/** The general price list's price of the product and size (wash and rent prices also of the finishing method). */
	private static BigDecimal generalPrice(Connection con, int priceType, long generalPriceListID, long productID, long sizeID,
			Long finishingMethodID, Timestamp day, Integer washKind) throws SQLException
	{
		String owner = " where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?";
		long finishingMethod = finishingMethodID == null ? 0 : finishingMethodID;
		switch (priceType)
		{
			case WASH:
				return first(con, "select PRICE from GENERALWASHPRICE" + owner + " and nvl(FINISHINGMETHOD_ID, 0) = ? and nvl(PRICETYPE, 1) = ?"
						+ " and STARTDATE <= ? order by STARTDATE desc", generalPriceListID, productID, sizeID, finishingMethod, washKind, day);
			case RENT:
				return first(con, "select PRICE from GENERALRENTPRICE" + owner + " and nvl(FINISHINGMETHOD_ID, 0) = ?"
						+ " and STARTDATE <= ?" + changes(washKind) + " order by STARTDATE desc", withChanges(washKind, generalPriceListID, productID, sizeID, finishingMethod, day));
			default:
				return first(con, "select PRICE from " + (priceType == SALES ? "GENERALSALESPRICE" : "GENERALREPLACEMENTPRICE") + owner
						+ " and STARTDATE <= ? order by STARTDATE desc", generalPriceListID, productID, sizeID, day);
		}
	}

	/** A rent price's condition on its number of changes a week (the last parameter), none without a number. */
	private static String changes(Integer changesPerWeek)
	{
		return changesPerWeek == null ? "" : " and CHANGESPERWEEK = ?";
	}

	/** The parameters, then the number of changes a week where there is one. */
	private static Object[] withChanges(Integer changesPerWeek, Object... params)
	{
		if (changesPerWeek == null)
			return params;
		Object[] all = java.util.Arrays.copyOf(params, params.length + 1);
		all[params.length] = changesPerWeek;
		return all;
	}

	/** The id of the star size ("*": all sizes of a product); null when there is none. */
	private static Long starSizeID(Connection con) throws SQLException
	{
		try (PreparedStatement stmt = con.prepareStatement("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'");
				ResultSet rs = stmt.executeQuery())
		{
			return rs.next() ? rs.getLong(1) : null;
		}
	}

	/** The first value of the query with the parameters; null when it has no row. */
	private static BigDecimal first(Connection con, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getBigDecimal(1) : null;
			}
		}
	}
}
