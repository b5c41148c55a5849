package obvatia.stubs.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;
import org.h2.value.Value;

/**
 * Stand-ins for the functions of the program's own Oracle schema that the program's SQL calls; each
 * is an H2 alias (in obvatia-schema.sql) onto a method here.
 */
public final class DatabaseFunctions
{
	private DatabaseFunctions()
	{
	}

	/** LEFTPAD(value, length, pad): the value padded on the left with pad up to length; a longer value stays whole. */
	public static String leftPad(String value, int length, String pad)
	{
		if (value == null || pad == null || pad.isEmpty())
			return value;
		StringBuilder padded = new StringBuilder();
		while (padded.length() + value.length() < length)
			padded.append(pad);
		padded.setLength(Math.max(0, length - value.length()));
		return padded.append(value).toString();
	}

	/** GETSUBSTRINGONLENGTH(value, start, length): the part of value from start (1-based) that fits in length bytes, whole characters only. */
	public static String getSubstringOnLength(String value, int start, int length)
	{
		if (value == null)
			return null;
		String rest = value.substring(Math.min(value.length(), Math.max(0, start - 1)));
		StringBuilder part = new StringBuilder();
		int bytes = 0;
		for (int i = 0; i < rest.length(); i = rest.offsetByCodePoints(i, 1))
		{
			String ch = new String(Character.toChars(rest.codePointAt(i)));
			bytes += ch.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
			if (bytes > length)
				break;
			part.append(ch);
		}
		return part.toString();
	}

	/** GETWEEKNUMBER(date): the ISO week number of the date, as ABSDateUtils.getWeekNumber. */
	public static Integer getWeekNumber(java.sql.Timestamp date)
	{
		if (date == null)
			return null;
		return date.toLocalDateTime().toLocalDate().get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	/** GETFIRSTDAYOFWEEK(date): the Monday of the date's ISO week, as ABSDateUtils.getDateFirstDayOfWeek. */
	public static java.sql.Date getFirstDayOfWeek(Timestamp date)
	{
		return date == null ? null : obvatia.util.ABSDateUtils.getDateFirstDayOfWeek(date);
	}

	/** GETLASTDAYOFWEEK(date): the Sunday of the date's ISO week, as ABSDateUtils.getDateLastDayOfWeek. */
	public static java.sql.Date getLastDayOfWeek(Timestamp date)
	{
		return date == null ? null : obvatia.util.ABSDateUtils.getDateLastDayOfWeek(date);
	}

	/** GETYEAROFWEEK(date): the year of the date's ISO week (the year its week number belongs to). */
	public static Integer getYearOfWeek(Timestamp date)
	{
		if (date == null)
			return null;
		return date.toLocalDateTime().toLocalDate().get(java.time.temporal.IsoFields.WEEK_BASED_YEAR);
	}

	/** GETMONTHASVARCHAR(date): the date's month number as text ('1' ... '12'). */
	public static String getMonthAsVarchar(Timestamp date)
	{
		return date == null ? null : String.valueOf(date.toLocalDateTime().getMonthValue());
	}

	/** GETDAYASVARCHAR(date): the date's day of the month as text ('1' ... '31'). */
	public static String getDayAsVarchar(Timestamp date)
	{
		return date == null ? null : String.valueOf(date.toLocalDateTime().getDayOfMonth());
	}

	/** GETDATEFORYEARMONTHDAY(year, month, day): the date of the numbers (given as text or numbers). */
	public static java.sql.Date getDateForYearMonthDay(String year, String month, String day)
	{
		if (year == null || month == null || day == null)
			return null;
		return java.sql.Date.valueOf(java.time.LocalDate.of((int) Double.parseDouble(year.trim()), Integer.parseInt(month.trim()),
				Integer.parseInt(day.trim())));
	}

	/** ISDELIVERYWEEK(year, week, frequency, offsetWeek): 'Y' when a scheme of the frequency and offset delivers in the week, as the server decides it. */
	public static String isDeliveryWeek(Integer year, Integer week, Integer frequency, Integer offsetWeek)
	{
		if (year == null || week == null || frequency == null || offsetWeek == null)
			return null;
		return obvatia.bl.customer.DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, frequency, offsetWeek) ? "Y" : "N";
	}

