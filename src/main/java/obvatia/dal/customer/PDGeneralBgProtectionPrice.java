/*
 * Persists budget protection prices as children of a general price list and finds the ones that
 * apply to a customer's product line today. SELECT, with product and size codes left-joined in, is
 * shared by LOAD, the list queries and the contract lookup, and read maps its ten columns by
 * position. create and store share bind. The parent-aware overloads first point the price at the
 * given list, so that bind writes that list's id.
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
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.customer.BudgetProtectionPriceDTO;
import obvatia.util.SelectionCriteria;

/** Persistence of the budget protection prices of a general price list by product, size and start date (table GENERALBGPROTECTIONPRICE). */
@Repository
public class PDGeneralBgProtectionPrice extends PDPOChild<GeneralBgProtectionPrice> implements IPDGeneralBgProtectionPrice
{
	/**
	 * The left joins keep prices that have no product or no size; their codes then come back NULL.
	 * The column order must match read.
	 */
	private static final String SELECT = "select GP.GENERALBGPROTECTIONPRICE_ID, GP.GENERALPRICELIST_ID, GP.PRODUCT_ID, P.CODE, GP.SIZEDEFINITION_ID, SD.CODE, "
			+ "GP.STARTDATE, GP.PRICE, GP.SYSTEMUSER_ID, GP.TIMESTAMP from GENERALBGPROTECTIONPRICE GP "
			+ "left join PRODUCT P on P.PRODUCT_ID = GP.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = GP.SIZEDEFINITION_ID ";

