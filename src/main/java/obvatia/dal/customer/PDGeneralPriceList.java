/*
 * Maps general price lists between GeneralPriceList objects and GENERALPRICELIST rows, and answers
 * the queries the price list screens and contract handling need. It also manages prices waiting
 * for ratification across the per-type price tables. The constructor fills the inherited statement
 * strings, and create, store and loadInfo use the shared bind and read, so CREATE, STORE, COLUMNS,
 * bind and read must keep one column order. Most list queries go through select, which fills a
 * #SC# marker with the criteria's condition and binds fixed values before the criteria's; yes/no
 * checks go through exists. priceTable maps a price type to its table for the existence check and
 * the three ratification methods.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the general price lists (table GENERALPRICELIST): code, description, price type, usage, currency, price
 * index code, user group, active, automatic price update and default flags and the authorisation; their prices are in the GENERAL<type>PRICE tables.
 */
@Repository
public class PDGeneralPriceList extends PersistenceDelegate<GeneralPriceList> implements IPDGeneralPriceList
{
	/**
	 * This is the order in which read takes columns by index; the last two are the change user and
	 * the change timestamp.
	 */
	private static final String COLUMNS = "GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, USAGE, CURRENCY_ID, PRICEINDEXCODE, USERGROUP_ID, ACTIVE, "
			+ "AUTOPRICEUPDATE, DEFAULTPRICELIST, AUTHORISED_ID, AUTHORISEDTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from GENERALPRICELIST ";

	public PDGeneralPriceList()
	{
		// The ID comes last, as in STORE's where clause, so one bind fills the 15 parameters of
		// both statements.
		CREATE = "insert into GENERALPRICELIST (CODE, DESCRIPTION, PRICETYPE, USAGE, CURRENCY_ID, PRICEINDEXCODE, USERGROUP_ID, ACTIVE, AUTOPRICEUPDATE, "
				+ "DEFAULTPRICELIST, AUTHORISED_ID, AUTHORISEDTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP, GENERALPRICELIST_ID) values (" + getParams(15) + ")";
		LOAD = SELECT + "where GENERALPRICELIST_ID = ?";
		STORE = "update GENERALPRICELIST set CODE = ?, DESCRIPTION = ?, PRICETYPE = ?, USAGE = ?, CURRENCY_ID = ?, PRICEINDEXCODE = ?, USERGROUP_ID = ?, "
				+ "ACTIVE = ?, AUTOPRICEUPDATE = ?, DEFAULTPRICELIST = ?, AUTHORISED_ID = ?, AUTHORISEDTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALPRICELIST_ID = ?";
		REMOVE = "delete from GENERALPRICELIST where GENERALPRICELIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALPRICELIST where GENERALPRICELIST_ID = ? for update";
		TABLENAME = "GENERALPRICELIST";
		TABLENAME_ID = "GENERALPRICELIST_ID";
	}

	/** The columns of the criteria's properties. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// The object name and the ID name of currency and of user group map to the same column.
		// Unknown properties give null, which getCollectionForGrid uses to fall back to ordering
		// by code.
		switch ( property )
		{
			case "id":
				return "GENERALPRICELIST_ID";
			case "code":
				return "CODE";
			case "description":
				return "DESCRIPTION";
			case "priceType":
				return "PRICETYPE";
			case "usage":
				return "USAGE";
			case "currency":
			case "currencyID":
				return "CURRENCY_ID";
			case "priceIndexCode":
				return "PRICEINDEXCODE";
			case "userGroup":
			case "userGroupID":
				return "USERGROUP_ID";
			case "active":
				return "ACTIVE";
			case "defaultPriceList":
				return "DEFAULTPRICELIST";
			default:
				return null;
		}
	}

	/** The general price table of the price type. */
	private static String priceTable(int priceType) throws ServerArchipelException
	{
		// Types 7, 8 and 11, and any other unlisted value, have no table and throw.
		switch ( priceType )
		{
			case 1:
				return "GENERALWASHPRICE";
			case 2:
				return "GENERALRENTPRICE";
			case 3:
				return "GENERALREPLACEMENTPRICE";
			case 4:
				return "GENERALSALESPRICE";
			case 5:
				return "GENERALWEIGHTPRICE";
			case 6:
				return "GENERALREPAIRPRICE";
			case 9:
				return "GENERALINSURANCEPRICE";
			case 10:
				return "GENERALSPECIALCHARGEPRICE";
			case 12:
				return "GENERALBGPROTECTIONPRICE";
			default:
				throw new ServerArchipelException("No general prices of type " + priceType);
		}
	}