	/** GETDAYNUMBER(date): the day of the week of the date, Monday 1 ... Sunday 7 (the DAY ids), as ABSDateUtils.getABSDayOfWeek. */
	public static Integer getDayNumber(Timestamp date)
	{
		if (date == null)
			return null;
		return date.toLocalDateTime().getDayOfWeek().getValue();
	}

	/** GETDATEDIFF(date1, date2): the number of days from date2 to date1 (date1 - date2), by calendar date. */
	public static Integer getDateDiff(Timestamp date1, Timestamp date2)
	{
		if (date1 == null || date2 == null)
			return null;
		return (int) ChronoUnit.DAYS.between(date2.toLocalDateTime().toLocalDate(), date1.toLocalDateTime().toLocalDate());
	}

	/** STRINGLENGTH(value): the number of characters of the value; null for null (Oracle's empty string). */
	public static Integer stringLength(String value)
	{
		return value == null || value.isEmpty() ? null : value.length();
	}

	/** CONCATENATE(value1, value2): the two values joined; a null counts as empty, as Oracle's ||. */
	public static String concatenate(String value1, String value2)
	{
		String joined = (value1 == null ? "" : value1) + (value2 == null ? "" : value2);
		return joined.isEmpty() ? null : joined;
	}

	/**
	 * GETROUTESTOPCODE(routeStopID): the code of the route stop: its route's code followed by its
	 * sort sequence on the route in three digits (route R1, sequence 5: R1005); null for no stop.
	 */
	public static String getRouteStopCode(Connection con, Long routeStopID) throws SQLException
	{
		if (routeStopID == null)
			return null;
		try (PreparedStatement stmt = con.prepareStatement(
				"select R.ROUTECODE, RS.SORTSEQUENCE from ROUTESTOP RS, ROUTE R where RS.ROUTE_ID = R.ROUTE_ID and RS.ROUTESTOP_ID = ?"))
		{
			stmt.setLong(1, routeStopID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (!rs.next())
					return null;
				String routeCode = rs.getString(1);
				int sortSequence = rs.getInt(2);
				String code = (routeCode == null ? "" : routeCode) + (rs.wasNull() ? "" : leftPad(String.valueOf(sortSequence), 3, "0"));
				return code.isEmpty() ? null : code;
			}
		}
	}

	/**
	 * F_GET_RQA_PLPD(plpdID, date, leaveOutOrigin): the rental quantity adjustments of the product
	 * line of the distribution point up to the date (inclusive, by calendar date) added up, leaving
	 * out those of origin leaveOutOrigin (0: none left out); 0 when there are none.
	 */
	public static BigDecimal fGetRqaPlpd(Connection con, Long plpdID, Timestamp date, Integer leaveOutOrigin) throws SQLException
	{
		if (plpdID == null || date == null)
			return null;
		try (PreparedStatement stmt = con.prepareStatement("select nvl(sum(QUANTITY), 0) from RENTALQTYADJUSTMENT"
				+ " where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE < ? and nvl(ORIGIN, 0) <> ?"))
		{
			stmt.setLong(1, plpdID);
			stmt.setTimestamp(2, Timestamp.valueOf(date.toLocalDateTime().toLocalDate().plusDays(1).atStartOfDay()));
			stmt.setInt(3, leaveOutOrigin == null || leaveOutOrigin == 0 ? Integer.MIN_VALUE : leaveOutOrigin);
			try (ResultSet rs = stmt.executeQuery())
			{
				rs.next();
				return rs.getBigDecimal(1);
			}
		}
	}