	public PDGeneralBgProtectionPrice()
	{
		// Eight placeholders in bind's order, with the id last.
		CREATE = "insert into GENERALBGPROTECTIONPRICE (GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "GENERALBGPROTECTIONPRICE_ID) values (" + getParams(8) + ")";
		LOAD = SELECT + "where GP.GENERALBGPROTECTIONPRICE_ID = ?";
		STORE = "update GENERALBGPROTECTIONPRICE set GENERALPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STARTDATE = ?, PRICE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALBGPROTECTIONPRICE_ID = ?";
		REMOVE = "delete from GENERALBGPROTECTIONPRICE where GENERALBGPROTECTIONPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALBGPROTECTIONPRICE where GENERALBGPROTECTIONPRICE_ID = ? for update";
		TABLENAME = "GENERALBGPROTECTIONPRICE";
		TABLENAME_ID = "GENERALBGPROTECTIONPRICE_ID";
	}

	/** The columns of the criteria's properties (product, size by id; start date; price). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Both the object property and its id property map to the same column. Any other property
		// gives null.
		switch ( property )
		{
			case "product":
			case "productID":
				return "GP.PRODUCT_ID";
			case "sizeDefinition":
			case "sizeDefinitionID":
				return "GP.SIZEDEFINITION_ID";
			case "startDate":
				return "GP.STARTDATE";
			case "price":
				return "GP.PRICE";
			default:
				return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, GeneralBgProtectionPrice po, long sysUserID) throws Exception
	{
		// The id is taken before bind because bind writes it as the last value.
		po.setID(getTableNextID(Transaction.getConnection(), "GENERALBGPROTECTIONPRICE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GeneralBgProtectionPrice po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that touches no row is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** The prices are the children of their general price list (stored with it by PDContractPriceList). */
	@Override
	protected long getParentID(PersistentObject po)
	{
		GeneralPriceList gpl = ((GeneralBgProtectionPrice) po).getGeneralPriceList();
		// -1 stands for having no price list. The overloads below compare it with the parent id
		// and set the parent when they differ.
		return gpl != null ? gpl.getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, GeneralBgProtectionPrice po, long sysUserID) throws Exception
	{
		// The price is pointed at the given parent when it names another list or none, so the
		// inserted row carries parentID.
		if ( getParentID(po) != parentID )
			po.setGeneralPriceList(new GeneralPriceList(parentID));
		return create(stmt, po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, GeneralBgProtectionPrice po, long sysUserID) throws Exception
	{
		// The same rule applies to updates, so a stored price is moved under parentID if it named
		// another list.
		if ( getParentID(po) != parentID )
			po.setGeneralPriceList(new GeneralPriceList(parentID));
		store(stmt, po, sysUserID);
	}

	@Override
	public ArrayList<GeneralBgProtectionPrice> loadAll(long parentID) throws ServerArchipelException
	{
		// All prices of the list, with no criteria, in select's order: product code, size code,
		// start date, id.
		return select("GP.GENERALPRICELIST_ID = ?", null, parentID);
	}

	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A missing reference is written as NUMERIC NULL.
		if ( po == null )
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	private static void bind(PreparedStatement stmt, GeneralBgProtectionPrice po, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, po.getGeneralPriceList());
		setID(stmt, i++, po.getProduct());
		setID(stmt, i++, po.getSizeDefinition());
		// The start date's millisecond value is copied into a java.sql.Date; a missing date is
		// written as NULL.
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setDouble(i++, po.getPrice());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static GeneralBgProtectionPrice read(ResultSet rs, GeneralBgProtectionPrice po) throws SQLException
	{
		int i = 1;
		po.setID(rs.getLong(i++));
		// wasNull after each getLong tells NULL from id 0. The code column is read even when the
		// product or size is missing, so the index stays in step.
		long id = rs.getLong(i++);
		po.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(id));
		id = rs.getLong(i++);
		Product product = rs.wasNull() ? null : new Product(id);
		String code = rs.getString(i++);
		if ( product != null )
			product.setCode(code);
		po.setProduct(product);
		id = rs.getLong(i++);
		SizeDefinition size = rs.wasNull() ? null : new SizeDefinition(id);
		code = rs.getString(i++);
		if ( size != null )
			size.setCode(code);
		po.setSizeDefinition(size);
		po.setStartDate(rs.getDate(i++));
		po.setPrice(rs.getDouble(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i));
		po.setDbFlag('X');
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralBgProtectionPrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// When no row matches the id, this is reported as NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** The rows of the where clause, its values bound in order, then the criteria's values. */
	private ArrayList<GeneralBgProtectionPrice> select(String where, SelectionCriteria sc, Object... values) throws ServerArchipelException
	{
		ArrayList<GeneralBgProtectionPrice> all = new ArrayList<>();
		// A null scWhere means there are no criteria, and only the given where clause applies.
		String scWhere = getSQLWhere(sc);
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + where + (scWhere != null ? " and " + scWhere : "")
				+ " order by P.CODE, SD.CODE, GP.STARTDATE, GP.GENERALBGPROTECTIONPRICE_ID"))
		{
			int i = 1;
			// The where values take the first placeholders in order. doBindVariables then
			// continues at the next index for the criteria's values.
			for ( Object value : values)
				stmt.setObject(i++, value);
			if ( scWhere != null )
				doBindVariables(i, stmt, sc);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new GeneralBgProtectionPrice()));
			}
		}
		catch ( SQLException e)
		{
			// Any SQL error, from preparing, binding or reading, goes to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}

	/** The prices of the general price list matching the criteria. */
	@Override
	public List<GeneralBgProtectionPrice> getInfoCollection(SelectionCriteria sc, long generalPriceListID) throws ServerArchipelException
	{
		return select("GP.GENERALPRICELIST_ID = ?", sc, generalPriceListID);
	}

	/**
	 * The general budget protection prices in force today of the product line's product and size in the price lists of the contracts
	 * the customer is on today, by contract price list priority, newest start first.
	 */
	@Override
	public ArrayList<GenericPrice> getAllGeneralBgProtectionPricesForContractProduct(BudgetProtectionPriceDTO dto) throws ServerArchipelException
	{
		// A single value for the current day is used for every date test in the query.
		Date today = new Date(System.currentTimeMillis());
		ArrayList<GenericPrice> all = new ArrayList<>();
		// The size join uses plain equality, so a product line without a size matches no price
		// here. End dates are exclusive: a contract or contract price list ending today is left
		// out, while one starting today is included. The lowest PRIORITY value comes first.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT
				+ "join CONTRACTPRICELIST CPL on CPL.GENERALPRICELIST_ID = GP.GENERALPRICELIST_ID join CONTRACTCUSTOMER CC on CC.CONTRACT_ID = CPL.CONTRACT_ID "
				+ "join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID and PLPC.PRODUCT_ID = GP.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = GP.SIZEDEFINITION_ID "
				+ "where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and GP.STARTDATE <= ? and CC.STARTDATE <= ? and (CC.ENDDATE is null or CC.ENDDATE > ?) "
				+ "and CPL.STARTDATE <= ? and (CPL.ENDDATE is null or CPL.ENDDATE > ?) order by CPL.PRIORITY, GP.STARTDATE desc, GP.GENERALBGPROTECTIONPRICE_ID"))
		{
			stmt.setLong(1, dto.getProductListPerCustomerID());
			// Placeholders 2 to 6 are the five date tests, in order: price start, contract start,
			// contract end, price list start, price list end.
			for ( int i = 2; i <= 6; i++)
				stmt.setDate(i, today);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new GeneralBgProtectionPrice()));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}

	/** The first of getAllGeneralBgProtectionPricesForContractProduct (the price in force of the highest priority list); null when none. */
	@Override
	public GenericPrice findContractGeneralBudgetProtectionPrice(BudgetProtectionPriceDTO dto) throws ServerArchipelException
	{
		ArrayList<GenericPrice> all = getAllGeneralBgProtectionPricesForContractProduct(dto);
		// The first row is the newest price in force from the price list with the lowest PRIORITY
		// value.
		return all.isEmpty() ? null : all.get(0);
	}
}