	@Override
	public long create(PreparedStatement stmt, GeneralPriceList po, long sysUserID) throws Exception
	{
		// The ID is fetched before bind because bind writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "GENERALPRICELIST"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GeneralPriceList po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means the ID no longer exists, which is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A missing referenced object is written as SQL NULL instead of an ID.
		if ( po == null )
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	private static void bind(PreparedStatement stmt, GeneralPriceList po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, po.getCode());
		stmt.setString(i++, po.getDescription());
		stmt.setInt(i++, po.getPriceType());
		stmt.setInt(i++, po.getUsage());
		setID(stmt, i++, po.getCurrency());
		stmt.setString(i++, po.getPriceIndexCode());
		setID(stmt, i++, po.getUserGroup());
		// The three flags are stored as "Y" or "N"; read treats anything but "Y", including null,
		// as false.
		stmt.setString(i++, po.isActive() ? "Y" : "N");
		stmt.setString(i++, po.isAutoPriceUpdate() ? "Y" : "N");
		stmt.setString(i++, po.isDefaultPriceList() ? "Y" : "N");
		setID(stmt, i++, po.getAuthorisedUser());
		stmt.setTimestamp(i++, po.getAuthorisedTimestamp());
		stmt.setLong(i++, sysUserID);
		// The change timestamp is the current time, while the authorised timestamp above is the
		// object's own value.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static GeneralPriceList read(ResultSet rs, GeneralPriceList po) throws SQLException
	{
		int i = 1;
		po.setID(rs.getLong(i++));
		po.setCode(rs.getString(i++));
		po.setDescription(rs.getString(i++));
		po.setPriceType(rs.getInt(i++));
		po.setUsage(rs.getInt(i++));
		// getLong returns 0 for SQL NULL, so wasNull decides whether the reference is absent; the
		// referenced objects are built from the ID only.
		long id = rs.getLong(i++);
		po.setCurrency(rs.wasNull() ? null : new Currency(id));
		po.setPriceIndexCode(rs.getString(i++));
		id = rs.getLong(i++);
		po.setUserGroup(rs.wasNull() ? null : new UserGroup(id));
		po.setActive("Y".equals(rs.getString(i++)));
		po.setAutoPriceUpdate("Y".equals(rs.getString(i++)));
		po.setDefaultPriceList("Y".equals(rs.getString(i++)));
		id = rs.getLong(i++);
		po.setAuthorisedUser(rs.wasNull() ? null : new SysUserProfile(id));
		po.setAuthorisedTimestamp(rs.getTimestamp(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralPriceList po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** The price lists of the query (columns as SELECT, alias GPL when joined), the given values bound first, then the criteria's. */
	private ArrayList<GeneralPriceList> select(String sql, SelectionCriteria sc, Object... values) throws ServerArchipelException
	{
		ArrayList<GeneralPriceList> all = new ArrayList<>();
		String where = getSQLWhere(sc);
		// The #SC# marker is replaced by " and " plus the criteria's condition, or removed when
		// there is none; a query without the marker gets no criteria condition. For example,
		// loadBothPricelists binds the contract ID at index 1 and the criteria's values from index
		// 2.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql.replace("#SC#", where == null ? "" : " and " + where)))
		{
			int i = 1;
			// setObject lets callers pass ints, longs and dates alike; the loop leaves i at the
			// first index free for the criteria.
			for ( Object value : values)
				stmt.setObject(i++, value);
			if ( where != null )
				doBindVariables(i, stmt, sc);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new GeneralPriceList()));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}

	private static boolean exists(String sql, Object... values) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			for ( int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				// Only whether a first row exists counts; its content is not read.
				return rs.next();
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// If the handler returns, a failed query counts as no match.
			return false;
		}
	}

	/** The price lists matching the criteria, by code. */
	@Override
	public ArrayList<GeneralPriceList> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// "1 = 1" gives the #SC# replacement, which starts with "and", a condition to follow.
		return select(SELECT + "where 1 = 1#SC# order by CODE", sc);
	}

	/** The price lists matching the criteria, ordered by the column of the visible column's property (else by code). */
	@Override
	public ArrayList getCollectionForGrid(String visibleColumn, SelectionCriteria sc) throws ServerArchipelException
	{
		String order = visibleColumn == null ? null : getDBColumnByProperty(visibleColumn);
		// For example, visibleColumn "usage" orders by USAGE, CODE, while a null or unmapped
		// property orders by CODE alone.
		return select(SELECT + "where 1 = 1#SC# order by " + (order == null ? "CODE" : order + ", CODE"), sc);
	}

	/** The active price lists matching the criteria, for the combo of the master account management. */
	@Override
	public ArrayList getCollectionForCombo_MAManagement(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(SELECT + "where ACTIVE = 'Y'#SC# order by CODE", sc);
	}

	/** The active price lists of the price type and currency not yet linked to the contract. */
	@Override
	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID, long currencyID) throws ServerArchipelException
	{
		// The subquery skips null price list IDs because NOT IN against a set holding NULL matches
		// no row. The SQL has no #SC# marker, so the values fill the three placeholders in order:
		// type, currency, contract.
		return select(SELECT + "where PRICETYPE = ? and CURRENCY_ID = ? and ACTIVE = 'Y' and GENERALPRICELIST_ID not in "
				+ "(select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ? and CPL.GENERALPRICELIST_ID is not null) order by CODE", null,
				priceType, currencyID, contractID);
	}

