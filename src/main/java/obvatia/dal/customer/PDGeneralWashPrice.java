/*
 * Maps the wash prices of a general price list between GeneralWashPrice objects and the
 * GENERALWASHPRICE table, joining in product and size codes; each row carries a price type instead
 * of a size billing group. The constructor sets the inherited SQL strings. bind fills insert and
 * update alike, with the id last in both, and read turns a SELECT row back into an object. The
 * private select builds the list queries with the caller's values bound before the criteria's.
 * removeAllGeneralWashPriceList reuses one delete statement, rebinding it once per price list.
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
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence of the wash prices of a general price list by price type, product, size and start date (table GENERALWASHPRICE). */
@Repository
public class PDGeneralWashPrice extends PersistenceDelegate<GeneralWashPrice> implements IPDGeneralWashPrice
{
	/**
	 * Eleven columns, with the price type at position 7, in the order read expects; the left joins
	 * keep prices with a null or unmatched product or size.
	 */
	private static final String SELECT = "select GP.GENERALWASHPRICE_ID, GP.GENERALPRICELIST_ID, GP.PRODUCT_ID, P.CODE, GP.SIZEDEFINITION_ID, SD.CODE, "
			+ "GP.PRICETYPE, GP.STARTDATE, GP.PRICE, GP.SYSTEMUSER_ID, GP.TIMESTAMP from GENERALWASHPRICE GP "
			+ "left join PRODUCT P on P.PRODUCT_ID = GP.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = GP.SIZEDEFINITION_ID ";

