/*
 * Maps general discount lists between GeneralDiscountList objects and GENERALDISCOUNTLIST rows,
 * and manages the discounts of those lists that wait for ratification. The constructor fills the
 * inherited statement strings. create, store and loadInfo then work on statements prepared from
 * them, sharing bind for writes and read for rows, so the column orders of CREATE, STORE, SELECT,
 * bind and read must stay aligned. The ratification methods pick each row's discount table from
 * its price type through discountTable. Every statement runs on the connection from
 * Transaction.getConnection().
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence of the general discount lists (table GENERALDISCOUNTLIST); their discounts are in GENERAL<type>DISCOUNT (wash, rent, weight). */
@Repository
public class PDGeneralDiscountList extends PersistenceDelegate<GeneralDiscountList> implements IPDGeneralDiscountList
{
	/**
	 * The column order here is the order read expects: ID, code, description, price type, user,
	 * timestamp.
	 */
	private static final String SELECT = "select GENERALDISCOUNTLIST_ID, CODE, DESCRIPTION, PRICETYPE, SYSTEMUSER_ID, TIMESTAMP from GENERALDISCOUNTLIST ";

	public PDGeneralDiscountList()
	{
		// The ID is the last column, as in STORE's where clause, so one parameter order written by
		// bind serves both statements.
		CREATE = "insert into GENERALDISCOUNTLIST (CODE, DESCRIPTION, PRICETYPE, SYSTEMUSER_ID, TIMESTAMP, GENERALDISCOUNTLIST_ID) values (" + getParams(6) + ")";
		LOAD = SELECT + "where GENERALDISCOUNTLIST_ID = ?";
		STORE = "update GENERALDISCOUNTLIST set CODE = ?, DESCRIPTION = ?, PRICETYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALDISCOUNTLIST_ID = ?";
		REMOVE = "delete from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ? for update";
		TABLENAME = "GENERALDISCOUNTLIST";
		TABLENAME_ID = "GENERALDISCOUNTLIST_ID";
	}

	/** The columns of the criteria's properties. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "id":
				return "GENERALDISCOUNTLIST_ID";
			case "code":
				return "CODE";
			case "description":
				return "DESCRIPTION";
			case "priceType":
				return "PRICETYPE";
			default:
				return null;
		}
	}

	/** The discount table of the price type (1 wash, 2 rent, 5 weight). */
	private static String discountTable(int priceType) throws ServerArchipelException
	{
		// Only types 1, 2 and 5 have discount tables; any other type, for example 3, throws before
		// any statement for it is prepared.
		switch ( priceType )
		{
			case 1:
				return "GENERALWASHDISCOUNT";
			case 2:
				return "GENERALRENTDISCOUNT";
			case 5:
				return "GENERALWEIGHTDISCOUNT";
			default:
				throw new ServerArchipelException("No general discounts of type " + priceType);
		}
	}