	/** Whether the price list has any price in the general price table of the price type. */
	@Override
	public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException
	{
		// The table name comes from priceTable, so an unlisted type throws instead of querying.
		return exists("select 1 from " + priceTable(priceType) + " where GENERALPRICELIST_ID = ?", generalPriceListID);
	}

	/** Whether another price list of the price type and currency is the default one. */
	@Override
	public boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID, long generalPriceListID) throws ServerArchipelException
	{
		// Excluding the given list means a list that is itself the default does not count as a
		// conflict.
		return exists("select 1 from GENERALPRICELIST where PRICETYPE = ? and CURRENCY_ID = ? and DEFAULTPRICELIST = 'Y' and GENERALPRICELIST_ID <> ?",
				priceType, currencyID, generalPriceListID);
	}

	/** Whether a price list the customer has today holds wash prices of the product and size for a volume above 1. */
	@Override
	public boolean hasGeneralPriceListWithVolumePricing(long customerID, long productID, long sizeID) throws ServerArchipelException
	{
		// Today is bound twice: the customer's link must have started on or before today and must
		// be either open or end today or later.
		Date today = new Date(System.currentTimeMillis());
		return exists("select 1 from GENERALWASHPRICE GWP join PRICELISTPERCUSTOMER PLC on PLC.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID "
				+ "where PLC.CUSTOMER_ID = ? and PLC.DATEACTIVE <= ? and (PLC.DATEINACTIVE is null or PLC.DATEINACTIVE >= ?) and GWP.PRODUCT_ID = ? "
				+ "and GWP.SIZEDEFINITION_ID = ? and GWP.VOLUME > 1", customerID, today, today, productID, sizeID);
	}

	/** The highest numeric code of the price lists of the price type plus one (1 when there is none), as text. */
	@Override
	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException
	{
		// Codes that are not purely 1 to 18 digits are skipped, and 18 digits keep Long.parseLong
		// within range. For example, codes "7", " 40 " and "A3" give 40, so "41" is returned.
		long max = 0;
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select CODE from GENERALPRICELIST where PRICETYPE = ?"))
		{
			stmt.setInt(1, priceType);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					String code = rs.getString(1);
					if ( code != null && code.trim().matches("\\d{1,18}") )
						max = Math.max(max, Long.parseLong(code.trim()));
				}
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return String.valueOf(max + 1);
	}

	/** The distinct price index codes of the price lists matching the criteria. */
	@Override
	public List<String> getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException
	{
		List<String> codes = new ArrayList<>();
		String where = getSQLWhere(sc);
		// The statement has no other parameters, so only the criteria's values are bound.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select distinct PRICEINDEXCODE from GENERALPRICELIST where PRICEINDEXCODE is not null"
				+ (where == null ? "" : " and " + where) + " order by PRICEINDEXCODE"))
		{
			if ( where != null )
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					codes.add(rs.getString(1));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return codes;
	}

	/** The contract's link to the price list (the latest started), or null. */
	private static ContractPriceList contractPriceList(long contractID, long generalPriceListID) throws ServerArchipelException
	{
		// Only the first row is read: the link with the latest start date when the contract links
		// the list more than once.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, ENDDATE, AGREED, "
				+ "SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICELIST where CONTRACT_ID = ? and GENERALPRICELIST_ID = ? order by STARTDATE desc"))
		{
			stmt.setLong(1, contractID);
			stmt.setLong(2, generalPriceListID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if ( !rs.next() )
					return null;
				ContractPriceList cpl = new ContractPriceList(rs.getLong(1));
				cpl.setPriceType(rs.getShort(2));
				cpl.setPriority(rs.getShort(3));
				cpl.setStartDate(rs.getDate(4));
				cpl.setEndDate(rs.getDate(5));
				cpl.setAgreed("Y".equals(rs.getString(6)));
				cpl.setSystemUserID(rs.getLong(7));
				cpl.setTimestamp(rs.getTimestamp(8));
				// The contract and the price list are set as objects holding only their IDs.
				cpl.setContract(new Contract(contractID));
				cpl.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
				cpl.setDbFlag('X');
				return cpl;
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/** The price list with the contract's link to it set (null when the contract does not have it). */
	@Override
	public GeneralPriceList loadDetailsWithContract(GeneralPriceList generalPriceList, Long contractID) throws ServerArchipelException
	{
		// A null contract ID clears any link already set on the object.
		generalPriceList.setContractPriceList(contractID == null ? null : contractPriceList(contractID, generalPriceList.getID()));
		return generalPriceList;
	}

	/** The price lists linked to the contract matching the criteria, active and ended alike, each with its contract link; by code. */
	@Override
	public List<GeneralPriceList> loadBothPricelists(SelectionCriteria sc, long contractID) throws ServerArchipelException
	{
		// One more query per returned list loads its contract link.
		List<GeneralPriceList> lists = select(SELECT + "where GENERALPRICELIST_ID in (select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ?)"
				+ "#SC# order by CODE", sc, contractID);
		for ( GeneralPriceList gpl : lists)
			gpl.setContractPriceList(contractPriceList(contractID, gpl.getID()));
		return lists;
	}

	/**
	 * The price lists matching the criteria that the current user may not change: those limited to user groups (PRICELISTUSERGROUP)
	 * none of which is the user's; with isForCurrentCustomerOnly only those of the criteria's customer (property "customer").
	 */
	@Override
	public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException
	{
		Object customerID = null;
		SelectionCriteria rest = sc;
		// The customer condition is split off only when the flag is set and the criteria contain
		// it. The other conditions are copied into a new criteria, so the customer filter goes
		// through the PRICELISTPERCUSTOMER subquery.
		if ( isForCurrentCustomerOnly && sc != null && sc.getConditionForField("customer") != null )
		{
			rest = new SelectionCriteria();
			for ( SelectionCriteria.ConditionObject co : sc.getConditions())
			{
				if ( "customer".equals(co.field) )
					customerID = co.value instanceof PersistentObject ? ((PersistentObject) co.value).getID() : co.value;
				else
					rest.addCondition(co.field, co.relOperator, co.value, co.conditionType);
			}
		}
		// A list is returned only when it has at least one user group restriction and none of its
		// groups is the current user's group, so lists without restrictions never appear.
		String sql = SELECT + "where exists (select 1 from PRICELISTUSERGROUP PUG where PUG.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID) "
				+ "and not exists (select 1 from PRICELISTUSERGROUP PUG join SYSTEMUSER SU on SU.USERGROUP_ID = PUG.USERGROUP_ID "
				+ "where PUG.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID and SU.SYSTEMUSER_ID = ?)";
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		// Values bind in placeholder order: user ID, then customer ID, then the remaining
		// criteria.
		if ( customerID != null )
			return select(sql + " and GENERALPRICELIST_ID in (select PLC.GENERALPRICELIST_ID from PRICELISTPERCUSTOMER PLC where PLC.CUSTOMER_ID = ?)#SC# order by CODE",
					rest, sysUserID, customerID);
		return select(sql + "#SC# order by CODE", rest, sysUserID);
	}

	@Override
	public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException
	{
		// Without the flag, a customer condition stays in the criteria unchanged.
		return notAllowedPriceListsDefined(sc, false);
	}

	/** Ends the contract's link to the price list on the end date; with putEndDateOnCustomerPriceList also the contract customers' links to it that run longer. */
	@Override
	public void inactivateContractPriceList(long contractPriceListID, long contractID, long generalPriceListID, Date endDate, boolean putEndDateOnCustomerPriceList)
			throws ServerArchipelException
	{
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update CONTRACTPRICELIST set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CONTRACTPRICELIST_ID = ?"))
		{
			// The contract link is ended first, and the customers' links only afterwards when
			// asked.
			stmt.setDate(1, endDate);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, now);
			stmt.setLong(4, contractPriceListID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		if ( !putEndDateOnCustomerPriceList )
			return;
		// Only links of the contract's customers that are open or end after the end date change,
		// so a link already ending earlier keeps its own date; the end date is bound twice, as the
		// new value and as the limit.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update PRICELISTPERCUSTOMER set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where GENERALPRICELIST_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?) "
				+ "and CUSTOMER_ID in (select CC.CUSTOMER_LINK_ID from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = ?)"))
		{
			stmt.setDate(1, endDate);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, now);
			stmt.setLong(4, generalPriceListID);
			stmt.setDate(5, endDate);
			stmt.setLong(6, contractID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The prices of the price list waiting for ratification (a ratification start date set), of the price type (all types when it
	 * is 0 or less), when the list is in the currency.
	 */
	@Override
	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException
	{
		List<DTOPriceRatification> result = new ArrayList<>();
		// Zero or a negative type covers all nine price tables in priceTable's order; a positive
		// unlisted type makes priceTable throw.
		int[] types = priceType > 0 ? new int[] { priceType } : new int[] { 1, 2, 3, 4, 5, 6, 9, 10, 12 };
		for ( int type : types)
		{
			String table = priceTable(type);
			// Weight, repair and special charge prices (types 5, 6 and 10) are queried without the
			// product and size joins, so columns 6 and 7 exist only for the other types.
			boolean withProduct = type != 5 && type != 6 && type != 10;
			String sql = "select GP." + table + "_ID, GP.PRICE, GP.RATIFICATIONSTARTDATE, GP.CREATIONTIMESTAMP, CU.CODE"
					+ (withProduct ? ", P.CODE, SD.CODE" : "") + " from " + table + " GP join GENERALPRICELIST GPL on GPL.GENERALPRICELIST_ID = GP.GENERALPRICELIST_ID "
					+ "left join CURRENCY CU on CU.CURRENCY_ID = GPL.CURRENCY_ID "
					+ (withProduct ? "left join PRODUCT P on P.PRODUCT_ID = GP.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = GP.SIZEDEFINITION_ID " : "")
					+ "where GP.GENERALPRICELIST_ID = ? and GPL.CURRENCY_ID = ? and GP.RATIFICATIONSTARTDATE is not null order by GP.RATIFICATIONSTARTDATE, GP." + table + "_ID";
			try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
			{
				stmt.setLong(1, generalPriceListID);
				stmt.setLong(2, currencyID);
				try (ResultSet rs = stmt.executeQuery())
				{
					while ( rs.next() )
					{
						DTOPriceRatification dto = new DTOPriceRatification();
						// The type on each DTO lets confirmRatification and deleteForRatification
						// choose the table again.
						dto.setPriceListType(type);
						dto.setID(rs.getLong(1));
						dto.setPrice(rs.getDouble(2));
						dto.setRatificationStartDate(rs.getDate(3));
						dto.setCreationTimestamp(rs.getTimestamp(4));
						dto.setCurrencyCode(rs.getString(5));
						if ( withProduct )
						{
							dto.setProductCode(rs.getString(6));
							dto.setSizeCode(rs.getString(7));
						}
						result.add(dto);
					}
				}
			}
			catch ( SQLException e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}

	/** Puts each price in force from its ratification start date and records who ratified it and when. */
	@Override
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		// User and time are fixed once per call, so all rows confirmed together share them.
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for ( DTOPriceRatification dto : prices)
		{
			// Each row is its own update; an unlisted type throws here, after the earlier rows
			// have already been updated.
			String table = priceTable(dto.getPriceListType());
			// SQL evaluates the assignments on the row's old values, so STARTDATE gets the
			// ratification date even though RATIFICATIONSTARTDATE is cleared in the same
			// statement.
			try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update " + table + " set STARTDATE = RATIFICATIONSTARTDATE, "
					+ "RATIFICATIONSTARTDATE = null, RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + table + "_ID = ?"))
			{
				stmt.setLong(1, sysUserID);
				stmt.setTimestamp(2, now);
				stmt.setLong(3, sysUserID);
				stmt.setTimestamp(4, now);
				stmt.setLong(5, dto.getID());
				stmt.executeUpdate();
			}
			catch ( SQLException e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/** Deletes the prices waiting for ratification. */
	@Override
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		for ( DTOPriceRatification dto : prices)
		{
			// Each row is deleted by its own ID in the table of its type, so one list can mix rows
			// of several types.
			String table = priceTable(dto.getPriceListType());
			try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from " + table + " where " + table + "_ID = ?"))
			{
				stmt.setLong(1, dto.getID());
				stmt.executeUpdate();
			}
			catch ( SQLException e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