	public PDGeneralWashPrice()
	{
		// Nine placeholders with the id last, matching STORE's where id, so one bind order serves
		// both.
		CREATE = "insert into GENERALWASHPRICE (GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICETYPE, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "GENERALWASHPRICE_ID) values (" + getParams(9) + ")";
		LOAD = SELECT + "where GP.GENERALWASHPRICE_ID = ?";
		STORE = "update GENERALWASHPRICE set GENERALPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PRICETYPE = ?, STARTDATE = ?, PRICE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALWASHPRICE_ID = ?";
		REMOVE = "delete from GENERALWASHPRICE where GENERALWASHPRICE_ID = ?";
		// Locks the row and returns its last change user and timestamp.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALWASHPRICE where GENERALWASHPRICE_ID = ? for update";
		TABLENAME = "GENERALWASHPRICE";
		TABLENAME_ID = "GENERALWASHPRICE_ID";
	}

	/** The columns of the criteria's properties (product, size by id; price type; start date; price). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Properties outside this list map to null.
		switch ( property )
		{
			case "product":
			case "productID":
				return "GP.PRODUCT_ID";
			case "sizeDefinition":
			case "sizeDefinitionID":
				return "GP.SIZEDEFINITION_ID";
			case "priceType":
				return "GP.PRICETYPE";
			case "startDate":
				return "GP.STARTDATE";
			case "price":
				return "GP.PRICE";
			default:
				return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, GeneralWashPrice po, long sysUserID) throws Exception
	{
		// The id from getTableNextID is set before bind, which writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "GENERALWASHPRICE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GeneralWashPrice po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means the id is absent; this raises an SQLException with NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A null reference is bound as NUMERIC NULL.
		if ( po == null )
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	private static void bind(PreparedStatement stmt, GeneralWashPrice po, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, po.getGeneralPriceList());
		setID(stmt, i++, po.getProduct());
		setID(stmt, i++, po.getSizeDefinition());
		// The price type is written as a plain int, between size and start date, as in the column
		// lists.
		stmt.setInt(i++, po.getPriceType());
		// A null start date binds NULL; otherwise the date passes through its milliseconds.
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setDouble(i++, po.getPrice());
		stmt.setLong(i++, sysUserID);
		// The timestamp is the bind time, paired with the given user id.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static GeneralWashPrice read(ResultSet rs, GeneralWashPrice po) throws SQLException
	{
		int i = 1;
		// Columns are read in SELECT's order; there is no billing group column to skip.
		po.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		// wasNull follows getLong immediately, since getLong gives 0 for NULL.
		po.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(id));
		id = rs.getLong(i++);
		Product product = rs.wasNull() ? null : new Product(id);
		// The code is consumed even for a null product, to keep the index in step.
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
		po.setPriceType(rs.getInt(i++));
		po.setStartDate(rs.getDate(i++));
		po.setPrice(rs.getDouble(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i));
		po.setDbFlag('X');
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralWashPrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An id with no row raises NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** The rows of the where clause, its values bound in order, then the criteria's values. */
	private ArrayList<GeneralWashPrice> select(String where, SelectionCriteria sc, Object... values) throws ServerArchipelException
	{
		ArrayList<GeneralWashPrice> all = new ArrayList<>();
		String scWhere = getSQLWhere(sc);
		// The SQL is SELECT plus "where" plus the caller's condition, then " and " with the
		// criteria condition when present, sorted by product code, size code, start date and id.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + where + (scWhere != null ? " and " + scWhere : "")
				+ " order by P.CODE, SD.CODE, GP.STARTDATE, GP.GENERALWASHPRICE_ID"))
		{
			int i = 1;
			// Caller values take placeholders 1 onward; criteria values continue after them, e.g.
			// from 6 after five values.
			for ( Object value : values)
				stmt.setObject(i++, value);
			if ( scWhere != null )
				doBindVariables(i, stmt, sc);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					all.add(read(rs, new GeneralWashPrice()));
			}
		}
		catch ( SQLException e)
		{
			// If the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		return all;
	}

	/** The prices of the general price list matching the criteria. */
	@Override
	public ArrayList<GeneralWashPrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException
	{
		return select("GP.GENERALPRICELIST_ID = ?", sc, generalPriceListID);
	}

	/** The prices of the wash price type in the general price list for the product line's product, size and finishing method (prices of no finishing method count for all). */
	@Override
	public List<GeneralWashPrice> getGeneralWashPriceList(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, int washPriceType) throws ServerArchipelException
	{
		// Five values fill the five placeholders in order. For example, a line with product 3,
		// size 7 and no finishing method binds 3, 7 and -1, so rows of product 3 and size 7 that
		// have no finishing method match, as long as their price type equals washPriceType.
		return select("GP.GENERALPRICELIST_ID = ? and GP.PRODUCT_ID = ? and GP.SIZEDEFINITION_ID = ? and (GP.FINISHINGMETHOD_ID is null or GP.FINISHINGMETHOD_ID = ?) "
				+ "and GP.PRICETYPE = ?", null, generalPriceList.getID(), plpc.getProduct() == null ? -1L : plpc.getProduct().getID(),
				plpc.getSizeDefinition() == null ? -1L : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod() == null ? -1L : plpc.getFinishingMethod().getID(),
				washPriceType);
	}

	/** Removes the wash prices of the product line's product, size and finishing method from each of the general price lists. */
	@Override
	public void removeAllGeneralWashPriceList(ProductListPerCustomer plpc, List<GeneralPriceList> generalPriceLists) throws ServerArchipelException
	{
		// A null or empty list returns before any statement is prepared.
		if ( generalPriceLists == null || generalPriceLists.isEmpty() )
			return;
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and (FINISHINGMETHOD_ID is null or FINISHINGMETHOD_ID = ?)"))
		{
			// Each list gets its own executeUpdate on the same statement, with all four values
			// rebound.
			for ( GeneralPriceList gpl : generalPriceLists)
			{
				stmt.setLong(1, gpl.getID());
				// A missing product, size or finishing method binds -1 instead of an id, as in the
				// query above.
				stmt.setLong(2, plpc.getProduct() == null ? -1L : plpc.getProduct().getID());
				stmt.setLong(3, plpc.getSizeDefinition() == null ? -1L : plpc.getSizeDefinition().getID());
				stmt.setLong(4, plpc.getFinishingMethod() == null ? -1L : plpc.getFinishingMethod().getID());
				stmt.executeUpdate();
			}
		}
		catch ( SQLException e)
		{
			// A failure stops the loop, so lists after the failing one are not processed.
			ExceptionHandlerServer.handle(e);
		}
	}
}