	@Override
	public long create(PreparedStatement stmt, GeneralDiscountList po, long sysUserID) throws Exception
	{
		// The next ID is put on the object before binding because bind writes po.getID() as the
		// last parameter, the GENERALDISCOUNTLIST_ID column of CREATE.
		po.setID(getTableNextID(Transaction.getConnection(), "GENERALDISCOUNTLIST"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GeneralDiscountList po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means no row has this ID, which is reported as a NO_DATA_FOUND
		// SQLException.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, GeneralDiscountList po, long sysUserID) throws SQLException
	{
		// The parameter order matches both CREATE and STORE: code, description, price type, user,
		// current time, then the ID at index 6.
		int i = 1;
		stmt.setString(i++, po.getCode());
		stmt.setString(i++, po.getDescription());
		stmt.setInt(i++, po.getPriceType());
		stmt.setLong(i++, sysUserID);
		// The change timestamp is always the current time, not the object's own timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static GeneralDiscountList read(ResultSet rs, GeneralDiscountList po) throws SQLException
	{
		// The indexes follow the SELECT column list, so a change to SELECT needs the same change
		// here.
		po.setID(rs.getLong(1));
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setPriceType(rs.getInt(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralDiscountList po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row raises NO_DATA_FOUND instead of leaving the object unchanged.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** The discount lists linked to the contract (CONTRACTDISCOUNTLIST), active and ended alike, matching the criteria; by code. */
	@Override
	public ArrayList loadBothDiscountlists(SelectionCriteria sc, long contractID) throws ServerArchipelException
	{
		ArrayList<GeneralDiscountList> all = new ArrayList<>();
		String where = getSQLWhere(sc);
		// The criteria's condition is appended with "and" after the contract subquery, so its
		// variables are bound from index 2, after the contract ID at index 1.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where GENERALDISCOUNTLIST_ID in (select CDL.GENERALDISCOUNTLIST_ID "
				+ "from CONTRACTDISCOUNTLIST CDL where CDL.CONTRACT_ID = ?)" + (where == null ? "" : " and " + where) + " order by CODE"))
		{
			stmt.setLong(1, contractID);
			if ( where != null )
				doBindVariables(2, stmt, sc);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new GeneralDiscountList()));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}

	/** The discounts of the list waiting for ratification (a ratification start date set), of the price type (wash, rent and weight when it is 0 or less). */
	@Override
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalDiscountListID) throws ServerArchipelException
	{
		List<DTOPriceRatification> result = new ArrayList<>();
		// Zero or a negative type queries all three discount tables in the order wash, rent,
		// weight; a positive type other than 1, 2 or 5 makes discountTable throw.
		int[] types = priceType > 0 ? new int[] { priceType } : new int[] { 1, 2, 5 };
		for ( int type : types)
		{
			String table = discountTable(type);
			// Weight discounts (type 5) are queried without the product and size joins, so columns
			// 5 and 6 exist only for the other types.
			boolean withProduct = type != 5;
			// Ordering by ID after the ratification date keeps rows with the same date in a fixed
			// order.
			String sql = "select GD." + table + "_ID, GD.DISCOUNT, GD.RATIFICATIONSTARTDATE, GD.CREATIONTIMESTAMP" + (withProduct ? ", P.CODE, SD.CODE" : "")
					+ " from " + table + " GD "
					+ (withProduct ? "left join PRODUCT P on P.PRODUCT_ID = GD.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = GD.SIZEDEFINITION_ID " : "")
					+ "where GD.GENERALDISCOUNTLIST_ID = ? and GD.RATIFICATIONSTARTDATE is not null order by GD.RATIFICATIONSTARTDATE, GD." + table + "_ID";
			try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
			{
				stmt.setLong(1, generalDiscountListID);
				try (ResultSet rs = stmt.executeQuery())
				{
					while ( rs.next() )
					{
						DTOPriceRatification dto = new DTOPriceRatification();
						// The type on each DTO lets confirmRatification and deleteForRatification
						// find the table again.
						dto.setPriceListType(type);
						dto.setID(rs.getLong(1));
						dto.setPercentage(rs.getDouble(2));
						dto.setRatificationStartDate(rs.getDate(3));
						dto.setCreationTimestamp(rs.getTimestamp(4));
						if ( withProduct )
						{
							dto.setProductCode(rs.getString(5));
							dto.setSizeCode(rs.getString(6));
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

	/** Puts each discount in force from its ratification start date and records who ratified it and when. */
	@Override
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		// User and time are taken once, so every row of the call gets the same ratifier and
		// timestamp.
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for ( DTOPriceRatification dto : prices)
		{
			// Each row is updated on its own; a type that discountTable rejects throws here, after
			// the earlier rows of the list have already been updated.
			String table = discountTable(dto.getPriceListType());
			// SQL evaluates the assignments of one update on the row's old values, so STARTDATE
			// receives the ratification date even though RATIFICATIONSTARTDATE is cleared in the
			// same statement.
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

	/** Deletes the discounts waiting for ratification. */
	@Override
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		for ( DTOPriceRatification dto : prices)
		{
			// The table is chosen per row as in confirmRatification, and the delete matches only
			// the discount row's own ID.
			String table = discountTable(dto.getPriceListType());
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
