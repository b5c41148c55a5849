/*
 * Reads and writes customer discount-list assignments in DISCOUNTLISTPERCUSTOMER, and ratifies the
 * customer's own discounts held in three separate tables. Create, store and loadInfo follow the
 * base class's statement flow through bind and read. getCollection adds the where clause that
 * getSQLWhere builds from the criteria. The ratification methods get a table from the price type
 * through discountTable and derive both the table name and its id column from it, so the three
 * tables must share the columns those statements use.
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

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the discount lists of a customer (table DISCOUNTLISTPERCUSTOMER): a general discount list per price type at a
 * priority, valid from DATEACTIVE to DATEINACTIVE; the customer's own discounts are in CUSTOMER<type>DISCOUNT.
 */
@Repository
public class PDDiscountListPerCustomer extends PersistenceDelegate<DiscountListPerCustomer> implements IPDDiscountListPerCustomer
{
	/**
	 * The inner join to CUSTOMER drops assignments whose customer row is missing. The left join
	 * keeps assignments without a general discount list and gives null code and description for
	 * them. read depends on this column order.
	 */
	private static final String SELECT = "select A.DISCOUNTLISTPERCUSTOMER_ID, A.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, A.PRICETYPE, A.GENERALDISCOUNTLIST_ID, "
			+ "GDL.CODE, GDL.DESCRIPTION, A.PRIORITY, A.DATEACTIVE, A.DATEINACTIVE, A.SYSTEMUSER_ID, A.TIMESTAMP from DISCOUNTLISTPERCUSTOMER A "
			+ "join CUSTOMER C on C.CUSTOMER_ID = A.CUSTOMER_ID left join GENERALDISCOUNTLIST GDL on GDL.GENERALDISCOUNTLIST_ID = A.GENERALDISCOUNTLIST_ID ";