	/**
	 * F_ASSIGNEDDN(routeControlID): the number of delivery (packing) notes not yet assigned to a
	 * route control that belong on the route control's stops, as PDPackingNote.getNotAssignedDelNotes
	 * lists them: open notes (status 10, 20 or 30, not invoiced) of a customer with a stop (status 0
	 * or 3) on the route control, at the stop's delivery point, processed in the route control's plant,
	 * and for a route control of a past day dated up to its driving date.
	 */
	public static Integer fAssignedDn(Connection con, Long routeControlID) throws SQLException
	{
		if (routeControlID == null)
			return null;
		try (PreparedStatement stmt = con.prepareStatement("select count(distinct PN.PACKINGNOTE_ID)"
				+ " from ROUTECONTROL RC, STOP S, PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, BUSINESSUNIT BU, STATUS ST"
				+ " where RC.ROUTECONTROL_ID = ? and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.STATUS in (0, 3)"
				+ " and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID"
				+ " and S.CUSTOMER_LINK_ID = D.CUSTOMER_ID"
				+ " and PN.STATUS_ID = ST.STATUS_ID and ST.STATUSTYPE = 'PN' and ST.CODE in ('10', '20', '30')"
				+ " and (PN.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID or nvl(PN.DELIVERYPOINT_ID, 0) = 0 or nvl(S.DELIVERYPOINT_ID, 0) = 0)"
				+ " and PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = RC.PLANT_ID"
				+ " and nvl(PN.ROUTECONTROL_ID, 0) = 0 and PN.INVOICESTATUS = 0"
				+ " and (RC.DRIVINGDATE >= ? or PN.DELIVERYDATE <= RC.DRIVINGDATE)"))
		{
			stmt.setLong(1, routeControlID);
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDate.now().atStartOfDay()));
			try (ResultSet rs = stmt.executeQuery())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/** GETMAXLEGACYPRODUCTCODE(): the highest legacy product code that is a number; 0 when there is none. */
	public static long getMaxLegacyProductCode(Connection con) throws SQLException
	{
		return maxNumber(con, "PRODUCT", "LEGACYPRODUCTCODE");
	}

	/** GETMAXLEGACYCUSTOMERNUMBER(): the highest legacy customer number that is a number; 0 when there is none. */
	public static long getMaxLegacyCustomerNumber(Connection con) throws SQLException
	{
		return maxNumber(con, "CUSTOMER", "LEGACYCUSTOMERNUMBER");
	}