	public PDDiscountListPerCustomer()
	{
		// The id is last so that bind uses one 9-parameter order for this insert and for STORE's
		// update.
		CREATE = "insert into DISCOUNTLISTPERCUSTOMER (CUSTOMER_ID, PRICETYPE, GENERALDISCOUNTLIST_ID, PRIORITY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "DISCOUNTLISTPERCUSTOMER_ID) values (" + getParams(9) + ")";
		LOAD = SELECT + "where A.DISCOUNTLISTPERCUSTOMER_ID = ?";
		STORE = "update DISCOUNTLISTPERCUSTOMER set CUSTOMER_ID = ?, PRICETYPE = ?, GENERALDISCOUNTLIST_ID = ?, PRIORITY = ?, DATEACTIVE = ?, DATEINACTIVE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISCOUNTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from DISCOUNTLISTPERCUSTOMER where DISCOUNTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DISCOUNTLISTPERCUSTOMER where DISCOUNTLISTPERCUSTOMER_ID = ? for update";
		TABLENAME = "DISCOUNTLISTPERCUSTOMER";
		TABLENAME_ID = "DISCOUNTLISTPERCUSTOMER_ID";
	}

	/** The columns of the criteria's properties. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Both the object and the id property of a reference map to the same column; any property
		// not listed gives null.
		switch ( property )
		{
			case "customer":
			case "customerID":
				return "A.CUSTOMER_ID";
			case "priceType":
				return "A.PRICETYPE";
			case "generalDiscountList":
			case "generalDiscountListID":
				return "A.GENERALDISCOUNTLIST_ID";
			case "priority":
				return "A.PRIORITY";
			case "dateActive":
				return "A.DATEACTIVE";
			case "dateInactive":
				return "A.DATEINACTIVE";
			default:
				return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, DiscountListPerCustomer po, long sysUserID) throws Exception
	{
		po.setID(getTableNextID(Transaction.getConnection(), "DISCOUNTLISTPERCUSTOMER"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, DiscountListPerCustomer po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, DiscountListPerCustomer po, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing reference is written as a NUMERIC NULL.
		if ( po.getCustomer() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getCustomer().getID());
		stmt.setShort(i++, po.getPriceType());
		if ( po.getGeneralDiscountList() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getGeneralDiscountList().getID());
		stmt.setShort(i++, po.getPriority());
		stmt.setDate(i++, po.getDateActive());
		stmt.setDate(i++, po.getDateInactive());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static DiscountListPerCustomer read(ResultSet rs, DiscountListPerCustomer po) throws SQLException
	{
		int i = 1;
		po.setID(rs.getLong(i++));
		// The customer is always built, because the inner join guarantees a customer row; it
		// carries its number and name.
		Customer customer = new Customer(rs.getLong(i++));
		customer.setNumber(rs.getLong(i++));
		customer.setName(rs.getString(i++));
		po.setCustomer(customer);
		po.setPriceType(rs.getShort(i++));
		long gdlID = rs.getLong(i++);
		// wasNull, checked right after getLong, separates a null id from the left join from a
		// stored value. No list then yields null, not an object with id 0.
		GeneralDiscountList gdl = rs.wasNull() ? null : new GeneralDiscountList(gdlID);
		// Code and description are read even without a list, so the column index keeps advancing.
		String code = rs.getString(i++);
		String description = rs.getString(i++);
		if ( gdl != null )
		{
			gdl.setCode(code);
			gdl.setDescription(description);
			// The list takes the assignment's price type, because the list's own price type is not
			// selected.
			gdl.setPriceType(po.getPriceType());
		}
		po.setGeneralDiscountList(gdl);
		po.setPriority(rs.getShort(i++));
		po.setDateActive(rs.getDate(i++));
		po.setDateInactive(rs.getDate(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DiscountListPerCustomer po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	@Override
	public ArrayList<DiscountListPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc, false);
	}

	/** The discount lists matching the criteria (with onlyActive those valid today of active customers), by customer number, priority and start date. */
	@Override
	public ArrayList<DiscountListPerCustomer> getCollection(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException
	{
		ArrayList<DiscountListPerCustomer> all = new ArrayList<>();
		String where = getSQLWhere(sc);
		// where 1 = 1 lets each optional condition start with and. The date test is inclusive at
		// both ends, and it also requires the customer to be active.
		String sql = SELECT + "where 1 = 1" + (onlyActive ? " and ? between A.DATEACTIVE and A.DATEINACTIVE and C.ACTIVE = 'Y'" : "")
				+ (where == null ? "" : " and " + where) + " order by C.CUSTOMERNUMBER, A.PRIORITY, A.DATEACTIVE";
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
		{
			// Parameters bind in placeholder order. When onlyActive is set, today's date goes
			// first and the criteria start at 2; otherwise they start at 1. For example,
			// onlyActive with a priority criterion binds the date at 1 and the priority at 2.
			int i = 1;
			if ( onlyActive )
				stmt.setDate(i++, new Date(System.currentTimeMillis()));
			if ( where != null )
				doBindVariables(i, stmt, sc);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new DiscountListPerCustomer()));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}

	/** The customer discount table of the price type (1 wash, 2 rent, 5 weight). */
	private static String discountTable(int priceType) throws ServerArchipelException
	{
		// Only price types 1, 2 and 5 have a customer discount table. Any other type throws before
		// a statement is built.
		switch ( priceType )
		{
			case 1:
				return "CUSTOMERWASHDISCOUNT";
			case 2:
				return "CUSTOMERRENTDISCOUNT";
			case 5:
				return "CUSTOMERWEIGHTDISCOUNT";
			default:
				throw new ServerArchipelException("No customer discounts of type " + priceType);
		}
	}

	/** The customer's own discounts waiting for ratification (a ratification start date set), of the price type (wash, rent and weight when it is 0 or less). */
	@Override
	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException
	{
		List<DTOPriceRatification> result = new ArrayList<>();
		// A type of 0 or less queries the three tables in turn. Results are appended type by type
		// (1, 2, 5), each ordered by ratification start date and then by id.
		int[] types = priceType > 0 ? new int[] { priceType } : new int[] { 1, 2, 5 };
		for ( int type : types)
		{
			String table = discountTable(type);
			// Weight discounts belong to a weighing category per customer, the others to a product
			// list entry. Product and size are left-joined, so entries without them still appear
			// with null codes.
			String owner = type == 5 ? "join WEIGHINGCATEGPERCUSTOMER O on O.WEIGHINGCATEGPERCUSTOMER_ID = CD.WEIGHINGCATEGPERCUSTOMER_ID "
					: "join PRODUCTLISTPERCUSTOMER O on O.PRODUCTLISTPERCUSTOMER_ID = CD.PRODUCTLISTPERCUSTOMER_ID "
							+ "left join PRODUCT P on P.PRODUCT_ID = O.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = O.SIZEDEFINITION_ID ";
			// Only the non-weight query selects the product and size codes, as columns 7 and 8, so
			// they are read below only for those types.
			String sql = "select CD." + table + "_ID, CD.DISCOUNT, CD.RATIFICATIONSTARTDATE, CD.CREATIONTIMESTAMP, C.CUSTOMERNUMBER, C.NAME"
					+ (type == 5 ? "" : ", P.CODE, SD.CODE") + " from " + table + " CD " + owner + "join CUSTOMER C on C.CUSTOMER_ID = O.CUSTOMER_ID "
					+ "where O.CUSTOMER_ID = ? and CD.RATIFICATIONSTARTDATE is not null order by CD.RATIFICATIONSTARTDATE, CD." + table + "_ID";
			try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql))
			{
				stmt.setLong(1, customerID);
				try (ResultSet rs = stmt.executeQuery())
				{
					while ( rs.next() )
					{
						DTOPriceRatification dto = new DTOPriceRatification();
						// The DTO keeps its type so that confirmRatification and
						// deleteForRatification can find its table again.
						dto.setPriceListType(type);
						dto.setID(rs.getLong(1));
						dto.setPercentage(rs.getDouble(2));
						dto.setRatificationStartDate(rs.getDate(3));
						dto.setCreationTimestamp(rs.getTimestamp(4));
						dto.setCustomerNumber(rs.getString(5));
						dto.setCustomerName(rs.getString(6));
						if ( type != 5 )
						{
							dto.setProductCode(rs.getString(7));
							dto.setSizeCode(rs.getString(8));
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
		// One user and one timestamp fill both the ratification and the audit columns of every row
		// in this call.
		long sysUserID = ServerSessionMgr.getCurrentSysUserID();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for ( DTOPriceRatification dto : prices)
		{
			// A DTO with an unknown type throws here, after the rows of earlier DTOs in the list
			// have already been updated.
			String table = discountTable(dto.getPriceListType());
			// STARTDATE takes the pending date and RATIFICATIONSTARTDATE becomes null, so the row
			// no longer matches the ratification dialog's is-not-null filter.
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
			String table = discountTable(dto.getPriceListType());
			// Rows are deleted by id alone, whether or not a ratification start date is still set.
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