	private static long maxNumber(Connection con, String table, String column) throws SQLException
	{
		try (PreparedStatement stmt = con.prepareStatement("select max(cast(trim(" + column + ") as NUMBER(19))) from " + table
				+ " where regexp_like(trim(" + column + "), '^[0-9]{1,18}$')");
				ResultSet rs = stmt.executeQuery())
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * F_GETIDCOLUMNFROMACTIVEPLPC(customerID, productID, sizeID, finishingMethodID, starSizeID, date,
	 * leaveOutID): the id of the customer's product line of the product, size and finishing method
	 * active on the date, else of its line for the star size (all sizes); the line leaveOutID is left
	 * out (0: none). Null when there is no such line.
	 */
	public static Long fGetIdColumnFromActivePlpc(Connection con, Long customerID, Long productID, Long sizeID, Long finishingMethodID,
			Long starSizeID, Timestamp date, Long leaveOutID) throws SQLException
	{
		if (customerID == null || productID == null || sizeID == null || date == null)
			return null;
		long starSize = starSizeID == null ? sizeID : starSizeID;
		try (PreparedStatement stmt = con.prepareStatement("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER"
				+ " where CUSTOMER_ID = ? and PRODUCT_ID = ? and nvl(FINISHINGMETHOD_ID, 0) = ? and SIZEDEFINITION_ID in (?, ?)"
				+ " and DATEACTIVE <= ? and DATEINACTIVE > ? and PRODUCTLISTPERCUSTOMER_ID <> ?"
				+ " order by case when SIZEDEFINITION_ID = ? then 0 else 1 end, DATEACTIVE desc, PRODUCTLISTPERCUSTOMER_ID desc"))
		{
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, finishingMethodID == null ? 0 : finishingMethodID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, starSize);
			stmt.setTimestamp(idx++, date);
			stmt.setTimestamp(idx++, date);
			stmt.setLong(idx++, leaveOutID == null ? 0 : leaveOutID);
			stmt.setLong(idx++, sizeID);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	/**
	 * F_GETCONTRACTPRICE_TYPE(priceType, date), a table function: the contracts' prices of the
	 * price type (1 wash, 2 rent, 3 replacement, 4 sales) on the date, one row per contract
	 * product's CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID and FINISHINGMETHOD_ID with its PRICE.
	 * A price is looked up as for a customer's general price lists: in the contract's price lists
	 * of the type that run on the date, highest priority (lowest number) first; of the first list
	 * with a price for the product and size (wash and rent prices of the finishing method or of none,
	 * as the price lists store rent prices; wash prices the normal ones) the one with the latest start date on or before the date. The
	 * program's SQL passes the contract, product, size and finishing method as well and matches the
	 * rows on them; OracleSql leaves those arguments out, which H2 does not take.
	 */
	public static ResultSet fGetContractPriceType(Connection con, Integer priceType, Timestamp date) throws SQLException
	{
		SimpleResultSet prices = new SimpleResultSet();
		for (String column : new String[] { "CONTRACT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" })
			prices.addColumn(column, Types.BIGINT, 19, 0);
		prices.addColumn("PRICE", Types.NUMERIC, 19, 4);
		String table = priceType == null ? null : switch (priceType)
		{
			case 1 -> "GENERALWASHPRICE GP on nvl(GP.PRICETYPE, 1) = 1 and (GP.FINISHINGMETHOD_ID is null or GP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID) and";
			case 2 -> "GENERALRENTPRICE GP on (GP.FINISHINGMETHOD_ID is null or GP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID) and";
			case 3 -> "GENERALREPLACEMENTPRICE GP on";
			case 4 -> "GENERALSALESPRICE GP on";
			default -> null;
		};
		if (table == null || date == null)
			return prices;
		Timestamp day = Timestamp.valueOf(date.toLocalDateTime().toLocalDate().atStartOfDay());
		try (PreparedStatement stmt = con.prepareStatement("select CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE from"
				+ " (select CP.CONTRACT_ID, CP.PRODUCT_ID, CP.SIZEDEFINITION_ID, CP.FINISHINGMETHOD_ID, GP.PRICE, row_number() over (partition by"
				+ " CP.CONTRACT_ID, CP.PRODUCT_ID, CP.SIZEDEFINITION_ID, CP.FINISHINGMETHOD_ID order by CPL.PRIORITY, GP.STARTDATE desc) RN"
				+ " from CONTRACTPRODUCT CP join CONTRACTPRICELIST CPL on CPL.CONTRACT_ID = CP.CONTRACT_ID and CPL.PRICETYPE = ?"
				+ " and CPL.STARTDATE <= ? and (CPL.ENDDATE is null or CPL.ENDDATE > ?) join " + table
				+ " GP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID and GP.PRODUCT_ID = CP.PRODUCT_ID and GP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID"
				+ " and GP.STARTDATE <= ?) where RN = 1"))
		{
			stmt.setInt(1, priceType);
			stmt.setTimestamp(2, day);
			stmt.setTimestamp(3, day);
			stmt.setTimestamp(4, day);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
					prices.addRow(rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getBigDecimal(5));
			}
		}
		return prices;
	}

	/** Countries whose addresses put the house number before the street ("12 Main Street"). */
	private static final Set<String> NUMBER_FIRST_COUNTRIES = Set.of("US", "USA", "CA", "GB", "UK", "IE", "AU", "NZ", "FR", "LU");

	private static final Pattern NUMBER_FIRST = Pattern.compile("^(\\d+)([^\\d\\s]\\S{0,5})?\\s+(\\D.*)$");

	private static final Pattern NUMBER_LAST = Pattern.compile("^(.*?[^\\d\\s])\\s*(\\d+)\\s*([^\\d\\s].*)?$");

	/**
	 * EXTRACT_HOUSENR(addressID, countryCode): the address's street split for navigation, in fixed
	 * places: the street name (characters 1-30), the house number (31-35) and its addition (36-41),
	 * each padded with spaces. The address's own house number and addition are taken when it has
	 * them; else they are cut from the street, in front of it for countries that write the number
	 * first (US, GB, FR, ...), else behind it ("Hoofdstraat 12a"). Null for no address.
	 */
	public static String extractHouseNr(Connection con, Long addressID, String countryCode) throws SQLException
	{
		if (addressID == null)
			return null;
		String street;
		String number;
		String addition;
		try (PreparedStatement stmt = con.prepareStatement("select STREET, HOUSENUMBER, HOUSENUMBEREXT from ADDRESS where ADDRESS_ID = ?"))
		{
			stmt.setLong(1, addressID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (!rs.next())
					return null;
				street = rs.getString(1) == null ? "" : rs.getString(1).trim();
				long houseNumber = rs.getLong(2);
				number = rs.wasNull() ? null : String.valueOf(houseNumber);
				addition = rs.getString(3) == null ? "" : rs.getString(3).trim();
			}
		}
		if (number == null)
		{
			boolean numberFirst = countryCode != null && NUMBER_FIRST_COUNTRIES.contains(countryCode.trim().toUpperCase());
			Matcher first = NUMBER_FIRST.matcher(street);
			Matcher last = NUMBER_LAST.matcher(street);
			if (numberFirst && first.matches() || !numberFirst && !last.matches() && first.matches())
			{
				number = first.group(1);
				addition = first.group(2) == null ? "" : first.group(2);
				street = first.group(3);
			}
			else if (last.matches())
			{
				street = last.group(1);
				number = last.group(2);
				addition = last.group(3) == null ? "" : last.group(3).trim();
			}
			else
				number = "";
		}
		return fixed(street, 30) + fixed(number, 5) + fixed(addition, 6);
	}

	/** The value cut or padded with spaces to the width. */
	private static String fixed(String value, int width)
	{
		String cut = value.length() > width ? value.substring(0, width) : value;
		return String.format("%-" + width + "s", cut);
	}

	/** The fields of GETACTUALWEARERBUDGET's result, in order. */
	private static final String[] WEARER_BUDGET_FIELDS = { "BUDGETDIFFERENCE", "ACTUALBUDGET", "ACTUALRESERVED", "RESERVEDDIFFERENCE" };

	/**
	 * GETACTUALWEARERBUDGET(wearerEmploymentID, refDateMin, refDateMax): the garment budget of the
	 * wearer employment from its budget transactions, as an object of four fields: the budget
	 * adjustments dated from refDateMin to refDateMax added up, the actual budget and actual reserved
	 * budget of its latest transaction dated up to refDateMax (0 when none), and the reserved
	 * adjustments from refDateMin to refDateMax added up. Dates count by calendar day.
	 */
	public static Value getActualWearerBudget(Connection con, Long wearerEmploymentID, Timestamp refDateMin, Timestamp refDateMax)
			throws SQLException
	{
		if (wearerEmploymentID == null || refDateMin == null || refDateMax == null)
			return null;
		Timestamp from = Timestamp.valueOf(refDateMin.toLocalDateTime().toLocalDate().atStartOfDay());
		Timestamp upTo = Timestamp.valueOf(refDateMax.toLocalDateTime().toLocalDate().plusDays(1).atStartOfDay());
		long actualBudget = 0;
		long actualReserved = 0;
		try (PreparedStatement stmt = con.prepareStatement("select ACTUALBUDGET, ACTUALRESERVED from WEARERBUDGETTRANSACTION"
				+ " where WEAREREMPLOYMENT_ID = ? and TRANSACTIONDATE < ? order by TRANSACTIONDATE desc, WEARERBUDGETTRANSACTION_ID desc"))
		{
			stmt.setLong(1, wearerEmploymentID);
			stmt.setTimestamp(2, upTo);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
				{
					actualBudget = rs.getLong(1);
					actualReserved = rs.getLong(2);
				}
			}
		}
		try (PreparedStatement stmt = con.prepareStatement("select nvl(sum(BUDGETADJUSTMENT), 0), nvl(sum(RESERVEDADJUSTMENT), 0)"
				+ " from WEARERBUDGETTRANSACTION where WEAREREMPLOYMENT_ID = ? and TRANSACTIONDATE >= ? and TRANSACTIONDATE < ?"))
		{
			stmt.setLong(1, wearerEmploymentID);
			stmt.setTimestamp(2, from);
			stmt.setTimestamp(3, upTo);
			try (ResultSet rs = stmt.executeQuery())
			{
				rs.next();
				return SqlRows.row(WEARER_BUDGET_FIELDS, rs.getLong(1), actualBudget, actualReserved, rs.getLong(2));
			}
		}
	}
}
